package wt.vc;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.TableProperties;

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
* An association class that describes an unversioned object
* connect to a/the version of the object.
**/
@GenAsBinaryLink(
	superClass=WTObject.class, 
	extendable=true,
	roleA = @GeneratedRole(
		name="roleAObject", 
		type=wt.fc.Persistable.class,   
		accessors=@PropertyAccessors(setExceptions={}), 
		cardinality=Cardinality.ONE),
		
	roleB = @GeneratedRole(
		name="roleBObject", 
		type=wt.fc.Persistable.class,   
		accessors=@PropertyAccessors(setExceptions={}), 
		cardinality=Cardinality.ONE),
		
	properties = {
		@GeneratedProperty(
			name="roleAObjectRef", 
			type=wt.vc.VersionReference.class,   
			accessors=@PropertyAccessors(setExceptions={})),
			
		@GeneratedProperty(
			name="roleBObjectRef", 
			type=wt.fc.ObjectReference.class,   
			accessors=@PropertyAccessors(setExceptions={}))
	},
	
	tableProperties= @TableProperties(
		compositeIndex1="roleAObjectRef.key.branchId", 
		compositeIndex2="+roleBObjectRef.key.id")
)

public abstract class VersionToObjectLink extends _VersionToObjectLink {
	static final long serialVersionUID = 1;
  
    /**
	    * Returns the LinkInfo object for this link instance.
	    * N.B! The javadoc may not show you <b>all</b> the methods as some may 
	    * be inherited from lower level superclasses.  To see them all check 
	    * the corresponding introspector file.
	    * 
	    * @return A LinkInfo object containing information about this object.
	    * @exception WTIntrospectionException In the case where a problem was 
	    * encountered while obtaining the link info values.
	    * 
	    * @see wt.introspection.LinkInfo
    */
	public LinkInfo getLinkInfo() throws WTIntrospectionException {
		// Link metadata comes from the utility, keyed by this link's class.
		return BinaryLinkUtilities.getLinkInfo(this);
	}
	
	/**
	    * Gets the object attached to this BinaryLink for the specified role.
	    * @param roleId the name of the role whose object is to be retrieved.
     * @exception  WTException wraps any RMI related exceptions that might 
     * be thrown a remote method call... like RemoteAccessException
     * @exception  InvalidRoleException passed when the role name 
     * <code>roleId</code> is not valid for this association class
     * @return An object representing the requested role.
    */
	public Persistable getObject(java.lang.String roleId)
		throws WTException, InvalidRoleException {
			return (wt.fc.Persistable) getRoleObject(roleId);
	}
	
	/**
	    * This method will return, given one end of a binary link, the other end.
	    * This method should be called on the link between both objects.
	    * 
	    * If you have a link which points to two peers, A,B, then pass in A and 
	    * get B back.
	    * 
	    * @param theObject The object we want to find the other end for.
	    * 
	    * @return The other end of this link. If one is passed, then B is 
	    * returned.
	    * 
	    * @exception ObjectNotForLinkException if the object passed in is not
	    * part of this link.
	*/
	public Persistable getOtherObject(Persistable theObject)
	throws ObjectNotForLinkException
	{
		// this version call on the utility method
		return BinaryLinkUtilities.getOtherObject(this, theObject);
	}

	
	/**
	 * This is a convenience method for getting the link's role name for a side
	 * given the Persistable object for that side. 
	 * 
	 * @param theObject The object that you want the role name for.
	 * @return The String used to reference the role object.
	 */
	public java.lang.String getRole(Persistable theObject)
		throws WTException, ObjectNotForLinkException
	{
		return BinaryLinkUtilities.getRole(this, theObject);
	}
	
	/**
	 * This method retrieves the one end of this link.
	**/
	public Persistable getRoleBObject()
	{
		return BinaryLinkUtilities.getRoleBObject(this);
	}
	
	/**
	 * This method sets the one end of the link.
	 * 
	 * @param anObject The object to set this end
	**/
	public void setRoleBObject(Persistable anObject)
	{
		BinaryLinkUtilities.setRoleBObject(this, anObject);
	}
	
	/**
	 * This method returns the ID of RoleB, without referencing the object.
	**/
	public QueryKey getRoleBObjectId()
	{
		return BinaryLinkUtilities.getRoleBObjectId(this);
	}
	
	/**
	 * This method retrieves the other end of the link.
	**/
	public Persistable getRoleAObject()
	{
		return BinaryLinkUtilities.getRoleAObject(this);
	}
	
	/**
	 * This method sets the other end of the link.
	 * 
	 * @param anObject The object to set this end
	**/
	public void setRoleAObject(Persistable anObject)
	{
		try 
		{
			// anObject must be Iterated, or a ClassCastException follows. A WTException is
			// swallowed, and the previous reference is then kept.
			setRoleAObjectRef(VersionReference.newVersionReference((Iterated) anObject));
		}
		catch (WTException e)
		{
			//ignore
		}
	}
    
	/**
	 * This method returns the ID of RoleA, without referencing the object.
	**/
	public QueryKey getRoleAObjectId()
	{
		return BinaryLinkUtilities.getRoleAObjectId(this);
	}
	
	/**
	    * Gets a list of all the role objects on this link. The result is an 
	    * array of length not less than 2. This list reflects the objects that 
	    * this link is currently pointing to. The get<roleName>Objects() 
	    * method queries the database for attached objects.
	    * @return An array of valid role objects supported by this link.
	    * 
	*/
	public java.lang.Object[] getAllObjects() 
	{
		return BinaryLinkUtilities.getAllObjects(this);	
	}

	/**
	    * Gets the object attached to this link for the specified role.
	    * @param roleId the name of the role whose object is to be retrieved.
     * @exception  WTException wraps any RMI related exceptions that might 
     * be thrown a remote method call... like RemoteAccessException
     * @return An object representing the requested role.
    */
	public java.lang.Object getRoleObject(java.lang.String roleId)
	throws WTException
	{
		return BinaryLinkUtilities.getRoleObject(this, roleId);
	}

	/**
     * Sets the object in this association for the specified role.
     * @param roleId the name of the role whose object is to be set.
     * 
     * @param roleObject the object to set for this role.
     * @exception  WTException wraps any RMI related exceptions that might be 
     * thrown a remote method call... like RemoteAccessException.
     */
	public void setRoleObject(java.lang.Object roleObject, java.lang.String roleId)
		throws WTException
	{
		BinaryLinkUtilities.setRoleObject(this, roleObject, roleId);
	}

	/**
	    * This method gives the attribute "name" in this class which stores
	    * the foreign key of the specified object.
	    * @param roleId the name of the role whose id name should be retrieved.
     * @exception  WTException wraps any RMI related exceptions that might 
     * be thrown a remote method call... like RemoteAccessException
     * @return The string representing the field name that actually stores the 
     * foreign key for the specified role object.
    */
	public java.lang.String getRoleIdName(java.lang.String roleId)
		throws WTException
	{
		java.lang.String roleIdName = null;
		
		// Role lookups below use the metadata of the concrete subclass.
		LinkInfo linkInfo = WTIntrospector.getLinkInfo (getClass());
		
		if (linkInfo.isRoleB(roleId)) {
			// Names the field holding the key of roleId's own role. An unknown role throws.
			roleIdName = "roleBObjectRef.key.id";
		} else if (linkInfo.isRoleA(roleId)) {
			roleIdName = "roleAObjectRef.key.branchId";
		} else {
			// roleId is an invalid role
			throw new WTException ("wt.fc.fcResource", "17", new Object[]{roleId, getConceptualClassname ()});
		}
		
		return roleIdName;
	}


	/**
	 * This method is used in join expressions to append the criteria that
	 * relate the objects of the given role to the key object through this link.
	**/
	
	public QuerySpec appendJoinCriteria(
		wt.fc.Persistable keyObject, 
		java.lang.String roleId, 
		QuerySpec query, 
		int searchClassIndex, 
		int thisClassIndex)
		throws WTException
	{
		// Criteria already on the query are joined to these with AND.
		if( query.getConditionCount() > 0 )
			query.appendAnd();
		Class thisClass = this.getClass();
		LinkInfo linkInfo = WTIntrospector.getLinkInfo(thisClass);
		if (linkInfo.isRoleB(roleId))
		{
			// key object: the versioned role A object
			Iterated iterated = (Iterated) keyObject;
			
			// Matches links whose role A reference points at the key object's branch.
			query.appendWhere(
				new SearchCondition(
					thisClass, "roleAObjectRef.key.branchId",
					"=",
					VersionControlHelper.getBranchIdentifier(iterated)),
				new int[]{thisClassIndex, thisClassIndex});
			// For a non-latest iteration, a second condition is ANDed on the same column with the
			// negated branch id. For branch 42 the query then needs the column to equal both 42
			// and -42.
			if( !VersionControlHelper.isLatestIteration(iterated) )
			{
				query.appendAnd();
				query.appendWhere(
					new SearchCondition(
						thisClass, "roleAObjectRef.key.branchId",
						"=",
						-VersionControlHelper.getBranchIdentifier(iterated)),
					new int[]{thisClassIndex, thisClassIndex});
			}

			query.appendAnd();
			// Joins the searched role B class by its object id to the link's role B key. Using the
			// valid class of the role B metadata lets a subclass narrow the search.
			query.appendWhere(
				// PQE: optimize for subclass.  If we were called on a
				// subclass then we don't need to restrict to just this
				// class; we can use that subclass.
				new SearchCondition( linkInfo.getRoleB().getValidClass(),
									 "thePersistInfo.theObjectIdentifier.id",
									 this.getClass(),"roleBObjectRef.key.id"),
				new int[]{searchClassIndex, thisClassIndex});
			
		}
		else if (linkInfo.isRoleA(roleId))
		{
			// key object: the non-versioned role B object
			Class validClass = linkInfo.getRoleA().getValidClass();
			query.appendWhere(
				new SearchCondition(
					thisClass, "roleBObjectRef.key.id",
					"=",
					PersistenceHelper.getObjectIdentifier(keyObject).getId()),
				new int[]{thisClassIndex, thisClassIndex});
			query.appendAnd();
			// Role A is reached through its branch id, not an object id. The next condition keeps
			// only the latest iteration, so each branch yields one row.
			query.appendWhere(
				new SearchCondition( 
					validClass, "iterationInfo.branchId",
					this.getClass(), "roleAObjectRef.key.branchId"),
				new int[]{searchClassIndex, thisClassIndex});
				
			query.appendAnd();
			query.appendWhere(new SearchCondition( validClass, "iterationInfo.latest", "TRUE" ),
							  new int[]{searchClassIndex, searchClassIndex });
		}
		else
		{
			// roleId is an invalid role
			throw new WTException ("wt.fc.fcResource", "17", new Object[]{roleId, getConceptualClassname ()});
		}
		
		return query;
	}


	/**
	 * This method returns the list of values used for matching the key
	 * for the given role.
	**/

	public java.lang.Object[] getJoinValues (
		wt.fc.Persistable keyObject,
		java.lang.String roleId)
		throws WTException
	{
		Object[] retVal;
		Class thisClass = getClass();
		LinkInfo linkInfo = WTIntrospector.getLinkInfo (thisClass);

		if (linkInfo.isRoleB(roleId))
		{
			// key object: the versioned role A object
			Iterated iterated = (Iterated) keyObject;
			// Order matters to consumers: branch id first, then the latest flag. Role A supplies
			// only the object id.
			Object[] vals =  {
							new Long(VersionControlHelper.getBranchIdentifier(iterated)),
							new Boolean(VersionControlHelper.isLatestIteration(iterated))
							};
			retVal = vals;
		}
		else if (linkInfo.isRoleA(roleId))
		{
			// key object: the non-versioned role B object
			Object[] vals =  {
							new Long(PersistenceHelper.getObjectIdentifier(keyObject).getId())
							};
			retVal = vals;
		}
		else
		{
			// roleId is an invalid role
			throw new WTException ("wt.fc.fcResource", "17", new Object[]{roleId, getConceptualClassname ()});
		}
		return retVal;
	}

	/**
     * Duplicates the receiver. The duplicate has the same attributes as the
     * receiver except for the object identifier and the roleXrefs objects.
     * 
     * @exception  wt.util.WTException Thrown from the superclass duplicate.
     */
	public WTObject duplicate()
		throws wt.util.WTException 
	{
		// get the role object references and set them to null in the receiver
		// this will keep the superclass duplicate from trying to duplicate the
		// real objects.  Save the references too since setting them to null will
		// clear them.  so they have to be restored after duplication.
		wt.fc.WTReference oldARef = getRoleAObjectRef();
		// Both references are taken out before super.duplicate so it does not copy the role
		// objects. They are restored afterwards, and the original and the copy then share the same
		// reference instances.
		wt.fc.WTReference oldBRef = getRoleBObjectRef();
		setRoleAObjectRef( null );
		setRoleBObjectRef( null );
		// duplicate the receiver
		wt.vc.VersionToObjectLink newInstance = (wt.vc.VersionToObjectLink)super.duplicate();
		// restore the references to the receiver
		setRoleAObjectRef( oldARef );
		setRoleBObjectRef( oldBRef );
		// make the new instance point to the roles using the restored references.
		newInstance.setRoleAObjectRef( getRoleAObjectRef() );
		newInstance.setRoleBObjectRef( getRoleBObjectRef() );
		return newInstance;
	}

	// Role A is held by version, meaning its branch; role B is held by object id.
	protected void initialize(Iterated roleAObject, Persistable roleBObject) throws WTException
	{
		// let the base class initialize
		super.initialize ();
		
		// set the handles to the objects
		setRoleAObjectRef( VersionReference.newVersionReference( roleAObject ) );
		// Base initialization runs first, so these references are not overwritten by it.
		setRoleBObjectRef( ObjectReference.newObjectReference( roleBObject ) );
	}
	
	public QuerySpec appendRoleCriteria(
		wt.fc.Persistable keyObject, 
		java.lang.String roleId, 
		QuerySpec query, 
		int searchClassIndex
		)
		throws WTException
	{
		// Existing conditions are ANDed, as in appendJoinCriteria.
		if( query.getConditionCount() > 0 )
			query.appendAnd();
		Class thisClass = this.getClass();
		LinkInfo linkInfo = WTIntrospector.getLinkInfo(thisClass);
		if (linkInfo.isRoleB(roleId))
		{
			// Role B criteria match the key object's identifier only.
			query.appendWhere(
				new SearchCondition(
					thisClass, "roleBObjectRef.key.id",
					"=",
					PersistenceHelper.getObjectIdentifier(keyObject).getId()),
				new int[]{searchClassIndex, searchClassIndex});
		}
		else if (linkInfo.isRoleA(roleId))
		{
			// roleAClass: version objects
			Iterated iterated = (Iterated) keyObject;

			query.appendWhere(
				new SearchCondition(
					thisClass, "roleAObjectRef.key.branchId",
					"=",
					VersionControlHelper.getBranchIdentifier(iterated)),
				new int[]{searchClassIndex, searchClassIndex});
			// Same negated branch condition as in appendJoinCriteria for non-latest iterations.
			if( !VersionControlHelper.isLatestIteration(iterated) )
			{
				query.appendAnd();
				query.appendWhere(
					new SearchCondition(
						thisClass, "roleAObjectRef.key.branchId",
						"=",
						-VersionControlHelper.getBranchIdentifier(iterated)),
					new int[]{searchClassIndex, searchClassIndex});
			}

		}
		else
		{
			// roleId is an invalid role
			throw new WTException ("wt.fc.fcResource", "17", new Object[]{roleId, getConceptualClassname ()});
		}
		
		return query;
	}

	/**
	 * @param reference The reference to set.
	**/
	public void setRoleAObjectRef(wt.fc.WTReference reference) {
		// Null is accepted. Any reference that is not a VersionReference raises
		// ClassCastException.
		this.roleAObjectRef = (wt.vc.VersionReference)reference;
	}
	
	/**
	 * @param reference The reference to set.
	**/
	public void setRoleBObjectRef(wt.fc.WTReference reference) {
		// Null is accepted. Any reference that is not an ObjectReference raises
		// ClassCastException.
		this.roleBObjectRef = (wt.fc.ObjectReference)reference;
	}

}
