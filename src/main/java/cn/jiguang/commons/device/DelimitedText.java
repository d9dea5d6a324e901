/*
 * Pulls the text found between two marker strings out of a byte array. extractBetweenMarks encodes
 * START_MARK and END_MARK as UTF-8 and passes them to extractBetween. extractBetween finds the
 * first start mark, then the first end mark after it, copies the bytes between them and decodes
 * them as UTF-8. A missing mark or any failure gives null rather than an exception.
 */
package cn.jiguang.commons.device;

import android.text.TextUtils;

public final class DelimitedText {

    /**
     * Both marks are set once at class load by XorCodec and compared as UTF-8 bytes, so changing
     * either one changes what every caller can extract.
     */
    public static final String START_MARK = XorCodec.decodeBytesToString(new byte[]{});

    public static final String END_MARK = XorCodec.decodeBytesToString(new byte[]{});

    /**
     * Null or empty input returns null, and an encoding error is also turned into null.
     */
    public static String extractBetweenMarks(byte[] fileBytes) {
        if (fileBytes == null || fileBytes.length == 0) {
            return null;
        }

        try {
            // 获取分隔符的UTF-8字节
            byte[] startMarkBytes = START_MARK.getBytes("UTF-8");
            byte[] endMarkBytes = END_MARK.getBytes("UTF-8");

            return extractBetween(fileBytes, startMarkBytes, endMarkBytes);

        } catch (Throwable t) {
        }

        return null;
    }

    private static String extractBetween(byte[] fileBytes, byte[] startMark, byte[] endMark) {
        try {
            // 1. 查找开始分隔符
            int startIndex = indexOf(fileBytes, startMark, 0);
            if (startIndex == -1) {
                return null;
            }

            // 2. 从开始分隔符之后查找结束分隔符
            int endIndex = indexOf(fileBytes, endMark, startIndex + startMark.length);
            if (endIndex == -1) {
                return null;
            }

            // 3. 计算中间内容的起始和结束位置
            int contentStart = startIndex + startMark.length;
            int contentEnd = endIndex;

            // 4. 验证索引
            int contentLength = contentEnd - contentStart;
            if (contentLength < 0) {
                return null;
            } else if (contentLength == 0) {
                // Marks that sit side by side give "" rather than null, so callers can tell "marks
                // present, nothing between" from "marks missing".
                return "";
            } else if (contentStart + contentLength > fileBytes.length) {
                return null;
            }

            // 5. 提取中间字节内容
            byte[] contentBytes = new byte[contentLength];
            System.arraycopy(fileBytes, contentStart, contentBytes, 0, contentLength);

            // 6. 将字节转换为字符串
            String result = new String(contentBytes, "UTF-8");
            // Text that decodes to nothing becomes null, but whitespace-only text passes this
            // check and comes back as "" after trim.
            if (TextUtils.isEmpty(result)) {
                return null;
            }

            return result.trim();

        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * Byte-by-byte search that returns the first match at or after startIndex, or -1. An empty
     * pattern matches at startIndex itself, and a null argument or negative startIndex returns -1.
     */
    private static int indexOf(byte[] source, byte[] pattern, int startIndex) {
        try {
            if (source == null || pattern == null) {
                return -1;
            }

            if (pattern.length == 0) {
                return startIndex;
            }

            if (startIndex < 0) {
                return -1;
            }

            if (source.length < pattern.length) {
                return -1;
            }

            // 逐字节比较查找
            for (int i = startIndex; i <= source.length - pattern.length; i++) {
                boolean found = true;
                for (int j = 0; j < pattern.length; j++) {
                    if (source[i + j] != pattern[j]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return i;
                }
            }

            return -1;

        } catch (Throwable t) {
            return -1;
        }
    }
}
