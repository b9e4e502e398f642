/*
 * Holds the stored properties of a ControlBranch, checks some of them in setters, and moves them
 * in and out of two kinds of storage. Each checked setter calls its package-private validator
 * first and assigns only if no WTPropertyVetoException is thrown, so a rejected value leaves the
 * old one in place and the veto event carries both the old and the proposed value. Java object
 * streams go through writeExternal(ObjectOutput) and readExternal(ObjectInput), which begin with a
 * version number and then write or read the fields in one fixed alphabetical order; readVersion
 * picks the reader for that number. Named columns go through the PersistentStoreIfc and
 * PersistentRetrieveIfc pair, which use each field's name as its key but leave out
 * federatableInfo.
 */
package wt.vc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.archive.ArchiveInfo;
import wt.fc.archive.ArchiveInfoHolder;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract base that holds the fields and accessors; CLASSNAME names the ControlBranch subclass,
 * and that subclass is the type this code casts to when reading streams and resolving the
 * predecessor.
 */
public abstract class _ControlBranch
    implements
        Federatable,
        ArchiveInfoHolder,
        Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.vcResource";
    /**
     * Serves as the introspection key, the toString result and the class named in veto messages
     * and version errors.
     */
    static final String CLASSNAME = ControlBranch.class.getName();
    public static final String BRANCH_POINT_UFID = "branchPointUfid";
    /**
     * Cached stored-length limit for branchPointUfid, shared by all instances because it is
     * static; -1 means not yet fetched, and any value below 1 makes the next validation query
     * introspection again.
     */
    static int BRANCH_POINT_UFID_UPPER_LIMIT = -1;
    String branchPointUfid;
    public static final String VERSION_ID = "versionId";

    protected String getBranchPointUfid()
    {
        return branchPointUfid;
    }

    protected void setBranchPointUfid( String branchPointUfid )
        throws WTPropertyVetoException
    {
        branchPointUfidValidate( branchPointUfid );
        this.branchPointUfid = branchPointUfid;
    }

    void branchPointUfidValidate( String branchPointUfid )
        throws WTPropertyVetoException
    {
        // The stored length limit is looked up once from introspection
        if( BRANCH_POINT_UFID_UPPER_LIMIT < 1 )
        {
            try
            {
                // Reads the UpperLimit value attached to the branchPointUfid property descriptor
                // and casts it to Integer.
                ClassInfo ci = WTIntrospector.getClassInfo( CLASSNAME );
                PropertyDescriptor pd = ci
                    .getPropertyDescriptor( "branchPointUfid" );
                Object value = pd.getValue( "UpperLimit" );
                BRANCH_POINT_UFID_UPPER_LIMIT = ( (Integer) value )
                    .intValue();
            }
            catch( WTIntrospectionException e )
            {
                // If the class info cannot be introspected, the limit falls back to 4000, and that
                // value is cached exactly like a fetched one, so introspection is not retried.
                BRANCH_POINT_UFID_UPPER_LIMIT = 4000;
            }
        }
        // Null passes without a length check, so setBranchPointUfid(null) always clears the field.
        if( branchPointUfid != null )
        {
            // PersistenceHelper.checkStoredLength decides whether the value fits under the cached
            // limit; toString on a String returns the same string, so the value is checked as
            // given.
            if( !PersistenceHelper.checkStoredLength( branchPointUfid
                .toString(), BRANCH_POINT_UFID_UPPER_LIMIT, true ) )
            {
                // The message reports the smaller of the cached limit and DB_MAX_SQL_STRING_SIZE /
                // DB_MAX_BYTES_PER_CHAR; for example, with a limit of 4000 and a quotient of 1000,
                // the reported maximum would be 1000.
                throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "20",
                    new Object[] {
                        new PropertyDisplayName( CLASSNAME,
                            "branchPointUfid" ),
                        String.valueOf( Math
                            .min(
                                BRANCH_POINT_UFID_UPPER_LIMIT,
                                PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                    / PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) },
                    new PropertyChangeEvent( this, "branchPointUfid",
                        this.branchPointUfid, branchPointUfid ) );
            }
        }
    }

    static int VERSION_ID_UPPER_LIMIT = -1;
    String versionId;

    public static final String ONE_OFF_VERSION_ID = "oneOffVersionId";
    static int ONE_OFF_VERSION_ID_UPPER_LIMIT = -1;
    String oneOffVersionId;
    public static final String VIEW_ID = "viewId";
    /**
     * viewId and sessionOwner are plain longs with no setters in this class; both storage paths
     * carry them with writeLong/readLong or setLong/getLong.
     */
    long viewId;
    public static final String VARIATION1 = "variation1";
    static int VARIATION1_UPPER_LIMIT = -1;
    String variation1;
    public static final String VARIATION2 = "variation2";
    static int VARIATION2_UPPER_LIMIT = -1;
    String variation2;
    public static final String AD_HOC_STRING_IDENTIFIER = "adHocStringIdentifier";
    static int AD_HOC_STRING_IDENTIFIER_UPPER_LIMIT = -1;
    String adHocStringIdentifier;
    public static final String WIP_STATE = "wipState";
    static int WIP_STATE_UPPER_LIMIT = -1;
    String wipState;
    public static final String SESSION_OWNER = "sessionOwner";
    long sessionOwner;
    public static final String MASTER_REFERENCE = "masterReference";
    /**
     * setMasterReference refuses null, so a value assigned through it is always a real reference;
     * the field itself still starts as null.
     */
    ObjectReference masterReference;

    public ObjectReference getMasterReference()
    {
        return masterReference;
    }

    public void setMasterReference( ObjectReference masterReference )
        throws WTPropertyVetoException
    {
        masterReferenceValidate( masterReference );
        this.masterReference = masterReference;
    }

    /**
     * Only null is vetoed; a non-null reference is accepted without any check on the class it
     * points to.
     */
    void masterReferenceValidate( ObjectReference masterReference )
        throws WTPropertyVetoException
    {
        if( masterReference == null )
        {
            throw new WTPropertyVetoException( "wt.fc.fcResource", "22",
                new Object[] {
                    new PropertyDisplayName( CLASSNAME,
                        "masterReference" ) }, new PropertyChangeEvent(
                    this, "masterReference", this.masterReference,
                    masterReference ) );
        }
    }

    public static final String BRANCH_POINT = "branchPoint";
    ObjectReference branchPoint;
    public static final String MERGE_POINT = "mergePoint";
    ObjectReference mergePoint;
    public static final String PREDECESSOR = "predecessor";
    public static final String PREDECESSOR_REFERENCE = "predecessorReference";

    /**
     * Kept as a reference rather than an object; getPredecessor resolves it only when called.
     */
    ObjectReference predecessorReference;
    /**
     * Its setter refuses null; it travels through object streams but is never written to or read
     * from the column methods.
     */
    FederatableInfo federatableInfo;

    public ObjectReference getBranchPoint()
    {
        return branchPoint;
    }

    public void setBranchPoint( ObjectReference branchPoint )
        throws WTPropertyVetoException
    {
        branchPointValidate( branchPoint );
        this.branchPoint = branchPoint;
    }

    /**
     * The body is empty, so it accepts every value, null included.
     */
    void branchPointValidate( ObjectReference branchPoint )
        throws WTPropertyVetoException
    {
    }

    public ObjectReference getMergePoint()
    {
        return mergePoint;
    }

    public void setMergePoint( ObjectReference mergePoint )
        throws WTPropertyVetoException
    {
        mergePointValidate( mergePoint );
        this.mergePoint = mergePoint;
    }

    /**
     * Like branchPointValidate, it accepts every value, null included.
     */
    void mergePointValidate( ObjectReference mergePoint )
        throws WTPropertyVetoException
    {
    }

    /**
     * Resolves the target through predecessorReference.getObject() and casts it to ControlBranch;
     * returns null when no reference is set.
     */
    public ControlBranch getPredecessor()
    {
        return predecessorReference != null ? (ControlBranch) predecessorReference
            .getObject()
            : null;
    }

    public ObjectReference getPredecessorReference()
    {
        return predecessorReference;
    }

    public void setPredecessor( ControlBranch predecessor )
        throws WTPropertyVetoException, WTException
    {
        // Null clears the reference. Otherwise a new ObjectReference is built for the predecessor,
        // which can throw WTException, and that reference then passes through the same validation
        // as a direct setPredecessorReference call.
        setPredecessorReference( predecessor == null ? null : ObjectReference
            .newObjectReference( predecessor ) );
    }

    public void setPredecessorReference( ObjectReference predecessorReference )
        throws WTPropertyVetoException
    {
        predecessorReferenceValidate( predecessorReference );
        this.predecessorReference = predecessorReference;
    }

    void predecessorReferenceValidate( ObjectReference predecessorReference )
        throws WTPropertyVetoException
    {
        // Null, and references whose referenced class is unknown, both pass. Only a known class
        // that is neither ControlBranch nor a subtype is vetoed: a reference to a ControlBranch
        // subclass is accepted, while one to an unrelated class fails with message 35.
        if( predecessorReference != null
            && predecessorReference.getReferencedClass() != null
            && !( ControlBranch.class
                .isAssignableFrom( predecessorReference
                    .getReferencedClass() ) ) )
        {
            throw new WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                "35",
                new Object[] {
                    new PropertyDisplayName( CLASSNAME,
                        "predecessorReference" ), "ObjectReference" },
                new PropertyChangeEvent( this, "predecessorReference",
                    this.predecessorReference, predecessorReference ) );
        }
    }

    public FederatableInfo getFederatableInfo()
    {
        return federatableInfo;
    }

    public void setFederatableInfo( FederatableInfo federatableInfo )
        throws WTPropertyVetoException
    {
        federatableInfoValidate( federatableInfo );
        this.federatableInfo = federatableInfo;
    }

    void federatableInfoValidate( FederatableInfo federatableInfo )
        throws WTPropertyVetoException
    {
        // As with masterReference, only null is vetoed.
        if( federatableInfo == null )
        {
            throw new WTPropertyVetoException( "wt.fc.fcResource", "22",
                new Object[] {
                    new PropertyDisplayName( CLASSNAME,
                        "federatableInfo" ) }, new PropertyChangeEvent(
                    this, "federatableInfo", this.federatableInfo,
                    federatableInfo ) );
        }
    }

    /**
     * Starts as a fresh PersistInfo so a new instance has one from the outset; setPersistInfo
     * replaces it without validation, null included.
     */
    PersistInfo thePersistInfo = new PersistInfo();
    ArchiveInfo archiveInfo;
    /**
     * Written first in every object stream and compared by readVersion; changing this number means
     * streams written under the old number no longer match the current-version reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1798435314139284440l;

    public PersistInfo getPersistInfo()
    {
        return thePersistInfo;
    }

    public void setPersistInfo( PersistInfo thePersistInfo )
    {
        this.thePersistInfo = thePersistInfo;
    }

    public ArchiveInfo getArchiveInfo()
    {
        return archiveInfo;
    }

    public void setArchiveInfo( ArchiveInfo archiveInfo )
        throws WTPropertyVetoException
    {
        archiveInfoValidate( archiveInfo );
        this.archiveInfo = archiveInfo;
    }

    void archiveInfoValidate( ArchiveInfo archiveInfo )
        throws WTPropertyVetoException
    {
        // Only null is vetoed; any non-null ArchiveInfo is accepted.
        if( archiveInfo == null )
        {
            throw new WTPropertyVetoException( "wt.fc.fcResource", "22",
                new Object[] {
                    new PropertyDisplayName( CLASSNAME,
                        "archiveInfo" ) }, new PropertyChangeEvent( this,
                    "archiveInfo", this.archiveInfo, archiveInfo ) );
        }
    }

    public String toString()
    {
        // Prints CLASSNAME through getConceptualClassname, so instances print the ControlBranch
        // name unless a subclass overrides that method.
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    public String getType()
    {
        try
        {
            // If introspection fails, this falls back to the text WTStringUtilities.tail takes
            // from the class name at '.', rather than letting WTIntrospectionException propagate.
            return getClassInfo().getDisplayName();
        }
        catch( WTIntrospectionException e )
        {
            return WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }

    public boolean equals( Object obj )
    {
        // Equality and hashing are both delegated to PersistenceHelper, which keeps the two
        // consistent with each other.
        return PersistenceHelper.equals( this, obj );
    }

    public int hashCode()
    {
        return PersistenceHelper.hashCode( this );
    }

    public void writeExternal( ObjectOutput output )
        throws IOException
    {
        // The version number comes first so the reader can choose a layout before it touches any
        // field. The 15 fields follow in alphabetical order, with writeLong for sessionOwner and
        // viewId and writeObject for the rest. readVersion1798435314139284440L must read them in
        // exactly this order and with matching types, so a non-PDS stream holds one long plus 16
        // values and a PDS stream holds one long plus 15.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        output.writeObject( adHocStringIdentifier );
        output.writeObject( archiveInfo );
        output.writeObject( branchPoint );
        output.writeObject( branchPointUfid );
        output.writeObject( masterReference );
        output.writeObject( mergePoint );
        output.writeObject( oneOffVersionId );
        output.writeObject( predecessorReference );
        output.writeLong( sessionOwner );
        output.writeObject( thePersistInfo );
        output.writeObject( variation1 );
        output.writeObject( variation2 );
        output.writeObject( versionId );
        output.writeLong( viewId );
        output.writeObject( wipState );
        // federatableInfo is left out of PDS streams
        if( !( output instanceof PDSObjectOutput ) )
            output.writeObject( federatableInfo );
    }

    public void readExternal( ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // Passes false for both v1 and newObject. The cast to ControlBranch is needed because
        // readVersion takes a ControlBranch parameter.
        readVersion( (ControlBranch) this, input, version, false, false );
    }

    public void writeExternal( PersistentStoreIfc output )
        throws SQLException, DatastoreException
    {
        // Each field is stored under a key equal to its own name, and
        // readExternal(PersistentRetrieveIfc) must use the same keys. No version number is written
        // on this path.
        output.setString( "adHocStringIdentifier", adHocStringIdentifier );
        output.writeObject( "archiveInfo", archiveInfo, ArchiveInfo.class,
            true );
        output.writeObject( "branchPoint", branchPoint, ObjectReference.class,
            true );
        output.setString( "branchPointUfid", branchPointUfid );
        output.writeObject( "masterReference", masterReference,
            ObjectReference.class, true );
        output.writeObject( "mergePoint", mergePoint, ObjectReference.class,
            true );
        output.setString( "oneOffVersionId", oneOffVersionId );
        output.writeObject( "predecessorReference", predecessorReference,
            ObjectReference.class, true );
        output.setLong( "sessionOwner", sessionOwner );
        output.writeObject( "thePersistInfo", thePersistInfo,
            PersistInfo.class, true );
        output.setString( "variation1", variation1 );
        output.setString( "variation2", variation2 );
        output.setString( "versionId", versionId );
        output.setLong( "viewId", viewId );
        output.setString( "wipState", wipState );
    }

    public void readExternal( PersistentRetrieveIfc input )
        throws SQLException, DatastoreException
    {
        // Mirrors writeExternal(PersistentStoreIfc) key by key; each readObject call receives the
        // field's current value as its second argument.
        adHocStringIdentifier = input.getString( "adHocStringIdentifier" );
        archiveInfo = (ArchiveInfo) input.readObject( "archiveInfo",
            archiveInfo, ArchiveInfo.class, true );
        branchPoint = (ObjectReference) input.readObject( "branchPoint",
            branchPoint, ObjectReference.class, true );
        branchPointUfid = input.getString( "branchPointUfid" );
        masterReference = (ObjectReference) input.readObject(
            "masterReference", masterReference, ObjectReference.class, true );
        mergePoint = (ObjectReference) input.readObject( "mergePoint",
            mergePoint, ObjectReference.class, true );
        oneOffVersionId = input.getString( "oneOffVersionId" );
        predecessorReference = (ObjectReference) input.readObject(
            "predecessorReference", predecessorReference,
            ObjectReference.class, true );
        sessionOwner = input.getLong( "sessionOwner" );
        thePersistInfo = (PersistInfo) input.readObject( "thePersistInfo",
            thePersistInfo, PersistInfo.class, true );
        variation1 = input.getString( "variation1" );
        variation2 = input.getString( "variation2" );
        versionId = input.getString( "versionId" );
        viewId = input.getLong( "viewId" );
        wipState = input.getString( "wipState" );
    }

    boolean readVersion1798435314139284440L( ObjectInput input, long version,
        boolean output )
        throws IOException, ClassNotFoundException
    {
        // Reads the layout written by writeExternal(ObjectOutput) under the current version, in
        // the same order and with readLong where the writer used writeLong; a change to the
        // writer's order must be repeated here.
        this.adHocStringIdentifier = (String) input.readObject();
        this.archiveInfo = (ArchiveInfo) input.readObject();
        this.branchPoint = (ObjectReference) input.readObject();
        this.branchPointUfid = (String) input.readObject();
        this.masterReference = (ObjectReference) input.readObject();
        this.mergePoint = (ObjectReference) input.readObject();
        this.oneOffVersionId = (String) input.readObject();
        this.predecessorReference = (ObjectReference) input.readObject();
        this.sessionOwner = input.readLong();
        this.thePersistInfo = (PersistInfo) input.readObject();
        this.variation1 = (String) input.readObject();
        this.variation2 = (String) input.readObject();
        this.versionId = (String) input.readObject();
        this.viewId = input.readLong();
        this.wipState = (String) input.readObject();
        // Reads federatableInfo only under the same condition the writer uses, so PDS input stays
        // aligned with what was written.
        if( ! ( input instanceof PDSObjectInput ) )
            this.federatableInfo = (FederatableInfo) input.readObject();
        // Returns true in every case that finishes without an exception.
        return true;
    }

    // Dispatches on the externalization version found in the stream
    protected boolean readVersion( ControlBranch thisObj, ObjectInput input,
        long serialNumber, boolean v1, boolean newObject )
        throws IOException, ClassNotFoundException
    {
        boolean v2 = true;
        // For the current version number this check returns at once, so the reading code below
        // serves only other numbers.
        if( serialNumber == 1798435314139284440l )
            return readVersion1798435314139284440L( input, serialNumber,
                newObject );
        if( serialNumber == 1798435314139284440l )
            return ( (ControlBranch) this ).readVersion1798435314139284440L( input,
                serialNumber, newObject );
        else if( serialNumber == 6514200649269465364l )
            return ( (ControlBranch) this ).readVersion6514200649269465364L( input,
                serialNumber, newObject );
        // A number that none of the checks above handle reaches readOldVersion; as defined here,
        // that method throws InvalidClassException naming both version numbers.
        if( serialNumber != EXTERNALIZATION_VERSION_UID )
        {
            v2 = readOldVersion( input, serialNumber, v1, newObject );
            if( input instanceof PDSObjectInput )
            {
                // For PDS input, a successful read of another layout requests, through
                // EvolvableHelper, a rewrite of the evolved blobbed object.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return v2;
    }

    boolean readOldVersion( ObjectInput input, long serialNumber, boolean v1,
        boolean newObject )
        throws IOException, ClassNotFoundException
    {
        // For example, a stream tagged 5 fails with "stream classdesc externalizationVersionUID=5
        // local class externalizationVersionUID=1798435314139284440".
        throw new InvalidClassException(
            CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID="
                + serialNumber
                + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID );
    }
}
