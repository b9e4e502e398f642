/*
 * The master of a CAD document holds the number, name, CAD file name and document type that all
 * its versions share. It has two saved forms. The stream form begins with a version marker and
 * rejects any stream whose marker differs. The store form saves each field under a column name. In
 * both forms the document type is saved as a string and rebuilt with
 * EPMDocumentType.toEPMDocumentType, and a null type is kept as null.
 */
package wt.epm;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.Master;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * The master of a CAD document: the number, name and CAD file name all its versions share.
 */
public class EPMDocumentMaster extends Master {
    static final long serialVersionUID = 1;

    /**
     * Column names for the store form; the type's column "docType" is written as a literal in both
     * store methods.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String CADNAME = "CADName";

    String number;
    String name;
    String CADName;
    EPMDocumentType docType;

    public String getNumber() {
        return number;
    }

    /**
     * The setters declare WTPropertyVetoException, but the shown bodies only assign the value,
     * with no checks.
     */
    public void setNumber(String number) throws WTPropertyVetoException {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getCADName() {
        return CADName;
    }

    public void setCADName(String CADName) throws WTPropertyVetoException {
        this.CADName = CADName;
    }

    /** The kind of CAD document (component, drawing format, ...). */
    public EPMDocumentType getDocType() {
        return docType;
    }

    public void setDocType(EPMDocumentType docType) throws WTPropertyVetoException {
        this.docType = docType;
    }

    /**
     * Marker for the stream form, written before anything else. A stream carrying any other value
     * is refused, so changing this constant makes every stream written earlier unreadable.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -5472931508845213003L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(number);
        output.writeObject(name);
        output.writeObject(CADName);
        // The type is written as its string form, or as null when no type is set, and readExternal
        // turns that string back into an EPMDocumentType.
        output.writeObject(docType == null ? null : docType.toString());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The marker is checked before the superclass state is read, so an incompatible stream
        // fails with InvalidClassException before any field changes.
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        number = (String) input.readObject();
        name = (String) input.readObject();
        CADName = (String) input.readObject();
        String type = (String) input.readObject();
        docType = (type == null) ? null : EPMDocumentType.toEPMDocumentType(type);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NUMBER, number);
        output.setString(NAME, name);
        output.setString(CADNAME, CADName);
        // The store form carries no version marker, unlike the stream form.
        output.setString("docType", docType == null ? null : docType.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        number = input.getString(NUMBER);
        name = input.getString(NAME);
        CADName = input.getString(CADNAME);
        String type = input.getString("docType");
        docType = (type == null) ? null : EPMDocumentType.toEPMDocumentType(type);
    }
}
