package wt.identity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;

/**
 * The display identification of an object whose type label, too, comes from the object:
 * subclasses set it in initializeType (and the identifier in initializeIdentifier). Without a
 * type label the standard display type is given. Identifier and type are kept in the stream.
 */
public class DisplayIdentificationStandardDelegate extends DisplayIdentificationPersistableDelegate {

    static final long serialVersionUID = 1;

    private String type;

    public DisplayIdentificationStandardDelegate() {
    }

    public void initialize(Object primaryObject) {
        // The superclass part is initialized before initializeType, so a subclass can rely on the
        // state the superclass initialization sets when it sets the type.
        super.initialize(primaryObject);
        initializeType(primaryObject);
    }

    /** Sets the type label from the object; none by default. */
    protected void initializeType(Object object) {
    }

    public String getType() {
        return type;
    }

    protected void setType(String type) {
        this.type = type;
    }

    public LocalizableMessage getDisplayType() {
        // A null type falls back to the superclass display type. A set type is shown as it is, the
        // same in every locale.
        return (type == null) ? super.getDisplayType() : new LocaleIndependentMessage(type);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // Written after the superclass state. readExternal must read in the same order. A null
        // type is written and read back as null.
        output.writeObject(type);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        type = (String) input.readObject();
    }
}
