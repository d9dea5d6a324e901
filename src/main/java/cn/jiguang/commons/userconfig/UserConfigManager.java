/*
 * Decides, per integer code, whether a feature is enabled by combining fixed dependency rules with
 * user overrides and three category-wide flags read from UserConfigStore. The singleton's
 * constructor loads the rules, restores saved overrides from PrefsStore and builds the first
 * result map. updateConfig applies new disable and enable lists from a Bundle, rebuilds the map
 * through recompute and computeEnabled, then saves both lists as JSON arrays. isEnabled reads only
 * the latest map, which is replaced as a whole rather than edited in place.
 */
package cn.jiguang.commons.userconfig;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.device.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class UserConfigManager {

    /**
     * Maps each code to the set of requirement codes it depends on. It is filled once in initRules
     * and only read afterwards, and a repeated key would replace the earlier set.
     */
    private final HashMap requirements = new HashMap();

    /**
     * Maps a code to codes of which at least one must come out true in the requirement pass. Such
     * codes are skipped in that pass and settled afterwards.
     */
    private final HashMap exclusions = new HashMap();

    /**
     * Holds the latest code-to-Boolean result. recompute builds a fresh map and assigns it in one
     * step, and volatile makes the new reference visible to isEnabled callers on other threads
     * without locking.
     */
    private volatile HashMap enabledMap = new HashMap();

    private UserConfigManager() {
        // Rules must exist before restoring, because restoreFromPrefs ends in recompute, which
        // walks both rule maps.
        initRules();
        restoreFromPrefs();
    }

    private void initRules() {
        putRequirement(1502, 2000, 3000, 1000);
        putRequirement(1100, 2001, 3001, 1001);
        putRequirement(1101, 2001, 3001, 1001);
        putRequirement(1104, 2001, 3001, 1001);
        putRequirement(1112, 2001, 3001, 1001);
        putRequirement(1102, 2001, 3001, 1001);
        putRequirement(1110, 2001, 3001, 1001);
        putRequirement(1108, 2001, 3001, 1001);
        putRequirement(1109, 2001, 3001, 1001);
        putRequirement(1013, 3003);
        putRequirement(1014, 3004);
        putRequirement(1015, 3007);
        putRequirement(1011, 3008);
        putRequirement(1017, 3005, 2006);
        putRequirement(1009, 2005, 3006);
        putRequirement(1010, 2009, 3009, 1005);
        putRequirement(1505, 2003, 3010, 1012);
        putRequirement(1608, 1006, 2010, 3011);
        putRequirement(1601, 2004, 3012, 1007);
        putRequirement(1501, 1008, 2011, 3013);
        putRequirement(2004, 2007, 3014, 1003);
        putRequirement(1012, 2008, 3015);
        putRequirement(2005, 3016, 1010, 2012);
        putRequirement(2201, 3017, 2013);
        putRequirement(2400, 1014);
        putExclusion(1610, 1608, 1601);
        putExclusion(1611, 1608, 1601);
    }

    /**
     * Duplicate varargs collapse in the set. An empty call would store an empty set, which
     * computeEnabled treats as enabled.
     */
    private void putRequirement(int scd, int... deps) {
        HashSet s = new HashSet();
        int len = deps.length;
        int i = 0;
        while (i < len) {
            int d = deps[i];
            s.add(d);
            i++;
        }
        requirements.put(scd, s);
    }

    private void putExclusion(int scd, int... deps) {
        HashSet s = new HashSet();
        int len = deps.length;
        int i = 0;
        while (i < len) {
            int d = deps[i];
            s.add(d);
            i++;
        }
        exclusions.put(scd, s);
    }

    /**
     * The holder class creates the instance on first call, and class initialisation runs the
     * constructor once.
     */
    public static UserConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    private ArrayList getDisableData(Bundle bundle) {
        // A missing key yields an empty list, so callers iterate without null checks. Elements are
        // later cast to Integer, so the list must hold Integer values.
        ArrayList list = (ArrayList) bundle.getSerializable("DISABLE_DATA");
        if (list == null) {
            list = new ArrayList();
        }
        return list;
    }

    private ArrayList getEnableData(Bundle bundle) {
        ArrayList list = (ArrayList) bundle.getSerializable("ENABLE_DATA");
        if (list == null) {
            list = new ArrayList();
        }
        return list;
    }

    /**
     * Reports whether any store call returned true, which is what makes updateConfig recompute and
     * save. Codes the store does not report as supported are ignored.
     */
    private boolean anyUserOverride(ArrayList disable, ArrayList enable) {
        boolean managed = false;
        UserConfigStore mgr = UserConfigStore.getInstance();
        if (!disable.isEmpty()) {
            Iterator i = disable.iterator();
            while (i.hasNext()) {
                Integer scd = (Integer) i.next();
                if (mgr.isSupported(scd)) {
                    boolean ea = mgr.removeEnabled(scd);
                    boolean da = mgr.addDisabled(scd);
                    if (ea || da) {
                        managed = true;
                    }
                }
            }
        }
        // The enable list is applied after the disable list, so for a code in both lists the
        // enable calls run last.
        if (!enable.isEmpty()) {
            Iterator i2 = enable.iterator();
            while (i2.hasNext()) {
                Integer scd2 = (Integer) i2.next();
                if (mgr.isSupported(scd2)) {
                    boolean ea = mgr.removeDisabled(scd2);
                    boolean da = mgr.addEnabled(scd2);
                    if (ea || da) {
                        managed = true;
                    }
                }
            }
        }
        return managed;
    }

    private void recompute() {
        UserConfigStore mgr = UserConfigStore.getInstance();
        // Copies the enabled set so store changes made during this pass do not alter it.
        HashSet userEnabled = new HashSet(mgr.getEnabled());
        boolean p = mgr.pDisabled;
        boolean o = mgr.oDisabled;
        boolean v = mgr.vDisabled;
        HashMap result = new HashMap(requirements.size());
        for (Map.Entry entry : (Set<Map.Entry>) requirements.entrySet()) {
            int scd = (Integer) entry.getKey();
            // Codes that also have an exclusion entry are left to the second pass.
            if (!exclusions.containsKey(scd)) {
                try {
                    boolean enabled = computeEnabled(scd, (HashSet) entry.getValue(), userEnabled, p, o, v);
                    result.put(scd, enabled);
                } catch (Throwable th) {
                    Logger.error("UserConfigManager", "compute fail:" + scd);
                    // A code whose evaluation throws is recorded as enabled rather than left out.
                    result.put(scd, Boolean.TRUE);
                }
            }
        }
        // Entries here are only evaluated when at least one of their dependencies is enabled
        for (Map.Entry entry2 : (Set<Map.Entry>) exclusions.entrySet()) {
            int scd2 = (Integer) entry2.getKey();
            Iterator it = ((HashSet) entry2.getValue()).iterator();
            while (true) {
                if (it.hasNext()) {
                    Integer depSCD = (Integer) it.next();
                    Boolean depEnabled = (Boolean) result.get(depSCD);
                    // The first true dependency ends the scan. If the code has requirements they
                    // decide its value; otherwise nothing is written and isEnabled falls back to
                    // true. For example 1610 has no requirement entry, so it reads true when 1608
                    // or 1601 is true and false when neither is.
                    if (depEnabled != null && depEnabled) {
                        HashSet reqSet = (HashSet) requirements.get(scd2);
                        if (reqSet != null) {
                            try {
                                boolean enabled2 = computeEnabled(scd2, reqSet, userEnabled, p, o, v);
                                result.put(scd2, enabled2);
                            } catch (Throwable th2) {
                                Logger.error("UserConfigManager", "compute dep fail:" + scd2);
                                result.put(scd2, Boolean.TRUE);
                            }
                        }
                        break;
                    }
                } else {
                    // Reached only when no listed dependency was true, including dependencies
                    // absent from the result.
                    result.put(scd2, Boolean.FALSE);
                    Logger.info("UserConfigManager", "dep closed:" + scd2);
                    break;
                }
            }
        }
        // A single reference swap, so readers never see a half-built map.
        enabledMap = result;
        Logger.info("UserConfigManager", "recompute done size=" + result.size());
    }

    // Requirement codes are grouped by range: 1xxx (p), 2xxx (o), 3xxx (v)
    private boolean computeEnabled(int scd, HashSet requirementSet, HashSet userEnabled, boolean p, boolean o, boolean v) {
        if (requirementSet == null || requirementSet.isEmpty()) {
            return true;
        }
        boolean hasP = false;
        boolean hasO = false;
        boolean hasV = false;
        boolean privacyUserEnabled = false;
        Iterator it = requirementSet.iterator();
        while (it.hasNext()) {
            Integer dep = (Integer) it.next();
            if (dep >= 1000 && dep <= 1999) {
                hasP = true;
            } else if (dep >= 2000 && dep <= 2999) {
                hasO = true;
            } else if (dep >= 3000 && dep <= 3999) {
                hasV = true;
            }
            if (userEnabled.contains(dep)) {
                privacyUserEnabled = true;
            }
        }
        boolean typeDisabled = (hasP && p) || (hasO && o) || (hasV && v);
        // Counts how many of the three categories occur among the requirements, from 0 to 3.
        int missingTypes = 0;
        if (hasP) {
            missingTypes = 0 + 1;
        }
        if (hasO) {
            missingTypes++;
        }
        if (hasV) {
            missingTypes++;
        }
        // Code 2400 skips the category shortcuts below. With requirements {1014} it is enabled
        // unless p is set and 1014 is not user-enabled.
        if (scd == 2400) {
            return !typeDisabled || privacyUserEnabled;
        }
        // With one category present, a flag set for a category the code does not use returns true.
        // For example 1013 needs only {3003}: p set returns true here, while v set alone falls
        // through and returns false unless 3003 is user-enabled.
        if (missingTypes == 1) {
            if (hasV && (p || o)) {
                return true;
            }
            if (hasO && (p || v)) {
                return true;
            }
            if (hasP && (o || v)) {
                return true;
            }
            if (privacyUserEnabled) {
                return true;
            }
        } else if (missingTypes == 2) {
            // With two categories present, the flag of the missing third category returns true.
            // For example 1017 needs {3005, 2006} and is enabled whenever p is set.
            if (hasO && hasV && p) {
                return true;
            }
            if (hasP && hasV && o) {
                return true;
            }
            if (hasP && hasO && v) {
                return true;
            }
            if (privacyUserEnabled) {
                return true;
            }
        }
        // Codes using all three categories reach here directly: enabled if any requirement is
        // user-enabled or no flag is set.
        if (privacyUserEnabled) {
            return true;
        }
        if (!typeDisabled) {
            return true;
        }
        Logger.info("UserConfigManager", "scd:" + scd + " disabled tc=" + missingTypes + " p=" + hasP + " o=" + hasO + " v=" + hasV + " jp=" + p + " jo=" + o + " jv=" + v);
        return false;
    }

    /**
     * Failures are only logged, so the in-memory override sets can be newer than the saved copy.
     */
    private void saveToPrefs() {
        try {
            PrefsStore ps = PrefsStore.getInstance();
            HashSet disabled = UserConfigStore.getInstance().getDisabled();
            HashSet enabled = UserConfigStore.getInstance().getEnabled();
            ps.putString("user_disable_config", toJsonArray(disabled));
            ps.putString("user_enable_config", toJsonArray(enabled));
            Logger.info("UserConfigManager", "sp saved d:" + disabled.size() + " e:" + enabled.size());
        } catch (Throwable throwable) {
            Logger.error("UserConfigManager", "sp save fail:" + throwable.getMessage());
        }
    }

    private void restoreFromPrefs() {
        try {
            PrefsStore ps = PrefsStore.getInstance();
            UserConfigStore mgr = UserConfigStore.getInstance();
            // Clears the store first so the saved lists replace, rather than add to, what it held.
            mgr.reset();
            String disableJson = ps.getString("user_disable_config", "");
            String enableJson = ps.getString("user_enable_config", "");
            if (!TextUtils.isEmpty(disableJson) || !TextUtils.isEmpty(enableJson)) {
                // Each list is parsed in its own try, so a malformed disable string still lets the
                // enable string load. Disables go first, so for a code in both saved lists the
                // enable calls run last.
                if (!disableJson.isEmpty()) {
                    try {
                        JSONArray arr = new JSONArray(disableJson);
                        int i = 0;
                        while (i < arr.length()) {
                            int scd = arr.getInt(i);
                            mgr.removeEnabled(scd);
                            mgr.addDisabled(scd);
                            i++;
                        }
                    } catch (JSONException e) {
                        Logger.error("UserConfigManager", "parse disable fail:" + e.getMessage());
                    }
                }
                if (!enableJson.isEmpty()) {
                    try {
                        JSONArray arr2 = new JSONArray(enableJson);
                        int j = 0;
                        while (j < arr2.length()) {
                            int scd2 = arr2.getInt(j);
                            mgr.removeDisabled(scd2);
                            mgr.addEnabled(scd2);
                            j++;
                        }
                    } catch (JSONException e2) {
                        Logger.error("UserConfigManager", "parse enable fail:" + e2.getMessage());
                    }
                }
                Logger.info("UserConfigManager", "restore:d=" + mgr.getDisabled().size() + " e=" + mgr.getEnabled().size());
            } else {
                Logger.info("UserConfigManager", "restore:no saved,use default");
            }
            // Runs even with nothing saved, so the map reflects the store's category flags from
            // startup.
            recompute();
        } catch (Throwable throwable) {
            Logger.error("UserConfigManager", "restore fail:" + throwable.getMessage());
        }
    }

    private String toJsonArray(HashSet set) {
        // A null or empty set is written as "[]", which restores as an empty list.
        if (set == null || set.isEmpty()) {
            return "[]";
        }
        try {
            JSONArray arr = new JSONArray();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Integer val = (Integer) it.next();
                arr.put(val);
            }
            return arr.toString();
        } catch (Throwable th) {
            Logger.error("UserConfigManager", "convert fail:" + th.getMessage());
            return "[]";
        }
    }

    public void updateConfig(Bundle bundle) {
        boolean needSave = false;
        try {
            // A null or empty Bundle, or one with neither key, changes nothing and saves nothing.
            if (bundle != null && bundle.size() != 0) {
                if (bundle.containsKey("DISABLE_DATA") || bundle.containsKey("ENABLE_DATA")) {
                    ArrayList disable = getDisableData(bundle);
                    ArrayList enable = getEnableData(bundle);
                    Logger.info("UserConfigManager", "cfg update d:" + disable.size() + " e:" + enable.size());
                    // Applying overrides and recomputing under one lock keeps concurrent updates
                    // from interleaving store changes with a rebuild.
                    synchronized (this) {
                        needSave = anyUserOverride(disable, enable);
                        if (needSave) {
                            recompute();
                        }
                    }
                }
            } else {
                Logger.info("UserConfigManager", "cfg:empty");
                return;
            }
        } catch (Throwable throwable) {
            Logger.error("UserConfigManager", "cfg update fail:" + throwable.getMessage());
        }
        // Saving runs outside the lock and after the try, so it still happens if recompute threw
        // once the overrides had been applied.
        if (needSave) {
            saveToPrefs();
        }
    }

    /**
     * Codes with no entry in the map, such as unknown codes, count as enabled.
     */
    public boolean isEnabled(int scd) {
        Boolean enabled = (Boolean) enabledMap.get(scd);
        if (enabled != null) {
            return enabled;
        }
        return true;
    }

    private static abstract class InstanceHolder {
        private static final UserConfigManager instance = new UserConfigManager();
    }
}
