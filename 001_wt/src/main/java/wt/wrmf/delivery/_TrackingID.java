package wt.wrmf.delivery;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;

import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.introspection.PropertyDisplayName;

/**
* A Tracking ID identifies a packet by its source system and id.
 */

public abstract class _TrackingID implements ObjectMappable, Externalizable
{
  //~ CONSTANT STATIC VARIABLES ///////////////////////////////////////////////

  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
  static final String CLASSNAME =
          wt.wrmf.delivery.TrackingID.class.getName();

  //~ MEMBER VARIABLES ///////////////////////////////////////////////////////

    /*--- SRC_SYSTEM ---*/

    // logical identifiers for "srcSystem_" field.
    public static final String SRC_SYSTEM = "srcSystem";

    // upper limit string length for "srcSystem_" field.
    static int SRC_SYSTEM_UPPER_LIMIT = -1;

    // Field where value of "srcSystem_" is stored.
    String srcSystem_;

  //~ METHODS /////////////////////////////////////////////////////////////////


    /**
     * Get the value of the "srcSystem"
     *
     * @return String - value of srcSystem
     */
    public String getSrcSystem()
	{
	    return srcSystem_;
	}

	
    /**
     * Set the value of the "srcSystem"
     *
     * @param srcSystem the new source system
     * @exception wt.util.WTPropertyVetoException if new value is invalid
     */
    public void setSrcSystem(String srcSystem)
	    throws wt.util.WTPropertyVetoException
	{
		// Validation runs before assignment, so a veto leaves srcSystem_ unchanged.
		srcSystemValidate(srcSystem);
		this.srcSystem_ = srcSystem;
	}

    //----------------------------------------
    // Attribute Validators
    //----------------------------------------
    /**
     * Validate/verify the value of the srcSystem attribute.
     *
     * @param srcSystem the value to check
     * @exception wt.util.WTPropertyVetoException if new value is invalid
     **/
    void srcSystemValidate(String srcSystem)
	    throws wt.util.WTPropertyVetoException
	{
		// lookup upper limit if not already done.
	    if( SRC_SYSTEM_UPPER_LIMIT < 1 ) {
           	// SRC_SYSTEM_UPPER_LIMIT is static and starts at -1, so only the first validation
           	// looks it up.
           	try {
			    SRC_SYSTEM_UPPER_LIMIT = ((Integer)
				  		      wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)
								  .getPropertyDescriptor(SRC_SYSTEM).getValue("UpperLimit")).intValue();
            }
	    	catch (wt.introspection.WTIntrospectionException e) {
				// This is used only when introspection fails. A missing or non-Integer UpperLimit
				// throws an unchecked exception instead.
				SRC_SYSTEM_UPPER_LIMIT = 200;
			}
	    }

	    // A null srcSystem is accepted; only non-null values are length checked.
	    if ((srcSystem != null &&
		  !PersistenceHelper.checkStoredLength(srcSystem.toString(), SRC_SYSTEM_UPPER_LIMIT, true)))
	    	throw new wt.util.WTPropertyVetoException(
			"wt.introspection.introspectionResource",
			"20",
			new Object[] {new PropertyDisplayName(CLASSNAME, SRC_SYSTEM),
					String.valueOf(Math.min(SRC_SYSTEM_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new PropertyChangeEvent(this, SRC_SYSTEM, srcSystem_, srcSystem) );
	}

	
  /**
   * The <b><i>id</i></b> identifying number of this tracking id within its source system.
	 * @see #getSrcSystem
   **/
    public static final String ID = "id";
    /**
     * No range rule applies: idValidate accepts any long, including zero and negatives.
     */
    long id_;
    
    public long getId()
    {
	return id_;
    }
    
    public void setId(long id)
	throws wt.util.WTPropertyVetoException
    {
	idValidate(id);
	this.id_ = id;
    }
    
	//===================
	// Attribute Validators For id
	void idValidate(long id)
	    throws wt.util.WTPropertyVetoException
	{
	}

	
  /**
   * Returns the conceptual class name of this object.
   * @return String Full name of the class
  */
     public String toString()
    {
	// Gives the class name, not the id or source system.
	return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
	return CLASSNAME;
    }
    
    public wt.introspection.ClassInfo getClassInfo()
	throws wt.introspection.WTIntrospectionException
    {
	return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }	
	
    
	/**
	 * This leads every externalized stream. Changing the layout below without changing this value
	 * would decode older bytes into the wrong fields.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -8586744778713736878L;
    

  public void writeExternal( java.io.ObjectOutput output )
    throws java.io.IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // id is written before srcSystem, and readVersion_8586744778713736878L reads them in the same
    // order.
    output.writeLong((long) id_);
    output.writeObject(srcSystem_);
  }



  public void readExternal( java.io.ObjectInput input )
    throws java.io.IOException, ClassNotFoundException
  {
    long oldVersion = input.readLong();
    readVersion((TrackingID) this, input, oldVersion, false, false);
    

  }


  public void writeExternal(wt.pds.PersistentStoreIfc info)
    throws java.sql.SQLException,
	   wt.pom.DatastoreException
  {
    // Values are stored under the ID and SRC_SYSTEM names, and readExternal reads the same
    // columns.
    info.setLong(ID, id_);
    info.setString(SRC_SYSTEM, srcSystem_);
	
  }


  public void readExternal(wt.pds.PersistentRetrieveIfc info)
    throws java.sql.SQLException,
           wt.pom.DatastoreException
  {
    // Nothing is validated on read.
    id_ =
	(long) info.getLong(ID);
    srcSystem_ =
	info.getString(SRC_SYSTEM);
	
  }


    boolean readVersion_8586744778713736878L(
        java.io.ObjectInput  input, long arg2, boolean fromSubclass
    )
        throws java.io.IOException, ClassNotFoundException
    {
    	

     this.id_ = (long) input.readLong();
     this.srcSystem_ = (String) input.readObject();


        return true;
    }


  protected  boolean readVersion(
      TrackingID __this,
      java.io.ObjectInput input,
      long oldVersion, boolean fromSuper, boolean fromSubclass)
      throws java.io.IOException, ClassNotFoundException
  {
	// auto generated version checks
	

    if (oldVersion == EXTERNALIZATION_VERSION_UID)
      {
        return this.readVersion_8586744778713736878L(input, oldVersion, fromSubclass);
      }



			
    if (oldVersion == -8586744778713736878L
    )
    {
        return ((TrackingID) this).readVersion_8586744778713736878L(input, oldVersion, fromSubclass);
    }
    else
    {
        // readOldVersion always throws, so an unknown UID aborts the read before the rewrite
        // request.
        boolean toReturn = this.readOldVersion(input, oldVersion, fromSuper, fromSubclass);

      if (input instanceof wt.pds.PDSObjectInput)
      {
        wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }

        return toReturn;
    }

  }

 
  boolean readOldVersion(java.io.ObjectInput input,
      long oldVersion, boolean fromSuper, boolean fromSubclass)
      throws java.io.IOException, ClassNotFoundException
  {
    throw new java.io.InvalidClassException(CLASSNAME,
	"Local class not compatible: stream classdesc " +
	"externalizationVersionUID=" + oldVersion +
	" local class externalizationVersionUID="
	+ EXTERNALIZATION_VERSION_UID);

  }

}
