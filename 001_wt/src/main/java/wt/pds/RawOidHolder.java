package wt.pds;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;

/**
 * The class name and the id of an object as read from a result row, the id kept as the driver gave
 * it.
 */
public class RawOidHolder implements OidHolder, Serializable {

    private static final long serialVersionUID = 1L;

    private final String classname;
    private final Object rawId;

    public RawOidHolder(String classname, Object rawId) {
        this.classname = classname;
        this.rawId = rawId;
    }

    public String getClassname() {
        return classname;
    }

    /** @return the id column value as read */
    public Object getRawId() {
        return rawId;
    }

    /** @return the identifier, or null if the id is not a number */
    public ObjectIdentifier getObjectId() {
        // Any Number works through longValue: a BigDecimal 42 gives id 42; a fraction is dropped.
        // A null or non-numeric id gives null.
        return rawId instanceof Number ? ObjectIdentifier.newObjectIdentifier(classname, ((Number) rawId).longValue()) : null;
    }

    @Override
    public String toString() {
        // Class name C with id 42 prints as "C:42".
        return classname + ":" + rawId;
    }
}
