/*
 * Stores one byte payload in a checksummed frame file and reads it back. publish checks the
 * payload length and, under a private lock, writes the frame through an AtomicFile on a ".mid"
 * path, then renames that file onto the final name. read decodes the final file under the same
 * lock and leaves the reason for any failure in lastError. A counter from 0 to 9 travels in the
 * frame length modulo 10 by way of padding: each publish advances it, and each successful read
 * resyncs it. Failures go to an optional Listener.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.os.Build;
import android.system.Os;
import android.util.AtomicFile;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.device.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.zip.CRC32;

public final class ProbeRecordFile {

	private static final int MAGIC = 0x4A435246;

	private static final int VERSION = 1;

	private static final int HEADER_LEN = 10;

	private static final int CRC_LEN = 4;

	/**
	 * The smallest frame accepted: a 10-byte header, one payload byte and a 4-byte CRC, giving 15
	 * bytes.
	 */
	private static final int MIN_FILE_LEN = HEADER_LEN + 1 + CRC_LEN;

	private static final int MAX_FILE_LEN = 64 * 1024;

	private static final int MAX_PAD = 9;

	/**
	 * Pad runs from 0 to 9, so the frame length modulo 10 can be made to equal any sequence value
	 * from 0 to 9.
	 */
	private static final int SEQ_MOD = MAX_PAD + 1;

	private static final String TAG = "ProbeRecordFile";

	public interface Listener {

		void onEvent(String kind, String stage, long size, String detail);
	}

	private final File file;

	private final File tmpFile;

	private final AtomicFile atomicFile;

	private final Listener listener;

	/**
	 * This is the value that the next written frame's length modulo SEQ_MOD will equal. It is
	 * guarded by lock in the shown paths.
	 */
	private int sequence;

	private final Object lock = new Object();

	/**
	 * The size reported is the current length of the final file, or -1 if it is absent or
	 * unreadable.
	 */
	private void report(String kind, String stage, String detail) {
		reportEvent(kind, stage, length(), detail);
	}

	/**
	 * Exceptions from the listener are caught and logged, so a failing listener cannot abort
	 * publish or read.
	 */
	private void reportEvent(String kind, String stage, long size, String detail) {
		if (listener == null) {
			return;
		}
		try {
			listener.onEvent(kind, stage, size, detail);
		} catch (Throwable t) {
			Logger.warn(TAG, "error listener threw, " + t.getMessage());
		}
	}

	public ProbeRecordFile(File dir, String fileName, Listener listener) {
		sequence = 0;
		file = new File(dir, fileName);
		tmpFile = new File(dir, fileName + ".mid");
		// AtomicFile guards only the ".mid" file; the final file changes only through renameTmp.
		atomicFile = new AtomicFile(tmpFile);
		this.listener = listener;
	}

	public static File getFile(Context context, String fileName) {
		File filesDir = context.getFilesDir();
		if (filesDir == null) {
			throw new IllegalStateException("filesDir unavailable");
		}
		return new File(filesDir, fileName);
	}

	public boolean publish(byte[] data) {
		// The upper bound leaves room for the header, the CRC and the largest pad: 65536 - 10 - 4
		// - 9 = 65513 bytes at most. A null or empty payload is rejected, matching the decoder's
		// payloadLen > 0 rule.
		if (data == null || data.length == 0 || data.length > MAX_FILE_LEN - HEADER_LEN - CRC_LEN - MAX_PAD) {
			Logger.warn(TAG, "publish reject, invalid payload len=" + (data == null ? -1 : data.length));
			report("publish", "payload", "len=" + (data == null ? -1 : data.length));
			return false;
		}
		synchronized (lock) {
			return writeRecord(data);
		}
	}

	private boolean writeRecord(byte[] data) {
		File parent = file.getParentFile();
		// A missing parent directory is created first; if mkdirs fails, nothing is written.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			Logger.warn(TAG, "publish failed, mkdirs fail");
			report("publish", "mkdir", null);
			return false;
		}

		// Example: a 5-byte payload with sequence 3 gives a base length of 19, and 19 % 10 = 9.
		// The pad is (3 - 9 + 10) % 10 = 4, so the frame is 23 bytes long and 23 % 10 = 3.
		int declared = sequence;
		// Pad so that the frame length modulo SEQ_MOD matches the current sequence
		int pad = (declared - (HEADER_LEN + data.length + CRC_LEN) % SEQ_MOD + SEQ_MOD) % SEQ_MOD;
		byte[] frame = encodeFrame(data, pad);

		FileOutputStream fos = null;
		try {
			fos = atomicFile.startWrite();
			fos.write(frame);
			atomicFile.finishWrite(fos);
			// Clearing fos after finishWrite keeps the catch block from calling failWrite on a
			// stream that has already completed.
			fos = null;
		} catch (Throwable t) {
			Logger.warn(TAG, "publish failed at mid stage, " + t.getMessage());
			if (fos != null) {
				atomicFile.failWrite(fos);
			}
			report("publish", "mid", t.toString());
			return false;
		}

		// If the rename fails, sequence is left unchanged, so the next publish pads for the same
		// value.
		if (!renameTmp()) {
			Logger.warn(TAG, "publish failed, final rename fail");
			report("publish", "rename", null);
			return false;
		}
		sequence = (declared + 1) % SEQ_MOD;
		return true;
	}

	/**
	 * Any exception from renameTo is reported as a plain false.
	 */
	private boolean renameTmp() {
		try {
			return tmpFile.renameTo(file);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * A value holder with four longs. equals compares all four; hashCode folds in the high 32 bits
	 * of first only.
	 */
	public static final class Stamp {
		public long first;
		public long second;
		public long third;
		public long fourth;

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Stamp)) {
				return false;
			}
			Stamp other = (Stamp) o;
			return first == other.first
					&& second == other.second
					&& third == other.third
					&& fourth == other.fourth;
		}

		@Override
		public int hashCode() {
			return (int) (first ^ (first >>> 32) ^ second ^ third ^ fourth);
		}
	}

	/**
	 * Holds this object's monitor while publish and read each take the internal lock in turn. The
	 * result is true only when the bytes read back equal the input.
	 */
	public synchronized boolean publishVerified(byte[] data) {
		if (!publish(data)) {
			return false;
		}
		byte[] back = read();
		boolean ok = back != null && Arrays.equals(data, back);
		if (!ok) {
			Logger.warn(TAG, "publish read-back verify fail");
			// lastError is consulted only when read returned null. When no error was recorded, as
			// with a missing file, the detail is "missing".
			ReadError err = back == null ? lastError : null;
			report("publish", "verify", back != null ? "mismatch" : (err != null ? "read " + err.kind
					+ (err.detail == null ? "" : ": " + err.detail) : "missing"));
		}
		return ok;
	}

	public byte[] read() {
		synchronized (lock) {
			return readFile();
		}
	}

	private static final class ReadError {

		final String kind;
		final long size;
		final String detail;

		ReadError(String kind, long size, String detail) {
			this.kind = kind;
			this.size = size;
			this.detail = detail;
		}
	}

	private volatile ReadError lastError;

	private byte[] readFile() {
		// Reset on entry so that lastError describes only this read.
		lastError = null;
		if (!file.exists()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			long len = fileSize(fis);
			// The size is checked before allocating, so a truncated or oversized file never leads
			// to a large buffer.
			if (len < MIN_FILE_LEN || len > MAX_FILE_LEN) {
				Logger.warn(TAG, "read reject, bad file len=" + len);
				lastError = new ReadError("len", len, null);
				return null;
			}
			byte[] data = new byte[(int) len];
			int offset = 0;
			// FileInputStream.read may return fewer bytes than asked for, so the loop continues
			// until the buffer is full or EOF arrives.
			while (offset < data.length) {
				int read = fis.read(data, offset, data.length - offset);
				if (read < 0) {
					Logger.warn(TAG, "read reject, unexpected eof at " + offset);
					lastError = new ReadError("eof", len, "at " + offset);
					return null;
				}
				offset += read;
			}
			byte[] payload = decodeFrame(data);
			if (payload != null) {
				// Resyncs sequence from the stored frame. For example, a 23-byte file holds
				// sequence 3, so the next value is (23 + 1) % 10 = 4.
				sequence = (data.length + 1) % SEQ_MOD;
			}
			return payload;
		} catch (Throwable t) {
			Logger.warn(TAG, "read failed, " + t.getMessage());
			lastError = new ReadError(isInterrupted(t) ? "interrupted" : "io", -1, t.toString());
			return null;
		} finally {
			IoUtils.closeQuietly((Closeable) fis);
		}
	}

	/**
	 * On API 21 and above, the size comes from fstat on the open descriptor, so it describes the
	 * file actually opened. Older releases fall back to the path length.
	 */
	private long fileSize(FileInputStream fis) throws Throwable {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return Os.fstat(fis.getFD()).st_size;
		}
		return file.length();
	}

	/**
	 * Walks the cause chain for an interrupt-type exception. The self-cause check stops the walk
	 * when a throwable names itself as its cause.
	 */
	private static boolean isInterrupted(Throwable t) {
		Throwable c = t;
		while (c != null) {
			if (c instanceof ClosedByInterruptException
					|| c instanceof InterruptedIOException
					|| c instanceof InterruptedException) {
				return true;
			}
			if (c.getCause() == c) {
				break;
			}
			c = c.getCause();
		}
		return false;
	}

	/**
	 * Tries read twice. The listener hears only the second attempt's error, and hears nothing when
	 * the file is simply absent, since lastError is then null.
	 */
	public byte[] readWithRetry() {
		byte[] data = read();
		if (data != null) {
			return data;
		}
		data = read();
		if (data == null) {
			ReadError err = lastError;
			if (err != null) {
				reportEvent("read", err.kind, err.size, err.detail);
			}
		}
		return data;
	}

	public boolean exists() {
		return file.exists();
	}

	/**
	 * Returns -1 when the file is absent or its length cannot be read.
	 */
	public long length() {
		try {
			return file.exists() ? file.length() : -1;
		} catch (Throwable t) {
			return -1;
		}
	}

	// Frame: magic(4) | schema(2) | payloadLen(4) | payload | pad | crc32(4)
	private static byte[] encodeFrame(byte[] payload, int pad) {
		// The CRC covers the header, payload and pad (bodyLen bytes), and its low 32 bits are
		// appended big-endian. A 5-byte payload with pad 4 gives bodyLen 19 and a 23-byte array.
		int bodyLen = HEADER_LEN + payload.length + pad;
		ByteBuffer buffer = ByteBuffer.allocate(bodyLen + CRC_LEN);
		buffer.putInt(MAGIC);
		buffer.putShort((short) VERSION);
		buffer.putInt(payload.length);
		buffer.put(payload);
		for (int i = 0; i < pad; i++) {
			buffer.put((byte) 0x50);
		}
		CRC32 crc32 = new CRC32();
		crc32.update(buffer.array(), 0, bodyLen);
		buffer.putInt((int) crc32.getValue());
		return buffer.array();
	}

	/**
	 * The checks run in order: magic, schema, the length/pad consistency check, then the CRC. Each
	 * failure leaves its own lastError kind and returns null.
	 */
	private byte[] decodeFrame(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		if (buffer.getInt() != MAGIC) {
			Logger.warn(TAG, "decode reject, bad magic");
			lastError = new ReadError("magic", data.length, null);
			return null;
		}
		short version = buffer.getShort();
		if (version != VERSION) {
			Logger.warn(TAG, "decode reject, schema=" + version);
			lastError = new ReadError("schema", data.length, "schema=" + version);
			return null;
		}
		int payloadLen = buffer.getInt();
		// The pad is inferred from the file length. For a 23-byte file with payloadLen 5, pad = 23
		// - 10 - 5 - 4 = 4. An oversized payloadLen makes pad negative and is rejected.
		int pad = data.length - HEADER_LEN - payloadLen - CRC_LEN;
		if (payloadLen <= 0 || pad < 0 || pad > MAX_PAD) {
			Logger.warn(TAG, "decode reject, bad payloadLen=" + payloadLen + ", len=" + data.length);
			lastError = new ReadError("frame", data.length, "payloadLen=" + payloadLen);
			return null;
		}
		// The CRC is computed over everything before the last 4 bytes and compared with the int
		// stored there.
		int crcOffset = data.length - CRC_LEN;
		CRC32 crc32 = new CRC32();
		crc32.update(data, 0, crcOffset);
		int expectCrc = (int) crc32.getValue();
		int actualCrc = buffer.getInt(crcOffset);
		if (expectCrc != actualCrc) {
			Logger.warn(TAG, "decode reject, crc mismatch, len=" + data.length + ", pad=" + pad);
			lastError = new ReadError("crc", data.length, "pad=" + pad);
			return null;
		}
		byte[] payload = new byte[payloadLen];
		System.arraycopy(data, HEADER_LEN, payload, 0, payloadLen);
		return payload;
	}
}
