/*
 * Package-private pass-throughs to IdentityStoreRecordFile that read the legacy identity record,
 * refresh the legacy stores after a commit, and check whether a legacy file exists.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.logconfig.IdentityStoreRecordFile;

/** IdentityStore's name for the old-data migration, {@link IdentityStoreRecordFile}. */
final class LegacyIdentity {

    /**
     * A null result means there is no legacy record, and IdentityStore then leaves migration
     * pending for a later access.
     */
    static Bundle read(Context context) {
        return IdentityStoreRecordFile.loadRecord(context);
    }

    static void onCommitted(Context context) {
        IdentityStoreRecordFile.refreshLegacyStores(context);
    }

    static boolean exists(Context context) {
        return IdentityStoreRecordFile.hasLegacyFile(context);
    }
}
