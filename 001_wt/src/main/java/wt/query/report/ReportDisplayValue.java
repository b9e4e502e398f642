package wt.query.report;

import java.io.Serializable;

/**
 * A report value together with its text for display.
 */
public abstract class ReportDisplayValue implements Serializable {

    static final long serialVersionUID = 1L;

    /** The value shown. */
    public abstract Object getValue();

    /** The value's text for display. */
    public abstract String getDisplay();

    /**
     * Anything that renders through toString shows the display text, not the underlying value.
     */
    public String toString() {
        return getDisplay();
    }
}
