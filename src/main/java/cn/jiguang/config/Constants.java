package cn.jiguang.config;

/** The logconfig stores' name for the module's cipher key. */
public class Constants {
    public static final String CIPHER_KEY = CryptoKeys.IDENTITY_KEY;
}
