package cn.jiguang.report;

/** PushRegisterStateStore's name for {@link ViolationReporter}. */
public class SimulationReportManager extends ViolationReporter {
}
