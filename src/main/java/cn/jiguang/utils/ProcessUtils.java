package cn.jiguang.utils;

/** This name's callers' entry to the process role, {@link cn.jiguang.commons.device.ProcessRole}. */
public class ProcessUtils extends cn.jiguang.commons.device.ProcessRole {
}
