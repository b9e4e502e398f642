/*
 * Implements a binary link whose role A is held by an ObjectReference and whose role B is held by
 * a VersionReference matched on its branch id, so role B names a version rather than one
 * iteration. Role lookup and link info are delegated to BinaryLinkUtilities. The query helpers add
 * link conditions on roleAObjectRef.key.id or roleBObjectRef.key.branchId, and for navigation to
 * role B they also join the role-B class and keep only its latest iteration. Externalized state is
 * read back as the superclass state, then the role A reference, then the role B reference.
 */
package wt.vc;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.BinaryLinkUtilities;
import wt.fc.InvalidRoleException;
import wt.fc.ObjectNotForLinkException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Persistable binary link that is version-based, i.e. when a master is revised
 * then the iteration which participated in the link stays with the old revision
 * of the master.
 * 
 */

@GenAsBinaryLink(superClass = WTObject.class, extendable = true, versions = -703000870399076084L, properties = {
		@GeneratedProperty(name = "roleAObjectRef", type = ObjectReference.class, accessors = { @PropertyAccessors(setExceptions = {}) }),
		@GeneratedProperty(name = "roleBObjectRef", type = VersionReference.class, accessors = { @PropertyAccessors(setExceptions = {}) }) },
		roleA = @GeneratedRole(name = "roleAObject", type = Persistable.class, cardinality = Cardinality.ONE, accessors = { @PropertyAccessors(setExceptions = {}) }),
		roleB = @GeneratedRole(name = "roleBObject", type = Persistable.class, cardinality = Cardinality.ONE, accessors = { @PropertyAccessors(setExceptions = {}) }),
		tableProperties = @TableProperties(compositeIndex1 = "roleBObjectRef.key.branchId", compositeIndex2 = "+roleAObjectRef.key.id"))
public abstract class ObjectToVersionLink extends _ObjectToVersionLink {

	static final long serialVersionUID = 1L;

	public LinkInfo getLinkInfo() throws WTIntrospectionException {
		return BinaryLinkUtilities.getLinkInfo(this);
	}

	@Override
	public Persistable getObject(String roleName) throws WTException, InvalidRoleException {
		return (Persistable) BinaryLinkUtilities.getRoleObject(this, roleName);
	}

	@Override
	public Persistable getOtherObject(Persistable persistable) throws ObjectNotForLinkException {
		return BinaryLinkUtilities.getOtherObject(this, persistable);
	}

	public String getRole(Persistable persistable) throws WTException, ObjectNotForLinkException {
		return BinaryLinkUtilities.getRole(this, persistable);
	}

	@Override
	public Persistable getRoleAObject() {
		return BinaryLinkUtilities.getRoleAObject(this);
	}

	public void setRoleAObject(Persistable in) {
		BinaryLinkUtilities.setRoleAObject(this, in);
	}

	public QueryKey getRoleAObjectId() {
		return BinaryLinkUtilities.getRoleAObjectId(this);
	}

	@Override
	public Persistable getRoleBObject() {
		return BinaryLinkUtilities.getRoleBObject(this);
	}

	// Role B is always stored as a VersionReference built from the argument, so the argument must
	// be Iterated or the cast fails; a WTException from building the reference is caught here and
	// the previous reference stays in place.
	public void setRoleBObject(Persistable in) {
		try {
			setRoleBObjectRef(VersionReference.newVersionReference((Iterated) in));
		} catch (WTException shouldnothappen) {
		}
	}

	public QueryKey getRoleBObjectId() {
		return BinaryLinkUtilities.getRoleBObjectId(this);
	}

	@Override
	public Object[] getAllObjects() {
		return BinaryLinkUtilities.getAllObjects(this);
	}

	public Object getRoleObject(String roleName) throws WTException {
		return BinaryLinkUtilities.getRoleObject(this, roleName);
	}

	public void setRoleObject(Object roleObject, String roleName) throws WTException {
		BinaryLinkUtilities.setRoleObject(this, roleObject, roleName);
	}

	// Returns the column each role is matched on: the object id for role A, and the branch id for
	// role B, so every iteration of one version yields the same role-B key. Any other role name
	// throws a WTException built from message 17 of wt.fc.fcResource.
	public String getRoleIdName(String roleName) throws WTException {
		String roleIdName = null;
		LinkInfo linkInfo = WTIntrospector.getLinkInfo(this.getClass());
		if (linkInfo.isRoleA(roleName)) {
			roleIdName = "roleAObjectRef.key.id";
		} else if (linkInfo.isRoleB(roleName)) {
			roleIdName = "roleBObjectRef.key.branchId";
		} else {
			throw new WTException("wt.fc.fcResource", "17", new Object[] { roleName, this.getConceptualClassname() });
		}
		return roleIdName;
	}

	public QuerySpec appendJoinCriteria(Persistable persistable, String roleName, QuerySpec querySpec, int roleAPlacement, int roleBPlacement) throws WTException {
		// AND onto any criteria the caller has already appended, so the new conditions narrow the
		// existing query rather than replacing it.
		if (querySpec.getConditionCount() > 0) {
			querySpec.appendAnd();
		}
		Class linkClass = this.getClass();
		LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);

		// Navigating to role A: the given persistable is the role-B iteration. Link rows are
		// matched on its branch id, and then the role-A class is joined through
		// roleAObjectRef.key.id.
		if (linkInfo.isRoleA(roleName)) {
			Iterated iterated = (Iterated) persistable;
			SearchCondition searchCondition = new SearchCondition(linkClass, "roleBObjectRef.key.branchId", "=", VersionControlHelper.getBranchIdentifier(iterated));
			querySpec.appendSearchCondition(searchCondition, roleBPlacement, roleBPlacement);
			// For an iteration that is not the latest, a further equality on the negated branch id
			// is ANDed in; for example, branch id 42 adds a match on -42.
			if (!VersionControlHelper.isLatestIteration(iterated)) {
				querySpec.appendAnd();
				SearchCondition revSearchCondition = new SearchCondition(linkClass, "roleBObjectRef.key.branchId", "=", -VersionControlHelper.getBranchIdentifier(iterated));
				querySpec.appendSearchCondition(revSearchCondition, roleBPlacement, roleBPlacement);
			}
			querySpec.appendAnd();
			// now that the where clause is appended, append the criteria for
			// joining the where clause of the roleA object to the roleB object
			// through the where clause of the link

			searchCondition = new SearchCondition(linkInfo.getRoleA().getValidClass(), "thePersistInfo.theObjectIdentifier.id", linkClass, "roleAObjectRef.key.id");
			querySpec.appendSearchCondition(searchCondition, roleAPlacement, roleBPlacement);

		} else if (linkInfo.isRoleB(roleName)) {
			Class validRoleA = linkInfo.getRoleB().getValidClass();
			SearchCondition searchCondition = new SearchCondition(linkClass, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(persistable).getId());
			querySpec.appendSearchCondition(searchCondition, roleBPlacement, roleBPlacement);
			querySpec.appendAnd();
			// now that the where clause is appended, append the criteria for
			// joining the where clause of the roleA object to the roleB object
			// through the where clause of the link

			searchCondition = new SearchCondition(validRoleA, "iterationInfo.branchId", linkClass, "roleBObjectRef.key.branchId");
			querySpec.appendSearchCondition(searchCondition, roleAPlacement, roleBPlacement);
			querySpec.appendAnd();
			searchCondition = new SearchCondition(validRoleA, "iterationInfo.latest", "TRUE");
			querySpec.appendSearchCondition(searchCondition, roleAPlacement, roleAPlacement);

		} else {
			throw new WTException("wt.fc.fcResource", "17", new Object[] { roleName, this.getConceptualClassname() });
		}
		return querySpec;
	}

	// Produces the key values the join above depends on. For role A these are the Iterated's
	// branch id and its latest-iteration flag, for example {42, TRUE}. For role B it is the
	// persistable's object id alone.
	public Object[] getJoinValues(Persistable persistable, String roleName) throws WTException {
		Object[] joinValues = null;
		LinkInfo linkInfo = WTIntrospector.getLinkInfo(this.getClass());
		if (linkInfo.isRoleA(roleName)) {
			Iterated iterated = (Iterated) persistable;
			joinValues = new Object[] { new Long(VersionControlHelper.getBranchIdentifier(iterated)), new Boolean(VersionControlHelper.isLatestIteration(iterated)) };
		} else if (linkInfo.isRoleB(roleName)) {
			joinValues = new Object[] { new Long(PersistenceHelper.getObjectIdentifier(persistable).getId()) };
		} else {
			throw new WTException("wt.fc.fcResource", "17", new Object[] { roleName, this.getConceptualClassname() });
		}
		return joinValues;
	}

	@Override
	public WTObject duplicate() throws WTException {
		// Both references are detached before super.duplicate() runs, so the copy is made without
		// them. They are restored on this link immediately afterward so the original is not left
		// with nulls. The copy is then given the very same reference objects, because the setters
		// only assign the fields.
		WTReference objrefA = getRoleAObjectRef();
		WTReference objrefB = getRoleBObjectRef();
		setRoleAObjectRef(null);
		setRoleBObjectRef(null);
		ObjectToVersionLink otol = (ObjectToVersionLink) super.duplicate();
		setRoleAObjectRef(objrefA);
		setRoleBObjectRef(objrefB);
		otol.setRoleAObjectRef(this.getRoleAObjectRef());
		otol.setRoleBObjectRef(this.getRoleBObjectRef());
		return otol;
	}

	/**
	 * Low-level initializer for a newly created link: initializes the object
	 * and sets the object reference of role A and the version reference of
	 * role B.
	 */
	protected void initialize(Persistable roleA, Iterated roleB) throws WTException {
		super.initialize();
		setRoleAObjectRef(ObjectReference.newObjectReference(roleA));
		setRoleBObjectRef(VersionReference.newVersionReference(roleB));
	}

	// Unlike appendJoinCriteria, this method only filters link rows and joins no role class. Every
	// condition it adds is placed at roleAPlacement.
	public QuerySpec appendRoleCriteria(Persistable persistable, String roleName, QuerySpec querySpec, int roleAPlacement) throws WTException {
		if (querySpec.getConditionCount() > 0) {
			querySpec.appendAnd();
		}
		Class linkClass = this.getClass();
		LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);

		if (linkInfo.isRoleA(roleName)) {
			// Constrains the link by role A's object id, which is the only key role A is stored
			// with.
			SearchCondition searchCondition = new SearchCondition(linkClass, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(persistable).getId());
			querySpec.appendSearchCondition(searchCondition, roleAPlacement, roleAPlacement);
		} else if (linkInfo.isRoleB(roleName)) {
			Iterated iterated = (Iterated) persistable;
			// A role-B filter goes through the branch id, so the given iteration matches links
			// made to any iteration of its version.
			SearchCondition searchCondition = new SearchCondition(linkClass, "roleBObjectRef.key.branchId", "=", VersionControlHelper.getBranchIdentifier(iterated));
			querySpec.appendSearchCondition(searchCondition, roleAPlacement, roleAPlacement);
			if (!VersionControlHelper.isLatestIteration(iterated)) {
				querySpec.appendAnd();
				SearchCondition revSearchCondition = new SearchCondition(linkClass, "roleBObjectRef.key.branchId", "=", -VersionControlHelper.getBranchIdentifier(iterated));
				querySpec.appendSearchCondition(revSearchCondition, roleAPlacement, roleAPlacement);
			}
		} else {
			throw new WTException("wt.fc.fcResource", "17", new Object[] { roleName, this.getConceptualClassname() });
		}
		return querySpec;
	}

	@Override
	public void setRoleAObjectRef(WTReference newRoleAObject) {
		// The cast means only an ObjectReference, or null, is accepted here; duplicate() relies on
		// null passing through.
		roleAObjectRef = (ObjectReference) newRoleAObject;
	}

	@Override
	public void setRoleBObjectRef(WTReference newRoleBObject) {
		// Only a VersionReference or null may be assigned; any other WTReference raises a
		// ClassCastException.
		roleBObjectRef = (VersionReference) newRoleBObject;
	}

	// The superclass fields are read first unless a caller has already read them. The two
	// references must then be read in the same order they were written: role A first, then role B.
	@Override
	boolean readVersion_703000870399076084L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone) {
			super_readExternal_ObjectToVersionLink(input);
		}
		// Returning true tells the caller that this version's fields were fully consumed.
		roleAObjectRef = (ObjectReference) input.readObject();
		roleBObjectRef = (VersionReference) input.readObject();
		return true;
	}
}
