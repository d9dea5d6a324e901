package cn.jiguang.commons.device;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

/** HttpUtils' per-thread SecureRandom, made on first use in each thread. */
final class SecureRandomHolder extends ThreadLocal<WeakReference<SecureRandom>> {
    @Override
    protected WeakReference<SecureRandom> initialValue() {
        return new WeakReference<SecureRandom>(new SecureRandom());
    }
}
