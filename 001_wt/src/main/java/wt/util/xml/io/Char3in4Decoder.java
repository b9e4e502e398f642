package wt.util.xml.io;

import java.util.Base64;

import wt.util.xml.XMLMechanismException;

/**
 * Decodes the 4 characters per 3 bytes (base 64) that Char3in4Encoder writes; line breaks and
 * spaces in the text are ignored.
 */
public class Char3in4Decoder extends CharacterDecoder {

    public Object decode(String encoded) throws XMLMechanismException {
        try {
            // The MIME decoder skips line breaks and every other character outside the base 64
            // alphabet, rather than rejecting them.
            return Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            // Wrong padding or trailing bits end up here.
            throw new XMLMechanismException(e);
        }
    }
}
