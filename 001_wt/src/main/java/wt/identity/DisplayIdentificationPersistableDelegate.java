/*
 * Names a persistable to users from the object and a string identifier. initialize stores the
 * object and then calls initializeIdentifier, which takes the identifier from IdentityFactory
 * unless a subclass overrides it. The display type is looked up from the object on each call,
 * while the identifier stays fixed after initialize. Only the identifier is externalized, preceded
 * by a version number that readVersion checks. The object is transient, so after deserialization
 * getDisplayType returns null until initialize runs again.
 */
package wt.identity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;

/**
 * The display identification of a persistable object: its type is its standard display type and
 * its identifier a string taken from the object (by default its standard display identifier);
 * subclasses set the identifier in initializeIdentifier. The identifier is kept in the stream.
 */
public class DisplayIdentificationPersistableDelegate implements DisplayIdentificationDelegate, Externalizable {

    static final long serialVersionUID = 1;
    /**
     * Written first in the stream and compared on read; any other value makes the stream
     * unreadable.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -5846540355546890297L;
    private static final String CLASSNAME = DisplayIdentificationPersistableDelegate.class.getName();

    private transient Object object;
    private String identifier;

    public DisplayIdentificationPersistableDelegate() {
    }

    public void initialize(Object primaryObject) {
        object = primaryObject;
        initializeIdentifier(primaryObject);
    }

    /** Sets the identifier from the object. */
    protected void initializeIdentifier(Object persistable) {
        setIdentifier(IdentityFactory.getDisplayIdentifier(persistable).toString());
    }

    public String getIdentifier() {
        return identifier;
    }

    protected void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public LocalizableMessage getDisplayType() {
        return (object == null) ? null : IdentityFactory.getDisplayIdentity(object).getDisplayType();
    }

    public LocalizableMessage getDisplayIdentifier() {
        // A null identifier shows as an empty string, so the result is never null.
        return new LocaleIndependentMessage(identifier == null ? "" : identifier);
    }

    public DisplayIdentity getDisplayIdentity() {
        // The anonymous identity calls back into this delegate, so it reflects later identifier
        // changes and subclass overrides of getDisplayType.
        DisplayIdentity identity = new DisplayIdentity() {
            static final long serialVersionUID = 1;

            public LocalizableMessage getDisplayType() {
                return DisplayIdentificationPersistableDelegate.this.getDisplayType();
            }

            public LocalizableMessage getDisplayIdentifier() {
                return DisplayIdentificationPersistableDelegate.this.getDisplayIdentifier();
            }
        };
        // After deserialization without initialize, this object is null.
        identity.setObject(object);
        return identity;
    }

    public String[] getAttributes() {
        // Returns an empty array rather than null.
        return new String[0];
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // Subclasses that append their own fields must write them after this call and read them
        // after super.readExternal, keeping the same order.
        output.writeObject(identifier);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The stream's version is passed on; this class's readVersion does not read the two flags.
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Reads this class's state for the stream version; an unknown version is rejected.
     */
    protected boolean readVersion(DisplayIdentificationPersistableDelegate thisObject, ObjectInput input, long version,
            boolean calledFromSuper, boolean isOldFormat) throws IOException, ClassNotFoundException {
        // For example, a stream carrying version 1 is rejected with InvalidClassException, and
        // identifier keeps its previous value.
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        identifier = (String) input.readObject();
        return true;
    }
}
