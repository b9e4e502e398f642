package wt.util.xml.io;

import wt.util.xml.XMLMechanismException;

/**
 * Decodes the characters that a CharacterEncoder wrote back into bytes (a byte[]).
 */
public abstract class CharacterDecoder {

    /**
     * Implementations return a byte[] and report malformed text as XMLMechanismException.
     */
    public abstract Object decode(String encoded) throws XMLMechanismException;
}
