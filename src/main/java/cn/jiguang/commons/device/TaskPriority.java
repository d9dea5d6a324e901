package cn.jiguang.commons.device;

/** Another device-helpers name for the executor's pool types. */
interface TaskPriority extends TaskType {
}
