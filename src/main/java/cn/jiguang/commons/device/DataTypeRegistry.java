/*
 * Static lookup tables for numeric topic ids, built once in the static initializer. idToType maps
 * each listed topic to a type from 1 to 4, and typeToIds is derived from it by grouping, so the
 * two always agree. nameToId maps names to topic ids, and nameToInterval holds per-name intervals.
 * supportedIds is the set of nameToId values plus four extra ids, and isSupported accepts an id
 * found in either idToType or supportedIds.
 */
package cn.jiguang.commons.device;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataTypeRegistry {
    public static final SparseArray<Integer> idToType;
    private static final SparseArray<List<Integer>> typeToIds;

    public static final Map<String, Integer> nameToId;
    public static final Map<String, Long> nameToInterval;
    public static final List<Integer> appListIds;
    private static Set<Integer> supportedIds;

    public static int getType(int topicId) {
        // An unlisted id gives 0, which is not one of the types 1–4.
        return idToType.get(topicId, 0);
    }

    public static List<Integer> getIdsOfType(int type) {
        // An unknown type gets a new empty list on each call. A known type returns the shared
        // mutable list itself.
        List<Integer> ids = typeToIds.get(type);
        return ids != null ? ids : new ArrayList<Integer>();
    }

    public static boolean isSupported(int topicId) {
        // Examples: 1100 is found in idToType, 1000 (from "JDevice") only in the name values, and
        // 2403 only among the extra ids.
        return idToType.indexOfKey(topicId) >= 0 || supportedIds.contains(topicId);
    }

    public static int count() {
        // Counts distinct keys in idToType only; ids that exist only in supportedIds are not
        // counted.
        return idToType.size();
    }

    static {
        idToType = new SparseArray<Integer>(80);
        idToType.put(1001, 1);
        idToType.put(1011, 1);
        idToType.put(1013, 1);
        idToType.put(1015, 1);
        idToType.put(1002, 1);
        idToType.put(1014, 1);
        idToType.put(1007, 1);
        idToType.put(2001, 1);
        idToType.put(1017, 1);
        idToType.put(1026, 1);
        idToType.put(1020, 1);
        idToType.put(1036, 1);
        idToType.put(1009, 1);
        idToType.put(1019, 1);
        idToType.put(1900, 1);
        idToType.put(1901, 1);
        idToType.put(1030, 1);
        idToType.put(1031, 1);
        idToType.put(1032, 1);
        idToType.put(1029, 1);
        idToType.put(2500, 1);
        idToType.put(1027, 1);
        idToType.put(2004, 1);
        idToType.put(2005, 1);
        idToType.put(1012, 1);
        idToType.put(1022, 1);
        idToType.put(1005, 1);
        idToType.put(1040, 1);
        idToType.put(1100, 2);
        idToType.put(1110, 2);
        idToType.put(1010, 3);
        idToType.put(1605, 3);
        idToType.put(1608, 3);
        idToType.put(1601, 3);
        idToType.put(1610, 3);
        idToType.put(1508, 3);
        idToType.put(1611, 3);
        idToType.put(1602, 3);
        idToType.put(1604, 3);
        idToType.put(1603, 3);
        idToType.put(1606, 3);
        idToType.put(1609, 3);
        idToType.put(1607, 3);
        idToType.put(1800, 3);
        idToType.put(1503, 3);
        idToType.put(1507, 3);
        idToType.put(1506, 3);
        idToType.put(1509, 3);
        idToType.put(1102, 3);
        idToType.put(1615, 3);
        idToType.put(2800, 4);
        idToType.put(1502, 4);
        idToType.put(1505, 4);
        idToType.put(1501, 4);
        idToType.put(1504, 4);
        idToType.put(1114, 4);
        idToType.put(1108, 4);
        idToType.put(2201, 4);
        idToType.put(1109, 4);
        idToType.put(1101, 4);
        idToType.put(2801, 4);
        idToType.put(1035, 4);
        idToType.put(1037, 4);
        idToType.put(1105, 4);
        idToType.put(1039, 4);
        idToType.put(1113, 4);
        idToType.put(1034, 4);
        idToType.put(1033, 4);
        idToType.put(1200, 4);
        idToType.put(1038, 4);
        idToType.put(1612, 4);
        idToType.put(1614, 4);
        idToType.put(1613, 4);
        idToType.put(2100, 4);
        idToType.put(2300, 4);
        idToType.put(3100, 4);
        idToType.put(3101, 4);

        // Capacities are sizing hints. Every value in idToType must have a bucket here, or
        // temp.get returns null in the loop below and class initialization fails.
        SparseArray<List<Integer>> temp = new SparseArray<List<Integer>>(4);
        temp.put(1, new ArrayList<Integer>(30));
        temp.put(2, new ArrayList<Integer>(5));
        temp.put(3, new ArrayList<Integer>(25));
        temp.put(4, new ArrayList<Integer>(30));

        // 按类型分组 topicId
        for (int i = 0; i < idToType.size(); i++) {
            int topicId = idToType.keyAt(i);
            temp.get(idToType.valueAt(i)).add(topicId);
        }

        typeToIds = temp;

        Map<String, Integer> name2Topic = new HashMap<String, Integer>();
        name2Topic.put("JAppList", 1100);
        name2Topic.put("JAppListFile", 1110);
        name2Topic.put("JAppSDK", 1103);
        name2Topic.put("JAppMovement", 1101);
        name2Topic.put("JAppRunning", 1102);
        name2Topic.put("JAppProbe", 1106);
        name2Topic.put("JAppActive", 1104);
        name2Topic.put("JAppActiveFile", 1112);
        name2Topic.put("JDeviceIdMap", 3000);
        name2Topic.put("", 1600);
        name2Topic.put("JDeviceMac", 2700);
        name2Topic.put("JLocation", 1500);
        // Both location names map to 1500. The set built below holds it once.
        name2Topic.put("JLocationv2", 1500);
        name2Topic.put("JDevice", 1000);
        name2Topic.put("JBattery", 1200);
        name2Topic.put("JDeviceIds", 1008);
        name2Topic.put("JDeviceIp", 2800);
        name2Topic.put("JDeviceScreen", 2900);
        name2Topic.put("JAppPermission", 1300);
        name2Topic.put("JBluetooth", 2400);
        nameToId = name2Topic;

        Map<String, Long> name2Int = new HashMap<String, Long>();
        // Only this name has an interval; callers looking up other names get null from the map.
        name2Int.put("JLocationv2", 30000L);
        nameToInterval = name2Int;

        // Arrays.asList gives a fixed-size list, so this public list cannot grow or shrink.
        appListIds = Arrays.asList(1100, 1101, 1102, 1104, 1112);
        Set<Integer> set = new HashSet<Integer>(20);
        // Built from nameToId's values after that map is complete, so names added later to the map
        // would not reach this set.
        set.addAll(nameToId.values());
        set.add(2403);
        set.add(2404);
        set.add(2401);
        set.add(2402);
        supportedIds = set;
    }
}
