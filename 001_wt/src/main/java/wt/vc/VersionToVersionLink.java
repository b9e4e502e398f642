/*
 * Models an abstract link whose two ends are versions: each role is stored as a VersionReference
 * and located by its branchId column. Role reads and writes go mostly through BinaryLinkUtilities,
 * while getRoleIdName, appendRoleCriteria, appendJoinCriteria and getJoinValues build query terms
 * from the branch identifier and latest-iteration flag of an Iterated object. The two role
 * references are the shared state behind these methods. initialize, duplicate and the
 * externalization reader each set both references, role A first and then role B.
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
import wt.fc.Persistable;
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
 * Each composite index covers one role's branchId column, which is the column that getRoleIdName
 * returns and that appendRoleCriteria and appendJoinCriteria filter on.
 */
@GenAsBinaryLink(superClass=WTObject.class,
                 extendable=true,
                 versions=-7762120761555099243L,
                 properties={
                   @GeneratedProperty(
                       name="roleAObjectRef",
                       type=VersionReference.class,
                       accessors=@PropertyAccessors(setExceptions={})),
                   @GeneratedProperty(
                       name="roleBObjectRef",
                       type=VersionReference.class,
                       accessors=@PropertyAccessors(setExceptions={}))},
                 roleA=@GeneratedRole(
                     name="roleAObject",
                     type=Persistable.class,
                     accessors=@PropertyAccessors(setExceptions={}),
                     cardinality=Cardinality.ONE),
                 roleB=@GeneratedRole(
                     name="roleBObject",
                     type=Persistable.class,
                     accessors=@PropertyAccessors(setExceptions={}),
                     cardinality=Cardinality.ONE),
                 tableProperties=@TableProperties(
                     compositeIndex1="roleAObjectRef.key.branchId",
                     compositeIndex2="roleBObjectRef.key.branchId"))
public abstract class VersionToVersionLink extends _VersionToVersionLink
{
    static final long serialVersionUID = 1;

    // Link metadata comes from the runtime class, so a concrete subclass defines which classes and
    // role names are valid.
    public LinkInfo getLinkInfo() throws WTIntrospectionException {
        return BinaryLinkUtilities.getLinkInfo(this);
    }

    // The role object is resolved by name and cast to Persistable; an unknown role name is
    // reported through the declared exceptions.
    public Persistable getObject(final String roleName) throws WTException, InvalidRoleException {
        return (Persistable)BinaryLinkUtilities.getRoleObject(this, roleName);
    }

    // Given one end of the link, it returns the other end; an object that is not on this link
    // gives ObjectNotForLinkException.
    public Persistable getOtherObject(final Persistable persistable) throws ObjectNotForLinkException {
        return BinaryLinkUtilities.getOtherObject(this, persistable);
    }

    public String getRole(final Persistable persistable) throws WTException, ObjectNotForLinkException {
        return BinaryLinkUtilities.getRole(this, persistable);
    }

    public Persistable getRoleAObject() {
        return BinaryLinkUtilities.getRoleAObject(this);
    }

    // The Persistable is cast to Iterated, so a non-Iterated object causes a ClassCastException.
    // If building the VersionReference throws WTException, the exception is dropped and role A
    // keeps its previous reference.
    public void setRoleAObject(final Persistable persistable) {
        try {
            setRoleAObjectRef(
                VersionReference.newVersionReference((Iterated)persistable));
        }
        catch (WTException exception) {
            // ignored
        }
    }

    public QueryKey getRoleAObjectId() {
        return BinaryLinkUtilities.getRoleAObjectId(this);
    }

    public Persistable getRoleBObject() {
        return BinaryLinkUtilities.getRoleBObject(this);
    }

    // This mirrors setRoleAObject for role B, with the same cast and the same silent handling of
    // WTException.
    public void setRoleBObject(final Persistable persistable) {
        try {
            setRoleBObjectRef(
                VersionReference.newVersionReference((Iterated)persistable));
        }
        catch (WTException exception) {
            // ignored
        }
    }

    public QueryKey getRoleBObjectId() {
        return BinaryLinkUtilities.getRoleBObjectId(this);
    }

    public Object[] getAllObjects() {
        return BinaryLinkUtilities.getAllObjects(this);
    }

    public Object getRoleObject(final String roleName) throws WTException {
        return BinaryLinkUtilities.getRoleObject(this, roleName);
    }

    public void setRoleObject(final Object object, final String roleName) throws WTException {
        BinaryLinkUtilities.setRoleObject(this, object, roleName);
    }

    // This maps a role name to the branchId column of that role's reference. For a name that
    // LinkInfo reports as role B, the result is "roleBObjectRef.key.branchId". A name that matches
    // neither role throws WTException with key "17", carrying the role name and the conceptual
    // class name.
    public String getRoleIdName(final String roleName) throws WTException {
        final LinkInfo linkInfo = WTIntrospector.getLinkInfo(this.getClass());
        final String roleIdName;
        if(linkInfo.isRoleA(roleName)) {
            roleIdName = "roleAObjectRef.key.branchId";
        }
        else if(linkInfo.isRoleB(roleName)) {
            roleIdName = "roleBObjectRef.key.branchId";
        }
        else {
            throw new WTException("wt.fc.fcResource",
                                  "17",
                                  new Object[] { roleName,
                                                 this.getConceptualClassname() });
        }
        return roleIdName;
    }

    public QuerySpec appendJoinCriteria(final Persistable persistable,
                                        final String roleName,
                                        final QuerySpec querySpec,
                                        final int index1,
                                        final int index2)
        throws WTException
    {
        // An AND is added only when the spec already has conditions, so the first condition is
        // never preceded by a connector.
        if(querySpec.getConditionCount() > 0) {
            querySpec.appendAnd();
        }
        final Iterated iterate = (Iterated)persistable;
        final Class linkClass = this.getClass();
        final LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);
        final String roleAIdName;
        final String roleBIdName;
        final Class roleBClass;
        // The columns cross over here. When roleName is role A, the given object is matched
        // against role B's column, and the class of role A is joined through role A's column. Role
        // B is handled the same way in reverse.
        if(linkInfo.isRoleA(roleName)) {
            roleAIdName = "roleBObjectRef.key.branchId";
            roleBIdName = "roleAObjectRef.key.branchId";
            roleBClass = linkInfo.getRoleA().getValidClass();
        }
        else if(linkInfo.isRoleB(roleName)) {
            roleAIdName = "roleAObjectRef.key.branchId";
            roleBIdName = "roleBObjectRef.key.branchId";
            roleBClass = linkInfo.getRoleB().getValidClass();
        }
        else {
            throw new WTException("wt.fc.fcResource",
                                  "17",
                                  new Object[] { roleName,
                                                 this.getConceptualClassname() });
        }
        final Class roleAClass = linkInfo.getRoleA().getValidClass();
        final long value = VersionControlHelper.getBranchIdentifier(iterate);
        // This condition applies to the link at index2 and compares the link's column to the given
        // object's branch identifier.
        querySpec.appendSearchCondition(
            new SearchCondition(linkClass,
                                roleAIdName,
                                "=",
                                value),
            index2,
            index2);
        if(!VersionControlHelper.isLatestIteration(iterate)) {
            querySpec.appendAnd();
            querySpec.appendSearchCondition(
                new SearchCondition(linkClass,
                                    roleAIdName,
                                    "=",
                                    -value),
                index2,
                index2);
        }
        querySpec.appendAnd();
        // This joins the target class at index1 to the link at index2: the target's
        // iterationInfo.branchId must equal the link's branchId column for the chosen role.
        querySpec.appendSearchCondition(
            new SearchCondition(roleBClass,
                                "iterationInfo.branchId",
                                linkClass,
                                roleBIdName),
            index1,
            index2);
        // Only the latest iteration of the joined branch is kept, so each link row yields one
        // target row per branch.
        querySpec.appendAnd();
        querySpec.appendSearchCondition(
            new SearchCondition(roleBClass,
                                "iterationInfo.latest",
                                "TRUE"),
            index1,
            index1);
        return querySpec;
    }

    // The same pair is returned for either valid role: the branch identifier boxed as Long, then
    // the latest-iteration flag boxed as Boolean. Any other role name throws the key "17"
    // exception.
    public Object[] getJoinValues(final Persistable persistable, final String roleName)
        throws WTException
    {
        final LinkInfo linkInfo = WTIntrospector.getLinkInfo(this.getClass());
        if(linkInfo.isRoleA(roleName) || linkInfo.isRoleB(roleName)) {
            return new Object[] {
                       new Long(
                           VersionControlHelper.getBranchIdentifier(
                               (Iterated)persistable)),
                       new Boolean(
                           VersionControlHelper.isLatestIteration(
                               (Iterated)persistable))
                   };
        }
        else {
            throw new WTException("wt.fc.fcResource",
                                  "17",
                                  new Object[] { roleName,
                                                 this.getConceptualClassname() });
        }
    }

    // Both references are set to null while the superclass copy is made, so that copy starts with
    // empty roles. This link then gets its references back, and the copy is given the same
    // reference instances.
    public WTObject duplicate() throws WTException {
        final WTReference roleAReference = this.getRoleAObjectRef();
        final WTReference roleBReference = this.getRoleBObjectRef();
        this.setRoleAObjectRef(null);
        this.setRoleBObjectRef(null);
        final VersionToVersionLink duplicate = (VersionToVersionLink)super.duplicate();
        this.setRoleAObjectRef(roleAReference);
        this.setRoleBObjectRef(roleBReference);
        duplicate.setRoleAObjectRef(this.getRoleAObjectRef());
        duplicate.setRoleBObjectRef(this.getRoleBObjectRef());
        return duplicate;
    }

    // The superclass is initialized first. The first argument becomes role A and the second
    // becomes role B, so swapping the arguments reverses the direction of the link.
    protected void initialize(final Iterated iterated1, final Iterated iterated2) throws WTException {
        super.initialize();
        this.setRoleAObjectRef(VersionReference.newVersionReference(iterated1));
        this.setRoleBObjectRef(VersionReference.newVersionReference(iterated2));
    }

    // This filters only the link at the given index. For example, with a branch identifier of 42
    // and roleName resolved as role B, it appends roleBObjectRef.key.branchId = 42. An unknown
    // role throws the key "17" exception.
    public QuerySpec appendRoleCriteria(final Persistable persistable, final String roleName, final QuerySpec querySpec, final int index) throws WTException {
        if(querySpec.getConditionCount() > 0) {
            querySpec.appendAnd();
        }
        final Iterated iterated = (Iterated)persistable;
        final Class linkClass = this.getClass();
        final LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);
        final String idName;
        if(linkInfo.isRoleA(roleName)) {
            idName = "roleAObjectRef.key.branchId";
        }
        else if(linkInfo.isRoleB(roleName)) {
            idName = "roleBObjectRef.key.branchId";
        }
        else {
            throw new WTException("wt.fc.fcResource",
                                  "17",
                                  new Object[] { roleName,
                                                 this.getConceptualClassname() });
        }
        // The branch identifier is used rather than the object's own id, so any iteration of the
        // same branch yields the same value.
        final long value = VersionControlHelper.getBranchIdentifier(iterated);
        querySpec.appendSearchCondition(
            new SearchCondition(linkClass,
                                idName,
                                "=",
                                value),
            index,
            index);
        if(!VersionControlHelper.isLatestIteration(iterated)) {
            querySpec.appendAnd();
            querySpec.appendSearchCondition(
                new SearchCondition(linkClass,
                                    idName,
                                    "=",
                                    -value),
                index,
                index);
        }
        return querySpec;
    }

    // The argument is cast to VersionReference, so another WTReference type fails with
    // ClassCastException, while null is accepted; duplicate relies on null being accepted.
    public void setRoleAObjectRef(final WTReference wtReference) {
        this.roleAObjectRef = (VersionReference)wtReference;
    }

    public void setRoleBObjectRef(final WTReference wtReference) {
        this.roleBObjectRef = (VersionReference)wtReference;
    }

    // Superclass state is read first unless the caller has already read it. Role A is then read
    // before role B, and the method returns true to signal that it handled this version.
    boolean readVersion_7762120761555099243L(final ObjectInput objectInput, final long version, final boolean isSuperRead)
        throws IOException, ClassNotFoundException
    {
        if (!isSuperRead)
            super_readExternal_VersionToVersionLink(objectInput);
        this.roleAObjectRef = (VersionReference)objectInput.readObject();
        this.roleBObjectRef = (VersionReference)objectInput.readObject();
        return true;
    }

}
