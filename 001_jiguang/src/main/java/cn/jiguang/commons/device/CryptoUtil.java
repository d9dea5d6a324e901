package cn.jiguang.commons.device;

/** 001's entry to the module's one cipher, {@link cn.jiguang.utils.CryptoUtil}. */
class CryptoUtil extends cn.jiguang.utils.CryptoUtil {
}
