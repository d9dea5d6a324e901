package cn.jiguang.log;

/** This package's name for the module's one logger, {@link cn.jiguang.commons.log.Logger}. */
public class Logger extends cn.jiguang.commons.log.Logger {
}
