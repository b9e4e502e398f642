package wt.util.xml.io;

/**
 * Encodes bytes as characters that can stand in an XML text node.
 */
public abstract class CharacterEncoder {

    /**
     * The output must be readable by the matching CharacterDecoder.
     */
    public abstract String encode(byte[] bytes);
}
