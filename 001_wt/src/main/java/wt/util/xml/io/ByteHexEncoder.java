/*
 * Writes each byte as two lower-case hexadecimal digits, high half first, so the text is exactly
 * twice as long as the byte array.
 */
package wt.util.xml.io;

/**
 * Encodes each byte as two hexadecimal digits.
 */
public class ByteHexEncoder extends CharacterEncoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        return sb.toString();
    }
}
