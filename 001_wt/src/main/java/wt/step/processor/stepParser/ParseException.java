package wt.step.processor.stepParser;

/**
 * Thrown when a STEP physical file (ISO 10303-21) or an EXPRESS schema cannot be read.
 */
public class ParseException extends Exception {
    /**
     * Kept fixed so that serialized instances stay readable while the class is unchanged.
     */
    static final long serialVersionUID = 1;

    public ParseException(String message) {
        super(message);
    }
}
