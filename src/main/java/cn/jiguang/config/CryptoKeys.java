package cn.jiguang.config;

/** The module's one cipher key: the migration copies ciphertext unchanged, so every store uses it. */
public class CryptoKeys {
    public static final String IDENTITY_KEY = "jg-device-data-k";
}
