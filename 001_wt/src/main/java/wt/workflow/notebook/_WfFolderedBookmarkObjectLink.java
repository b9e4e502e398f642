package wt.workflow.notebook;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTStringUtilities;

/**
 * Link between a foldered object and a bookmark.
 *  object:(role A), which is of WTContained type. This is the object that
 *  is bookmarked.
 *  theWfFolderedBookmark:(role B) , which is of WfFolderedBookmark type. This is the bookmark
 * that the object is associated with.
 **/

public abstract class _WfFolderedBookmarkObjectLink extends wt.fc.ForeignKeyLink implements Externalizable {

    //	Static Variables
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.notebook.notebookResource";
    /**
     * The concrete subclass name, so introspection and error messages report
     * WfFolderedBookmarkObjectLink rather than this abstract base.
     */
    static final String CLASSNAME = WfFolderedBookmarkObjectLink.class.getName();
    //	Role names of this link.
    public static final String OBJECT_ROLE = "object";
    public static final String WF_FOLDERED_BOOKMARK_ROLE = "theWfFolderedBookmark";
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    //	Return the value of object attribute .
    public wt.inf.container.WTContained getObject() {

        // Throws ClassCastException if role A holds an object that is not WTContained.
        return (wt.inf.container.WTContained) super.getRoleAObject();
    }

    //	Set the value of object attribute to the input object.
    public void setObject(wt.inf.container.WTContained object) throws wt.util.WTPropertyVetoException {

        super.setRoleAObject(object);
    }

    //	Return the value of theWfFolderedBookmark attribute .
    public wt.workflow.notebook.WfFolderedBookmark getWfFolderedBookmark() {

        return (wt.workflow.notebook.WfFolderedBookmark) super.getRoleBObject();
    }

    //	Set the value of theWfFolderedBookmark attribute to the input object.
    public void setWfFolderedBookmark(wt.workflow.notebook.WfFolderedBookmark theWfFolderedBookmark) throws
            wt.util.WTPropertyVetoException {

        super.setRoleBObject(theWfFolderedBookmark);
    }

    @Override
    public String getConceptualClassname() { return CLASSNAME; }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            ClassInfo ci = getClassInfo();
            return ci.getDisplayName();
        }
        catch (wt.introspection.WTIntrospectionException e) {
            // If introspection fails, a short name taken from the class name is returned instead,
            // so this method does not throw.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version UID must be written before any superclass state, because readExternal reads
        // this long first to choose the layout.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    //	Writes the superclass state; for use by subclasses.
    protected void super_writeExternal_WfFolderedBookmarkObjectLink(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Must mirror writeExternal: the version long comes before the superclass state.
        long inputVersionUID = input.readLong();
        // Both skip flags are false here, so the superclass state is always read from this stream.
        readVersion((WfFolderedBookmarkObjectLink) this, input, inputVersionUID, false, false);
    }

    //	Reads the superclass state; for use by subclasses.
    protected void super_readExternal_WfFolderedBookmarkObjectLink(ObjectInput input) throws IOException,
            ClassNotFoundException {
        super.readExternal(input);
    }

    //	This method is used by persistence service to write the object to persistent store.
    public void writeExternal(wt.pds.PersistentStoreIfc pstore) throws java.sql.SQLException,
            wt.pom.DatastoreException {
        super.writeExternal(pstore);
    }

    //	This method is used by persistence service to read the object from persistent store.
    public void readExternal(wt.pds.PersistentRetrieveIfc pstore) throws java.sql.SQLException,
            wt.pom.DatastoreException {
        super.readExternal(pstore);
    }

    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long readSerialVersionUID, boolean isConverting) throws
            IOException, ClassNotFoundException {

        // When converting, the caller has already handled the superclass state, so it is not read
        // again.
        if (!isConverting) {
            super.readExternal(input);
        }
        return true;
    }

    //	Used by Java Externalization to read the current or an older version of this class.
    protected boolean readVersion(WfFolderedBookmarkObjectLink thisObj, java.io.ObjectInput input, long
            inputVersionUID, boolean skipSuper, boolean skipSuperOld) throws java.io.IOException,
            ClassNotFoundException {

        // Only an exact match reads the current layout. Any other UID goes to readOldVersion.
        boolean currentVersion = EXTERNALIZATION_VERSION_UID == inputVersionUID;

        if (currentVersion) {
            return readVersion2454203546147727912L(input, inputVersionUID, skipSuper);
        }
        else {
            boolean readCurrent = readOldVersion(input, inputVersionUID, skipSuper, skipSuperOld);

            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readCurrent;
        }
    }

    protected boolean super_readVersion_WfFolderedBookmarkObjectLink(_WfFolderedBookmarkObjectLink thisObj,
            java.io.ObjectInput input, long inputVersionUID, boolean skipSuper, boolean skipSuperOld)
            throws java.io.IOException, ClassNotFoundException {
        return super.readVersion(thisObj, input, inputVersionUID, skipSuper, skipSuperOld);
    }

    //	Rejects externalized versions that this class cannot read.
    boolean readOldVersion(java.io.ObjectInput input, long readSerialVersionUID, boolean isConverting, boolean
            doReadExternalCheck) throws java.io.IOException, ClassNotFoundException {

        // Every unknown UID fails here. The message carries both the stream UID and the local UID.
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
