/*
 * Adds two string attributes, parentProcess and subProcess, to BACDeleteRecord, checking each
 * against a length limit when it is set and carrying both through Java externalization and the
 * persistent store. Each setter first calls its validate method, which looks up the limit once and
 * then either accepts the value or throws a veto. Stream output writes a version number, then the
 * superclass state, then the two strings; readExternal reads that number and hands off to
 * readVersion, which accepts only the current one. CLASSNAME and the casts in readExternal use the
 * subclass BACWFProxyTemplateDeleteRecord.
 */
package wt.workflow.definer.bac;

import com.ptc.windchill.bac.BACDeleteRecord;

import java.io.Externalizable;

public abstract class _BACWFProxyTemplateDeleteRecord extends BACDeleteRecord implements Externalizable {

     static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.definer.bac.bacResource";
    static final String CLASSNAME = BACWFProxyTemplateDeleteRecord.class.getName();
    
    
    /** 
         	
* Attribute key identifying the value of parentProcess
**/
    public static final String PARENT_PROCESS = "parentProcess";
    /**
     * A value of -1 means the limit has not been looked up yet; the field is static, so every
     * instance shares the limit once it is resolved.
     */
    static int PARENT_PROCESS_UPPER_LIMIT = -1;
    	String parentProcess;
    /** Returns the value of parentProcess **/
    public String getParentProcess()
    {
        return parentProcess;
    }
    /** Sets the value of parentProcess **/
    public void setParentProcess( String newValue )
        throws wt.util.WTPropertyVetoException
    {
        // Validation runs before the assignment, so a rejected value throws and leaves the
        // previous parentProcess unchanged.
        parentProcessValidate( newValue );
        this.parentProcess = newValue;
    }
    void parentProcessValidate( String newValue )
        throws wt.util.WTPropertyVetoException
    {
        // The limit is read from the introspection property "UpperLimit" only while it is below 1;
        // if introspection throws, 200 is used instead.
        if ( PARENT_PROCESS_UPPER_LIMIT < 1 )
        {
            try
            {
                PARENT_PROCESS_UPPER_LIMIT = ((Integer)((wt.introspection.ClassInfo)wt.introspection.WTIntrospector.getClassInfo( CLASSNAME )).getPropertyDescriptor( PARENT_PROCESS ).getValue( "UpperLimit" )).intValue();
            }
            catch ( wt.introspection.WTIntrospectionException e ) { PARENT_PROCESS_UPPER_LIMIT = 200; }
        }
        // Null always passes; otherwise checkStoredLength decides. On rejection the message
        // reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE/DB_MAX_BYTES_PER_CHAR, so
        // with a limit of 200 and a larger quotient, it reports 200.
        if ( (newValue == null) || (wt.fc.PersistenceHelper.checkStoredLength( newValue.toString(), PARENT_PROCESS_UPPER_LIMIT, true ))  )
          ;
        else
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "20", new Object[] {new wt.introspection.PropertyDisplayName( CLASSNAME, PARENT_PROCESS ), String.valueOf(Math.min( PARENT_PROCESS_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR ))},
            new java.beans.PropertyChangeEvent( this, PARENT_PROCESS, parentProcess, newValue ) );
    }

    
    /** 
         	
* Attribute key identifying the value of subProcess
**/
    public static final String SUB_PROCESS = "subProcess";
    static int SUB_PROCESS_UPPER_LIMIT = -1;
    	String subProcess;
    /**
     * Written first by writeExternal and compared by readVersion; changing this value makes
     * streams written with the old value fail to read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -2427711229343153932L;
    /** Returns the value of subProcess **/
    public String getSubProcess()
    {
        return subProcess;
    }
    /** Sets the value of subProcess **/
    public void setSubProcess( String newValue )
        throws wt.util.WTPropertyVetoException
    {
        // As with parentProcess, a vetoed value leaves subProcess unchanged.
        subProcessValidate( newValue );
        this.subProcess = newValue;
    }
    void subProcessValidate( String newValue )
        throws wt.util.WTPropertyVetoException
    {
        // Looked up the same way as the parentProcess limit, with its own static field and the
        // same fallback of 200.
        if ( SUB_PROCESS_UPPER_LIMIT < 1 )
        {
            try
            {
                SUB_PROCESS_UPPER_LIMIT = ((Integer)((wt.introspection.ClassInfo)wt.introspection.WTIntrospector.getClassInfo( CLASSNAME )).getPropertyDescriptor( SUB_PROCESS ).getValue( "UpperLimit" )).intValue();
            }
            catch ( wt.introspection.WTIntrospectionException e ) { SUB_PROCESS_UPPER_LIMIT = 200; }
        }
        if ( (newValue == null) || (wt.fc.PersistenceHelper.checkStoredLength( newValue.toString(), SUB_PROCESS_UPPER_LIMIT, true ))  )
          ;
        else
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "20", new Object[] {new wt.introspection.PropertyDisplayName( CLASSNAME, SUB_PROCESS ), String.valueOf(Math.min( SUB_PROCESS_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR ))},
            new java.beans.PropertyChangeEvent( this, SUB_PROCESS, subProcess, newValue ) );
    }


       public String getConceptualClassname() { return CLASSNAME; }
    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException
    {
        return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
    }     
    /**
     * If introspection fails, the display name falls back to the part of the class name after the
     * '.'.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch ( wt.introspection.WTIntrospectionException e )
        {
            return wt.util.WTStringUtilities.tail( getConceptualClassname(),  '.' );
        }
    }


    /**
     * The order here (version, superclass state, parentProcess, subProcess) must match the reads
     * in readVersion and the version-specific reader.
     */
    public void writeExternal( java.io.ObjectOutput output )
        throws java.io.IOException
    {
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    output.writeObject(parentProcess); 
    output.writeObject(subProcess); 
    }

    protected void super_writeExternal_BACWFProxyTemplateDeleteRecord(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        super.writeExternal( output );
    }

    /**
     * The version number must be read before anything else, because readVersion uses it to pick
     * the reader for the rest of the stream.
     */
    public void readExternal( java.io.ObjectInput input )
        throws java.io.IOException, ClassNotFoundException
    {      
        long readSerialVersionUID = input.readLong();
        readVersion( (BACWFProxyTemplateDeleteRecord)this, input, readSerialVersionUID, false, false );
    }

    protected void super_readExternal_BACWFProxyTemplateDeleteRecord(java.io.ObjectInput input)
        throws java.io.IOException, ClassNotFoundException
    {
        super.readExternal( input );
    }

    /**
     * Columns are written by name; readExternal(PersistentRetrieveIfc) reads the same names back
     * and assigns them without running validation.
     */
    public void writeExternal(wt.pds.PersistentStoreIfc stmt) 
         throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.writeExternal( stmt );
         stmt.setString("parentProcess", parentProcess); 
         stmt.setString("subProcess", subProcess); 
    }

    public void readExternal(wt.pds.PersistentRetrieveIfc stmt) 
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal( stmt );
         parentProcess =  stmt.getString("parentProcess"); 
         subProcess =  stmt.getString("subProcess"); 
    }

    /**
     * When passThrough is true the superclass state is not read here, because the caller has
     * already consumed it.
     */
    boolean readVersion_2427711229343153932L( java.io.ObjectInput input, long readSerialVersionUID, boolean passThrough )
       throws java.io.IOException, ClassNotFoundException
    {
        if (!passThrough) super.readExternal( input );
        parentProcess  = (String)input.readObject(); 
        subProcess  = (String)input.readObject(); 
        return true;
    }
    
    /**
     * Only the current version number is read directly; for any other number readOldVersion
     * decides what happens.
     */
    protected boolean readVersion(BACWFProxyTemplateDeleteRecord container, java.io.ObjectInput input, long readSerialVersionUID, boolean callHasMoreContent, boolean passThrough )
        throws java.io.IOException, ClassNotFoundException
    {
        int expectedSuperVersionID=1;
        if ( readSerialVersionUID == EXTERNALIZATION_VERSION_UID )
        {
                return readVersion_2427711229343153932L(  input,  readSerialVersionUID, passThrough );
        }
        boolean callSuper = readOldVersion(input,readSerialVersionUID, callHasMoreContent, passThrough);
        // If readOldVersion returns and the input comes from the persistent store, a rewrite of
        // the stored object is requested.
        if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return callSuper;
    }
    protected boolean super_readVersion_BACWFProxyTemplateDeleteRecord(_BACWFProxyTemplateDeleteRecord container, java.io.ObjectInput input, long readSerialVersionUID, boolean callHasMoreContent, boolean passThrough )
        throws java.io.IOException, ClassNotFoundException
    {
        return  super.readVersion(  container,  input,  readSerialVersionUID, callHasMoreContent, passThrough );
    }
    boolean readOldVersion(java.io.ObjectInput input, long readSerialVersionUID, boolean callHasMoreContent, boolean passThrough)
       throws java.io.IOException, ClassNotFoundException
    {
        // Any stream whose version number differs from the local one is refused, and the message
        // gives both numbers.
        throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readSerialVersionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID );
    }
}
