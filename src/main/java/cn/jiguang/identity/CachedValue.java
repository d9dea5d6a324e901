/*
 * Keeps a T value beside a ProbeRecordFile and a Loader: getValue reads the volatile field without
 * locking, while setValue, under a private lock, stores the value, clears its stamp and records
 * the elapsed-realtime instant.
 */
package cn.jiguang.identity;

import android.os.SystemClock;

public final class CachedValue<T> {

	public interface Loader<T> {}

	private final ProbeRecordFile store;

	private final Loader<T> loader;

	private final Object lock = new Object();

	private volatile T value;

	private volatile ProbeRecordFile.Stamp valueStamp;

	private volatile long updatedAt = Long.MIN_VALUE;

	public CachedValue(ProbeRecordFile store, Loader<T> loader) {
		this.store = store;
		this.loader = loader;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T newValue) {
		synchronized (lock) {
			value = newValue;
			valueStamp = null;
			updatedAt = SystemClock.elapsedRealtime();
		}
	}
}
