/*
 * Models a serial-, lot- or series-numbered instance of a master object: it holds a reference to
 * that master, the three identifier strings, an owning container and a manufacturing principal
 * reference. Each setter runs a matching validate method first and stores the value only if no
 * WTPropertyVetoException is thrown. The product and organization getters read through the
 * instance-of reference to the WTPartMaster and return null when that chain hits a null. State
 * moves in and out in two forms: a versioned ObjectOutput/ObjectInput stream and named columns of
 * a persistent store, each with a fixed field order.
 */
package wt.part;

import java.io.IOException;

import wt.configuration.SerialNumbered;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.OrganizationOwned;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;

/**
 * This class represents a specific serial-numbered, lot-numbered, or
 * series-numbered instance of a <@link wt.part.WTPartMaster>.
 */
public abstract class _WTProductInstanceMaster extends wt.fc.WTObject implements wt.configuration.SerialNumberedConfiguredInstanceMaster, wt.inf.container.WTContained, wt.org.OrganizationOwned, java.io.Externalizable
{
    /**
     * Fixed at 1; compatibility between stream layouts is decided by EXTERNALIZATION_VERSION_UID
     * in readVersion, not by this value.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Uses the concrete WTProductInstanceMaster subclass, so introspection lookups, veto messages
     * and getConceptualClassname all report the subclass name, not this abstract one.
     */
    static final String CLASSNAME = WTProductInstanceMaster.class.getName();
    
    /**
     * Property name string for mfgCageCode; it matches the column name used by the
     * persistent-store writeExternal and readExternal.
     */
    public static final String MFG_CAGE_CODE = "mfgCageCode";
    
    /** <p>The <@link wt.org.WTPrincipal>   that is the manufacturing 
     * location of the product instance.</p>
     */
    WTPrincipalReference mfgCageCode;
    /**
     * Returns the stored reference as is; it may be null, since nothing forces it to be set.
     */
    public WTPrincipalReference getMfgCageCode()
    {
        return mfgCageCode;
    }
    
    /**
     * Its validate hook is empty, so any reference, including null, is stored.
     */
    public void setMfgCageCode( WTPrincipalReference _mfgCageCode ) throws wt.util.WTPropertyVetoException 
    {
        mfgCageCodeValidate( _mfgCageCode );
        this.mfgCageCode = _mfgCageCode;
    }
    
    /**
     * Hook kept so every setter follows the validate-then-assign pattern; it accepts everything.
     */
    void mfgCageCodeValidate( WTPrincipalReference _mfgCageCode ) throws wt.util.WTPropertyVetoException {}

      
    /**
     * These names address attributes of the referenced master through the instanceOf reference,
     * and each one matches a getter below that makes the same hop.
     */
    public static final String PRODUCT_NUMBER = "instanceOf>number";
    public static final String PRODUCT_NAME = "instanceOf>name";
    public static final String PRODUCT_DEFAULT_UNIT = "instanceOf>defaultUnit";
    public static final String ORGANIZATION_REFERENCE = "instanceOf>organizationReference";
    public static final String ORGANIZATION = "instanceOf>organization";
    
    /**
     * Follows instanceOfReference to the master and reads its number. When the reference is null,
     * getInstanceOf returns null and the call raises a NullPointerException, which is turned into
     * a null result. A master that is not a WTPartMaster raises ClassCastException, which is not
     * caught here.
     */
    public String getProductNumber()
    {
        try
        {
            return ((WTPartMaster)getInstanceOf()).getNumber();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    public String getProductName()
    {
        try
        {
            return ((WTPartMaster)getInstanceOf()).getName();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    public QuantityUnit getProductDefaultUnit()
    {
        try
        {
            return ((WTPartMaster)getInstanceOf()).getDefaultUnit();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Organization ownership comes from the referenced part master, not from a field here, so it
     * changes when the instance-of reference changes.
     */
    @Override
    public WTPrincipalReference getOrganizationReference()
    {
        try
        {
            return ((WTPartMaster)getInstanceOf()).getOrganizationReference();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }


    @Override
    public WTOrganization getOrganization()
    {
        try
        {
            return ((WTPartMaster)getInstanceOf()).getOrganization();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Resolves the reference on each call via getObject; with no reference set it returns null,
     * not an exception.
     */
    public SerialNumbered getInstanceOf()
    {
        // The resolved object is cast to SerialNumbered, which matches what
        // instanceOfReferenceValidate accepts when the reference is set.
        return instanceOfReference != null ? (SerialNumbered)instanceOfReference.getObject() : null;
    }
    
    public ObjectReference getInstanceOfReference()
    {
        return instanceOfReference;
    }
    
    /**
     * Wraps the master in a new ObjectReference after casting it to WTPartMaster. Passing null
     * produces a null reference, which setInstanceOfReference then rejects with a veto, so this
     * property cannot be cleared.
     */
    public void setInstanceOf( SerialNumbered _instanceOf ) throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        setInstanceOfReference( _instanceOf == null ? null : ObjectReference.newObjectReference( (WTPartMaster)_instanceOf ) );
    }
    
    /**
     * The field is assigned only after validation succeeds; on a veto the old reference stays in
     * place.
     */
    public void setInstanceOfReference( ObjectReference _instanceOfReference ) throws wt.util.WTPropertyVetoException 
    {
        instanceOfReferenceValidate( _instanceOfReference );
        this.instanceOfReference = _instanceOfReference;
    }
    
    /**
     * Required property: a null reference, or one whose referenced class is unknown, fails with
     * message key 22. A known class that is not SerialNumbered fails with key 35. The
     * PropertyChangeEvent carries the current value as both old and new, because the rejected
     * value is never applied.
     */
    void instanceOfReferenceValidate( ObjectReference _instanceOfReference ) throws wt.util.WTPropertyVetoException 
    {
        if ( _instanceOfReference == null || _instanceOfReference.getReferencedClass() == null )
        {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "22", new Object[]{ new wt.introspection.PropertyDisplayName( CLASSNAME, "instanceOfReference" )}, new java.beans.PropertyChangeEvent( this, "instanceOfReference", instanceOfReference, instanceOfReference ) );
        }

        if ( _instanceOfReference != null && _instanceOfReference.getReferencedClass() != null && !wt.configuration.SerialNumbered.class.isAssignableFrom( _instanceOfReference.getReferencedClass() ) )
        {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "35", new Object[]{ new wt.introspection.PropertyDisplayName( CLASSNAME, "instanceOfReference" ), "ObjectReference" }, new java.beans.PropertyChangeEvent( this, "instanceOfReference", instanceOfReference, instanceOfReference ) );
        }
    }
     
    /** <p>The <@link wt.configuration.SerialNumbered> master that the
     * instance represents</p>
     */
    ObjectReference instanceOfReference;


    /**
     * Cached upper limit shared by all instances; -1 means not yet loaded. It is filled lazily on
     * the first serialNumberValidate call.
     */
    static int SERIAL_NUMBER_UPPER_LIMIT = -1;
    /** Specifies an alpha-numeric instance identifier.
     */
    String serialNumber;
    public String getSerialNumber()
    {
        return serialNumber;
    }
    
    /**
     * Validation runs before assignment, so an over-long serial number leaves the old value
     * unchanged.
     */
    public void setSerialNumber( String _serialNumber ) throws wt.util.WTPropertyVetoException 
    {
        serialNumberValidate( _serialNumber );
        this.serialNumber = _serialNumber;
    }
    
    /**
     * Loads the limit only while the cached value is below 1. If introspection yields a value
     * below 1, the lookup repeats on every call.
     */
    void serialNumberValidate( String _serialNumber ) throws wt.util.WTPropertyVetoException
    {
        // Upper limit check

        if ( SERIAL_NUMBER_UPPER_LIMIT < 1 )
        {
            try
            {
                // Reads the UpperLimit value from the serialNumber property descriptor; the value
                // is cast to Integer.
                SERIAL_NUMBER_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo( CLASSNAME ).getPropertyDescriptor( "serialNumber" ).getValue( "UpperLimit" )).intValue();
            }
            catch (wt.introspection.WTIntrospectionException e)
            {
                // Fallback used only when introspection throws WTIntrospectionException.
                SERIAL_NUMBER_UPPER_LIMIT = 32;
            }
        }

        // Null is allowed and skips the length check; any non-null value is measured by
        // PersistenceHelper.checkStoredLength against the cached limit.
        if ( _serialNumber != null && !wt.fc.PersistenceHelper.checkStoredLength( _serialNumber.toString(), SERIAL_NUMBER_UPPER_LIMIT, true ) )
        {
            // The limit shown in the message is the smaller of the configured limit and
            // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For example, with the fallback of 32
            // the message reports 32 unless that quotient is smaller.
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "20", new Object[]{ new wt.introspection.PropertyDisplayName( CLASSNAME, "serialNumber" ), String.valueOf( Math.min( SERIAL_NUMBER_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) }, new java.beans.PropertyChangeEvent( this, "serialNumber", serialNumber, _serialNumber ) );
        }
    }

    /**
     * Separate lazily loaded cache for lotNumber, following the same -1-until-loaded rule as the
     * serial limit.
     */
    static int LOT_NUMBER_UPPER_LIMIT = -1;
    /** Specifies a lot number that specifies the lot this instance is a part
     * of.
     */
    String lotNumber;
    public String getLotNumber()
    {
        return lotNumber;
    }
    
    public void setLotNumber( String _lotNumber ) throws wt.util.WTPropertyVetoException 
    {
        lotNumberValidate( _lotNumber );
        this.lotNumber = _lotNumber;
    }
    
    /**
     * Same steps as serialNumberValidate, keyed on the lotNumber property descriptor, with the
     * same fallback of 32.
     */
    void lotNumberValidate( String _lotNumber ) throws wt.util.WTPropertyVetoException
    {
        // Upper limit check

        if ( LOT_NUMBER_UPPER_LIMIT < 1 )
        {
            try
            {
                LOT_NUMBER_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo( CLASSNAME ).getPropertyDescriptor( "lotNumber" ).getValue( "UpperLimit" )).intValue();
            }
            catch (wt.introspection.WTIntrospectionException e)
            {
                LOT_NUMBER_UPPER_LIMIT = 32;
            }
        }

        if ( _lotNumber != null && !wt.fc.PersistenceHelper.checkStoredLength( _lotNumber.toString(), LOT_NUMBER_UPPER_LIMIT, true ) )
        {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "20", new Object[]{ new wt.introspection.PropertyDisplayName( CLASSNAME, "lotNumber" ), String.valueOf( Math.min( LOT_NUMBER_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) }, new java.beans.PropertyChangeEvent( this, "lotNumber", lotNumber, _lotNumber ) );
        }
    }

    /**
     * Cache for the series length limit; its fallback of 200 differs from the fallback of 32 for
     * serial and lot numbers.
     */
    static int SERIES_UPPER_LIMIT = -1;
    /** Specifies a series identifier for this instance. */
    String series;
    @Override
    public String getSeries()
    {
        return series;
    }
    
    @Override
    public void setSeries( String _series ) throws wt.util.WTPropertyVetoException 
    {
        seriesValidate( _series );
        this.series = _series;
    }
    
    /**
     * Null series values are accepted. A non-null value must pass checkStoredLength against
     * SERIES_UPPER_LIMIT, or the change is vetoed with message key 20.
     */
    void seriesValidate( String _series ) throws wt.util.WTPropertyVetoException
    {
        // Upper limit check

        if ( SERIES_UPPER_LIMIT < 1 )
        {
            try
            {
                SERIES_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo( CLASSNAME ).getPropertyDescriptor( "series" ).getValue( "UpperLimit" )).intValue();
            }
            catch (wt.introspection.WTIntrospectionException e)
            {
                SERIES_UPPER_LIMIT = 200;
            }
        }

        if ( _series != null && !wt.fc.PersistenceHelper.checkStoredLength( _series.toString(), SERIES_UPPER_LIMIT, true ) )
        {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "20", new Object[]{ new wt.introspection.PropertyDisplayName( CLASSNAME, "series" ), String.valueOf( Math.min( SERIES_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) }, new java.beans.PropertyChangeEvent( this, "series", series, _series ) );
        }
    }

    /** Specifies the <@link wt.inf.container.WTContainer> that holds this
     * object.
     */
    WTContainerRef containerReference;
    
    /**
     * Returns null when no container reference is set, by catching the resulting
     * NullPointerException.
     */
    @Override
    public String getContainerName()
    {
        try
        {
            return getContainerReference().getName();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }
    
    @Override
    public WTContainer getContainer()
    {
        // Resolves the container through the reference on each call, returning null only when the
        // reference itself is null.
        return containerReference != null ? (WTContainer)containerReference.getObject() : null;
    }
    
    @Override
    public WTContainerRef getContainerReference()
    {
        return containerReference;
    }
    
    /**
     * Wraps the container in a WTContainerRef. Passing null yields a null reference, which
     * containerReferenceValidate rejects, so a container is mandatory once set through here.
     */
    public void setContainer( WTContainer _container ) throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        setContainerReference( _container == null ? null : WTContainerRef.newWTContainerRef( _container ) );
    }
    
    @Override
    public void setContainerReference( WTContainerRef _containerReference ) throws wt.util.WTPropertyVetoException 
    {
        containerReferenceValidate( _containerReference );
        this.containerReference = _containerReference;
    }
    
    /**
     * Follows the same two-step check as instanceOfReferenceValidate: null or unknown class gives
     * key 22, and a class not assignable to WTContainer gives key 35. The event reports the
     * unchanged current value.
     */
    void containerReferenceValidate( WTContainerRef _containerReference ) throws wt.util.WTPropertyVetoException 
    {
        if ( _containerReference == null || _containerReference.getReferencedClass() == null )
        {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "22", new Object[]{ new wt.introspection.PropertyDisplayName( CLASSNAME, "containerReference" )}, new java.beans.PropertyChangeEvent( this, "containerReference", containerReference, containerReference ) );
        }

        if ( _containerReference != null && _containerReference.getReferencedClass() != null && !wt.inf.container.WTContainer.class.isAssignableFrom( _containerReference.getReferencedClass() ) )
        {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "35", new Object[]{ new wt.introspection.PropertyDisplayName( CLASSNAME, "containerReference" ), "WTContainerRef" }, new java.beans.PropertyChangeEvent( this, "containerReference", containerReference, containerReference ) );
        }
    }
     

    /**
     * Goes through getOrganization, which itself hops through the part master, so a missing
     * master, organization or identifier all give null.
     */
    @Override
    public String getOrganizationUniqueIdentifier()
    {
        try
        {
            return ((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    @Override
    public String getOrganizationCodingSystem()
    {
        try
        {
            return ((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getCodingSystem();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Uses the organization reference from the part master; a null anywhere along the way returns
     * null.
     */
    @Override
    public String getOrganizationName()
    {
        try
        {
            return getOrganizationReference().getName();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    @Override
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }
    

    /**
     * Looks up introspection data by the conceptual class name, which is the concrete subclass
     * name held in CLASSNAME.
     */
    @Override
    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
    {
        return wt.introspection.WTIntrospector.getClassInfo( this.getConceptualClassname() );
    }
    
    /**
     * Prefers the introspected display name and falls back to the class name processed by
     * WTStringUtilities.tail with '.' when introspection fails.
     */
    @Override
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch (wt.introspection.WTIntrospectionException e)
        {
            return wt.util.WTStringUtilities.tail( this.getConceptualClassname(), '.' );
        }
    }
    
    
    /**
     * Stream layout: the version long, then the superclass state, then the six fields in
     * alphabetical order. readVersion_5233559674472269582L reads them back in exactly this order,
     * so the two methods must change together.
     */
    @Override
    public void writeExternal( java.io.ObjectOutput output ) throws IOException
    {
        long version = EXTERNALIZATION_VERSION_UID;
        output.writeLong( version );
        super.writeExternal( output );
        output.writeObject(containerReference);
        output.writeObject(instanceOfReference);
        output.writeObject(lotNumber);
        output.writeObject(mfgCageCode);
        output.writeObject(serialNumber);
        output.writeObject(series);
    }
    
    /**
     * Lets subclasses write only the superclass state, skipping this class's fields.
     */
    protected void super_writeExternal_WTProductInstanceMaster( java.io.ObjectOutput output ) throws IOException
    {
        super.writeExternal( output );
    }
    
    /**
     * Reads the version that writeExternal wrote first, then hands off with both flags false, so
     * the superclass state is read inside the version reader.
     */
    @Override
    public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException 
    {
        long version = input.readLong();
        
        readVersion( (WTProductInstanceMaster) this, input, version, false, false );
    }

  protected void super_readExternal_WTProductInstanceMaster( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException 
  {
    super.readExternal( input );
  }

  /**
   * Marks the current stream layout; readVersion compares the leading long in the stream against
   * this value.
   */
  public static final long EXTERNALIZATION_VERSION_UID = -5233559674472269582L;
    
  /**
   * Writes to the persistent store by column name. readExternal(PersistentRetrieveIfc) uses the
   * same names, types and boolean flags, so both methods must be edited together.
   */
  @Override
  public void writeExternal( wt.pds.PersistentStoreIfc output ) throws java.sql.SQLException, wt.pom.DatastoreException
  {
        super.writeExternal( output );
        output.writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
        output.writeObject("instanceOfReference", instanceOfReference, wt.fc.ObjectReference.class, true);
        output.setString("lotNumber", lotNumber );
        output.writeObject("mfgCageCode", mfgCageCode, wt.org.WTPrincipalReference.class, false);
        output.setString("serialNumber", serialNumber );
        output.setString("series", series );
  }
    
  /**
   * Restores each column written by the store writer. The current field value is passed as the
   * second argument of each readObject call.
   */
  @Override
  public void readExternal( wt.pds.PersistentRetrieveIfc input ) throws java.sql.SQLException, wt.pom.DatastoreException
  {
      super.readExternal( input );
      containerReference = (wt.inf.container.WTContainerRef)input.readObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
      instanceOfReference = (wt.fc.ObjectReference)input.readObject("instanceOfReference", instanceOfReference, wt.fc.ObjectReference.class, true);
      lotNumber = (String)input.getString("lotNumber");
      mfgCageCode = (wt.org.WTPrincipalReference)input.readObject("mfgCageCode", mfgCageCode, wt.org.WTPrincipalReference.class, false);
      serialNumber = (String)input.getString("serialNumber");
      series = (String)input.getString("series");
  }

  /**
   * When rsc is true the caller has already read the superclass state, so only this class's six
   * fields are read. It always returns true.
   */
  boolean readVersion_5233559674472269582L( java.io.ObjectInput input, long version, boolean rsc ) throws java.io.IOException, ClassNotFoundException 
  {
      if (!rsc) super.readExternal( input );
      containerReference = (WTContainerRef)input.readObject();
      instanceOfReference = (ObjectReference)input.readObject();
      lotNumber = ( (String)input.readObject() );
      mfgCageCode = (WTPrincipalReference)input.readObject();
      serialNumber = ( (String)input.readObject() );
      series = ( (String)input.readObject() );
      
      return true;
  }
  
  /**
   * A stream tagged with the current version is read directly. Any other version goes to
   * readOldVersion, which as written here throws InvalidClassException.
   */
  protected boolean readVersion( WTProductInstanceMaster self, java.io.ObjectInput input, long version, boolean rOO, boolean rSC ) throws java.io.IOException, ClassNotFoundException 
  {
      long startVersion = version;
      if (version == EXTERNALIZATION_VERSION_UID) {
          return readVersion_5233559674472269582L( input, version, rSC);
      }
      
      if (startVersion == EXTERNALIZATION_VERSION_UID) {
          return ((WTProductInstanceMaster) this).readVersion_5233559674472269582L( input, version, rSC);
      }
      // When readOldVersion does return and the input is a PDSObjectInput, a rewrite of the stored
      // blob is requested, so the next save uses the current layout.
      boolean retVal = readOldVersion(input, version, rOO, rSC);
      if (input instanceof PDSObjectInput) {
          EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return retVal;
  }
  
  /**
   * Gives subclasses access to the superclass version reader.
   */
  protected boolean super_readVersion_WTProductInstanceMaster(wt.part._WTProductInstanceMaster self, java.io.ObjectInput input, long version, boolean rOO, boolean rSC ) throws java.io.IOException, ClassNotFoundException 
  {
      return super.readVersion(self, input, version, rOO, rSC);
  }
  
  /**
   * Rejects every unknown version. The message includes both the stream's version and the local
   * EXTERNALIZATION_VERSION_UID to show the mismatch.
   */
  boolean readOldVersion( java.io.ObjectInput input,             long version,             boolean rOO,            boolean rSC ) throws java.io.IOException, ClassNotFoundException 
  {
      throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
  }
  
  
}
