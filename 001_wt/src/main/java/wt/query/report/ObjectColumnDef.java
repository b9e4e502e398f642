/*
 * Defines a report column for a whole selected object, identified by a result index into the row,
 * with its declared class, heading and locale. getObject hands back its input unchanged, and the
 * heading also serves as the qualified heading. Externalization writes a version stamp, the
 * superclass state, the index and the class, and reads them back in that same order after checking
 * the stamp.
 */
package wt.query.report;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A report column that shows the object selected at an index of the result row.
 */
public class ObjectColumnDef extends ColumnDef implements Externalizable {

    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = -7431266212853107442L;

    private int resultIndex;
    private Class type;

    /**
     * The public no-argument constructor lets externalization create the object; readExternal then
     * fills the fields.
     */
    public ObjectColumnDef() {
    }

    public ObjectColumnDef(int resultIndex, Class type, String heading, Locale locale) throws WTPropertyVetoException {
        this.resultIndex = resultIndex;
        this.type = type;
        setHeading(heading);
        setLocale(locale);
    }

    public int getResultIndex() {
        return resultIndex;
    }

    public Class getType() throws WTException {
        return type;
    }

    protected Object getObject(Object input) throws WTException {
        return input;
    }

    public String getQualifiedHeading() {
        return getHeading();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeInt(resultIndex);
        output.writeObject(type);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream written with a different version stamp fails here, before any other field is
        // read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(ObjectColumnDef.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        resultIndex = input.readInt();
        type = (Class) input.readObject();
    }
}
