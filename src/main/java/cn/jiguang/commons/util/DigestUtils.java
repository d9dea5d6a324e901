/*
 * Computes MD5 and SHA-1 hashes of byte arrays and strings and renders digests as hex text.
 * getDigest serves MD5, SHA-1 and SHA-256 from per-thread caches, where each thread keeps its own
 * MessageDigest behind a WeakReference. The cache builds a new digest when that reference is
 * empty, because the garbage collector cleared it or creation failed, and resets it before handing
 * it out. The md5 and sha1 methods hash in one digest call, and the hex variants pass the result
 * to toHex, which delegates to bytesToHex. Null input yields null from the byte methods and an
 * empty string from the hex methods.
 */
package cn.jiguang.commons.util;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;

import cn.jiguang.commons.schedule.DigestAlgorithms;
import cn.jiguang.commons.log.Logger;

/**
 * 摘要工具类
 * 提供常用的哈希算法实现，如MD5、SHA-1和SHA-256
 */
public abstract class DigestUtils {
    
    // 使用ThreadLocal来避免并发问题
    private static final ThreadLocal<WeakReference<MessageDigest>> md5ThreadLocal = new ThreadLocal<WeakReference<MessageDigest>>() {
        // Runs once per thread on that thread's first get, so every thread builds its own
        // instance; a MessageDigest keeps internal state and must not be shared across threads.
        @Override
        protected WeakReference<MessageDigest> initialValue() {
            return createDigest();
        }
        
        // A failed lookup stores a reference to null instead of throwing, so the first get in a
        // thread still succeeds and getDigest tries creation again later.
        private WeakReference<MessageDigest> createDigest() {
            try {
                return new WeakReference<>(MessageDigest.getInstance(DigestAlgorithms.md5Algorithm));
            } catch (Exception e) {
                Logger.warn("DigestUtils", "failed to init md5 digest: " + e.getMessage());
                return new WeakReference<>(null);
            }
        }
    };

    /**
     * Same per-thread, weakly held cache as the MD5 one, for SHA-1.
     */
    private static final ThreadLocal<WeakReference<MessageDigest>> sha1ThreadLocal = new ThreadLocal<WeakReference<MessageDigest>>() {
        @Override
        protected WeakReference<MessageDigest> initialValue() {
            return createDigest();
        }
        
        private WeakReference<MessageDigest> createDigest() {
            try {
                return new WeakReference<>(MessageDigest.getInstance(DigestAlgorithms.sha1Algorithm));
            } catch (Exception e) {
                Logger.warn("DigestUtils", "failed to init sha1 digest: " + e.getMessage());
                return new WeakReference<>(null);
            }
        }
    };

    /**
     * Same per-thread, weakly held cache as the MD5 one, for SHA-256.
     */
    private static final ThreadLocal<WeakReference<MessageDigest>> sha256ThreadLocal = new ThreadLocal<WeakReference<MessageDigest>>() {
        @Override
        protected WeakReference<MessageDigest> initialValue() {
            return createDigest();
        }
        
        private WeakReference<MessageDigest> createDigest() {
            try {
                return new WeakReference<>(MessageDigest.getInstance(DigestAlgorithms.sha256Algorithm));
            } catch (Exception e) {
                Logger.warn("DigestUtils", "failed to init sha256 digest: " + e.getMessage());
                return new WeakReference<>(null);
            }
        }
    };

    /**
     * 安全获取MessageDigest实例
     * 
     * @param algorithm 算法名称
     * @return MessageDigest实例或null（如果获取失败）
     */
    public static MessageDigest getDigest(String algorithm) {
        try {
            MessageDigest digest = null;
            
            // 优先使用缓存的实例
            if (DigestAlgorithms.md5Algorithm.equals(algorithm)) {
                // The weak reference may have been cleared since the last call, or may hold null
                // from a failed creation. Either way a null result here means a fresh digest is
                // built and cached for this thread.
                WeakReference<MessageDigest> ref = md5ThreadLocal.get();
                digest = (ref != null) ? ref.get() : null;
                
                if (digest == null) {
                    digest = MessageDigest.getInstance(DigestAlgorithms.md5Algorithm);
                    md5ThreadLocal.set(new WeakReference<>(digest));
                }
            } else if (DigestAlgorithms.sha1Algorithm.equals(algorithm)) {
                WeakReference<MessageDigest> ref = sha1ThreadLocal.get();
                digest = (ref != null) ? ref.get() : null;
                
                if (digest == null) {
                    digest = MessageDigest.getInstance(DigestAlgorithms.sha1Algorithm);
                    sha1ThreadLocal.set(new WeakReference<>(digest));
                }
            } else if (DigestAlgorithms.sha256Algorithm.equals(algorithm)) {
                WeakReference<MessageDigest> ref = sha256ThreadLocal.get();
                digest = (ref != null) ? ref.get() : null;
                
                if (digest == null) {
                    digest = MessageDigest.getInstance(DigestAlgorithms.sha256Algorithm);
                    sha256ThreadLocal.set(new WeakReference<>(digest));
                }
            }
            
            // An algorithm name matching none of the three leaves digest null, and null is
            // returned without ever calling MessageDigest.getInstance.
            if (digest != null) {
                // Clears any input left by an earlier caller that updated this per-thread instance
                // without finishing, so each caller starts from an empty state.
                digest.reset(); // 重置摘要状态
            }
            
            return digest;
        } catch (Throwable e) {
            // Catches Throwable, so even errors raised while creating the digest come back as null
            // instead of propagating.
            Logger.warn("DigestUtils", "failed to get digest: " + e.getMessage());
            return null;
        }
    }

    /**
     * 计算字节数组的MD5摘要
     * 
     * @param input 输入数据
     * @return MD5摘要
     */
    public static byte[] md5(byte[] input) {
        if (input == null) {
            return null;
        }
        
        MessageDigest digest = getDigest(DigestAlgorithms.md5Algorithm);
        if (digest != null) {
            // digest(input) hashes the whole array in one call and resets the instance afterwards,
            // leaving it ready for the next caller on this thread.
            return digest.digest(input);
        }
        return null;
    }

    /**
     * 计算字符串的MD5摘要
     * 
     * @param input 输入字符串
     * @return MD5摘要
     */
    public static byte[] md5(String input) {
        if (input == null) {
            return null;
        }
        
        try {
            // Strings are hashed as their UTF-8 bytes, so "é" contributes two bytes, not one.
            return md5(input.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.warn("DigestUtils", "md5 encoding error: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 计算字节数组的MD5摘要并返回十六进制字符串
     * 
     * @param input 输入数据
     * @return MD5十六进制字符串
     */
    public static String md5Hex(byte[] input) {
        byte[] digest = md5(input);
        // A null input or an unavailable digest gives "" instead of null.
        return digest != null ? toHex(digest) : "";
    }
    
    /**
     * 计算字符串的MD5摘要并返回十六进制字符串
     * 
     * @param input 输入字符串
     * @return MD5十六进制字符串
     */
    public static String md5Hex(String input) {
        byte[] digest = md5(input);
        return digest != null ? toHex(digest) : "";
    }

    /**
     * 计算字节数组的SHA-1摘要
     * 
     * @param input 输入数据
     * @return SHA-1摘要
     */
    public static byte[] sha1(byte[] input) {
        if (input == null) {
            return null;
        }
        
        MessageDigest digest = getDigest(DigestAlgorithms.sha1Algorithm);
        if (digest != null) {
            // Same one-shot digest as md5, producing 20 bytes for SHA-1 against 16 for MD5.
            return digest.digest(input);
        }
        return null;
    }
    
    /**
     * 计算字节数组的SHA-1摘要并返回十六进制字符串
     * 
     * @param input 输入数据
     * @return SHA-1十六进制字符串
     */
    public static String sha1Hex(byte[] input) {
        byte[] digest = sha1(input);
        return digest != null ? toHex(digest) : "";
    }

    /**
     * 将字节数组转换为十六进制字符串
     * 
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    public static String toHex(byte[] bytes) {
        // Gives lowercase hex with no separator, so {0x0f, (byte) 0xa0} becomes "0fa0".
        return bytesToHex(bytes, false, '\0');
    }
    
    /**
     * 将字节数组转换为十六进制字符串，可自定义格式
     * 
     * @param bytes 字节数组
     * @param toUpperCase 是否转为大写
     * @param separator 分隔符，如果为0则不添加分隔符
     * @return 十六进制字符串
     */
    public static String bytesToHex(byte[] bytes, boolean toUpperCase, char separator) {
        // Null and empty arrays both give "".
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        
        boolean hasSeparator = separator != 0;
        // Pre-sizes the builder for two hex digits per byte plus one separator between bytes. For
        // example, 16 bytes with ':' need 16 * 3 - 1 = 47 chars, and 32 chars without a separator.
        StringBuilder result = new StringBuilder(bytes.length * (hasSeparator ? 3 : 2) - (hasSeparator ? 1 : 0));
        
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255, so (byte) 0xff reads as 255 and prints
            // "ff" instead of a negative value.
            int value = bytes[i] & 0xff;
            // Integer.toHexString drops leading zeros, so values below 16 get a '0' first; 10
            // becomes "0a" instead of "a".
            if (value < 16) {
                result.append('0');
            }
            
            String hex = Integer.toHexString(value);
            if (toUpperCase) {
                hex = hex.toUpperCase();
            }
            
            result.append(hex);
            // The separator goes only between bytes, never after the last one, so {0x0f, (byte)
            // 0xa0} with ':' and uppercase gives "0F:A0".
            if (hasSeparator && i < bytes.length - 1) {
                result.append(separator);
            }
        }
        
        return result.toString();
    }
}
