package cn.jiguang.logconfig;

/**
 * A key of the old SDK's prefs, with its default value. The migration reads these once and clears
 * them, so only the keys that it reads are listed.
 */
final class PrefKey<T> {
    final String name;
    final T value;

    private PrefKey(String name, T value) {
        this.name = name;
        this.value = value;
    }

    PrefKey<T> withValue(T value) {
        return new PrefKey<>(name, value);
    }

    static PrefKey<Long> uidKey() {
        return new PrefKey<>("key_uid", 0L);
    }

    static PrefKey<String> pwdKey() {
        return new PrefKey<>("key_pwd", "");
    }

    static PrefKey<String> ridKey() {
        return new PrefKey<>("key_rid", "");
    }

    static PrefKey<String> ridKeyFallback() {
        return new PrefKey<>("key_regid", "");
    }

    static PrefKey<Long> ridTimeKey() {
        return new PrefKey<>("key_rid_time", 0L);
    }

    static PrefKey<String> appKeyPrimary() {
        return new PrefKey<>("key_appkey_e", "");
    }

    static PrefKey<String> appKeyFallback() {
        return new PrefKey<>("key_appkey", "");
    }
}
