package cn.jiguang.commons.device;

/** This package's name for the module's one logger, {@link cn.jiguang.commons.log.Logger}. */
public class JLogger extends cn.jiguang.commons.log.Logger {
}
