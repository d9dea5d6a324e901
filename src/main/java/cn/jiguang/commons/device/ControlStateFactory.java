/*
 * Supplies the starting control state for one scenario id: call() logs the id under
 * DataCollectionController's tag and returns a new CacheValue whose updateTime and status are both
 * 0.
 */
package cn.jiguang.commons.device;

import java.util.concurrent.Callable;

import cn.jiguang.commons.log.Logger;

/**
 * 采集状态缓存初始化工厂
 */
final class ControlStateFactory implements Callable {

    final int scenarioId;
    final DataCollectionController owner;

    ControlStateFactory(DataCollectionController owner, int scenarioId) {
        this.owner = owner;
        this.scenarioId = scenarioId;
    }

    @Override
    public final Object call() {
        Logger.debug(DataCollectionController.TAG,
                "create control state:" + scenarioId);
        CacheValue newState = new CacheValue();
        newState.updateTime = 0L;
        newState.status = 0;
        return newState;
    }
}
