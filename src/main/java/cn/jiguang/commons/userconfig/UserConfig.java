/*
 * Caches in a Boolean whether a push-module class can be loaded, probing with Class.forName only
 * on the first call.
 */
package cn.jiguang.commons.userconfig;

/**
 * Whether the push module is in the app, looked up once.
 */
public final class UserConfig {
    private static final UserConfig INSTANCE = new UserConfig();
    private Boolean jpushAvailable;

    public static UserConfig getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isJpushAvailable() {
        if (jpushAvailable == null) {
            try {
                Class.forName("cn.jpush.android.local.JPushConstants");
                jpushAvailable = true;
            } catch (Throwable e) {
                jpushAvailable = false;
            }
        }
        return jpushAvailable;
    }
}
