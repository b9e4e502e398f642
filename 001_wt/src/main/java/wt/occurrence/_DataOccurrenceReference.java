/*
 * Refers to a UsesOccurrence through a DataOccurrenceForeignKey, implementing WTReference. Streams
 * always carry the key, but the object is written only when the output is not a PDSObjectOutput
 * and read only when the input is not a PDSObjectInput, so the two checks must agree for reads to
 * stay aligned. The database form stores only the key, under the "key" name; the object field has
 * no column. A stream whose leading long is not EXTERNALIZATION_VERSION_UID reaches
 * readOldVersion, which throws InvalidClassException.
 */
package wt.occurrence;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTRuntimeException;

public abstract class _DataOccurrenceReference implements WTReference,
        Externalizable {

    //
    // Constants for Resources
    //

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";

    static final String CLASSNAME = DataOccurrenceReference.class.getName();

    /** This is the Soft reference object key. 
     * @see #getKey
     * @see #setKey
     */
    
    public static final String KEY = "key";
    
    /** @see #getKey
     * @see #setKey
     */
    DataOccurrenceForeignKey key;
    
    /** This is the Object for this Reference. 
     * @see #getObject
     */
    
    public static final String OBJECT = "object";
    
    /** @see #getObject
     */
    UsesOccurrence object;
    
    //
    // Externalizable Version UIDs
    //

    public static final long EXTERNALIZATION_VERSION_UID = -1874187340657512407L;

    //
    // Attribute Accessors
    //
    public QueryKey getKey() {
        // Null until setKey or one of the read methods assigns a key.
        return key;
    }

    public void setKey(QueryKey newKey) {
        // Narrows any QueryKey to DataOccurrenceForeignKey: another QueryKey type throws
        // ClassCastException, while null is stored as null.
        key = (DataOccurrenceForeignKey) newKey;
    }

    public Persistable getObject() throws WTRuntimeException {
        // Returned as is; within this class it is assigned only when reading a stream that is not
        // a PDSObjectInput, so a database read leaves it unchanged.
        return object;
    }

    public String toString() {
        // Prints the fixed class name, not the key.
        return getConceptualClassname();
    }

    //
    // Conceptual Class Accessors and Utils
    //
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    //
    // Externalizable
    //
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The key is written before the object, and readVersion reads them in the same order.
        output.writeObject(key);
        // Persistence streams carry only the key, leaving the object out.
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(object);
        }
    }

    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        long version = input.readLong();
        readVersion((DataOccurrenceReference) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc pstore) throws SQLException,
            DatastoreException {
        // Only the key is stored, under the KEY name; the referenced object gets no column here.
        pstore.writeObject(KEY, key, DataOccurrenceForeignKey.class, true);

    }

    public void readExternal(PersistentRetrieveIfc pstore) throws SQLException,
            DatastoreException {
        // The current key is passed along with the name and class, and the returned value replaces
        // the field.
        key = (DataOccurrenceForeignKey) pstore.readObject(KEY, key,
                DataOccurrenceForeignKey.class, true);

    }

    boolean readVersion_1874187340657512407L(ObjectInput input, long version,
            boolean recurse_super) throws IOException, ClassNotFoundException {

        key = (DataOccurrenceForeignKey) input.readObject();
        // Mirrors the PDSObjectOutput check in writeExternal: only a stream of another type
        // carries the object after the key.
        if (!(input instanceof PDSObjectInput)) {
            object = (UsesOccurrence) input.readObject();
        }
        return true;
    }

    /** Declared for Externalizable support. 
     * @param datacaurrencereference
     * @param input
     * @param version
     * @param level
     * @param recurse_super
     * @exception IOException Thrown by PDS
     * @exception ClassNotFoundException Thrown by PDS
     */
    protected boolean readVersion(
            DataOccurrenceReference datacaurrencereference, ObjectInput input, long version,
            boolean level, boolean recurse_super) throws IOException,
            ClassNotFoundException {
        // Only the current version is read directly; any other value goes to readOldVersion.
        if (version == -1874187340657512407L) {
            return readVersion_1874187340657512407L(input, version, recurse_super);
        }
        if (version == -1874187340657512407L) {
            return ((DataOccurrenceReference) this).readVersion_1874187340657512407L( input, version, recurse_super);
        }

        boolean return_value = readOldVersion( input, version, level, recurse_super);

        // Reached only if readOldVersion returns, but the implementation in this class throws
        // InvalidClassException first.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return return_value;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean level,
            boolean recurse_super) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: " + "stream classdesc "
                        + "externalizationVersionUID=" + version
                        + " local class externalizationVersionUID="
                        + EXTERNALIZATION_VERSION_UID);
    }
}
