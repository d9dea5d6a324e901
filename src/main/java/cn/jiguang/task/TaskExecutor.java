package cn.jiguang.task;

/** The reporters' name for {@link cn.jiguang.executor.TaskExecutor}. */
public class TaskExecutor extends cn.jiguang.executor.TaskExecutor {
}
