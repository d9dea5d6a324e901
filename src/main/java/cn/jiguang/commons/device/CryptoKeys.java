package cn.jiguang.commons.device;

/** The device helpers' names for the module's cipher key (the data files and the app config). */
class CryptoKeys {
    static final String KEY = cn.jiguang.config.CryptoKeys.IDENTITY_KEY;
    static final String CONFIG_KEY = cn.jiguang.config.CryptoKeys.IDENTITY_KEY;
}
