package wt.team;

import java.io.InvalidClassException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.Evolvable;

/**
 * <P>
 * Title: TeamDistributionListReference
 * </P><P>
 * Description: A cached reference to a team distribution list.
 * </P><P>
 * Below is a list of the <code>TeamDistributionListReference</code> class's non role-based attributes.
 *
 * <table border=1>
 * <tr><td><b>Accessors Prefixed with get</b></td>
 * <td><b>Description</b></td></tr><tr>
 * <td><b>identity (IDENTITY)</b></td>
 * <td>Team distribution list identity for retrieval of the item. </td></tr>
 * <tr><td><b>name (NAME)</b></td>
 * <td>A name of distribution list.
 * </td></tr>
 * <tr><td><b>Other Accessors (No Prefix)</b></td>
 * <td><b>Description</b></td></tr><tr>
 * <td><b>conceptualClassName</b></td>
 * <td>The fully qualified name of the conceptual (largest) class.
 * </td></tr>
 * </table>
 * </P>
 *
 * @see wt.fc.CachedObjectReference
 */
public abstract class _TeamDistributionListReference extends wt.fc.CachedObjectReference implements Evolvable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.team.teamResource";
	static final String CLASSNAME = TeamDistributionListReference.class.getName();

	/**
	* Identifies the <code>name</code> instance variable.
	* @see #getName()
	**/
	public static final   String	NAME	= "name";

	static int NAME_UPPER_LIMIT = -1;

	/**
	* A name of distribution list.
	* @see #getName
	**/
	String name;

	/**
	* Gets the value of the <code>name</code> instance variable.  See the variable description above. 
	* @return the String
	* @see #NAME
	**/
	public String getName() { return this.name; }

	/**
	* Identifies the <code>identity</code> instance variable.
	* @see #getIdentity()
	**/
	public static final   String	IDENTITY	= "identity";

	static int IDENTITY_UPPER_LIMIT = -1;

	/**
	* Team distribution list identity for retrieval of the item.
	* @see #getIdentity
	**/
	String identity;

	/**
	* Gets the value of the <code>identity</code> instance variable.  See the variable description above. 
	* @return the String
	* @see #IDENTITY
	**/
	public String getIdentity() { return this.identity; }

	/**
	* Gets the value of the <code>conceptualClassname</code> instance variable.  This is the fully qualified classname for the conceptual (largest) model class that this is the supporting object for.
	* @return the String
	**/
	public String getConceptualClassname()
	{
		// Always returns this class's name, also for subclasses.
		return CLASSNAME;
	}


	/**
	*   This method returns the ClassInfo object for the type
	* <code>TeamDistributionListReference</code>.
	* @see wt.introspection.ClassInfo
	*
	* @exception wt.introspection.WTIntrospectionException Thrown to cover any exception
	* that may occur while looking up the class info.
	*
	* @return the ClassInfo for the type <code>TeamDistributionListReference</code>.
	**/
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * This id is written first on the stream and matched in readVersion. A change to the stream
	 * layout needs a new id and a reader for it.
	 */
	public static final   long EXTERNALIZATION_VERSION_UID = 474185184433863156L;

	/**
	* @param output Externalizable output source
	* @exception java.io.IOException
	**/
	@Override
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// identity and name go only to plain streams. A PDSObjectOutput, used when the store
		// writes the object as a blob, gets only the id and superclass data, so these two values
		// are not kept there. The check in readVersion474185184433863156L must stay the same, or
		// the reader will look for values that were never written.
		if(!(output instanceof PDSObjectOutput)){//store not writeExternal.
			output.writeObject(identity);
			output.writeObject(name);
		}
	}

  protected void super_writeExternal_TeamDistributionListReference(java.io.ObjectOutput output) throws java.io.IOException{
  super.writeExternal(output);
  }
	/**
	* @param input Externalizable input source
	* @exception java.io.IOException
	* @exception java.lang.ClassNotFoundException
	**/
	@Override
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
	{
		long VERSIONID = input.readLong();
		// The id is consumed here, so the per-version reader starts at the superclass data.
		readVersion((TeamDistributionListReference) this, input, VERSIONID, false, false);
	}

    protected void super_readExternal_TeamDistributionListReference(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException{
    super.readExternal(input);
    }
	/**
	* @param store Persistent storage object
	* @exception java.sql.SQLException
	* @exception wt.pom.DatastoreException
	**/
	@Override
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException
	{
		// The column store adds nothing of its own here; name and identity get no columns.
		super.writeExternal(store);
	}

	@Override
	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException
	{
		super.readExternal(retrieve);
	}

	boolean readVersion474185184433863156L(java.io.ObjectInput input, long VERSIONID, boolean passedOver) throws java.io.IOException ,ClassNotFoundException{
		if(!passedOver) {
			// Skipped when passedOver is true, meaning the caller has already read the superclass
			// data.
			super.readExternal(input);
		}
		// Mirrors the writeExternal check. When read from the store, identity and name stay as
		// they were.
		if(!(input instanceof PDSObjectInput)){
		  identity = (String)input.readObject();
		  name = (String)input.readObject();
		}
		return true;
	}

  protected boolean readVersion(TeamDistributionListReference obj, java.io.ObjectInput input, long VERSIONID, boolean passedSuper, boolean passedOver)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean flag = false;
		if(VERSIONID==474185184433863156L){
	   return readVersion474185184433863156L(input, VERSIONID, passedOver);
		}
		if(VERSIONID==474185184433863156L){
   return ((TeamDistributionListReference) this).readVersion474185184433863156L(input, VERSIONID, passedOver);
		}
    else{
   // Any id other than the current one lands here. readOldVersion below throws, so the rewrite
   // request is reached only if an override returns normally.
   flag = readOldVersion(input, VERSIONID, passedSuper, passedOver);
    if(input instanceof PDSObjectInput)//retrieve not readExternal.
    {
    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return flag;
    }
	}

  protected boolean super_readVersion_TeamDistributionListReference(_TeamDistributionListReference obj, java.io.ObjectInput input, long VERSIONID, boolean passedSuper, boolean passedOver)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    return super.readVersion(obj, input, VERSIONID, passedSuper, passedOver);
  }

	  boolean readOldVersion(java.io.ObjectInput input, long externalizationVersionUid, boolean passedSuper, boolean passedOver)
  throws java.io.IOException, java.lang.ClassNotFoundException
	  {
		  // The message gives both the stream's id and this class's id.
		  throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	  }

}
