package cn.jiguang.commons.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keys and string values are stored through xorChars, so the entries only read back correctly
 * through this class. Ints, longs and booleans are stored as they are, under an encoded key.
 */
public final class PrefsStore {
    private static final String PREFERENCE_NAME = "app_prefs";

    private SharedPreferences prefs;

    /**
     * Writes take the write lock and reads take the read lock. apply() writes to disk
     * asynchronously, so the lock orders calls on this store, not the file write.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    private PrefsStore() {
        Context context = AppContextHolder.getContext();
        prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The constructor reads the context from AppContextHolder, so that context must be set before
     * the first call.
     */
    public static PrefsStore getInstance() {
        return PrefsStoreHolder.instance;
    }

    private static final class PrefsStoreHolder {
        static final PrefsStore instance = new PrefsStore();
    }

    public final void putString(String key, String value) {
        writeLock.lock();
        try {
            String encryptedKey = DataUtils.xorChars(key);
            String encryptedValue = DataUtils.xorChars(value);
            prefs.edit().putString(encryptedKey, encryptedValue).apply();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * commit() blocks until the write is done. Its result is discarded here.
     */
    public final void putStringCommit(String key, String value) {
        writeLock.lock();
        try {
            String encKey = DataUtils.xorChars(key);
            String encVal = DataUtils.xorChars(value);
            prefs.edit().putString(encKey, encVal).commit();
        } finally {
            writeLock.unlock();
        }
    }

    public final String getString(String key, String defValue) {
        readLock.lock();
        try {
            String encryptedKey = DataUtils.xorChars(key);
            String obj = prefs.getString(encryptedKey, defValue);
            // A missing key returns defValue unchanged, and only a stored value that differs from
            // defValue is decoded. With a null defValue and no entry, the result is null.
            if (!TextUtils.equals(obj, defValue)) {
                return DataUtils.xorChars(obj);
            }
            return obj;
        } finally {
            readLock.unlock();
        }
    }

    public final void putInt(String key, int value) {
        writeLock.lock();
        try {
            // The key is encoded the same way as in getInt, so a value written here is found
            // there.
            String encryptedKey = DataUtils.xorChars(key);
            prefs.edit().putInt(encryptedKey, value).apply();
        } finally {
            writeLock.unlock();
        }
    }

    public final int getInt(String key, int defValue) {
        readLock.lock();
        try {
            String encryptedKey = DataUtils.xorChars(key);
            return prefs.getInt(encryptedKey, defValue);
        } finally {
            readLock.unlock();
        }
    }

    public final void putBoolean(String key, boolean value) {
        writeLock.lock();
        try {
            String encryptedKey = DataUtils.xorChars(key);
            prefs.edit().putBoolean(encryptedKey, value).apply();
        } finally {
            writeLock.unlock();
        }
    }

    public final boolean getBoolean(String key, boolean defValue) {
        readLock.lock();
        try {
            String encryptedKey = DataUtils.xorChars(key);
            return prefs.getBoolean(encryptedKey, defValue);
        } finally {
            readLock.unlock();
        }
    }

    public final void putLong(String key, long value) {
        writeLock.lock();
        try {
            String encryptedKey = DataUtils.xorChars(key);
            prefs.edit().putLong(encryptedKey, value).apply();
        } finally {
            writeLock.unlock();
        }
    }

    public final long getLong(String key, long defValue) {
        readLock.lock();
        try {
            String encryptedKey = DataUtils.xorChars(key);
            return prefs.getLong(encryptedKey, defValue);
        } finally {
            readLock.unlock();
        }
    }

    public final void remove(String key) {
        writeLock.lock();
        try {
            // The raw key never matches, because every key is stored encoded.
            String encryptedKey = DataUtils.xorChars(key);
            prefs.edit().remove(encryptedKey).apply();
        } finally {
            writeLock.unlock();
        }
    }

    public final boolean contains(String key) {
        readLock.lock();
        try {
            String encryptedKey = DataUtils.xorChars(key);
            return prefs.contains(encryptedKey);
        } finally {
            readLock.unlock();
        }
    }

    // Called by the holder class that keeps the single instance.
    PrefsStore(byte unused) {
        this();
    }
}
