package wt.wrmf.delivery;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;

import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.introspection.PropertyDisplayName;

/**
 * An Address identifies a system on the network.
 */

public abstract class _SiteAddress implements ObjectMappable, Externalizable
{
  //~ CONSTANT STATIC VARIABLES ///////////////////////////////////////////////
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
  static final String CLASSNAME =
          wt.wrmf.delivery.SiteAddress.class.getName();

  //~ MEMBER VARIABLES ///////////////////////////////////////////////////////

    /*--- ADDRESS ---*/

    // logical identifiers for "address_" field.
    public static final String ADDRESS = "address";

    // upper limit string length for "address_" field.
    static int ADDRESS_UPPER_LIMIT = -1;

    // Field where value of "address_" is stored.
    String address_;

  //~ METHODS /////////////////////////////////////////////////////////////////


    /**
     * Get the value of the "address"
     *
     * @return String - value of address
     */
    public String getAddress()
	{
	    return address_;
	}

	
    /**
     * Set the value of the "address"
     *
     * @param address the new address
     * @exception wt.util.WTPropertyVetoException if new value is invalid
     */
    public void setAddress(String address)
	    throws wt.util.WTPropertyVetoException
	{
		// Validation runs before assignment, so a vetoed address leaves address_ unchanged.
		addressValidate(address);
		this.address_ = address;
	}

    //----------------------------------------
    // Attribute Validators
    //----------------------------------------
    /**
     * Validate/verify the value of the address attribute.
     *
     * @param address the value to check
     * @exception wt.util.WTPropertyVetoException if new value is invalid
     **/
    void addressValidate(String address)
	    throws wt.util.WTPropertyVetoException
	{
		// lookup upper limit if not already done.
	    if( ADDRESS_UPPER_LIMIT < 1 ) {
           	// ADDRESS_UPPER_LIMIT is static and starts at -1. The first validation in the process
           	// looks it up, and later ones reuse it.
           	try {
			    ADDRESS_UPPER_LIMIT = ((Integer)
				  		  wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)
							  .getPropertyDescriptor(ADDRESS).getValue("UpperLimit")).intValue();
            }
	    	catch (wt.introspection.WTIntrospectionException e) {
				// This is used only when introspection fails. A missing UpperLimit fails with a
				// NullPointerException and a non-Integer one with a ClassCastException.
				ADDRESS_UPPER_LIMIT = 200;
			}
	    }

	    // A null address is accepted; only non-null values are length checked.
	    if ((address != null &&
		  !PersistenceHelper.checkStoredLength(address.toString(), ADDRESS_UPPER_LIMIT, true)))
	    	throw new wt.util.WTPropertyVetoException(
			"wt.introspection.introspectionResource",
			"20",
			new Object[] {new PropertyDisplayName(CLASSNAME, ADDRESS),
					String.valueOf(Math.min(ADDRESS_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new PropertyChangeEvent(this, ADDRESS, address_, address) );
	}

	
	

  /**
   * Returns the conceptual class name of this object.
   * @return String Full name of the class
  */
     public String toString()
    {
	// Gives the class name, not the address.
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
	
    
	public static final long EXTERNALIZATION_VERSION_UID = 4932822290062538964L;
    

  public void writeExternal( java.io.ObjectOutput output )
    throws java.io.IOException
  {
    // The UID goes first so readExternal can reject streams written in an incompatible layout.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(address_);
  }



  public void readExternal( java.io.ObjectInput input )
    throws java.io.IOException, ClassNotFoundException
  {
    long oldVersion = input.readLong();
    readVersion((SiteAddress) this, input, oldVersion, false, false);
    

  }


  public void writeExternal(wt.pds.PersistentStoreIfc info)
    throws java.sql.SQLException,
	   wt.pom.DatastoreException
  {
    info.setString(ADDRESS, address_);
	
  }


  public void readExternal(wt.pds.PersistentRetrieveIfc info)
    throws java.sql.SQLException,
           wt.pom.DatastoreException
  {
    // Values are read back without validation, so a stored value longer than the limit is
    // accepted.
    address_ = info.getString(ADDRESS);
	
  }

    boolean readVersion4932822290062538964L(
        java.io.ObjectInput  input, long arg2, boolean fromSubclass
    )
        throws java.io.IOException, ClassNotFoundException
    {
    	

     // This must mirror writeExternal: one object after the UID.
     this.address_ = (String) input.readObject();


        return true;
    }


  protected  boolean readVersion(
      SiteAddress __this,
      java.io.ObjectInput input,
      long oldVersion, boolean fromSuper, boolean fromSubclass)
      throws java.io.IOException, ClassNotFoundException
  {
	// auto generated version checks
	

    if (oldVersion == EXTERNALIZATION_VERSION_UID)
      {
        return this.readVersion4932822290062538964L(input, oldVersion, fromSubclass);
      }



			
    if (oldVersion == 4932822290062538964L
    )
    {
        return ((SiteAddress) this).readVersion4932822290062538964L(input, oldVersion, fromSubclass);
    }
    else
    {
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
    // Any UID other than the current one ends here.
    throw new java.io.InvalidClassException(CLASSNAME,
	"Local class not compatible: stream classdesc " +
	"externalizationVersionUID=" + oldVersion +
	" local class externalizationVersionUID="
	+ EXTERNALIZATION_VERSION_UID);

  }

}
