package wt.query;

/**
 * A string constant padded on the right to a fixed length, to compare with fixed length (CHAR)
 * columns.
 */
public class FixedLengthStringExpression extends ConstantExpression {

    static final long serialVersionUID = 1;

    /** Needed for externalization. */
    public FixedLengthStringExpression() {
        super((String) null);
    }

    /**
     * @param value the value; its text is padded
     * @param length length of the column
     * @param pad character to pad with
     */
    public FixedLengthStringExpression(Object value, int length, char pad) {
        super(pad(value, length, pad));
    }

    private static String pad(Object value, int length, char pad) {
        // A null value stays null and is not padded.
        if (value == null) {
            return null;
        }
        StringBuilder text = new StringBuilder(value.toString());
        // Text already as long as the length or longer is kept whole and never cut. For example,
        // "AB" with length 4 and pad ' ' gives "AB  ".
        while (text.length() < length) {
            text.append(pad);
        }
        return text.toString();
    }
}
