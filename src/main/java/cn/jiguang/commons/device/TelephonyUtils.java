package cn.jiguang.commons.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.commons.datacollect.DataCollectionController;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TelephonyUtils {
    private static final String TAG = "TelephonyUtils";

    private static final int EVENT_SMM = 3020;
    private static final int EVENT_NO_LOC = 3018;
    private static final int EVENT_NOT_PERM = 3002;
    private static final int EVENT_SMM_NEI = 3021;

    private static TelephonyManager telephonyManager;

    private static TelephonyManager getTelephonyManager() {
        try {
            if (TelephonyUtils.telephonyManager == null) {
                Context ctx = AppContextHolder.getContext();
                TelephonyUtils.telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            }
            return TelephonyUtils.telephonyManager;
        } catch (Throwable e) {
            Logger.w(TAG, "tm:err:init:" + e.getMessage());
            return null;
        }
    }

    /**
     * On API 29 and up, a caller that passes forbidOnApi29Plus gets null before any permission
     * check, because device and subscriber IDs need a privileged permission there. From API 23,
     * READ_PHONE_STATE is checked at runtime.
     */
    private static TelephonyManager getManagerChecked(String componentTag, boolean forbidOnApi29Plus) {
        TelephonyManager tm = getTelephonyManager();
        if (tm == null) {
            Logger.w(TAG, "tm:null");
            return null;
        }
        if (forbidOnApi29Plus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Logger.w(TAG, componentTag + ":restricted:api29+");
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean ok = PermissionUtils.checkPermission(Manifest.permission.READ_PHONE_STATE);
            if (!ok) {
                Logger.w(TAG, "perm:denied:read_phone");
                return null;
            }
        }
        return tm;
    }

    @SuppressLint("HardwareIds")
    public static String getImei(int slotId) {
        TelephonyManager tm = getManagerChecked("imei", true);
        if (tm == null) return "";
        try {
            String imei = "";
            // API 26 and up use getImei(slot). API 23 to 25 use getDeviceId(slot). Older levels
            // have only the single-slot getDeviceId().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = tm.getImei(slotId);

                if (!TextUtils.isEmpty(imei)) {
                    Logger.i(TAG, "imei:success:slot" + slotId + ":api26_getImei");
                } else {
                    Logger.w(TAG, "imei:empty:slot" + slotId + ":api26_getImei");
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imei = tm.getDeviceId(slotId);

                if (!TextUtils.isEmpty(imei)) {
                    Logger.i(TAG, "imei:success:slot" + slotId + ":api23_getDeviceId_slot");
                } else {
                    Logger.w(TAG, "imei:empty:slot" + slotId + ":api23_getDeviceId_slot");
                }
            } else {
                if (slotId == 0) {
                    imei = tm.getDeviceId();

                    if (!TextUtils.isEmpty(imei)) {
                        Logger.i(TAG, "imei:success:slot" + slotId + ":api_legacy_getDeviceId");
                    } else {
                        Logger.w(TAG, "imei:empty:slot" + slotId + ":api_legacy_getDeviceId");
                    }
                } else {
                    Logger.w(TAG, "imei:unsupported:slot" + slotId + ":api_legacy_single_slot_only");
                }
            }
            return imei != null ? imei : "";
        } catch (Throwable e) {
            Logger.e(TAG, "imei:err:slot" + slotId + ":" + e.getMessage());
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getImsi(int slotId) {
        TelephonyManager tm = getManagerChecked("imsi", true);
        if (tm == null) return "";
        try {
            String imsi = "";
            // This inner catch logs the failure and falls through with imsi still "", so the
            // result below stays "".
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Only the no-argument getSubscriberId is public. Other slots go through the
                    // int overload by reflection, and a result that is not a String counts as
                    // empty.
                    if (slotId == 0) {
                        imsi = tm.getSubscriberId();

                        if (!TextUtils.isEmpty(imsi)) {
                            Logger.i(TAG, "imsi:success:slot" + slotId + ":api22_telephonyManager_getSubscriberId");
                        } else {
                            Logger.w(TAG, "imsi:empty:slot" + slotId + ":api22_telephonyManager_getSubscriberId");
                        }
                    } else {
                        Object o = ReflectionUtils.invoke(tm, "getSubscriberId", new Object[]{slotId}, new Class[]{int.class});
                        String tmp = (o instanceof String) ? (String) o : "";

                        if (!TextUtils.isEmpty(tmp)) {
                            imsi = tmp;
                            Logger.i(TAG, "imsi:success:slot" + slotId + ":api22_telephonyManager_getSubscriberId_slot");
                        } else {
                            Logger.w(TAG, "imsi:empty:slot" + slotId + ":api22_telephonyManager_getSubscriberId_slot");
                        }
                    }
                } else {
                    if (slotId == 0) {
                        imsi = tm.getSubscriberId();

                        if (!TextUtils.isEmpty(imsi)) {
                            Logger.i(TAG, "imsi:success:slot" + slotId + ":api_legacy_telephonyManager_getSubscriberId");
                        } else {
                            Logger.w(TAG, "imsi:empty:slot" + slotId + ":api_legacy_telephonyManager_getSubscriberId");
                        }
                    } else {
                        Logger.w(TAG, "imsi:unsupported:slot" + slotId + ":api_legacy_single_slot_only");
                    }
                }
            } catch (SecurityException se) {
                Logger.w(TAG, "imsi:telephonyManager:security:err:slot" + slotId + ":" + se.getMessage());

            } catch (Throwable e) {
                Logger.w(TAG, "imsi:telephonyManager:err:slot" + slotId + ":" + e.getMessage());
            }

            if (!TextUtils.isEmpty(imsi)) {
                Logger.i(TAG, "imsi:final:success:slot" + slotId + ":length:" + imsi.trim().length());
                return imsi;
            } else {
                Logger.w(TAG, "imsi:final:empty:slot" + slotId);
                return "";
            }
        } catch (Throwable e) {
            Logger.e(TAG, "imsi:err:slot" + slotId + ":" + e.getMessage());
            return "";
        }
    }

    public static String getNetworkOperatorName() {
        try {
            TelephonyManager tm = getTelephonyManager();
            if (tm == null) {
                Logger.w(TAG, "tm:null");
                return "";
            }
            String name = tm.getNetworkOperatorName();
            return name != null ? name : "";
        } catch (Throwable e) {
            Logger.w(TAG, "op:name:err:" + e.getMessage());
            return "";
        }
    }

    public static String getNetworkOperator() {
        try {
            TelephonyManager tm = getTelephonyManager();
            if (tm == null) {
                Logger.w(TAG, "tm:null");
                return "";
            }
            String op = tm.getNetworkOperator();
            return op != null ? op : "";
        } catch (Throwable e) {
            Logger.w(TAG, "op:err:" + e.getMessage());
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "SwitchIntDef"})
    public static String getNetworkGeneration() {
        try {
            TelephonyManager tm = getTelephonyManager();
            if (tm == null) {
                Logger.w(TAG, "tm:null");
                return "Unknown";
            }
            // Below API 23 the permission is granted at install, so getNetworkType is called
            // without a check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionUtils.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                int type = tm.getNetworkType();
                // Types not listed, including unknown ones, fall through to "Unknown". The
                // NETWORK_TYPE_NR value is inlined at compile time, so this switch also runs on
                // older releases.
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return "4G";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5G";
                }
            } else {
                Logger.w(TAG, "perm:denied:read_phone");
            }
        } catch (SecurityException se) {
            Logger.w(TAG, "net:err:security:" + se.getMessage());
        } catch (Throwable e) {
            Logger.w(TAG, "net:err:" + e.getMessage());
        }
        return "Unknown";
    }

    @SuppressLint({"MissingPermission"})
    public static List<CellInfo> getAllCellInfo() {
        try {
            TelephonyManager tm = getTelephonyManager();
            if (tm == null) {
                Logger.w(TAG, "tm:null");
                ExceptionStats.getInstance().recordCode8Or16(EVENT_SMM);
                return null;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionUtils.hasLocationPermission()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    List<CellInfo> list = tm.getAllCellInfo();
                    Logger.i(TAG, "cell:count:" + (list != null ? list.size() : 0));
                    return list;
                }
                Logger.w(TAG, "cell:unavailable:api<17");
                ExceptionStats.getInstance().recordCode8Or16(EVENT_SMM_NEI);
                return null;

            } else {
                Logger.w(TAG, "perm:denied:location");
                ExceptionStats.getInstance().recordCode8Or16(EVENT_NO_LOC);
                return null;
            }
        } catch (SecurityException se) {
            Logger.w(TAG, "cell:err:security:" + se.getMessage());
            ExceptionStats.getInstance().recordCode8Or16(EVENT_NOT_PERM);
            return null;
        } catch (Throwable e) {
            Logger.w(TAG, "cell:err:" + e.getMessage());
            ExceptionStats.getInstance().recordCode8Or16(EVENT_NOT_PERM);
            return null;
        }
    }

    @SuppressLint({"MissingPermission"})
    public static List<NeighboringCellInfo> getNeighboringCellInfo() {
        try {
            // Returns null on API 31 and up without calling anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return null;
            TelephonyManager tm = getManagerChecked("ncell", false);
            if (tm == null) return null;
            @SuppressWarnings("deprecation")
            Object o = ReflectionUtils.invoke(tm, "getNeighboringCellInfo", null, null);
            @SuppressWarnings("unchecked")
            List<NeighboringCellInfo> res = (List<NeighboringCellInfo>) o;
            return res;
        } catch (SecurityException se) {
            Logger.w(TAG, "ncell:err:security:" + se.getMessage());
            return null;
        } catch (Throwable e) {
            Logger.w(TAG, "ncell:err:" + e.getMessage());
            return null;
        }
    }

    /**
     * Tries getPhoneCount, then getSimCount, then defaults to 1. It returns 0 only when the
     * manager is unavailable, READ_PHONE_STATE is denied, or something throws. It is not blocked
     * on API 29 and up.
     */
    private static int getSimSlotCount() {
        try {
            TelephonyManager tm = getManagerChecked("", false);
            if (tm == null) return 0;

            int count = 0;
            try {
                Object o = ReflectionUtils.invoke(tm, "getPhoneCount", null, null);
                count = (o instanceof Integer) ? (Integer) o : 0;
            } catch (Throwable e) {
                Logger.w(TAG, "sim:slot:reflection:err:" + e.getMessage());
            }
            if (count > 0) {
                Logger.i(TAG, "sim:slot:reflection:" + count);
                return count;
            }
            try {
                Object o2 = ReflectionUtils.invoke(tm, "getSimCount", null, null);
                count = (o2 instanceof Integer) ? (Integer) o2 : 0;
            } catch (Throwable e) {
                Logger.w(TAG, "sim:slot:simcount:err:" + e.getMessage());
            }
            if (count > 0) {
                Logger.i(TAG, "sim:slot:simcount:" + count);
                return count;
            }
            count = 1;
            Logger.i(TAG, "sim:slot:default:" + count);
            return count;
        } catch (Throwable e) {
            Logger.w(TAG, "sim:slot:err:" + e.getMessage());
            return 0;
        }
    }

    public static JSONArray getSimInfo() {
        JSONArray array = new JSONArray();
        try {
            boolean needImei = DataCollectionController.getInstance().shouldCollectData(2004, false);
            boolean needImsi = DataCollectionController.getInstance().shouldCollectData(2005, false);

            // When neither field may be collected, no slot count is read and the array stays
            // empty.
            if (!needImei && !needImsi) return array;

            // On API 29 and up, getImei and getImsi always return "", so every slot is skipped and
            // the array stays empty.
            int slotCount = getSimSlotCount();
            if (slotCount <= 0) {
                Logger.w(TAG, "sl count <= 0 ");
                return array;
            }
            for (int i = 0; i < slotCount; i++) {
                JSONObject item = new JSONObject();
                String imei = needImei ? getImei(i) : "";
                String imsi = needImsi ? getImsi(i) : "";

                // Slots with both values empty are left out, so an array index need not equal the
                // slot number.
                if (!TextUtils.isEmpty(imei) || !TextUtils.isEmpty(imsi)) {
                    item.put("imei", imei);
                    item.put("imsi", imsi);
                    array.put(item);
                }
            }
        } catch (Throwable e) {
            Logger.w(TAG, "siminfo:err:" + e.getMessage());
        }
        return array;
    }
}
