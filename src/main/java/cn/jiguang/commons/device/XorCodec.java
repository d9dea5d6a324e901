package cn.jiguang.commons.device;

/**
 * XOR byte codec for local obfuscation/de-obfuscation.
 */
public final class XorCodec {

    /**
     * XOR byte array with rolling key.
     * XOR is its own inverse, so this works for both encode and decode.
     */
    private static byte[] xorBytes(byte[] input) {
        // The key index depends on total length, so identical bytes encode differently in arrays
        // of different length. Null input throws inside the try and yields an empty array.
        try {
            byte[] key = {1, 2, 3, 4, 5, 6};
            byte[] result = new byte[input.length];
            for (int i = 0; i < input.length; i++) {
                result[i] = (byte) (input[i] ^ key[(input.length + i) % key.length]);
            }
            return result;
        } catch (Throwable e) {
            return new byte[0];
        }
    }

    /**
     * XOR decode bytes to string.
     */
    public static String decodeBytesToString(byte[] data) {
        // Builds the string with the platform default charset.
        return new String(xorBytes(data));
    }
}
