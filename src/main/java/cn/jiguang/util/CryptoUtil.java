package cn.jiguang.util;

/** This name's callers' entry to the module's one cipher, {@link cn.jiguang.utils.CryptoUtil}. */
public class CryptoUtil extends cn.jiguang.utils.CryptoUtil {
}
