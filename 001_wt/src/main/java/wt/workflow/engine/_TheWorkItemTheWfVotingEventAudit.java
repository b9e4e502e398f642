/*
 * Types a link whose role A slot holds a WorkItem and whose role B slot holds a
 * WfVotingEventAudit, with the role values kept by the inherited ForeignKeyLink. The stream writer
 * puts a version long before the parent's state, and the reader compares it first: the matching
 * value hands off to the parent reader, and a mismatch raises InvalidClassException. The datastore
 * methods pass straight through to the parent. readExternal casts this to
 * TheWorkItemTheWfVotingEventAudit, so stream reads need an instance of that class.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTStringUtilities;
import wt.workflow.work.WorkItem;

public abstract class _TheWorkItemTheWfVotingEventAudit extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.engine.engineResource";
    static final String CLASSNAME = wt.workflow.engine.TheWorkItemTheWfVotingEventAudit.class.getName();

    // Contents
    public static final String WORK_ITEM_ROLE = "theWorkItem";
    public static final String WF_VOTING_EVENT_AUDIT_ROLE = "theWfVotingEventAudit";

    // Operations
    public WorkItem getWorkItem( ) {
		// An empty role A gives null; a role A of another type throws ClassCastException here.
		return (WorkItem)getRoleAObject( );
	}



    public void
    setWorkItem( WorkItem r )
		throws wt.util.WTPropertyVetoException {
		// getWorkItem reads from the same role A slot; vetoes come from the inherited
		// setRoleAObject.
		setRoleAObject( r );
	}




    public WfVotingEventAudit getWfVotingEventAudit( ) {
		// An empty role B gives null; a non-audit value throws ClassCastException.
		return (WfVotingEventAudit)getRoleBObject( );
	}



    public void
    setWfVotingEventAudit( WfVotingEventAudit r )
		throws wt.util.WTPropertyVetoException {
		// Writes role B, the slot that getWfVotingEventAudit casts back.
		setRoleBObject( r );
	}




    public String getConceptualClassname() {
        // Names TheWorkItemTheWfVotingEventAudit rather than this abstract class, which is the
        // name introspection looks up.
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
         try {
             // When introspection fails, the catch returns WTStringUtilities.tail of the class
             // name on '.', so callers always get a string.
             return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException ignore) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

	// externalization
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version long precedes the parent's data; readExternal depends on this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Writes only the parent's data, leaving out the version long.
     */
    protected void super_writeExternal_TheWorkItemTheWfVotingEventAudit(java.io.ObjectOutput output) throws java.io.IOException {
    	super.writeExternal(output);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Both flags start false because nothing of the parent has been read yet.
        long version = input.readLong();
        // This throws ClassCastException unless the instance is a
        // TheWorkItemTheWfVotingEventAudit.
        readVersion((TheWorkItemTheWfVotingEventAudit) this, input, version, false, false);
    }

    protected void super_readExternal_TheWorkItemTheWfVotingEventAudit(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    	super.readExternal(input);
    }

    /**
     * Writes the contents of a data object to PersistentStoreIfc to persist the object.
     */
    @Override
    public void writeExternal(wt.pds.PersistentStoreIfc pstore) throws java.sql.SQLException, wt.pom.DatastoreException {
        // The link has no columns of its own beyond what the parent writes.
        super.writeExternal(pstore);
    }

    /**
     * Reads the contents of a data object from PersistentRetrieveIfc to refresh the object.
     */
    @Override
    public void readExternal(wt.pds.PersistentRetrieveIfc pstore) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(pstore);
    }

    boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean superdone) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Skipping the parent read when superdone is true keeps the stream aligned once a caller
        // has consumed the parent's bytes.
        if (!superdone) {
          super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(TheWorkItemTheWfVotingEventAudit pom, ObjectInput input, long version, boolean superdone, boolean noMore) throws java.io.IOException, java.lang.ClassNotFoundException {
        int localLogicIndex = 1;
        // The current version reads in place, and other values go to readOldVersion, which throws
        // as written.
        if (version == EXTERNALIZATION_VERSION_UID) {
          return readVersion2454203546147727912L(input, version, noMore);
        } else {
          boolean r = readOldVersion(input, version, superdone, noMore);
          // Only for a PDSObjectInput input, requests that the stored blob be rewritten in the
          // current form.
          if ( input instanceof wt.pds.PDSObjectInput ) { wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject(); }
          return r;
        }
    }

    @SuppressWarnings({ "deprecation" })
    protected boolean super_readVersion_TheWorkItemTheWfVotingEventAudit(_TheWorkItemTheWfVotingEventAudit pom, ObjectInput input, long version, boolean superdone, boolean noMore) throws java.io.IOException, java.lang.ClassNotFoundException {
    	// Reaches the parent's readVersion directly under a name specific to this class.
    	return super.readVersion(pom, input, version, superdone, noMore);
    }

    @SuppressWarnings({ "deprecation" })
	boolean readOldVersion(ObjectInput input, long version, boolean superdone, boolean noMore) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Any other version fails here; for example, a stream carrying 3 reports 3 against
        // 2454203546147727912.
        throw new java.io.InvalidClassException(CLASSNAME,
          "Local class not compatible: stream classdesc externalizationVersionUID=" + version +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
