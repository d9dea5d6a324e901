package cn.jiguang.commons.userconfig;

import cn.jiguang.commons.device.DataTypeRegistry;

import java.util.HashSet;

/**
 * The user's switches: the ids that the user disabled or enabled, and the category flags that
 * UserConfigManager reads. A category (1xxx p, 2xxx o, 3xxx v) counts as disabled while the user
 * has disabled an id in its range. Each add and remove answers whether the set changed.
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
        boolean changed = disabled.add(id);
        updateCategories();
        return changed;
    }

    public synchronized boolean removeDisabled(Integer id) {
        boolean changed = disabled.remove(id);
        updateCategories();
        return changed;
    }

    private void updateCategories() {
        boolean p = false;
        boolean o = false;
        boolean v = false;
        for (Integer id : disabled) {
            p |= id >= 1000 && id <= 1999;
            o |= id >= 2000 && id <= 2999;
            v |= id >= 3000 && id <= 3999;
        }
        pDisabled = p;
        oDisabled = o;
        vDisabled = v;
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
