/*
 * Converts one platform CellInfo into a CellInfoBean for GSM, LTE, WCDMA and CDMA cells, and for
 * NR and TD-SCDMA cells from API 29. parseCellInfo chooses a branch by the cell's runtime class
 * and reads signal, cell id, area code, MCC/MNC and operator name. Each value passes through a
 * small validator that replaces sentinels and out-of-range values. MCC/MNC come from the string
 * getters on API 28 and above and from the range-checked int getters below that, and buildMccMnc
 * joins them. An exception, or a result whose MCC, MNC, area code and cell id are all 0, yields
 * null.
 */
package cn.jiguang.commons.util;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.text.TextUtils;

import cn.jiguang.commons.model.CellInfoBean;
import cn.jiguang.commons.log.Logger;

/**
 * Converts a platform CellInfo into CellInfoBean. A 0 in a number field or "" in a string field means
 * the value was missing or out of range.
 */
public abstract class CellUtils {

    /**
     * 将信号强度值限制在合理范围内。
     */
    private static int validateSignal(int signal) {
        // Keeps only -140 to 0 dBm inclusive: -85 stays, while -150 and +3 become 0.
        if (signal == CellInfo.UNAVAILABLE || signal == -2147483648 || // Integer.MIN_VALUE
                signal < -140 || signal > 0) {
            return 0;
        }
        return signal;
    }

    /**
     * 验证基站ID，根据网络类型约束。
     * GSM/LTE/WCDMA: 28位, NR: 36位
     */
    private static long validateCellId(long cellId, boolean isNr) {
        // Any negative id, the int and long extremes, and any id at or above the bit limit become
        // 0. The limits use >=, so the all-ones value itself is rejected: the largest id kept is
        // 268435454 for non-NR cells and 68719476734 for NR. CDMA base station ids and TD-SCDMA
        // ids also get the 28-bit limit.
        if (cellId == -1L || cellId == 2147483647L || // Integer.MAX_VALUE as long
                cellId == Long.MAX_VALUE || cellId == -2147483648L || // Integer.MIN_VALUE
                cellId == Long.MIN_VALUE || cellId < 0) {
            return 0;
        }
        if (isNr) {
            if (cellId >= 68719476735L) return 0; // 2^36-1
        } else {
            if (cellId >= 268435455L) return 0; // 2^28-1
        }
        return cellId;
    }

    private static int validateLac(int lac) {
        // Accepts 0 to 65534; 65535 and the UNAVAILABLE marker become 0. The same check is applied
        // to LTE tracking area codes and CDMA network ids.
        if (lac == CellInfo.UNAVAILABLE || lac == 2147483647 || lac == -2147483648 || lac < 0 || lac >= 65535) {
            return 0;
        }
        return lac;
    }

    private static String trimToString(CharSequence cs) {
        // Null or empty gives "". Anything else is trimmed, so a blank name also ends up as "".
        if (cs == null || TextUtils.isEmpty(cs.toString())) {
            return "";
        }
        return cs.toString().trim();
    }

    /**
     * Used only on the int-getter path below API 28: MCC must be 1 to 999 and MNC 0 to 999,
     * otherwise the value becomes 0.
     */
    private static int validateMcc(int mcc) {
        if (mcc == Integer.MAX_VALUE || mcc == -1 || mcc < 1 || mcc > 999) {
            return 0;
        }
        return mcc;
    }

    private static int validateMnc(int mnc) {
        if (mnc == Integer.MAX_VALUE || mnc == -1 || mnc < 0 || mnc > 999) {
            return 0;
        }
        return mnc;
    }

    /**
     * 构建MCCMNC字符串。
     * MCC为460时MNC按两位输出，其他情况MNC按原值拼接。
     */
    private static String buildMccMnc(int mcc, int mnc) {
        // Worked cases: (460, 1) gives "46001" and (460, 0) gives "46000". (310, 26) gives
        // "31026", but (310, 5) gives "3105" because the MNC is appended without padding. An MCC
        // of 0 always gives "".
        if (mcc <= 0 || mnc < 0) {
            return "";
        }
        if (mcc == 460) {
            return mnc == 11 ? "46011" : String.format("%03d%02d", mcc, mnc);
        }
        return String.format("%03d", mcc) + mnc;
    }

    /**
     * Parses the API 28+ string codes. A null or empty string gives 0, and one unparsable string
     * resets both codes to 0 even if the MCC parsed. Parsing drops leading zeros, so MNC "01"
     * becomes 1, and no range check runs on this path.
     */
    private static void setMccMnc(CellInfoBean cellInfo, String mccStr, String mncStr) {
        try {
            if (!TextUtils.isEmpty(mccStr)) {
                cellInfo.mcc = Integer.parseInt(mccStr);
            } else {
                cellInfo.mcc = 0;
            }
            if (!TextUtils.isEmpty(mncStr)) {
                cellInfo.mnc = Integer.parseInt(mncStr);
            } else {
                cellInfo.mnc = 0;
            }
        } catch (NumberFormatException e) {
            cellInfo.mcc = 0;
            cellInfo.mnc = 0;
        }
    }

    public static CellInfoBean parseCellInfo(CellInfo cellInfo) {
        // Below API 23 (M) nothing is parsed and the caller gets null, as for a null CellInfo.
        if (cellInfo == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        CellInfoBean info = new CellInfoBean();
        try {
            if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm gsm = (CellInfoGsm) cellInfo;
                CellSignalStrengthGsm signal = gsm.getCellSignalStrength();
                CellIdentityGsm identity = gsm.getCellIdentity();
                info.signalStrength = validateSignal(signal.getDbm());
                info.cellId = validateCellId(identity.getCid(), false);
                info.lac = validateLac(identity.getLac());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The string getters used here exist from API 28 (P); older levels use the
                    // validated int getters.
                    setMccMnc(info, identity.getMccString(), identity.getMncString());
                } else {
                    info.mcc = validateMcc(identity.getMcc());
                    info.mnc = validateMnc(identity.getMnc());
                }
                info.networkGeneration = "2G";
                info.radioType = "gsm";
                // Below P, the operator name keeps its CellInfoBean default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.operatorName = trimToString(identity.getOperatorAlphaLong());
                }
                info.mccMnc = buildMccMnc(info.mcc, info.mnc);

            } else if (cellInfo instanceof CellInfoLte) {
                CellInfoLte lte = (CellInfoLte) cellInfo;
                CellSignalStrengthLte signal = lte.getCellSignalStrength();
                CellIdentityLte identity = lte.getCellIdentity();
                info.signalStrength = validateSignal(signal.getDbm());
                info.cellId = validateCellId(identity.getCi(), false);
                info.lac = validateLac(identity.getTac());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setMccMnc(info, identity.getMccString(), identity.getMncString());
                } else {
                    info.mcc = validateMcc(identity.getMcc());
                    info.mnc = validateMnc(identity.getMnc());
                }
                info.networkGeneration = "4G";
                info.radioType = "lte";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.operatorName = trimToString(identity.getOperatorAlphaLong());
                }
                info.mccMnc = buildMccMnc(info.mcc, info.mnc);

            } else if (cellInfo instanceof CellInfoWcdma) {
                CellInfoWcdma wcdma = (CellInfoWcdma) cellInfo;
                CellSignalStrengthWcdma signal = wcdma.getCellSignalStrength();
                CellIdentityWcdma identity = wcdma.getCellIdentity();
                info.signalStrength = validateSignal(signal.getDbm());
                info.cellId = validateCellId(identity.getCid(), false);
                info.lac = validateLac(identity.getLac());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setMccMnc(info, identity.getMccString(), identity.getMncString());
                } else {
                    info.mcc = validateMcc(identity.getMcc());
                    info.mnc = validateMnc(identity.getMnc());
                }
                info.networkGeneration = "3G";
                info.radioType = "wcdma";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.operatorName = trimToString(identity.getOperatorAlphaLong());
                }
                info.mccMnc = buildMccMnc(info.mcc, info.mnc);

            } else if (cellInfo instanceof CellInfoCdma) {
                CellInfoCdma cdma = (CellInfoCdma) cellInfo;
                CellSignalStrengthCdma signal = cdma.getCellSignalStrength();
                CellIdentityCdma identity = cdma.getCellIdentity();
                info.signalStrength = validateSignal(signal.getDbm());
                // The base station id becomes cellId and the network id becomes lac, checked with
                // the same 28-bit and 16-bit limits as the other radios.
                info.cellId = validateCellId(identity.getBasestationId(), false);
                info.lac = validateLac(identity.getNetworkId());
                info.mcc = 0; // CDMA无真实MCC
                info.mnc = 0; // CDMA无真实MNC
                info.networkGeneration = "3G";
                info.radioType = "cdma2000";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.operatorName = trimToString(identity.getOperatorAlphaLong());
                }
                // Left empty because MCC and MNC are 0; the rebuild after the try also yields ""
                // for MCC 0.
                info.mccMnc = "";

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                // CellInfoNr and CellInfoTdscdma exist from API 29 (Q). The level test comes
                // first, so the instanceof is short-circuited on older devices.
                CellInfoNr nr = (CellInfoNr) cellInfo;
                CellSignalStrength signal = nr.getCellSignalStrength();
                // The cast is needed because CellInfoNr returns its identity through the general
                // CellIdentity type.
                CellIdentityNr identity = (CellIdentityNr) nr.getCellIdentity();
                info.signalStrength = validateSignal(signal.getDbm());
                // NR ids get the 36-bit limit, so an id such as 300000000 is kept here although
                // other radios would zero it.
                info.cellId = validateCellId(identity.getNci(), true);
                // NR tracking area codes use 24 bits, so the 16-bit validateLac limit does not apply.
                int tac = identity.getTac();
                // Accepts 0 to 16777215, so a TAC of 70000 is kept here, where validateLac would
                // zero it.
                info.lac = tac == CellInfo.UNAVAILABLE || tac < 0 || tac > 0xFFFFFF ? 0 : tac;
                // No level check is needed here: this branch runs only on API 29 or higher, and
                // the string getters exist from API 28.
                setMccMnc(info, identity.getMccString(), identity.getMncString());
                info.networkGeneration = "5G";
                info.radioType = "nr";
                info.operatorName = trimToString(identity.getOperatorAlphaLong());
                info.mccMnc = buildMccMnc(info.mcc, info.mnc);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
                CellInfoTdscdma tdscdma = (CellInfoTdscdma) cellInfo;
                CellSignalStrength signal = tdscdma.getCellSignalStrength();
                CellIdentityTdscdma identity = tdscdma.getCellIdentity();
                info.signalStrength = validateSignal(signal.getDbm());
                info.cellId = validateCellId(identity.getCid(), false);
                info.lac = validateLac(identity.getLac());
                setMccMnc(info, identity.getMccString(), identity.getMncString());
                info.networkGeneration = "3G";
                info.radioType = "tdscdma";
                info.operatorName = trimToString(identity.getOperatorAlphaLong());
                info.mccMnc = buildMccMnc(info.mcc, info.mnc);
            }

            // Every branch assigns a non-null string, so a null here can only be the bean's own
            // value when no branch matched the cell's class.
            if (info.mccMnc == null) {
                info.mccMnc = "";
            }
        } catch (Exception e) {
            // Any exception in a branch discards the partly filled bean and returns null.
            Logger.error("CellUtils", "Process cell info failed: " + e.getMessage());
            return null;
        }

        if (TextUtils.isEmpty(info.mccMnc)) {
            info.mccMnc = buildMccMnc(info.mcc, info.mnc);
        }
        // Rejects a cell whose MCC, MNC, area code and cell id all came out 0, whatever its signal
        // or operator name. For example, a CDMA cell with base station id 0 and network id 0
        // always ends here, since its MCC and MNC are forced to 0.
        if (info.mcc == 0 && info.mnc == 0 && info.lac == 0 && info.cellId == 0) {
            Logger.warn("CellUtils", "Invalid MCC/MNC: " + info.toString());
            return null;
        }
        Logger.info("CellUtils", "processSelectedCell: " + info.toString());
        return info;
    }

}
