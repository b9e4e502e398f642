package wt.pds;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

/**
 * Abstract base of ObjectReferenceOidHolder. Its externalized form is a version UID followed by
 * the ObjectReference data; this class adds no fields of its own.
 */
public abstract class _ObjectReferenceOidHolder extends ObjectReference implements OidHolder, Evolvable {
    /**
     * This value defines the version of the form of the serialized data of
     * this class.  Serialization and Externalization add interface classes
     * must be managed carefully to avoid runtime failures due to mismatches 
     * in the form of objects on the two ends of an RMI communication.
     */
    static final long serialVersionUID = 1L;
    /**
     * This value defines the RESOURCE used for errors and messages
     * from this class.
     */
    static final String RESOURCE = "wt.pds.pdsResource";
    /**
     * This value maps to the name of this class as returned by getConceptualClassname.
     * It will be of the format 'wt.package.ObjectName'.
     */
    static final String CLASSNAME = ObjectReferenceOidHolder.class.getName() ;

    /** This method returns the name of the class in string form.
     *  @return String - the class name
     */
    public String getConceptualClassname() {
        // Returns the name of the concrete ObjectReferenceOidHolder, not of this abstract class,
        // so getClassInfo introspects the subclass.
        return CLASSNAME;
    }

    /**
     * This method returns the ClassInfo object associated with this class
     *  @return ClassInfo - introspection class info object
     */
     public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Written at the head of every stream and compared on read. A stream whose UID matches neither
     * this field nor the literal checked in readVersion is rejected by readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 6273535935738757412L;

    /**
     * This method writes the current head Externalization VUID followed by all of the data
     * of the superclass.
     * @param output ObjectOutput - interface supporting call to write primitive data
     * @throws IOException - Java defined Exception
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // The UID must come before the superclass data, because readExternal reads this long first
        // to choose the reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * This method writes all of the data stored in this abstract class up
     *  the single inheritance chain. The method can be called directly by
     *  Lower level methods in the same inheritance chain.
     * @param output ObjectOutput - interface supporting call to write primitive data
     * @throws IOException - Java defined Exception
     */
    protected void super_writeExternal_ObjectReferenceOidHolder(ObjectOutput output) throws IOException {
        // Writes the superclass data without the version UID, so a subclass can reuse it inside
        // its own versioned format.
        super.writeExternal(output);
    }

    /**
     * This method reads the data from the stream and rebuilds the object. The method
     * reads the externalization VUID and passes the stream to the appropriate reader 
     * method once the state of the stream is known.
     * @param input ObjectInput - interface supporting call to read primitive data
     * @throws IOException - Java defined Exception
     * @throws ClassNotFoundException - Java defined Exception
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The cast requires this to be an ObjectReferenceOidHolder. verify and skipSuper are
        // false, so the superclass data is read as well.
        readVersion((ObjectReferenceOidHolder)this,input,input.readLong(),false,false);
    }

    /**
     * This method reads all of the data handled by this abstract class 
     *  up the single inheritance chain. The method can be called directly by
     *  Lower level methods in the same inheritance chain.
     * @param input ObjectInput- interface supporting call to read primitive data
     * @throws IOException - Java defined Exception
     * @throws ClassNotFoundException - Java defined Exception
     */
    protected void super_readExternal_ObjectReferenceOidHolder(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Stores this object through the superclass.
     * @param info PersistentStoreIfc - protocol class to support persistence
     * @throws SQLException - Java defined Exception used for database operations
     * @throws DatastoreException - Exception used for Datastore operations
     */
    public void writeExternal(PersistentStoreIfc info) throws SQLException, DatastoreException {
        super.writeExternal(info);
    }

    /**
     * Retrieves this object through the superclass.
     * @param info PersistentRetrieveIfc - protocol class to support persistence
     * @throws SQLException - Java defined Exception used for database operations
     * @throws DatastoreException - Exception used for Datastore operations
     */
    public void readExternal(PersistentRetrieveIfc info) throws SQLException, DatastoreException {
        super.readExternal(info);
    }


    /**
     * Reads the data for this version.
     * @param input ObjectInput- interface supporting call to read primitive data
     * @param streamVUID -long value of the externalization VUID from the stream
     * @param skipSuper-boolean flag to skip reading the superclass data
     * @throws IOException - Java defined Exception
     * @throws ClassNotFoundException - Java defined Exception
     */
    boolean readVersion6273535935738757412L(ObjectInput input,long streamVUID,boolean skipSuper) throws IOException, ClassNotFoundException {
        // skipSuper is set when the caller has already consumed the superclass data; reading it
        // again would misalign the stream.
        if (!skipSuper) {
             super.readExternal(input);
        } 
        {
            // Nothing else follows in this version, so the read always succeeds once the
            // superclass data is in.
            return true;
        }
    }

    /**
     * readVersion Method - returns boolean.
     * Reads the data for the version of the stream; unknown versions are handed to readOldVersion.
     * @param thisObject
     * @param input
     * @param streamVUID
     * @param verify
     * @param skipSuper
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected boolean readVersion(ObjectReferenceOidHolder thisObject, ObjectInput input, long streamVUID, boolean verify, boolean skipSuper) throws IOException, ClassNotFoundException {
        if (streamVUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion6273535935738757412L(input,streamVUID,skipSuper);

        } 
        if (streamVUID == 6273535935738757412L) {
            return ((ObjectReferenceOidHolder)this).readVersion6273535935738757412L(input,streamVUID,skipSuper);
        }
        else {
            // Any other UID goes to readOldVersion, which in this class always throws
            // InvalidClassException.
            skipSuper = readOldVersion(input,streamVUID,verify,skipSuper);
        } 
        // If an older form was accepted from a PDSObjectInput, the stored blob is flagged to be
        // rewritten in the current form.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return  skipSuper;
    }

    /**
     * call to super version
     * @param thisObject
     * @param input
     * @param streamVUID
     * @param verify
     * @param skipSuper
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected boolean super_readVersion_ObjectReferenceOidHolder(_ObjectReferenceOidHolder thisObject, ObjectInput input, long streamVUID, boolean verify, boolean skipSuper) throws IOException, ClassNotFoundException {
        // Lets subclasses reach ObjectReference's readVersion past any override in between.
        return super.readVersion(thisObject,input,streamVUID,verify,skipSuper);
    }

    /**
     * readOldVersion Method - always throws, no older versions are supported.
     * 
     */
    boolean readOldVersion(ObjectInput input,long streamVUID,boolean skipVerify,boolean skipSuper) throws IOException, ClassNotFoundException {
            // The message carries both UIDs, so a mismatch between the two ends can be traced.
            InvalidClassException ex = new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+ streamVUID + " local class externalizationVersionUID=" + 6273535935738757412L);
         throw ex; 
    }
}
