package wt.eff;

import java.io.Externalizable;

import wt.fc.ObjectMappable;

/**
 * The range of an effectivity statement: from a start value to an end value (an open end means
 * no end). Subclasses hold the values (dates, serial numbers...).
 */
public abstract class EffRange implements ObjectMappable, Externalizable {
    /**
     * Subclasses write their own version id and fields; this class adds nothing to the stream.
     */
    static final long serialVersionUID = 1;
}
