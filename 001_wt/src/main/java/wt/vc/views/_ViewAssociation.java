/*
 * Generated base of the parent-child view link: it names the two roles over the link's role A and
 * role B objects and writes and reads the link in a versioned stream form. writeExternal puts the
 * version long first and readExternal reads it back before anything else, so the two must stay in
 * step; a stream whose version differs from the local one is refused rather than read.
 */
package wt.vc.views;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Link from a View (role A, "parent") to a View (role B, "child"): the child view comes after the
 * parent in the view hierarchy. It adds no fields, so its stream form is the version long
 * followed by the superclass fields.
 */
public abstract class _ViewAssociation extends ObjectToObjectLink implements java.io.Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.views.viewsResource";
    static final String CLASSNAME = ViewAssociation.class.getName();

    public static final String PARENT_ROLE = "parent";
    public static final String CHILD_ROLE = "child";

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    public View getParent() {
        return (View) getRoleAObject();
    }

    public void setParent(View parent) throws WTPropertyVetoException {
        setRoleAObject(parent);
    }

    public View getChild() {
        return (View) getRoleBObject();
    }

    public void setChild(View child) throws WTPropertyVetoException {
        setRoleBObject(child);
    }

    protected void initialize(View parent, View child) throws WTException {
        super.initialize(parent, child);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Starts a normal read, with no reset and no forced read, so the superclass fields are
        // read in readVersion.
        readVersion((ViewAssociation) this, input, version, false, false);
    }

    protected boolean readVersion(ViewAssociation instance, ObjectInput input, long version, boolean reset, boolean forceRead)
            throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            // With forceRead set the superclass fields are not read here, yet the version still
            // counts as handled.
            if (!forceRead)
                super.readExternal(input);
            return true;
        }
        // On a mismatched version, a stream coming from the datastore first asks for the stored
        // object to be rewritten; the exception is then thrown in either case.
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
