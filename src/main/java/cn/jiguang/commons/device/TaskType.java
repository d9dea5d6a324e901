package cn.jiguang.commons.device;

import cn.jiguang.commons.threadpool.ThreadPoolManager.PoolType;

/** The device helpers' names for the executor's pool types. */
interface TaskType {
    PoolType LIGHT_TASK = PoolType.LIGHT_TASK;
    PoolType DEVICE_INFO = PoolType.DEVICE_INFO;
    PoolType NETWORK = PoolType.NETWORK;
}
