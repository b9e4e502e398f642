package wt.query.template;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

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

/**
 * 
 * This class maps the criteria to report template.
 */
public abstract class _CriteriaReportTemplateForeignKeyLink extends ForeignKeyLink
		implements java.io.Externalizable {
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.query.template.templateResource";

	/**
	 * CLASSNAME names the concrete subclass, not this abstract base, so introspection and
	 * getConceptualClassname() both resolve to CriteriaReportTemplateForeignKeyLink.
	 */
	static final String CLASSNAME = CriteriaReportTemplateForeignKeyLink.class.getName();

	public static final String CRITERIA_ROLE = "criteria";

	public static final String REPORT_TEMPLATE_ROLE = "reportTemplate";

	/**
	 * writeExternal writes this value first. readExternal accepts only a stream whose leading long
	 * equals it, so changing it makes every previously written stream fail with
	 * InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	 * Returns RoleA object
	 */
	public ReportCriteria getCriteria() {
		// Role A holds the criteria. The cast throws ClassCastException if something other than a
		// ReportCriteria was set as role A.
		return (ReportCriteria) getRoleAObject();
	}

	/**
	 * sets RoleA object.
	 */
	public void setCriteria(ReportCriteria theObject) throws WTPropertyVetoException {
		setRoleAObject(theObject);
	}

	/**
	 * Returns RoleB object
	 */
	public ReportTemplate getReportTemplate() {
		return (ReportTemplate) getRoleBObject();
	}

	/**
	 * Sets RoleB object
	 */
	public void setReportTemplate(ReportTemplate theObject) throws WTPropertyVetoException {
		setRoleBObject(theObject);
	}

	/**
	 * returns conceptual class name(implementation)
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Returns ClassInfo object associated with this class. ClassInfo describes
	 * attributes, constraints, and behaviors of object
	 */
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Returns displayName for logical identity object.
	 */
	public String getType() {
		String type = null;
		try {
			type = getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException wie) {
			// If introspection fails, the type falls back to the tail of the class name after '.',
			// so the introspection failure never reaches the caller.
			type = WTStringUtilities.tail(getConceptualClassname(),'.');
		}
		return type;
	}

	/**
	 * This method allows user to serialize the Object that implements this
	 * Externalizable. User uses this method to write Enterprise Objects
	 * 
	 * @param output
	 *            java.io.ObjectOutput
	 * @exception IOException
	 *                Standard IOException
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version goes out before the superclass fields so readExternal can choose a reader
		// before consuming anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal((ObjectOutput) output);
	}

	/**
	 * Lets subclasses write only the ForeignKeyLink state, without the leading version long.
	 */
	protected void super_writeExternal_CriteriaReportTemplateForeignKeyLink(ObjectOutput output) throws IOException {
		super.writeExternal((java.io.ObjectOutput) output);
	}

	/**
	 * This method allows user to de-serialize the object that implements this
	 * Externalizable. User uses this method to read Enterprise Object
	 * 
	 * @param input
	 *            java.io.ObjectInput
	 * @exception IOException
	 *                Standard IOException
	 * @exception ClassNotFoundException
	 *                Standard ClassNotFoundException
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// calledFromSuper is false here, so the matching version reader also reads the superclass
		// fields.
		readVersion((CriteriaReportTemplateForeignKeyLink) this, input, version, false, false);
	}

	protected void super_readExternal_CriteriaReportTemplateForeignKeyLink(ObjectInput input) throws IOException,
			ClassNotFoundException {
		super.readExternal((java.io.ObjectInput) input);
	}

	/**
	 * This is alternate method to use externalization for writing Enterprise
	 * Objects.
	 * 
	 * @param osIfc
	 *            PersistentStoreIfc
	 * @exception java.sql.SQLException
	 *                Standard SQLException.
	 */
	public void writeExternal(PersistentStoreIfc osIfc) throws java.sql.SQLException, DatastoreException {
		// This class adds no columns of its own. Only the superclass state is stored.
		super.writeExternal((PersistentStoreIfc) osIfc);
	}

	/**
	 * This is alternate method to use externalization for retrieving of the
	 * Enterprise Objects.
	 * 
	 * @param psIfc
	 *            PersistentRetrieveIfc
	 * @exception java.sql.SQLException
	 *                Standard SQLException.
	 */
	public void readExternal(PersistentRetrieveIfc psIfc) throws java.sql.SQLException, DatastoreException {
		super.readExternal((PersistentRetrieveIfc) psIfc);
	}

	boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean calledFromSuper)
			throws IOException, ClassNotFoundException {
		// When true, the caller has already read the superclass part, so reading it again would
		// consume the wrong bytes.
		if (!calledFromSuper)
			super.readExternal((java.io.ObjectInput) input);
		// There are no fields of its own to read after the superclass part, so every field counts
		// as read.
		return true;
	}

	protected boolean readVersion(CriteriaReportTemplateForeignKeyLink _obj, ObjectInput input, long version,
			boolean calledFromSuper, boolean calledFromVirtuals) throws IOException, ClassNotFoundException {
		// Only the current version is read directly. Every other value goes through
		// readOldVersion.
		if (version == 2454203546147727912L) {
			return readVersion2454203546147727912L(input, version, calledFromSuper);
		}
		boolean readAllFields = readOldVersion(input, version, calledFromSuper, calledFromVirtuals);
		// A stream read through readOldVersion from persisted data asks for the stored blob to be
		// rewritten in the current format.
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return readAllFields;
	}

	protected boolean super_readVersion_CriteriaReportTemplateForeignKeyLink(_CriteriaReportTemplateForeignKeyLink _obj,
			ObjectInput input, long version, boolean calledFromSuper, boolean calledFromVirtuals) throws IOException,
			ClassNotFoundException {
		return super.readVersion((ForeignKeyLink) _obj, input, version, calledFromSuper, calledFromVirtuals);
	}

	boolean readOldVersion(ObjectInput input, long version, boolean calledFromSuper, boolean calledFromVirtuals)
			throws IOException, ClassNotFoundException {
		// No earlier version can be read. The message reports both the stream's UID and the local
		// UID.
		throw new InvalidClassException(
				CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID=" + version
						+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
