/*
 * Action delegate that enables its action only for Viewable objects. Its externalized form is a
 * single long: the version constant. On reading, readExternal passes that long to readVersion,
 * which refuses any value other than this class's constant.
 */
package wt.viewmarkup;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.enterprise.ActionDelegate;
import wt.util.WTException;

/**
 * Base of the action delegates of viewables: the action applies to a Viewable. It holds no state,
 * so its stream form is only its version.
 */
public class ViewableActionDelegate implements ActionDelegate, Externalizable {

    static final long serialVersionUID = 1;

    /**
     * This value is the whole stream form. Changing it makes every stream written before the
     * change fail to read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    public Boolean enableable(Object object) throws WTException {
        // Null is not an instance of Viewable, so a null object yields false.
        return Boolean.valueOf(object instanceof Viewable);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // Writes the version only, so readExternal must read exactly one long back.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Passes false for superDone and for strict. The version check in readVersion fails the
        // read regardless of these flags.
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(ViewableActionDelegate delegate, ObjectInput input, long version, boolean superDone, boolean strict)
        throws IOException, ClassNotFoundException {
        // A mismatch throws InvalidClassException naming both values. For example, a stream whose
        // long is 1 is refused, because 1 differs from the constant.
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(ViewableActionDelegate.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        // Reaching this line means the version matched. Nothing else has to be read.
        return true;
    }
}
