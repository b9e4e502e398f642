/*
 * Links a Bookmark as role A to a Notebook as role B through the ForeignKeyLink roles, with typed
 * accessors that cast the role objects or pass them through. The class adds no fields of its own:
 * its stream form is a version UID followed by superclass data, and its datastore form is only the
 * superclass's. readExternal reads the UID, accepts only the current one, and ends in
 * InvalidClassException for any other.
 */
package wt.workflow.notebook;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _NotebookBookmarkLink extends ForeignKeyLink implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.notebook.notebookResource";
    static final String CLASSNAME = NotebookBookmarkLink.class.getName();
    /**
     * Relationship name for bookmark
     */
    public static final String BOOKMARK_ROLE = "bookmark";

    /**
     * Relationship name for notebook
     */
    public static final String NOTEBOOK_ROLE = "notebook";

    protected _NotebookBookmarkLink() {
    }

    public Bookmark getBookmark() {
        // Casts role A to Bookmark; a role A object of another type throws ClassCastException.
        return (Bookmark) this.getRoleAObject();
    }

    public void setBookmark(Bookmark aBookmark) throws WTPropertyVetoException {
        // Stored as role A; any veto comes from the ForeignKeyLink setter.
        this.setRoleAObject(aBookmark);
    }

    public Notebook getNotebook() {
        // Casts role B to Notebook, with the same ClassCastException risk as getBookmark.
        return (Notebook) this.getRoleBObject();
    }

    public void setNotebook(Notebook aNotebook) throws WTPropertyVetoException {
        this.setRoleBObject(aNotebook);
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            return this.getClassInfo().getDisplayName();
        } catch (WTIntrospectionException wte) {
        }
        return WTStringUtilities.tail(this.getConceptualClassname(), '.');
    }

    /**
     * Written first by writeExternal(ObjectOutput) and compared against by readVersion; only an
     * exact match is read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The UID goes ahead of the superclass data so the reader can check it before consuming
        // anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Calls the superclass writeExternal directly.
     */
    protected void super_writeExternal_NotebookBookmarkLink(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long inputVersionUID = input.readLong();
        // Both flags false: the UID is checked and the superclass data is read.
        readVersion(((NotebookBookmarkLink) this), input, inputVersionUID, false, false);
    }

    /**
     * Calls the superclass readExternal directly.
     */
    protected void super_readExternal_NotebookBookmarkLink(ObjectInput input) throws IOException,
            ClassNotFoundException {
        super.readExternal(input);
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // No columns of its own; the roles are stored by the superclass.
        super.writeExternal(output);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    /**
     * Version 2454203546147727912 readVersion method.
     * @return boolean
     * @param inputVersionUID equals long (2454203546147727912)
     * @param skipSuper boolean to skip calling super classes readVersion() method
     * @param input is the ObjectStream associated with the object
     * @exception IOException
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long inputVersionUID, boolean skipSuper)
            throws IOException, ClassNotFoundException {
        // The superclass data is the whole body of this layout; when the caller has already read
        // it, nothing further is consumed.
        if (!skipSuper) {
            super.readExternal(input);
        }
        return (true);
    }

    protected boolean readVersion(NotebookBookmarkLink targetObject, ObjectInput input, long inputVersionUID,
            boolean ignoreExternalizationUID, boolean skipSuper) throws IOException, ClassNotFoundException {
        boolean doRewriteOfEvolvedBlobbedObject = true;
        // Unlike the other readers, there is no second literal check; any mismatch goes straight
        // to readOldVersion.
        if (inputVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion2454203546147727912L(input, inputVersionUID, skipSuper);
        } else {
            boolean isValidOld = false;
            // readOldVersion throws for every UID, so a mismatched stream ends here with
            // InvalidClassException.
            isValidOld = this.readOldVersion(input, inputVersionUID, ignoreExternalizationUID, skipSuper);
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return isValidOld;
        }
    }

    /**
     * Calls the superclass readVersion directly.
     */
    protected boolean super_readVersion_NotebookBookmarkLink(_NotebookBookmarkLink targetObject, ObjectInput input,
            long inputVersionUID, boolean ignoreExternalizationUID, boolean skipSuper) throws IOException,
            ClassNotFoundException {
        // Delegates to ForeignKeyLink's readVersion with the same target, UID and flags.
        return super.readVersion((ForeignKeyLink) targetObject, input, inputVersionUID, ignoreExternalizationUID,
                skipSuper);
    }

    /**
     * @exception IOException
     */
    boolean readOldVersion(ObjectInput input, long inputVersionUID, boolean ignoreExternalizationUID, boolean skipSuper)
            throws IOException, ClassNotFoundException {
        // The message names both the stream's UID and the local EXTERNALIZATION_VERSION_UID.
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + inputVersionUID
                        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
