/*
 * Holds a fixed set of collection config IDs that are switched off and answers whether a given ID
 * is among them. The set is filled once by the static initializer when the class loads and is only
 * read afterwards, so lookups need no locking.
 */
package cn.jiguang.commons.datacollect;

import cn.jiguang.commons.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * 数据采集黑名单配置
 * <p>
 * 通过硬编码的黑名单列表控制哪些数据采集项被禁用。
 * 位于黑名单中的 scd ID 将直接返回采集失败（返回 null），不执行实际采集逻辑。
 * </p>
 */
public abstract class DataCollectionBlockConfig {

    /**
     * Raw set of boxed Integer IDs. Each entry comes from autoboxing an int literal, so a lookup
     * with a boxed int matches by Integer equality.
     */
    private static final Set blockedIds = new HashSet<>();


    private static final Set pendingIds = new HashSet<>();

    static {

        // Insertion order has no effect because a HashSet ignores order and duplicates, so an ID
        // can be added anywhere in this block.
        blockedIds.add(1001);
        blockedIds.add(1010);
        blockedIds.add(1012);
        blockedIds.add(1022);
        blockedIds.add(1027);
        blockedIds.add(1029);
        blockedIds.add(1030);
        blockedIds.add(1031);
        blockedIds.add(1032);
        blockedIds.add(1113);
        blockedIds.add(1114);
        blockedIds.add(1102);
        blockedIds.add(2500);
        blockedIds.add(1503);
        blockedIds.add(1601);
        blockedIds.add(1615);

        blockedIds.add(1602);

        blockedIds.add(1603);

        blockedIds.add(1604);

        blockedIds.add(1605);

        blockedIds.add(1607);

        blockedIds.add(1608);

        blockedIds.add(1609);

        blockedIds.add(1610);

        blockedIds.add(1611);
        blockedIds.add(1613);

        blockedIds.add(1614);

        blockedIds.add(1508);

        blockedIds.add(2800);

        blockedIds.add(2801);
        blockedIds.add(2004);
        blockedIds.add(2005);

        blockedIds.add(1100);
        blockedIds.add(1110);
        blockedIds.add(1040);

    }

    /**
     * 检查指定的 scd ID 是否在黑名单中
     *
     * @param configId 待检查的数据采集配置 ID
     * @return true 表示该 ID 在黑名单中，应禁用采集；false 表示正常采集
     */
    public static boolean isBlocked(int configId) {
        // configId is boxed before the lookup. Only a hit is logged; an ID not in the set returns
        // false silently.
        boolean blocked = blockedIds.contains(configId);
        if (blocked) {
            Logger.info("DataCollectionBlockConfig", "scd:" + configId + " gp disabled");
        }
        return blocked;
    }
}
