package cn.jiguang.commons.device;

/** The device helpers' entry to the module's one cipher, {@link cn.jiguang.utils.CryptoUtil}. */
class CryptoUtil extends cn.jiguang.utils.CryptoUtil {
}
