package cn.jiguang.ipc;

/** This name's callers' entry to {@link cn.jiguang.bridge.ProcessBridge}. */
public class SyncChannel extends cn.jiguang.bridge.ProcessBridge {
    private SyncChannel() {
        super(null);
    }
}
