package wt.util.xml.io;

import java.util.Base64;

/**
 * Encodes each 3 bytes as 4 characters (base 64).
 */
public class Char3in4Encoder extends CharacterEncoder {

    public String encode(byte[] bytes) {
        // Padded with '=' and without line breaks. The MIME decoder reads it back.
        return Base64.getEncoder().encodeToString(bytes);
    }
}
