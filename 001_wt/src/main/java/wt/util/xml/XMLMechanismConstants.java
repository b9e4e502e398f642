package wt.util.xml;

/**
 * Names shared by the writers and readers of DOM trees of objects.
 */
public interface XMLMechanismConstants {

    /** The attribute of a leaf element that names the encoder of its text. */
    String ENCODING_TYPE_ATTRIBUTE = "encodingType";

    /** The encoder that writes 3 bytes as 4 characters. */
    String CHAR_3_IN_4_ENCODING = "wt.util.xml.io.Char3in4Encoder";

    /** The encoder that writes each byte as 2 hexadecimal digits. */
    String BYTE_HEX_ENCODING = "wt.util.xml.io.ByteHexEncoder";
}
