package cn.jiguang.commons.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class IoUtils {
    /**
     * Close a {@link Closeable} quietly.
     */
    public static void closeQuietly(Closeable c) {
        // Null is ignored, and any throwable from close is swallowed.
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
                // Ignore close failures
            }
        }
    }

    /**
     * GZIP decompress byte array.
     *
     * @param compressed GZIP compressed byte array
     * @return Decompressed byte array
     * @throws IOException if decompression fails
     */
    public static byte[] gunzip(byte[] compressed) throws IOException {
        // Null and empty arrays are returned as given rather than decompressed. Corrupt data
        // throws IOException.
        if (compressed == null || compressed.length == 0) {
            return compressed;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(compressed);
        GZIPInputStream gunzip = null;

        try {
            gunzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            // read returns -1 only at end of stream. A zero-byte read just writes nothing.
            while ((n = gunzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closing the byte-array streams does nothing. Closing gunzip releases its inflater.
            closeQuietly(out);
            closeQuietly(in);
            closeQuietly(gunzip);
        }
    }
}
