package wt.wrmf.delivery;

import java.io.IOException;

/**
 * Thrown by a payload that cannot be read again from its start.
 */
public class RewindNotSupportedException extends IOException {
    static final long serialVersionUID = 1;

    /**
     * Extends IOException, so stream code can throw it without a new throws clause.
     */
    public RewindNotSupportedException() {
        super("rewind not supported");
    }
}
