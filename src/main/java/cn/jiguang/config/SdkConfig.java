package cn.jiguang.config;

/** The identity mirror file's name for the module's cipher key. */
public class SdkConfig {
    public static final String CRYPTO_KEY = CryptoKeys.IDENTITY_KEY;
}
