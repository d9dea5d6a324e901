package cn.jiguang.ipc;

/** This name's callers' entry to the process role, {@link cn.jiguang.commons.device.ProcessRole}. */
public class ProcessRole extends cn.jiguang.commons.device.ProcessRole {
}
