package cn.jiguang.commons.userconfig;

import cn.jiguang.commons.device.DataTypeRegistry;

import java.util.HashSet;

/**
 * The user's switches: the ids that the user disabled or enabled, and the category flags that
 * UserConfigManager reads. Each add and remove answers whether the set changed.
 */
public final class UserConfigStore {

    private static final UserConfigStore INSTANCE = new UserConfigStore();

    private final HashSet<Integer> enabled = new HashSet<Integer>();
    private final HashSet<Integer> disabled = new HashSet<Integer>();
    public volatile boolean pDisabled;
    public volatile boolean oDisabled;
    public volatile boolean vDisabled;

    public static UserConfigStore getInstance() {
        return INSTANCE;
    }

    public boolean isSupported(int id) {
        return DataTypeRegistry.isSupported(id);
    }

    public synchronized boolean addEnabled(Integer id) {
        return enabled.add(id);
    }

    public synchronized boolean removeEnabled(Integer id) {
        return enabled.remove(id);
    }

    public synchronized boolean addDisabled(Integer id) {
        return disabled.add(id);
    }

    public synchronized boolean removeDisabled(Integer id) {
        return disabled.remove(id);
    }

    public synchronized HashSet<Integer> getEnabled() {
        return new HashSet<Integer>(enabled);
    }

    public synchronized HashSet<Integer> getDisabled() {
        return new HashSet<Integer>(disabled);
    }

    public synchronized void reset() {
        enabled.clear();
        disabled.clear();
        pDisabled = false;
        oDisabled = false;
        vDisabled = false;
    }

    private UserConfigStore() {
    }
}
