/*
 * Turns the text that ByteHexEncoder writes back into a byte[]: after trimming, each pair of
 * hexadecimal digits becomes one byte, high digit first, and an odd length or a non-hex character
 * raises XMLMechanismException.
 */
package wt.util.xml.io;

import wt.util.xml.XMLMechanismException;

/**
 * Decodes the two hexadecimal digits per byte that ByteHexEncoder writes.
 */
public class ByteHexDecoder extends CharacterDecoder {

    public Object decode(String encoded) throws XMLMechanismException {
        String s = encoded.trim();
        if (s.length() % 2 != 0)
            throw new XMLMechanismException("Odd number of hexadecimal digits: " + s.length());
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts upper and lower case, so "AB" and "ab" decode alike.
            int high = Character.digit(s.charAt(2 * i), 16);
            int low = Character.digit(s.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new XMLMechanismException("Not a hexadecimal digit at " + (2 * i) + ": " + s.substring(2 * i, 2 * i + 2));
            // Example: "7f" gives high 7 and low 15, so (7 << 4) | 15 = 127; "ff" gives 255, which
            // the cast stores as -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
