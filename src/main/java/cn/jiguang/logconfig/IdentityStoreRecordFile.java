/*
 * Supplies legacy identity data for IdentityStore's import and removes the legacy copies after the
 * new store has a verified commit. loadRecord prefers the "identity_v1" record file, whose JSON is
 * validated with IdentityStore.isStateValid. If that file exists but cannot be read or decoded, it
 * returns null, so the import is retried later instead of falling back to older data. Only when
 * the file is absent does it build the data from the legacy preference keys. Both paths produce
 * bundles with the keys IdentityStore snapshots, values encrypted, without "ver" or "owner_token".
 * The RecordFile is created once and reports its own events.
 */
package cn.jiguang.logconfig;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.config.Constants;
import cn.jiguang.identity.RecordFile;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.reporter.RecordFileErrorReporter;
import cn.jiguang.utils.CryptoUtil;
import cn.jiguang.utils.DeviceIdUtils;

import java.io.File;

import org.json.JSONObject;

public final class IdentityStoreRecordFile {

    private static volatile RecordFile recordFile;

    private IdentityStoreRecordFile() {
    }

    public static Bundle loadRecord(Context context) {
        Bundle bundle = readRecordFile(context);
        if (bundle != null) {
            return bundle;
        }
        // A null from readRecordFile covers both missing data and a rejected decode; an existing
        // file therefore means "unreadable now".
        if (getRecordFile(context).exists()) {
            Logger.warn("IdentityStoreRecordFile", "legacy file exists but unreadable, skip this time");
            return null;
        }
        return readLegacySp(context);
    }

    public static boolean hasLegacyFile(Context context) {
        return getRecordFile(context).exists();
    }

    private static Bundle readRecordFile(Context context) {
        try {
            byte[] data = getRecordFile(context).read();
            if (data == null) {
                return null;
            }
            return decodeRecord(context, data);
        } catch (Throwable t) {
            Logger.warn("IdentityStoreRecordFile", "get failed, " + t.getMessage());
            return null;
        }
    }

    private static Bundle readLegacySp(Context context) {
        // uid and rid time come back as longs, the other keys as strings.
        long uid = LegacySp.readValue(context, PrefKey.uidKey());
        String pwd = LegacySp.readValue(context, PrefKey.pwdKey());
        String rid = LegacySp.readValue(context, PrefKey.ridKey());
        // An empty primary rid is replaced by the fallback key's value.
        if (TextUtils.isEmpty(rid)) {
            rid = LegacySp.readValue(context, PrefKey.ridKeyFallback());
        }
        long ridTime = LegacySp.readValue(context, PrefKey.ridTimeKey());
        String deviceId = null;
        // A failure leaves the device id null, which encryptValue turns into "".
        try {
            deviceId = DeviceIdUtils.getDeviceId(context);
        } catch (Throwable e) {
        }
        // Without a full credential the bundle gets state 2, empty fields and rid time 0. For
        // example, uid 0 with a pwd and rid still yields state 2.
        boolean registered = uid > 0 && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(rid);
        return buildBundle(registered ? 3 : 2, IdentityStore.encryptValue(registered ? String.valueOf(uid) : ""), IdentityStore.encryptValue(registered ? pwd : ""), IdentityStore.encryptValue(registered ? rid : ""), registered ? ridTime : 0L, IdentityStore.encryptValue(deviceId));
    }

    /**
     * Reads JSON keys st, uid, pwd, rid, rt and did. The credentials are decrypted only to
     * validate them; the bundle keeps the encrypted text. A missing "st" throws and is reported
     * with the data length like any other rejection.
     */
    private static Bundle decodeRecord(Context context, byte[] data) {
        String reason;
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            int state = json.getInt("st");
            String encUid = json.optString("uid", "");
            String encPwd = json.optString("pwd", "");
            String encRid = json.optString("rid", "");
            if (IdentityStore.isStateValid(state, parseLongSafe(decryptField(encUid)), decryptField(encPwd), decryptField(encRid))) {
                return buildBundle(state, encUid, encPwd, encRid, json.optLong("rt", 0L), json.optString("did", ""));
            }
            reason = "state=" + state;
        } catch (Throwable t) {
            reason = t.toString();
        }
        Logger.warn("IdentityStoreRecordFile", "decode reject, " + reason);
        RecordFileErrorReporter.reportRecordFileError(context, "identity_v1", "read", "decode", data.length, reason);
        return null;
    }

    private static Bundle buildBundle(int state, String encUid, String encPwd, String encRid, long ridTime, String deviceId) {
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putString("uid_n", encUid);
        bundle.putString("pwd_n", encPwd);
        bundle.putString("rid_n", encRid);
        bundle.putLong("rid_time", ridTime);
        bundle.putString("device_id_n", deviceId);
        return bundle;
    }

    private static String decryptField(String encrypted) {
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }
        String decrypted = CryptoUtil.decrypt(encrypted, Constants.CIPHER_KEY);
        return decrypted == null ? "" : decrypted;
    }

    private static long parseLongSafe(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0L : Long.parseLong(value);
        } catch (Throwable e) {
            return 0L;
        }
    }

    /**
     * Called by IdentityStore after a verified commit; the file is removed first, then the
     * preference keys, and each step logs and swallows its own errors.
     */
    public static void refreshLegacyStores(Context context) {
        deleteLegacyFile(context);
        clearLegacySp(context);
    }

    private static void clearLegacySp(Context context) {
        try {
            long uid = LegacySp.readValue(context, PrefKey.uidKey());
            String pwd = LegacySp.readValue(context, PrefKey.pwdKey());
            // Clearing is skipped when neither a uid nor a pwd is present, even if rid keys
            // remain.
            if (uid <= 0 && TextUtils.isEmpty(pwd)) {
                return;
            }
            LegacySp.clearValues(context, PrefKey.uidKey().withValue(null), PrefKey.pwdKey().withValue(null), PrefKey.ridKey().withValue(null), PrefKey.ridKeyFallback().withValue(null), PrefKey.ridTimeKey().withValue(null));
            Logger.info("IdentityStoreRecordFile", "legacy identity sp cleared");
        } catch (Throwable t) {
            Logger.warn("IdentityStoreRecordFile", "clear legacy sp failed, " + t.getMessage());
        }
    }

    private static void deleteLegacyFile(Context context) {
        try {
            File dir = RecordFile.getFile(context, "jcore_identity");
            // ok reflects only the main file. The directory delete succeeds only once the
            // directory is empty.
            boolean ok = deleteFile(new File(dir, "identity_v1"));
            deleteFile(new File(dir, "identity_v1.mid"));
            deleteFile(new File(dir, "identity_v1.mid.new"));
            deleteFile(new File(dir, "identity_v1.mid.bak"));
            dir.delete();
            Logger.info("IdentityStoreRecordFile", "legacy identity file removed, ok=" + ok);
        } catch (Throwable t) {
            Logger.warn("IdentityStoreRecordFile", "delete failed, " + t.getMessage());
        }
    }

    private static boolean deleteFile(File file) {
        // A file that is already absent counts as deleted.
        return !file.exists() || file.delete();
    }

    /**
     * Created once with a double check. It keeps the application context so the listener holds no
     * shorter-lived context.
     */
    private static RecordFile getRecordFile(Context context) {
        RecordFile current = recordFile;
        if (current != null) {
            return current;
        }
        synchronized (IdentityStoreRecordFile.class) {
            if (recordFile == null) {
                Context appCtx = context.getApplicationContext();
                if (appCtx == null) {
                    appCtx = context;
                }
                final Context c = appCtx;
                recordFile = new RecordFile(RecordFile.getFile(c, "jcore_identity"), "identity_v1", new RecordFile.Listener() {
                    @Override
                    public void onEvent(String op, String stage, long fileSize, String detail) {
                        RecordFileErrorReporter.reportRecordFileError(c, "identity_v1", op, stage, fileSize, detail);
                    }
                });
            }
            return recordFile;
        }
    }

}
