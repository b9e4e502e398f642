package wt.eff.format;

/**
 * The kinds of effectivity a range can be stated in.
 */
public enum EffType {
    /**
     * Only DATE skips left filling in EffFormatHelper; every other value is filled.
     */
    DATE,
    SERIAL_NUMBER,
    LOT_NUMBER,
    MANUFACTURING_SEQUENCE_NUMBER,
    BLOCK
}
