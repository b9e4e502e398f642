package wt.query;

import java.io.Serializable;

/**
 * A range of attribute values for a BETWEEN condition. Either end may be left open (null).
 */
public class AttributeRange implements Serializable {

    static final long serialVersionUID = 1;

    private Object start;
    private Object end;

    /**
     * Either end may be null for an open range. The ends are kept as given, with no check that
     * start comes before end.
     */
    public AttributeRange(Object start, Object end) {
        this.start = start;
        this.end = end;
    }

    public Object getStart() {
        return start;
    }

    public Object getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
