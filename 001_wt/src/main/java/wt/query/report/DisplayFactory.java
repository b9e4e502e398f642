package wt.query.report;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

/**
 * Makes the display form (a value or a ReportDisplayValue wrapper) of the values of a report
 * column. The default factory is a StandardDisplayFactory.
 */
public abstract class DisplayFactory implements Externalizable {

    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = -1226372437858395406L;

    /**
     * A single shared instance serves every caller, so it must keep no per-call state.
     */
    private static final DisplayFactory DEFAULT = new StandardDisplayFactory();

    public static DisplayFactory getFactory() {
        return DEFAULT;
    }

    /** The display form of the value, a value of the attribute class, in the locale. */
    public abstract Object newDisplay(Object value, Class attClass, Locale locale);

    /** The display form of the value, taken as of its own class. */
    public Object newDisplay(Object value, Locale locale) {
        // A null value yields null without reaching the subclass, because null has no class to
        // pass on.
        return (value == null) ? null : newDisplay(value, value.getClass(), locale);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // Only the version is written, and readExternal reads back exactly that one long.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    /** A display factory keeps no state of its own: only the version is checked. */
    protected boolean readVersion(DisplayFactory thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        // A stream written under another version is refused before anything else is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(DisplayFactory.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return true;
    }
}
