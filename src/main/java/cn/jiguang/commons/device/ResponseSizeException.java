/*
 * IOException for a response body that went over the size cap; the message shows the cap in whole
 * MiB, for example 10485760 bytes as 10MB.
 */
package cn.jiguang.commons.device;

import java.io.IOException;

public final class ResponseSizeException extends IOException {
    private final long maxSize;
    private final long actualSize;

    public ResponseSizeException(long actualSize, long maxSize) {
        super("Response body exceeds maximum allowed size (" + (maxSize / (1024 * 1024)) + "MB). Actual: " + actualSize + " bytes");
        this.maxSize = maxSize;
        this.actualSize = actualSize;
    }
}
