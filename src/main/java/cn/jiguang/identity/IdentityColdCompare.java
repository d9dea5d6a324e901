package cn.jiguang.identity;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.jiguang.commons.log.Logger;

/**
 * Once per process (the cold start), before the first identity read or write, compares the prefs
 * identity with the mirror file and logs whether they agree.
 */
final class IdentityColdCompare {

    private static final AtomicBoolean done = new AtomicBoolean(false);

    static void compareOnRead(Context context) {
        compare(context, "read");
    }

    static void compareOnWrite(Context context) {
        compare(context, "write");
    }

    private static void compare(Context context, String op) {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        IdentityFileProbe.LoadResult file = IdentityFileProbe.probeIdentity(context);
        if (file.record == null) {
            Logger.info("IdentityColdCompare", op + ": no mirror record, ok=" + file.ok + ", err=" + file.errorKind);
            return;
        }
        boolean same = file.record.uid == IdentityStore.getUid(context)
                && file.record.rid.equals(IdentityStore.getRid(context));
        Logger.info("IdentityColdCompare", op + ": mirror " + (same ? "matches" : "differs from") + " prefs");
    }
}
