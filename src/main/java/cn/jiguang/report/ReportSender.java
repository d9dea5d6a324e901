package cn.jiguang.report;

/** The reporters' name for the module's one sender, {@link cn.jiguang.commons.report.ReportSender}. */
public class ReportSender extends cn.jiguang.commons.report.ReportSender {
}
