/*
 * Reads a payload from a file in the same frame layout as ProbeRecordFile: magic, schema, payload
 * length, payload, up to nine pad bytes and a CRC32. read decodes the file under a private lock
 * and leaves the reason for any failure in lastError. readWithRetry tries twice and passes only
 * the second failure to the optional Listener.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.os.Build;
import android.system.Os;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.device.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.zip.CRC32;

public final class RecordFile {

	private static final int MAGIC = 0x4A435246;

	private static final int VERSION = 1;

	private static final int HEADER_LEN = 10;

	private static final int CRC_LEN = 4;

	private static final int MIN_FILE_LEN = HEADER_LEN + 1 + CRC_LEN;

	private static final int MAX_FILE_LEN = 64 * 1024;

	private static final String TAG = "RecordFile";

	public interface Listener {

		void onEvent(String kind, String stage, long size, String detail);
	}

	private final File file;

	private final Listener listener;

	private final Object lock = new Object();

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

	public RecordFile(File dir, String fileName, Listener listener) {
		file = new File(dir, fileName);
		this.listener = listener;
	}

	public static File getFile(Context context, String fileName) {
		File dir;
		// On API 21 and above, the file lives in the no-backup files directory; older releases use
		// the plain files directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dir = context.getNoBackupFilesDir();
		} else {
			dir = context.getFilesDir();
		}
		return new File(dir, fileName);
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

	/**
	 * This holds the outcome of the latest readFile call only, because each call clears it on
	 * entry.
	 */
	private volatile ReadError lastError;

	private byte[] readFile() {
		lastError = null;
		// A missing file returns null with no error recorded, so readWithRetry reports nothing for
		// it.
		if (!file.exists()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			long len = fileSize(fis);
			// The length is checked before allocating: files under 15 bytes or over 64 KiB are
			// rejected outright.
			if (len < MIN_FILE_LEN || len > MAX_FILE_LEN) {
				Logger.warn(TAG, "read reject, bad file len=" + len);
				lastError = new ReadError("len", len, null);
				return null;
			}
			byte[] data = new byte[(int) len];
			int offset = 0;
			// The loop continues until the buffer is full, because a single read may return only
			// part of the file.
			while (offset < data.length) {
				int read = fis.read(data, offset, data.length - offset);
				if (read < 0) {
					Logger.warn(TAG, "read reject, unexpected eof at " + offset);
					lastError = new ReadError("eof", len, "at " + offset);
					return null;
				}
				offset += read;
			}
			// Unlike ProbeRecordFile, a successful decode updates no counter.
			return decodeFrame(data);
		} catch (Throwable t) {
			Logger.warn(TAG, "read failed, " + t.getMessage());
			lastError = new ReadError(isInterrupted(t) ? "interrupted" : "io", -1, t.toString());
			return null;
		} finally {
			IoUtils.closeQuietly((Closeable) fis);
		}
	}

	/**
	 * fstat on the open descriptor measures the file actually opened; releases before API 21 use
	 * the path length.
	 */
	private long fileSize(FileInputStream fis) throws Throwable {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return Os.fstat(fis.getFD()).st_size;
		}
		return file.length();
	}

	/**
	 * Follows the cause chain looking for an interrupt-type exception, and stops when a throwable
	 * names itself as its cause.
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
	 * The second read covers a transient failure. Only an error left by that second attempt is
	 * sent to the listener.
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

	// Frame: magic(4) | schema(2) | payloadLen(4) | payload | pad | crc32(4)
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
		int pad = data.length - HEADER_LEN - payloadLen - CRC_LEN;
		// The pad is inferred from the length. A 23-byte file with payloadLen 5 gives pad 4. A
		// negative pad, a pad above 9, or a non-positive payloadLen means the frame is rejected.
		if (payloadLen <= 0 || pad < 0 || pad > 9) {
			Logger.warn(TAG, "decode reject, bad payloadLen=" + payloadLen + ", len=" + data.length);
			lastError = new ReadError("frame", data.length, "payloadLen=" + payloadLen);
			return null;
		}
		// The CRC covers every byte before the last four, and the result is compared with the
		// big-endian int stored there.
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
