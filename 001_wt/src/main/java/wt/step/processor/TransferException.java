package wt.step.processor;

/**
 * Thrown when a STEP file cannot be imported or exported: a parse, schema, mapping or
 * persistence failure, with its cause.
 */
public class TransferException extends Exception {
    /**
     * Kept fixed so that serialized instances stay readable while the class shape stays the same.
     */
    static final long serialVersionUID = 1;

    public TransferException(String message) {
        super(message);
    }

    public TransferException(Throwable cause) {
        super(cause);
    }

    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
