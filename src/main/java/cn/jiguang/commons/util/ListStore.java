package cn.jiguang.commons.util;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lists kept in memory for the list items (ids 1100 and 1110), keyed by the id's text.
 */
public final class ListStore {
    private static final ConcurrentHashMap<String, List> lists = new ConcurrentHashMap<>();

    private ListStore() {
    }

    public static List getList(int id) {
        return lists.get(String.valueOf(id));
    }

    public static void remove(String key) {
        lists.remove(key);
    }
}
