/*
 * Converts one platform CellInfo into a CellInfoBean for GSM, LTE, WCDMA and CDMA cells, and from
 * Android Q also for NR and TD-SCDMA. Each radio branch reads the signal, cell id, area code and
 * MCC/MNC from the platform identity. Each value goes through a range check that maps unavailable
 * or out-of-range readings to 0. After the branch, an empty mccMnc is rebuilt from the numeric MCC
 * and MNC. The bean is discarded as null when MCC, MNC, area code and cell id are all 0. Any
 * exception from the platform getters also yields null, and below Android M nothing is parsed.
 */
package cn.jiguang.commons.device;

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

import java.util.Locale;

/**
 * 基站信息解析器
 * 将系统CellInfo对象转换为CellInfoBean
 *
 */
public final class CellInfoParser {

    /**
     * Signal is kept only within -140..0 dBm. The int extremes and anything outside that range
     * become 0; for example -150 or 5 both become 0.
     */
    private static int sanitizeDbm(int dbm) {
        if (dbm == Integer.MAX_VALUE || dbm == Integer.MIN_VALUE) {
            return 0;
        }

        if (dbm < -140 || dbm > 0) {
            return 0;
        }
        return dbm;
    }

    /**
     * The value -1, the int and long extremes and all negatives become 0. The upper bound is
     * 0xFFFFFFFFF (36 bits) for 5G and 0xFFFFFFF (28 bits) otherwise, so a non-5G id of 0x10000000
     * becomes 0 while the same id passes for 5G.
     */
    private static long sanitizeCellId(long cellId, boolean isFiveG) {
        if (cellId == -1 || cellId == Integer.MAX_VALUE || cellId == Long.MAX_VALUE ||
                cellId == Integer.MIN_VALUE || cellId == Long.MIN_VALUE) {
            return 0;
        }

        if (cellId < 0) {
            return 0;
        }

        if (isFiveG) {
            if (cellId > 0xFFFFFFFFFL) {
                return 0;
            }
        } else {
            if (cellId > 0xFFFFFFF) {
                return 0;
            }
        }

        return cellId;
    }

    /**
     * Area codes are kept within 0..65535; for example 70000 becomes 0. NR tracking area codes do
     * not use this method and get a wider limit below.
     */
    private static int sanitizeLac(int lac) {
        if (lac == -1 || lac == Integer.MAX_VALUE || lac == Integer.MIN_VALUE) {
            return 0;
        }

        if (lac < 0 || lac > 0xFFFF) {
            return 0;
        }
        return lac;
    }

    /**
     * Null or empty text becomes an empty string. Whitespace-only text passes the emptiness test
     * and then trims to empty.
     */
    private static String toTrimmedString(CharSequence cs) {
        if (cs == null || TextUtils.isEmpty(cs.toString())) {
            return "";
        }
        return cs.toString().trim();
    }

    /**
     * A valid MCC is 1..999; 0, -1 and MAX_VALUE all become 0.
     */
    private static int sanitizeMcc(int mcc) {
        if (mcc == Integer.MAX_VALUE || mcc == -1) {
            return 0;
        }
        if (mcc <= 0 || mcc > 999) {
            return 0;
        }
        return mcc;
    }

    /**
     * A valid MNC is 0..999. Unlike MCC, a value of 0 is kept.
     */
    private static int sanitizeMnc(int mnc) {
        if (mnc == Integer.MAX_VALUE || mnc == -1) {
            return 0;
        }
        if (mnc < 0 || mnc > 999) {
            return 0;
        }
        return mnc;
    }

    /**
     * Takes MCC and MNC as strings and concatenates them as given, so leading zeros survive: "460"
     * and "01" give "46001". The parsed numbers are not range-checked. If either string is
     * missing, mccMnc becomes empty. A non-numeric string resets mcc and mnc to 0 and leaves
     * mccMnc unassigned; on a new bean the check after the branches then sets it to empty.
     */
    private static void setMccMnc(CellInfoBean bean, String mccStr, String mncStr) {
        try {
            if (!TextUtils.isEmpty(mccStr)) {
                bean.mcc = Integer.parseInt(mccStr);
            } else {
                bean.mcc = 0;
            }

            if (!TextUtils.isEmpty(mncStr)) {
                bean.mnc = Integer.parseInt(mncStr);
            } else {
                bean.mnc = 0;
            }

            if (mccStr != null && mccStr.length() != 0 && mncStr != null && mncStr.length() != 0) {
                bean.mccMnc = mccStr + mncStr;
            } else {
                bean.mccMnc = "";
            }
        } catch (NumberFormatException e) {
            bean.mcc = 0;
            bean.mnc = 0;
        }
    }

    public static CellInfoBean parseCellInfo(CellInfo cellInfo) {
        if (cellInfo == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        CellInfoBean bean = new CellInfoBean();
        try {
            if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm gsmCell = (CellInfoGsm) cellInfo;
                CellSignalStrengthGsm gsmStrength = gsmCell.getCellSignalStrength();
                CellIdentityGsm gsmIdentity = gsmCell.getCellIdentity();

                bean.signalStrength = sanitizeDbm(gsmStrength.getDbm());
                bean.cellId = sanitizeCellId(gsmIdentity.getCid(), false);
                bean.lac = sanitizeLac(gsmIdentity.getLac());

                // From Android P the string getters are used; earlier releases only offer the int
                // getters, which go through sanitizeMcc and sanitizeMnc. The same split is used in
                // the LTE and WCDMA branches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setMccMnc(bean, gsmIdentity.getMccString(), gsmIdentity.getMncString());
                } else {
                    bean.mcc = sanitizeMcc(gsmIdentity.getMcc());
                    bean.mnc = sanitizeMnc(gsmIdentity.getMnc());
                }
                bean.networkGeneration = "2G";
                bean.radioType = "gsm";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    bean.operatorName = toTrimmedString(gsmIdentity.getOperatorAlphaLong());
                }
            } else if (cellInfo instanceof CellInfoLte) {
                CellInfoLte lteCell = (CellInfoLte) cellInfo;
                CellSignalStrengthLte lteStrength = lteCell.getCellSignalStrength();
                CellIdentityLte lteIdentity = lteCell.getCellIdentity();

                bean.signalStrength = sanitizeDbm(lteStrength.getDbm());
                bean.cellId = sanitizeCellId(lteIdentity.getCi(), false);
                // For LTE, the tracking area code is stored in lac and the cell identity is
                // checked against the non-5G bound.
                bean.lac = sanitizeLac(lteIdentity.getTac());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setMccMnc(bean, lteIdentity.getMccString(), lteIdentity.getMncString());
                } else {
                    bean.mcc = sanitizeMcc(lteIdentity.getMcc());
                    bean.mnc = sanitizeMnc(lteIdentity.getMnc());
                }
                bean.networkGeneration = "4G";
                bean.radioType = "lte";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    bean.operatorName = toTrimmedString(lteIdentity.getOperatorAlphaLong());
                }
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellInfoWcdma wcdmaCell = (CellInfoWcdma) cellInfo;
                CellSignalStrengthWcdma wcdmaStrength = wcdmaCell.getCellSignalStrength();
                CellIdentityWcdma wcdmaIdentity = wcdmaCell.getCellIdentity();

                bean.signalStrength = sanitizeDbm(wcdmaStrength.getDbm());
                bean.cellId = sanitizeCellId(wcdmaIdentity.getCid(), false);
                bean.lac = sanitizeLac(wcdmaIdentity.getLac());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setMccMnc(bean, wcdmaIdentity.getMccString(), wcdmaIdentity.getMncString());
                } else {
                    bean.mcc = sanitizeMcc(wcdmaIdentity.getMcc());
                    bean.mnc = sanitizeMnc(wcdmaIdentity.getMnc());
                }
                bean.networkGeneration = "3G";
                bean.radioType = "wcdma";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    bean.operatorName = toTrimmedString(wcdmaIdentity.getOperatorAlphaLong());
                }
            } else if (cellInfo instanceof CellInfoCdma) {
                CellInfoCdma cdmaCell = (CellInfoCdma) cellInfo;
                CellSignalStrengthCdma cdmaStrength = cdmaCell.getCellSignalStrength();
                CellIdentityCdma cdmaIdentity = cdmaCell.getCellIdentity();

                bean.signalStrength = sanitizeDbm(cdmaStrength.getDbm());
                // For CDMA, the base station id is used as cell id and the network id as lac.
                // There is no MCC or MNC, so mccMnc stays empty and the rebuild below leaves it
                // empty too.
                bean.cellId = sanitizeCellId(cdmaIdentity.getBasestationId(), false);
                bean.lac = sanitizeLac(cdmaIdentity.getNetworkId());

                bean.mcc = 0;
                bean.mnc = 0;
                bean.networkGeneration = "3G";
                bean.radioType = "cdma2000";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    bean.operatorName = toTrimmedString(cdmaIdentity.getOperatorAlphaLong());
                }
                bean.mccMnc = "";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                CellInfoNr nrCell = (CellInfoNr) cellInfo;
                CellSignalStrength nrStrength = nrCell.getCellSignalStrength();
                // The cast is needed because the NR cell's getCellIdentity is declared with the
                // base identity type.
                CellIdentityNr nrIdentity = (CellIdentityNr) nrCell.getCellIdentity();

                bean.signalStrength = sanitizeDbm(nrStrength.getDbm());
                bean.cellId = sanitizeCellId(nrIdentity.getNci(), true);

                int nrTac = nrIdentity.getTac();
                // NR area codes are range-checked here up to 0xFFFFFF instead of sanitizeLac's
                // 16-bit limit; for example 100000 is kept.
                if (nrTac == Integer.MAX_VALUE || nrTac < 0 || nrTac > 0xFFFFFF) {
                    bean.lac = 0;
                } else {
                    bean.lac = nrTac;
                }

                // NR and TD-SCDMA only run from Q, which is later than P, so they always take the
                // string MCC/MNC path.
                setMccMnc(bean, nrIdentity.getMccString(), nrIdentity.getMncString());
                bean.networkGeneration = "5G";
                bean.radioType = "nr";
                bean.operatorName = toTrimmedString(nrIdentity.getOperatorAlphaLong());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
                CellInfoTdscdma tdscdmaCell = (CellInfoTdscdma) cellInfo;
                CellSignalStrength tdscdmaStrength = tdscdmaCell.getCellSignalStrength();
                CellIdentityTdscdma tdscdmaIdentity = tdscdmaCell.getCellIdentity();

                bean.signalStrength = sanitizeDbm(tdscdmaStrength.getDbm());
                bean.cellId = sanitizeCellId(tdscdmaIdentity.getCid(), false);
                bean.lac = sanitizeLac(tdscdmaIdentity.getLac());

                setMccMnc(bean, tdscdmaIdentity.getMccString(), tdscdmaIdentity.getMncString());
                bean.networkGeneration = "3G";
                bean.radioType = "tdscdma";
                bean.operatorName = toTrimmedString(tdscdmaIdentity.getOperatorAlphaLong());
            }

            if (bean.mccMnc == null) {
                bean.mccMnc = "";
            }
        } catch (Throwable e) {
            return null;
        }

        // Runs when the strings were unavailable (before P, or after a parse failure). For MCC 460
        // the MNC is padded to two digits: 460 and 1 give "46001", while 11 yields "46011", the
        // same result the format would give. Other MCCs append the MNC unpadded: 310 and 4 give
        // "3104".
        if (TextUtils.isEmpty(bean.mccMnc)) {
            int mcc = bean.mcc;
            int mnc = bean.mnc;
            if (mcc <= 0 || mnc < 0) {
                bean.mccMnc = "";
            } else {
                if (mcc == 460) {
                    if (mnc == 11) {
                        bean.mccMnc = "46011";
                    } else {
                        bean.mccMnc = String.format(Locale.US, "%03d%02d", mcc, mnc);
                    }
                } else {
                    String mccStr = String.format(Locale.US, "%03d", mcc);
                    String mncStr = String.valueOf(mnc);
                    bean.mccMnc = mccStr + mncStr;
                }
            }
        }

        // A bean with no identifying value at all is treated as empty and dropped, whatever its
        // signal strength.
        if (bean.mcc == 0 && bean.mnc == 0 && bean.lac == 0 && bean.cellId == 0) {
            return null;
        }

        return bean;
    }
}
