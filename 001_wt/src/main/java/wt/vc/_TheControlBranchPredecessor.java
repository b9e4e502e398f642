/*
 * Links one ControlBranch to another as a foreign-key link, with the branch in role A and its
 * predecessor in role B. The typed getters and setters only cast and forward to the inherited role
 * accessors. Stream output writes this class's EXTERNALIZATION_VERSION_UID and then lets the
 * superclass write its own data. Stream input checks that number in readVersion before handing the
 * rest of the stream to the superclass. The persistent-store methods delegate entirely to the
 * superclass, and the super_ helpers let subclasses reach the inherited serialization directly.
 */
package wt.vc;

import java.io.Externalizable;

public abstract class _TheControlBranchPredecessor extends wt.fc.ForeignKeyLink  implements Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.vc.vcResource";
    static final String CLASSNAME = TheControlBranchPredecessor.class.getName();

	public static final String CONTROL_BRANCH_ROLE = "theControlBranch";
	public static final String PREDECESSOR_ROLE = "predecessor";
	public ControlBranch getControlBranch()
	{
		// The cast fails with ClassCastException if role A holds an object that is not a
		// ControlBranch.
		return (ControlBranch)getRoleAObject();
	}

	public void setControlBranch(ControlBranch theControlBranch)
		throws wt.util.WTPropertyVetoException
	{
		// Any veto from the inherited role setter propagates unchanged as WTPropertyVetoException.
		setRoleAObject(theControlBranch);
	}


	public ControlBranch getPredecessor()
	{
		// Same cast rule as getControlBranch, applied to role B.
		return (ControlBranch)getRoleBObject();
	}

	public void setPredecessor(ControlBranch predecessor)
		throws wt.util.WTPropertyVetoException
	{
		setRoleBObject(predecessor);
	}


	public String getConceptualClassname()
	{
		return CLASSNAME;

	}

	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
	{
       return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() ) ;
	}

	/**
	 * Prefers the introspected display name. If introspection throws, it falls back to a string
	 * taken from the conceptual class name, so callers never see WTIntrospectionException from
	 * here.
	 */
	public String getType()
	{
		try
		{
			return getClassInfo().getDisplayName() ;
		}
		catch ( wt.introspection.WTIntrospectionException e )
		{
			 return wt.util.WTStringUtilities.tail( getConceptualClassname() , '.'  ) ;
		}
	}
  // ----- Begin Externalizable


    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
	
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
	
		// The version long goes in front of the superclass's data. readExternal consumes it first
		// and then lets the superclass read the rest in the same order.
		output.writeLong( EXTERNALIZATION_VERSION_UID ) ;


		super.writeExternal(output);	
	}
	
	/**
	 * Lets a subclass write only the superclass data, without this class's version long. It pairs
	 * with super_readExternal_TheControlBranchPredecessor on the reading side.
	 */
	protected void super_writeExternal_TheControlBranchPredecessor(java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);	
		}
	
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
	{
	
		long version = input.readLong() ;
		// The cast assumes the runtime object is a TheControlBranchPredecessor. Since thin is
		// false here, the superclass data is read.
		boolean externalizationVersionsMatch = readVersion( ( TheControlBranchPredecessor ) this , input, version,false,false);

		
	}
	
	
	protected void super_readExternal_TheControlBranchPredecessor(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
	{
	
		super.readExternal(input);
		
	}
	
	public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
	{
	
		// The store form carries no version number; every column comes from the superclass.
		super.writeExternal(input);
		
			
	}
	
	
	
	public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
	{
	
		super.readExternal(input);
		
	
	}
	

	/**
	 * When strict is false, the superclass reads its data from the stream. When strict is true,
	 * nothing more is read, so the superclass data stays in the stream. Either way it returns
	 * true.
	 */
	boolean readVersion2454203546147727912L(  java.io.ObjectInput input, long version,boolean strict) throws java.io.IOException, ClassNotFoundException
	{

	    
		if ( ! strict ) {
  		super.readExternal(input);
		}
		    

	

		return true;
	}
	
	


  	// ----- End Externalizable

	// ----- Begin custom backward compatibility code

  /* Reads the instance data for the given externalization version;
   * unknown versions are handed to readOldVersion.
   */
  protected boolean readVersion(TheControlBranchPredecessor obj,
       java.io.ObjectInput input, long version,boolean strict, boolean thin)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean externalizationVersionsMatch = true;

	if (version ==   EXTERNALIZATION_VERSION_UID  ) {

		return readVersion2454203546147727912L(  input, version,thin) ;
	} 
	else {

		// Unknown versions reach readOldVersion, which throws unless a package override returns
		// instead.
		externalizationVersionsMatch = readOldVersion( input, version, strict, thin);
		if ( input instanceof wt.pds.PDSObjectInput  ) {

			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
    }

    return externalizationVersionsMatch;
    }

  /**
   * Calls the superclass's readVersion directly and skips this class's override. The obj parameter
   * is typed as the generated base class.
   */
  protected boolean super_readVersion_TheControlBranchPredecessor(_TheControlBranchPredecessor obj, java.io.ObjectInput input, long version,boolean strict, boolean thin)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {

        return  super.readVersion( obj, input, version,strict, thin);

  }

  boolean readOldVersion( java.io.ObjectInput input, long version, boolean strict, boolean thin) throws java.io.IOException, ClassNotFoundException
  {
      // The exception message includes the stream's version and the local
      // EXTERNALIZATION_VERSION_UID so the two can be compared.
      throw new java.io.InvalidClassException
        ( CLASSNAME,
          "Local class not compatible: " +
          "stream classdesc externalizationVersionUID=" +
          version +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }



 // ----- End custom backward compatibility code

}
