/*
 * Holds a packet's shipping details: two int codes, inbox and outbox ID strings, a SiteAddress
 * destination and a TransportType. Each setter runs its validator before assigning, so a rejected
 * value throws WTPropertyVetoException and leaves the field unchanged. The string IDs are
 * length-checked against a limit looked up once per class, and destination and transport type
 * reject null. State goes out two ways: to object streams after a leading version long, or to a
 * persistent store by property name. On stream reads that long is read first, and readVersion uses
 * it to pick the field layout.
 */
package wt.wrmf.delivery;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;

import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.introspection.PropertyDisplayName;
import wt.util.WTPropertyVetoException;

/**
 * <p>Shipping information of a packet.  The <i>destination_</i> and <i>requestedTransportType_</i>
 * fields must not be null; <i>deliveryType_</i>, <i>returnType_</i>, <i>inboxID_</i> and
 * <i>outboxID_</i> carry further delivery details.</p>
 */

public abstract class _ShippingLabel implements ObjectMappable, Externalizable
{
  //~ CONSTANT STATIC VARIABLES ///////////////////////////////////////////////
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
  /**
   * Names the concrete ShippingLabel class; it is the key for introspection lookups and the class
   * named in veto and version-mismatch messages.
   */
  static final String CLASSNAME =
          wt.wrmf.delivery.ShippingLabel.class.getName();
  
  

  
  /**
   * The <b><i>deliveryType</i></b> property of the packet.
	 **/
    public static final String DELIVERY_TYPE = "deliveryType";
    int deliveryType_;
    
    protected int getDeliveryType()
    {
	return deliveryType_;
    }
    
    protected void setDeliveryType(int deliveryType)
	throws wt.util.WTPropertyVetoException
    {
	// deliveryTypeValidate has an empty body, so any int is accepted, negative values included.
	deliveryTypeValidate(deliveryType);
	this.deliveryType_ = deliveryType;
    }
    
	//===================
	// Attribute Validators For deliveryType
	void deliveryTypeValidate(int deliveryType)
	    throws wt.util.WTPropertyVetoException
	{
	}

	
  /**
   * The <b><i>returnType</i></b> property of the packet.
   **/
    public static final String RETURN_TYPE = "returnType";
    int returnType_;
    
    public int getReturnType()
    {
	return returnType_;
    }
    
    public void setReturnType(int returnType)
	throws wt.util.WTPropertyVetoException
    {
	// returnTypeValidate is also empty, so this setter never throws.
	returnTypeValidate(returnType);
	this.returnType_ = returnType;
    }
    
	//===================
	// Attribute Validators For returnType
	void returnTypeValidate(int returnType)
	    throws wt.util.WTPropertyVetoException
	{
	}

	
  /**
   * The <b><i>inboxID</i></b> attribute represents the inbox ID to which the packet should be delivered.
   **/
    public static final String INBOX_ID = "inboxID";
    /**
     * Static and shared by all instances; -1 means not looked up yet, and the first
     * inboxIDValidate call replaces it with a value of at least 1 unless introspection reports
     * less.
     */
    static int INBOX_ID_UPPER_LIMIT = -1;
    String inboxID_;
    
    protected String getInboxID()
    {
	return inboxID_;
    }
    
    protected void setInboxID(String inboxID)
	throws wt.util.WTPropertyVetoException
    {
	inboxIDValidate(inboxID);
	this.inboxID_ = inboxID;
    }
    
	//===================
	// Attribute Validators For inboxID
	void inboxIDValidate(String inboxID)
	    throws wt.util.WTPropertyVetoException
	{
		// lookup upper limit if not already done.
	    if( INBOX_ID_UPPER_LIMIT < 1 ) {
           	// Reads the "UpperLimit" value from the property's introspection descriptor and
           	// unboxes it as an Integer.
           	try {
				   INBOX_ID_UPPER_LIMIT = ((Integer)
					  wt.introspection.WTIntrospector.getClassInfo(
						  CLASSNAME).getPropertyDescriptor(INBOX_ID).getValue(
						     "UpperLimit")).intValue();
            }
	    	catch (wt.introspection.WTIntrospectionException e) {
				// The fallback is 200; because that is not below 1, a failed lookup is not retried
				// on later calls.
				INBOX_ID_UPPER_LIMIT = 200;
			}
	    }

	    // A null ID passes without any length check. For a non-null ID that fails
	    // checkStoredLength, the veto reports min(limit, DB_MAX_SQL_STRING_SIZE /
	    // DB_MAX_BYTES_PER_CHAR); with a limit of 200 and a larger quotient, the message shows
	    // 200. The event carries the current field value and the rejected one.
	    if ((inboxID != null &&
		  !PersistenceHelper.checkStoredLength(inboxID.toString(), INBOX_ID_UPPER_LIMIT, true)))
	    	throw new wt.util.WTPropertyVetoException(
			"wt.introspection.introspectionResource",
			"20",
			new Object[] {new PropertyDisplayName(CLASSNAME, INBOX_ID),
					String.valueOf(Math.min(INBOX_ID_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new PropertyChangeEvent(this, INBOX_ID, inboxID_, inboxID) );
	}
	
	
  /**
   * The <b><i>outboxID</i></b> property represents the ID of the Outbox to which the user wants the MailPacket delivered.
   **/
    public static final String OUTBOX_ID = "outboxID";
    /**
     * Same lazy, shared scheme as INBOX_ID_UPPER_LIMIT, kept separately for the outbox ID.
     */
    static int OUTBOX_ID_UPPER_LIMIT = -1;
    String outboxID_;
    
    protected String getOutboxID()
    {
	return outboxID_;
    }
    
    protected void setOutboxID(String outboxID)
	throws wt.util.WTPropertyVetoException
    {
	outboxIDValidate(outboxID);
	this.outboxID_ = outboxID;
    }
    
	//===================
	// Attribute Validators For outboxID
	void outboxIDValidate(String outboxID)
	    throws wt.util.WTPropertyVetoException
	{
		// lookup upper limit if not already done.
	    if( OUTBOX_ID_UPPER_LIMIT < 1 ) {
            try {
		        OUTBOX_ID_UPPER_LIMIT = ((Integer)
					  wt.introspection.WTIntrospector.getClassInfo(
						  CLASSNAME).getPropertyDescriptor(OUTBOX_ID).getValue(
						     "UpperLimit")).intValue();
            }
            catch (wt.introspection.WTIntrospectionException e) {
				OUTBOX_ID_UPPER_LIMIT = 200;
			}
	    }
	    // Same rule as for the inbox ID: null is allowed, and an over-long value is vetoed with
	    // the smaller of the two limits.
	    if ((outboxID != null &&
		  !PersistenceHelper.checkStoredLength(outboxID.toString(), OUTBOX_ID_UPPER_LIMIT, true)))
	    	throw new wt.util.WTPropertyVetoException(
			"wt.introspection.introspectionResource",
			"20",
			new Object[] {new PropertyDisplayName(CLASSNAME, OUTBOX_ID),
					String.valueOf(Math.min(OUTBOX_ID_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new PropertyChangeEvent(this, OUTBOX_ID, outboxID_, outboxID) );
	}

	
  /**
   * The <b><i>destination</i></b> property represents the address of the site to which the
   * MailPacket should be delivered.  It must not be null.
   **/
    public static final String DESTINATION = "destination";
    SiteAddress destination_;
    
    public SiteAddress getDestination()
    {
	return destination_;
    }
    
    public void setDestination(SiteAddress destination)
	throws wt.util.WTPropertyVetoException
    {
	destinationValidate(destination);
	this.destination_ = destination;
    }
    
	//===================
	// Attribute Validators For destination
	void destinationValidate(SiteAddress destination)
	    throws wt.util.WTPropertyVetoException
	{
	    // Unlike the string IDs, null is rejected here; there is no length or content check.
	    if (destination == null) {
		throw new WTPropertyVetoException("wt.fc.fcResource",
			"22",
			new Object[] {new PropertyDisplayName(CLASSNAME, DESTINATION)}, new PropertyChangeEvent(this, DESTINATION, destination_, destination));
	    }
	}

	
  /**
   * The <b><i>requestedTransportType</i></b> property determines how the MailPacket
   * should be transported.  It must not be null.
   **/
    public static final String REQUESTED_TRANSPORT_TYPE = "requestedTransportType";
    TransportType requestedTransportType_;
    
    public TransportType getRequestedTransportType()
    {
	return requestedTransportType_;
    }
    
    public void setRequestedTransportType(TransportType requestedTransportType)
	throws wt.util.WTPropertyVetoException
    {
	requestedTransportTypeValidate(requestedTransportType);
	this.requestedTransportType_ = requestedTransportType;
    }
    
	//===================
	// Attribute Validators For requestedTransportType
	void requestedTransportTypeValidate(TransportType requestedTransportType)
	    throws wt.util.WTPropertyVetoException
	{
	    // As with destination, only null is rejected.
	    if (requestedTransportType == null) {
		throw new WTPropertyVetoException("wt.fc.fcResource",
			"22",
			new Object[] {new PropertyDisplayName(CLASSNAME, REQUESTED_TRANSPORT_TYPE)}, new PropertyChangeEvent(this, REQUESTED_TRANSPORT_TYPE, requestedTransportType_, requestedTransportType));
	    }
	}

	

  /**
   * Returns the conceptual class name of this object.
   * @return String Full name of the class
  */
     public String toString()
    {
	// Returns the class name, not any field values, so two labels with different contents print
	// the same.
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
	 * Written first on every stream and compared by readVersion on read. Changing it makes streams
	 * written with the old value fail in readOldVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -1060020269610834802L;
    

  public void writeExternal( java.io.ObjectOutput output )
    throws java.io.IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    // Field order here must match readVersion_1060020269610834802L exactly. Ints use writeInt,
    // while the strings and nested objects use writeObject, so null is written for unset
    // references.
    output.writeInt((int) deliveryType_);
    output.writeObject(destination_);
    output.writeObject(inboxID_);
    output.writeObject(outboxID_);
    output.writeObject(requestedTransportType_);
    output.writeInt((int) returnType_);
  }


 
  public void readExternal( java.io.ObjectInput input )
    throws java.io.IOException, ClassNotFoundException
  {
    // Must be read before any field, mirroring the writeLong at the start of writeExternal.
    long oldVersion = input.readLong();
    readVersion((ShippingLabel) this, input, oldVersion, false, false);
    

  }

 
  public void writeExternal(wt.pds.PersistentStoreIfc info)
    throws java.sql.SQLException,
	   wt.pom.DatastoreException
  {
    // Store writes are keyed by property-name constants, not by position. The two nested types are
    // passed with their class objects.
    info.setInt(DELIVERY_TYPE, deliveryType_);
    info.writeObject(DESTINATION, destination_,
				  wt.wrmf.delivery.SiteAddress.class, true);
    info.setString(INBOX_ID, inboxID_);
    info.setString(OUTBOX_ID, outboxID_);
    info.writeObject(REQUESTED_TRANSPORT_TYPE, requestedTransportType_,
				  wt.wrmf.delivery.TransportType.class, true);
    info.setInt(RETURN_TYPE, returnType_);
  }


 
  public void readExternal(wt.pds.PersistentRetrieveIfc info)
    throws java.sql.SQLException,
           wt.pom.DatastoreException
  {
    // Fields are assigned directly from the store, without the validators the setters use.
    deliveryType_ =
	(int) info.getInt(DELIVERY_TYPE);
    destination_ = (wt.wrmf.delivery.SiteAddress)
		       info.readObject(DESTINATION, 
			    destination_,
			    wt.wrmf.delivery.SiteAddress.class, true);
    inboxID_ =
	info.getString(INBOX_ID);
    outboxID_ =
	info.getString(OUTBOX_ID);
    requestedTransportType_ = (wt.wrmf.delivery.TransportType)
		       info.readObject(REQUESTED_TRANSPORT_TYPE, 
			    requestedTransportType_,
			    wt.wrmf.delivery.TransportType.class, true);
    returnType_ =
	(int) info.getInt(RETURN_TYPE);
  }


    boolean readVersion_1060020269610834802L(
        java.io.ObjectInput  input, long arg2, boolean fromSubclass
    )
        throws java.io.IOException, ClassNotFoundException
    {
    	

     // Reads in the same order writeExternal wrote. The arg2 and fromSubclass parameters are not
     // used in this body.
     this.deliveryType_ = (int) input.readInt();
     this.destination_ = (wt.wrmf.delivery.SiteAddress) input.readObject();
     this.inboxID_ = (String) input.readObject();
     this.outboxID_ = (String) input.readObject();
     this.requestedTransportType_ = (wt.wrmf.delivery.TransportType) input.readObject();
     this.returnType_ = (int) input.readInt();


        return true;
    }


  protected  boolean readVersion(
      ShippingLabel __this,
      java.io.ObjectInput input,
      long oldVersion, boolean fromSuper, boolean fromSubclass)
      throws java.io.IOException, ClassNotFoundException
  {
	// auto generated version checks
	

    if (oldVersion == EXTERNALIZATION_VERSION_UID)
      {
        // The current-UID case; the call returns true after all six fields are read.
        return this.readVersion_1060020269610834802L(input, oldVersion, fromSubclass);
      }



			
    // Compares against the same literal as EXTERNALIZATION_VERSION_UID, so it only matches what
    // the branch above already handled.
    if (oldVersion == -1060020269610834802L
    )
    {
        return ((ShippingLabel) this).readVersion_1060020269610834802L(input, oldVersion, fromSubclass);
    }
    else
    {
        // Any other UID goes to readOldVersion, which in this class throws before the lines below
        // run.
        boolean toReturn = this.readOldVersion(input, oldVersion, fromSuper, fromSubclass);

      // The EvolvableHelper call happens only for PDSObjectInput streams, and only if
      // readOldVersion returns instead of throwing.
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
    // Names both UIDs. For a stream carrying 42, the text ends "externalizationVersionUID=42 local
    // class externalizationVersionUID=-1060020269610834802".
    throw new java.io.InvalidClassException(CLASSNAME,
	"Local class not compatible: stream classdesc " +
	"externalizationVersionUID=" + oldVersion +
	" local class externalizationVersionUID="
	+ EXTERNALIZATION_VERSION_UID);

  }

}
