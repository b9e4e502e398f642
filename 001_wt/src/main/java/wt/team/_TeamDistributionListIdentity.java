package wt.team;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;

/**
 * <P>
 * Title: TeamDistributionListIdentity
 * </P><P>
 * Description: Identification object holding the name of a team distribution list.
 * </P><P>
 * Below is a list of the <code>TeamDistributionListIdentity</code> class's non role-based attributes.
 *
 * <table border=1>
 * <tr><td><b>Accessors Prefixed with get/set</b></td>
 * <td><b>Description</b></td></tr><tr>
 * <td><b>name (NAME)</b></td>
 * <td>A name for distribution list.</td></tr>
 * </table>
 * Additionally, you can get and set inherited attributes.  For details,
 * see {@link wt.fc.IdentificationObject}
 * </P>
 *
 * @see wt.fc.IdentificationObject
 */
public abstract class _TeamDistributionListIdentity extends wt.fc.IdentificationObject implements Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.team.teamResource";
	static final String CLASSNAME = TeamDistributionListIdentity.class.getName();

	/**
	* Identifies the <code>name</code> instance variable.
	* @see #getName()
	**/
	public static final   String	NAME	= "name";

	/**
	 * A value below 1 means the limit has not been looked up. nameValidate fills it once for all
	 * instances, using 200 when introspection fails.
	 */
	static int NAME_UPPER_LIMIT = -1;

	/**
	* A name for distribution list.
	* @see #getName
	* @see #setName
	**/
	String name;

	/**
	* Gets the value of the <code>name</code> instance variable.  See the variable description above. 
	* @return the String
	* @see #NAME
	**/
	public String getName() { return this.name; }

	/**
	* Sets the value of the <code>name</code> variable. 
	* @param _name the <i>name</i> variable.
	* @exception wt.util.WTPropertyVetoException thrown when setting the value of <code>name</code>.
	* @see #NAME
	**/
	public void setName(String _name) throws wt.util.WTPropertyVetoException
	{
		nameValidate(_name);
		// Assigned only after validation, so a veto leaves the old name.
		name = _name;
	}

	/**
	 * Null names pass unchecked. Only WTIntrospectionException gives the 200 fallback; other
	 * lookup failures, including a failed cast to Integer, propagate. The veto reports the smaller
	 * of the limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR, so a limit of 200 against a
	 * quotient of 1333 reports 200.
	 */
	void nameValidate(String _name) throws wt.util.WTPropertyVetoException
	{
		if (NAME_UPPER_LIMIT < 1)
			try
			{
				NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
			}
			catch (wt.introspection.WTIntrospectionException e)
			{ NAME_UPPER_LIMIT = 200; }
		if (_name != null && !PersistenceHelper.checkStoredLength(_name.toString(), NAME_UPPER_LIMIT,true))
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
				new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NAME),
				String.valueOf(Math.min(NAME_UPPER_LIMIT, ((PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))))},
				new java.beans.PropertyChangeEvent(this, NAME, name, _name));
	}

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
	* <code>TeamDistributionListIdentity</code>.
	* @see wt.introspection.ClassInfo
	*
	* @exception wt.introspection.WTIntrospectionException Thrown to cover any exception
	* that may occur while looking up the class info.
	*
	* @return the ClassInfo for the type <code>TeamDistributionListIdentity</code>.
	**/
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * This id is written first on the stream and matched in readVersion. A change to the stream
	 * layout needs a new id and a reader for it.
	 */
	public static final   long EXTERNALIZATION_VERSION_UID = 2438185513296908203L;

	/**
	* @param output Externalizable output source
	* @exception java.io.IOException
	**/
	@Override
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// The stream layout is id, superclass data, name. readVersion2438185513296908203L must
		// read in the same order.
		output.writeObject(name);
	}

  protected void super_writeExternal_TeamDistributionListIdentity(java.io.ObjectOutput output) throws java.io.IOException{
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
		readVersion((TeamDistributionListIdentity) this, input, VERSIONID, false, false);
	}

    protected void super_readExternal_TeamDistributionListIdentity(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException{
    super.readExternal(input);
    }
	boolean readVersion2438185513296908203L(java.io.ObjectInput input, long VERSIONID, boolean passedOver) throws java.io.IOException ,ClassNotFoundException{
		if(!passedOver) {
			// Skipped when passedOver is true, meaning the caller has already read the superclass
			// data.
			super.readExternal(input);
		}
		name = (String)input.readObject();
		return true;
	}

  protected boolean readVersion(TeamDistributionListIdentity obj, java.io.ObjectInput input, long VERSIONID, boolean passedSuper, boolean passedOver)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean flag = false;
		if(VERSIONID==2438185513296908203L){
	   return readVersion2438185513296908203L(input, VERSIONID, passedOver);
		}
		if(VERSIONID==2438185513296908203L){
   return ((TeamDistributionListIdentity) this).readVersion2438185513296908203L(input, VERSIONID, passedOver);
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

  protected boolean super_readVersion_TeamDistributionListIdentity(_TeamDistributionListIdentity obj, java.io.ObjectInput input, long VERSIONID, boolean passedSuper, boolean passedOver)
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
