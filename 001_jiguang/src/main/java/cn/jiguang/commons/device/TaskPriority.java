package cn.jiguang.commons.device;

/** Another 001 name for the executor's pool types. */
interface TaskPriority extends TaskType {
}
