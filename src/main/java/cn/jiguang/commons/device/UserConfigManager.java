/*
 * Holds the user-level on/off switch for each data type and answers isEnabled for
 * DataCollectionController. The constructor fixes two rule tables and then restores the saved ids
 * into UserConfigStore and computes the states. One table maps each data type to a set of related
 * switch ids; the other maps a few types to the types they depend on. updateFromBundle applies
 * remote disable and enable lists under the instance lock, recomputes when the store changed, and
 * then writes both id sets as JSON arrays. recompute builds a new map and swaps the volatile
 * states reference in one assignment, so isEnabled sees either the whole old map or the whole new
 * one.
 */
package cn.jiguang.commons.device;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.userconfig.UserConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用户采集总开关管理器
 *
 * <p>管理用户对数据采集项的开关配置，支持关联开关与依赖关系控制；
 * 远端下发变更后重新计算开关状态，并持久化到 {@link PrefsStore}。
 */
public final class UserConfigManager {

    /**
     * Types are sorted by id range in computeState: 1000-1999 use the store's pDisabled, 2000-2999
     * its oDisabled, 3000-3999 its vDisabled.
     */
    private static final String TAG = "UserConfigManager";

    /**
     * 关联开关映射：数据类型 → 关联开关集合
     */
    private final HashMap<Integer, HashSet<Integer>> scenarios = new HashMap<>();

    /**
     * 依赖关系映射：数据类型 → 依赖的数据类型
     * 依赖项全部关闭时，该数据类型强制关闭
     */
    private final HashMap<Integer, HashSet<Integer>> dependencies = new HashMap<>();

    /**
     * 计算后的各数据类型开关状态
     */
    private volatile HashMap<Integer, Boolean> states = new HashMap<>();

    // ==================== 初始化 ====================

    private UserConfigManager() {
        // 数据类型 → 关联开关
        addRule(1502, 2000, 3000, 1000);
        addRule(1100, 2001, 3001, 1001);
        addRule(1101, 2001, 3001, 1001);
        addRule(1104, 2001, 3001, 1001);
        addRule(1112, 2001, 3001, 1001);
        addRule(1102, 2001, 3001, 1001);
        addRule(1110, 2001, 3001, 1001);
        addRule(1108, 2001, 3001, 1001);
        addRule(1109, 2001, 3001, 1001);
        // The rules from here on name only one or two categories, which computeState handles
        // differently from the three-category rules above; rule 2400 is also special-cased there.
        addRule(1013, 3003);
        addRule(1014, 3004);
        addRule(1015, 3007);
        addRule(1011, 3008);
        addRule(1017, 3005, 2006);
        addRule(1009, 2005, 3006);
        addRule(1010, 2009, 3009, 1005);
        addRule(1505, 2003, 3010, 1012);
        addRule(1608, 1006, 2010, 3011);
        addRule(1601, 2004, 3012, 1007);
        addRule(1501, 1008, 2011, 3013);
        addRule(2004, 2007, 3014, 1003);
        addRule(1012, 2008, 3015);
        addRule(2005, 3016, 1010, 2012);
        addRule(2201, 3017, 2013);
        addRule(2400, 1014);

        // 1610/1611 依赖 1608 或 1601
        addDependency(1610, 1608, 1601);
        addDependency(1611, 1608, 1601);

        // restore runs last because recompute reads both tables. 1610 and 1611 have dependencies
        // but no rule. recompute therefore stores false for them when neither 1608 nor 1601 is on,
        // and stores nothing otherwise, which isEnabled reads as on.
        restore();
    }

    /**
     * A repeated scdId replaces its earlier set, and duplicate related ids collapse in the
     * HashSet.
     */
    private void addRule(int scdId, int... related) {
        HashSet<Integer> set = new HashSet<>();
        for (int id : related) {
            set.add(id);
        }
        scenarios.put(scdId, set);
    }

    private void addDependency(int scdId, int... deps) {
        HashSet<Integer> set = new HashSet<>();
        for (int id : deps) {
            set.add(id);
        }
        dependencies.put(scdId, set);
    }

    // ==================== 单例 ====================

    private static class UserConfigManagerHolder {
        private static final UserConfigManager instance = new UserConfigManager();
    }

    public static UserConfigManager getInstance() {
        return UserConfigManagerHolder.instance;
    }

    // ==================== 远端配置更新 ====================

    /**
     * 远端下发配置更新（入口）
     *
     * <p>从 Bundle 中提取 DISABLE_DATA/ENABLE_DATA 列表，更新 SdkSwitch，
     * 有变更时重新计算并持久化。
     */
    public final void updateFromBundle(Bundle bundle) {
        // tag carries the change result out of the lock and the try block. persist therefore runs
        // after the lock is released, and still runs if recompute throws after a change.
        boolean tag = false;

        try {
            // A null or empty bundle changes nothing and persists nothing.
            if (bundle == null || bundle.size() == 0) {
                Logger.debug(TAG, "cfg:empty");
                return;
            }

            if (bundle.containsKey("DISABLE_DATA") || bundle.containsKey("ENABLE_DATA")) {
                // Values must be ArrayList<Integer>. A value of another type throws here, before
                // any store change, and the catch below logs it.
                ArrayList<Integer> disableList = (ArrayList<Integer>) bundle.getSerializable("DISABLE_DATA");
                if (disableList == null) {
                    disableList = new ArrayList<>();
                }

                ArrayList<Integer> enableList = (ArrayList<Integer>) bundle.getSerializable("ENABLE_DATA");
                if (enableList == null) {
                    enableList = new ArrayList<>();
                }

                Logger.debug(TAG, "cfg update d:" + disableList.size() + " e:" + enableList.size());

                synchronized (this) {
                    UserConfigStore ss = UserConfigStore.getInstance();
                    boolean changed = false;

                    // Ids for which isSupported is false are ignored. Disables are applied before
                    // enables, so for an id in both lists the enable calls run last.
                    if (!disableList.isEmpty()) {
                        for (Integer v : disableList) {
                            boolean isListed = ss.isSupported(v);
                            if (isListed) {
                                boolean added = ss.addDisabled(v);
                                boolean removed = ss.removeEnabled(v);
                                // changed is set only when an add or remove call reports a
                                // difference. Resending the current config therefore skips both
                                // recompute and persist.
                                if (added || removed) {
                                    changed = true;
                                }
                            }
                        }
                    }

                    if (!enableList.isEmpty()) {
                        for (Integer v : enableList) {
                            boolean isListed = ss.isSupported(v);
                            if (isListed) {
                                boolean added = ss.addEnabled(v);
                                boolean removed = ss.removeDisabled(v);
                                if (added || removed) {
                                    changed = true;
                                }
                            }
                        }
                    }

                    tag = changed;
                    if (tag) {
                        recompute();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "cfg update fail:" + e.getMessage());
        }

        if (tag) {
            persist();
        }
    }

    // ==================== 状态查询 ====================

    /**
     * 用户是否开启了对应数据类型的采集权限，未计算过的类型默认开启
     */
    public final boolean isEnabled(int dataType) {
        // Any type with no stored state, including every id without a rule, counts as enabled;
        // only a stored false reports it off.
        Boolean result = states.get(dataType);
        return result == null || result;
    }

    // ==================== 内部计算 ====================

    private void recompute() {
        UserConfigStore ss = UserConfigStore.getInstance();
        // The enabled set is copied once and the three flags are read once, so every computeState
        // call in this pass sees the same inputs.
        HashSet<Integer> enabled = new HashSet<>(ss.getEnabled());
        boolean primary = ss.pDisabled;
        boolean vendor = ss.oDisabled;
        boolean other = ss.vDisabled;

        HashMap<Integer, Boolean> newStates = new HashMap<>(scenarios.size());
        for (Map.Entry<Integer, HashSet<Integer>> entry : scenarios.entrySet()) {
            int scd = entry.getKey();
            // Types with dependencies are skipped in this first pass, because their state is
            // derived from the states computed here.
            if (!dependencies.containsKey(scd)) {
                try {
                    boolean r = computeState(scd, entry.getValue(), enabled, primary, vendor, other);
                    newStates.put(scd, r);
                } catch (Throwable e) {
                    Logger.error(TAG, "compute fail:" + scd);
                    // A failed computation defaults the type to enabled.
                    newStates.put(scd, true);
                }
            }
        }

        for (Map.Entry<Integer, HashSet<Integer>> entry : dependencies.entrySet()) {
            int scd = entry.getKey();
            HashSet<Integer> deps = entry.getValue();

            // A dependent type is evaluated by its own rule only when at least one dependency came
            // out true in the first pass. If every dependency is false or missing from newStates,
            // the type is forced off.
            boolean anyOn = false;
            for (Integer dep : deps) {
                Boolean depState = newStates.get(dep);
                if (depState != null && depState) {
                    anyOn = true;
                    break;
                }
            }

            if (anyOn) {
                HashSet<Integer> related = scenarios.get(scd);
                if (related != null) {
                    try {
                        boolean r = computeState(scd, related, enabled, primary, vendor, other);
                        newStates.put(scd, r);
                    } catch (Throwable e) {
                        Logger.error(TAG, "compute dep fail:" + scd);
                        newStates.put(scd, true);
                    }
                }
            } else {
                newStates.put(scd, false);
                Logger.debug(TAG, "dep closed:" + scd);
            }
        }

        states = newStates;
        Logger.debug(TAG, "recompute done size=" + newStates.size());
    }

    /**
     * 计算单个数据类型的「采集生效位」
     */
    private static boolean computeState(int scd, HashSet<Integer> related, HashSet<Integer> enabled,
                                        boolean primary, boolean vendor, boolean other) {
        // A type with no related ids is always on.
        if (related == null || related.isEmpty()) {
            return true;
        }

        boolean hasPrimaryId = false;
        boolean hasVendorId = false;
        boolean hasOtherId = false;
        boolean anyEnabled = false;

        // Each related id is sorted into a category by range and also checked against the enabled
        // set. Ids outside the three ranges set no category but can still count as enabled.
        for (Integer id : related) {
            if (id >= 1000 && id <= 1999) {
                hasPrimaryId = true;
            } else if (id >= 2000 && id <= 2999) {
                hasVendorId = true;
            } else if (id >= 3000 && id <= 3999) {
                hasOtherId = true;
            }

            if (enabled.contains(id)) {
                anyEnabled = true;
            }
        }

        // categoryMatched is true when any category the rule touches has its store flag set.
        // categoryCount is how many categories the rule touches, from 0 to 3.
        boolean categoryMatched = (hasPrimaryId && primary) || (hasVendorId && vendor) || (hasOtherId && other);
        int categoryCount = (hasPrimaryId ? 1 : 0) + (hasVendorId ? 1 : 0) + (hasOtherId ? 1 : 0);

        // Type 2400 is on unless one of its categories is flagged and none of its ids is enabled.
        // Example: with its single id 1014, it is off only when pDisabled is set and 1014 is not
        // in the enabled set.
        if (scd == 2400) {
            return !categoryMatched || anyEnabled;
        }

        // With one category, a flag set on either of the other two categories turns the type on.
        // Example: 1013 (id 3003) is on whenever pDisabled or oDisabled is set, and otherwise off
        // only when vDisabled is set and 3003 is not enabled.
        if (categoryCount == 1) {
            if (hasOtherId) {
                if (primary || vendor) {
                    return true;
                }
            } else if (hasVendorId) {
                if (primary || other) {
                    return true;
                }
            } else {
                if (vendor || other) {
                    return true;
                }
            }

            if (anyEnabled) {
                return true;
            }
        }

        // With two categories, the flag of the untouched third category turns the type on; failing
        // that, an enabled id does.
        if (categoryCount == 2) {
            if (hasVendorId && hasOtherId && primary) {
                return true;
            }
            if (hasPrimaryId && hasOtherId && vendor) {
                return true;
            }
            if (hasPrimaryId && hasVendorId && other) {
                return true;
            }

            if (anyEnabled) {
                return true;
            }
        }

        if (anyEnabled) {
            return true;
        }

        // Reached with three categories, or with fewer and no early return. The type is off only
        // when a touched category is flagged and none of its ids is enabled. Example: 1502 (2000,
        // 3000, 1000) is off when any of the three flags is set and none of those ids is enabled.
        if (!categoryMatched) {
            return true;
        }

        Logger.debug(TAG, "scd:" + scd + " disabled tc=" + categoryCount + " p=" + hasPrimaryId + " o=" + hasVendorId + " v=" + hasOtherId + " jp=" + primary + " jo=" + vendor + " jv=" + other);
        return false;
    }

    // ==================== 持久化 ====================

    /**
     * 持久化到 PrefsStore
     */
    private void persist() {
        try {
            // Both id sets are written each time, an empty set as "[]". A failure is only logged,
            // and the in-memory states stay as recomputed.
            PrefsStore sp = PrefsStore.getInstance();
            HashSet<Integer> c1 = UserConfigStore.getInstance().getDisabled();
            HashSet<Integer> c2 = UserConfigStore.getInstance().getEnabled();

            sp.putStringCommit("user_disable_config", toJsonString(c1));
            sp.putStringCommit("user_enable_config", toJsonString(c2));

            Logger.debug(TAG, "sp saved d:" + c1.size() + " e:" + c2.size());
        } catch (Throwable e) {
            Logger.error(TAG, "sp save fail:" + e.getMessage());
        }
    }

    /**
     * 从 PrefsStore 恢复，并重新计算开关状态
     */
    private void restore() {
        try {
            PrefsStore sp = PrefsStore.getInstance();
            UserConfigStore ss = UserConfigStore.getInstance();
            // The store is reset before loading, so the saved ids are applied on top of its reset
            // state.
            ss.reset();
            String disableJson = sp.getString("user_disable_config", "");
            String enableJson = sp.getString("user_enable_config", "");

            if (TextUtils.isEmpty(disableJson) && TextUtils.isEmpty(enableJson)) {
                Logger.debug(TAG, "restore:no saved,use default");
            } else {
                // Saved disables are applied before saved enables, in the same order as
                // updateFromBundle. If one array fails to parse, its entries read before the
                // failure stay applied and the other array is still loaded.
                if (!disableJson.isEmpty()) {
                    try {
                        JSONArray ja = new JSONArray(disableJson);
                        for (int i = 0; i < ja.length(); i++) {
                            int key = ja.getInt(i);
                            ss.addDisabled(key);
                            ss.removeEnabled(key);
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, "parse disable fail:" + e.getMessage());
                    }
                }

                if (!enableJson.isEmpty()) {
                    try {
                        JSONArray ja = new JSONArray(enableJson);
                        for (int i = 0; i < ja.length(); i++) {
                            int key = ja.getInt(i);
                            ss.addEnabled(key);
                            ss.removeDisabled(key);
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, "parse enable fail:" + e.getMessage());
                    }
                }

                Logger.debug(TAG, "restore:d=" + ss.getDisabled().size() + " e=" + ss.getEnabled().size());
            }

            // recompute runs even when nothing was saved, so states is filled from the rule tables
            // at startup.
            recompute();
        } catch (Throwable e) {
            Logger.error(TAG, "restore fail:" + e.getMessage());
        }
    }

    private static String toJsonString(HashSet<Integer> keys) {
        // Example: {1013, 2400} becomes [1013,2400], in HashSet iteration order; null or empty
        // gives "[]".
        if (keys == null || keys.isEmpty()) {
            return "[]";
        }

        try {
            JSONArray ja = new JSONArray();
            for (Integer key : keys) {
                ja.put(key);
            }
            return ja.toString();
        } catch (Throwable e) {
            // A failure while building the array also falls back to "[]".
            Logger.error(TAG, "convert fail:" + e.getMessage());
        }

        return "[]";
    }

}
