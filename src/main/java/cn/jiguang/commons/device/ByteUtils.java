/*
 * Gives package-private names to DigestUtils helpers: two digests delegate to its md5 and sha1, a
 * third builds a MessageDigest for DigestAlgorithms.sha256Algorithm, and toHex passes a separator
 * to bytesToHex.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.schedule.DigestAlgorithms;
import cn.jiguang.commons.util.DigestUtils;

import java.security.MessageDigest;

/**
 * PackageUtils' names for the signature digests of util/DigestUtils.
 */
final class ByteUtils {

    private ByteUtils() {
    }

    static byte[] firstDigest(byte[] data) {
        return DigestUtils.md5(data);
    }

    static byte[] secondDigest(byte[] data) {
        return DigestUtils.sha1(data);
    }

    static byte[] thirdDigest(byte[] data) {
        MessageDigest digest = DigestUtils.getDigest(DigestAlgorithms.sha256Algorithm);
        // When getDigest yields no instance, the result is null rather than an exception, so
        // callers must check it.
        return digest == null ? null : digest.digest(data);
    }

    static String toHex(byte[] bytes, char separator) {
        return DigestUtils.bytesToHex(bytes, false, separator);
    }
}
