package cn.jiguang.utils;

/** This name's callers' entry to the module's one cipher, {@link cn.jiguang.utils.CryptoUtil}. */
public class CipherUtils extends cn.jiguang.utils.CryptoUtil {
}
