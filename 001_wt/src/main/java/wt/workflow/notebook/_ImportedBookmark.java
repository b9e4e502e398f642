/*
 * Holds the stored state of an imported bookmark: a reference to the subject object, a reference
 * to the subject's version, and content data (a content vector, a has-contents flag, an HTTP
 * content operation and a vector of child operations). Each setter runs a package-level validate
 * hook before it assigns. The Externalizable stream writes a version UID, then superclass data,
 * then fields in a fixed order. The PersistentStoreIfc path writes only the two subject
 * references, as named columns. readExternal reads the UID back and routes through readVersion,
 * which reads the matching layout or fails.
 */
package wt.workflow.notebook;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.VersionReference;

public abstract class _ImportedBookmark extends Bookmark implements ContentHolder, Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.notebook.notebookResource";
    static final String CLASSNAME = ImportedBookmark.class.getName();
    /**
     * Relationship name for subjectObjectReference
     */
    public static final String SUBJECT_OBJECT_REFERENCE = "subjectObjectReference";

    /**
     * Passed as the nullable flag when the subject object reference is written to or read from the
     * datastore, so that column may hold no value.
     */
    private static final boolean RDMBS_NULLABLE = true;

    /**
     * Saved both in the stream form and in the datastore column named by SUBJECT_OBJECT_REFERENCE.
     */
    ObjectReference subjectObjectReference;

    /**
     * Relationship name for subjectVersionReference
     */
    public static final String SUBJECT_VERSION_REFERENCE = "subjectVersionReference";

    private static final boolean RDMBS_NULLABLE0 = true;

    VersionReference subjectVersionReference;

    protected _ImportedBookmark() {
    }

    /**
     * Access the reference to the subject of the import operation that created this bookmark.
     * @return ObjectReference
     */
    public ObjectReference getSubjectObjectReference() {
        return subjectObjectReference;
    }

    public void setSubjectObjectReference(ObjectReference subjectObjectReference) throws WTPropertyVetoException {
        // The hook runs before the assignment, so a veto thrown there leaves the old value in
        // place.
        this.subjectObjectReferenceValidate(subjectObjectReference);
        this.subjectObjectReference = subjectObjectReference;
    }

    /**
     * Empty here, so any value, null included, is accepted; the other validate hooks in this class
     * are empty in the same way.
     */
    void subjectObjectReferenceValidate(ObjectReference aSubjectobjectreference) throws WTPropertyVetoException {
    }

    /**
     * Access the version reference of the subject of the import operation that created this bookmark.
     * @return VersionReference
     */
    public VersionReference getSubjectVersionReference() {
        return subjectVersionReference;
    }

    public void setSubjectVersionReference(VersionReference subjectVersionReference) throws WTPropertyVetoException {
        this.subjectVersionReferenceValidate(subjectVersionReference);
        this.subjectVersionReference = subjectVersionReference;
    }

    void subjectVersionReferenceValidate(VersionReference aSubjectversionreference) throws WTPropertyVetoException {
    }

    /**
     * The content vector that is associated with this bookmark.
     */
    Vector contentVector;

    /**
     * Carried only in the non-PDS stream form; the datastore read and write skip it, so a load
     * through PersistentRetrieveIfc leaves whatever value the object already had.
     */
    public Vector getContentVector() {
        return contentVector;
    }

    public void setContentVector(Vector contentVector) throws WTPropertyVetoException {
        this.contentVectorValidate(contentVector);
        this.contentVector = contentVector;
    }

    void contentVectorValidate(Vector aContentvector) throws WTPropertyVetoException {
    }

    /**
     * Whether this bookmark has content associated with it.
     */
    boolean hasContents;

    /**
     * Not checked against contentVector; the setter stores any boolean it is given.
     */
    public boolean isHasContents() {
        return hasContents;
    }

    public void setHasContents(boolean hasContents) throws WTPropertyVetoException {
        this.hasContentsValidate(hasContents);
        this.hasContents = hasContents;
    }

    void hasContentsValidate(boolean aHascontents) throws WTPropertyVetoException {
    }

    /**
     * The HttpContentOperation associated with this bookmark.
     */
    HttpContentOperation operation;

    public HttpContentOperation getOperation() {
        return operation;
    }

    public void setOperation(HttpContentOperation operation) throws WTPropertyVetoException {
        this.operationValidate(operation);
        this.operation = operation;
    }

    void operationValidate(HttpContentOperation aOperation) throws WTPropertyVetoException {
    }

    /**
     * Vector containing HTTPContentOperations for child objects
     */
    Vector httpVector;

    /**
     * Like operation, written and read only when the stream is not a PDS stream.
     */
    public Vector getHttpVector() {
        return httpVector;
    }

    public void setHttpVector(Vector httpVector) throws WTPropertyVetoException {
        this.httpVectorValidate(httpVector);
        this.httpVector = httpVector;
    }

    void httpVectorValidate(Vector aHttpvector) throws WTPropertyVetoException {
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Looks up metadata under the conceptual class name, which is ImportedBookmark's name
        // taken from CLASSNAME, not this abstract class's name.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    @Override
    public String getType() {
        // The introspected display name is preferred; an introspection failure is swallowed and
        // the fallback below is used instead.
        try {
            return this.getClassInfo().getDisplayName();
        } catch (WTIntrospectionException wte) {
        }
        return WTStringUtilities.tail(this.getConceptualClassname(), '.');
    }

    /**
     * Written first in every stream from writeExternal(ObjectOutput); readVersion compares the
     * value read back against it to choose how to read the rest.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 9029102144260734311L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The UID goes ahead of the superclass data so that readExternal can read it first and
        // pick the layout before anything else is consumed.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // For PDS output only the two references follow the superclass data; readVersion makes the
        // same PDSObjectInput split, so writer and reader must change together.
        if (output instanceof PDSObjectOutput) {
            output.writeObject(this.subjectObjectReference);
            output.writeObject(this.subjectVersionReference);
        } else {
            output.writeObject(this.subjectObjectReference);
            output.writeObject(this.subjectVersionReference);
            // Order is contentVector, hasContents, httpVector, operation, matching
            // readVersion9029102144260734311L; swapping two writes would make the reader cast the
            // wrong values.
            output.writeObject(this.contentVector);
            output.writeBoolean(this.hasContents);
            output.writeObject(this.httpVector);
            output.writeObject(this.operation);
        }
    }

    /**
     * Calls the superclass writeExternal directly.
     */
    protected void super_writeExternal_ImportedBookmark(ObjectOutput output) throws IOException {
        // Lets subclass code run Bookmark's writeExternal without this class's UID and fields
        // being added.
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long inputVersionUID = input.readLong();
        // Both flags false: the UID is checked, and superclass state is read before this class's
        // fields.
        readVersion(((ImportedBookmark) this), input, inputVersionUID, false, false);
    }

    /**
     * Calls the superclass readExternal directly.
     */
    protected void super_readExternal_ImportedBookmark(ObjectInput input) throws IOException,
            ClassNotFoundException {
        super.readExternal(input);
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // Superclass columns are written first, then the two subject references, each marked
        // nullable.
        super.writeExternal(output);
        output.writeObject(SUBJECT_OBJECT_REFERENCE, this.subjectObjectReference, ObjectReference.class,
                RDMBS_NULLABLE);
        output.writeObject(SUBJECT_VERSION_REFERENCE, this.subjectVersionReference, VersionReference.class,
                RDMBS_NULLABLE0);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // The current field value, the expected type and the nullable flag go in; the returned
        // object replaces the field.
        this.subjectObjectReference = (ObjectReference) input.readObject(SUBJECT_OBJECT_REFERENCE,
                this.subjectObjectReference, ObjectReference.class, RDMBS_NULLABLE);
        this.subjectVersionReference = (VersionReference) input.readObject(SUBJECT_VERSION_REFERENCE,
                this.subjectVersionReference, VersionReference.class, RDMBS_NULLABLE0);
    }

    /**
     * Version 9029102144260734311 readVersion method.
     * @return boolean
     * @param inputVersionUID equals long (9029102144260734311)
     * @param skipSuper boolean to skip calling super classes readVersion() method
     * @param input is the ObjectStream associated with the object
     * @exception IOException
     */
    boolean readVersion9029102144260734311L(ObjectInput input, long inputVersionUID, boolean skipSuper)
            throws IOException, ClassNotFoundException {
        // A caller that has already consumed the superclass data passes skipSuper true; reading it
        // again would misalign the stream.
        if (!skipSuper) {
            super.readExternal(input);
        }
        this.subjectObjectReference = (ObjectReference) input.readObject();
        this.subjectVersionReference = (VersionReference) input.readObject();
        // A PDS stream carries no content fields, so contentVector, hasContents, httpVector and
        // operation keep their current values.
        if (input instanceof PDSObjectInput) {
        } else {
            this.contentVector = (Vector) input.readObject();
            this.hasContents = input.readBoolean();
            this.httpVector = (Vector) input.readObject();
            this.operation = (HttpContentOperation) input.readObject();
        }
        return (true);
    }

    protected boolean readVersion(ImportedBookmark targetObject, ObjectInput input, long inputVersionUID,
            boolean ignoreExternalizationUID, boolean skipSuper) throws IOException, ClassNotFoundException {
        boolean doRewriteOfEvolvedBlobbedObject = true;
        // A matching UID reads the current layout; any other value goes on to readOldVersion.
        if (inputVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion9029102144260734311L(input, inputVersionUID, skipSuper);
        } else {
            if (inputVersionUID == 9029102144260734311L) {
                return ((ImportedBookmark) this).readVersion9029102144260734311L(input, inputVersionUID, skipSuper);
            } else {
                boolean isValidOld = false;
                // readOldVersion throws for every UID it is given, so an unknown UID ends the read
                // with InvalidClassException.
                isValidOld = this.readOldVersion(input, inputVersionUID, ignoreExternalizationUID, skipSuper);
                if (input instanceof PDSObjectInput) {
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                }
                return isValidOld;
            }
        }
    }

    /**
     * Calls the superclass readVersion directly.
     */
    protected boolean super_readVersion_ImportedBookmark(_ImportedBookmark targetObject, ObjectInput input,
            long inputVersionUID, boolean ignoreExternalizationUID, boolean skipSuper) throws IOException,
            ClassNotFoundException {
        // Delegates to Bookmark's readVersion with the same target, UID and flags.
        return super.readVersion((Bookmark) targetObject, input, inputVersionUID, ignoreExternalizationUID, skipSuper);
    }

    /**
     * @exception IOException
     */
    boolean readOldVersion(ObjectInput input, long inputVersionUID, boolean ignoreExternalizationUID, boolean skipSuper)
            throws IOException, ClassNotFoundException {
        // The message names both values, e.g. a stream UID of 5 reads "stream classdesc
        // externalizationVersionUID=5" followed by the local constant.
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + inputVersionUID
                        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
