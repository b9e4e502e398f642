/*
 * Holds the versioned, foldered, lockable and content-bearing state of a workflow process
 * template, and moves that state to and from streams and the persistent store. Each property
 * setter runs a package-private validate hook first, and the hooks veto null for creator,
 * iteration info, lock, format and the master reference. Derived getters reach through those
 * fields and return null, false or 0 when a link in the chain is missing. Name and enabled state
 * are read from the referenced master, so they resolve only once a master reference is set. Stream
 * writing puts a version number, then the parent's state, then fields in a fixed order that
 * readVersion5875006597370921870L reads back in the same order.
 */
package wt.workflow.definer;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.FormatContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.folder.CabinetReference;
import wt.folder.FolderingInfo;
import wt.folder.IteratedFoldered;
import wt.folder.SubFolderReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lock;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;

/**
 * The casts to WfProcessTemplate in readExternal and readVersion assume the runtime object is a
 * WfProcessTemplate.
 */
public abstract class _WfProcessTemplate extends WfContainerTemplate implements Ownable, WfProcessDefinition, IteratedFoldered, Workable, ContentHolder, FormatContentHolder, Externalizable 
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.workflow.definer.definerResource";

    /**
     * Names WfProcessTemplate rather than this base, so introspection lookups and veto messages
     * report that class.
     */
    static final String CLASSNAME = WfProcessTemplate.class.getName() ;

    public static final String OVERVIEW_INDEX = "overviewIndex";
    
    /**
     * Goes to both streams and the persistent store; the store keeps it inline under a paired blob
     * name.
     */
    Hashtable overviewIndex ;

    public static final String OVERVIEW_ACTION = "overviewAction";
    
    /**
     * Travels only through streams that are not PDSObjectOutput; the persistent-store write and
     * read skip it.
     */
    Hashtable overviewAction ;

    public static final String CREATOR = "creator";
    
    WTPrincipalReference creator ;

    /**
     * A path through the master, which matches where getName actually reads the value.
     */
    public static final String NAME = "master>name";

    public static final String ENABLED = "master>enabled" ;

    WfProcessTemplateMasterReference masterReference ;

    Ownership ownership ;

    ControlBranch controlBranch ;

    IterationInfo iterationInfo ;

    FolderingInfo folderingInfo ;

    CheckoutInfo checkoutInfo ;

    Lock lock ;

    /**
     * Like controlBranch, hasContents, httpVector, operation and primary, this is written only to
     * non-PDS streams and never by the persistent-store writer.
     */
    Vector contentVector ;

    boolean hasContents ;

    wt.content.HttpContentOperation operation ;

    Vector httpVector ;

    ContentItem primary ;

    DataFormatReference format ;
    
    
    public WTPrincipalReference getCreator ()
    {
        return creator;
    }

    public void setCreator (WTPrincipalReference creator)
        throws WTPropertyVetoException
    {
        // Validation runs before assignment, so a vetoed value leaves the previous creator in
        // place.
        creatorValidate ( creator ) ;
        this.creator = creator;
    }

    void creatorValidate (WTPrincipalReference creator)
        throws WTPropertyVetoException
    {
        if (creator == null) {
            // The event carries the current creator as the old value and the rejected null as the
            // new value.
            throw new WTPropertyVetoException ("wt.fc.fcResource","22",
                 new Object[]{new PropertyDisplayName( CLASSNAME, "creator" )},
                 new PropertyChangeEvent (this,"creator",this.creator,creator));
        }
    }
    

    /**
     * With no master reference, getMaster returns null and the call throws NullPointerException,
     * which is turned into a null result.
     */
    public String getName ()
    {
    	try {
    		return ((WfProcessTemplateMaster)getMaster()).getName();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public void setName (String name)	
    {
        // Hands the name to the parent class; unlike getName, it does not go through the master
        // here.
        super.setName ( name ) ;
    }

    /**
     * A missing master reads as disabled.
     */
    public boolean isEnabled ()
    {
    	try {
    		return ((WfProcessTemplateMaster)getMaster()).isEnabled();
    	}
    	catch (NullPointerException ex) {
    		return false;
    	}
    }

    /**
     * Requires a master reference: with none, getMaster returns null and the call throws
     * NullPointerException to the caller.
     */
    public void setEnabled (boolean enabled)
    {
    	((WfProcessTemplateMaster)getMaster()).setEnabled(enabled);
    }

    public Mastered getMaster ()
    {
        // Resolves the reference on every call; the result is null only when no reference is held.
        return (masterReference != null)? (Mastered) masterReference.getObject() : null ;
    }
    
    public ObjectReference getMasterReference ()
    {
        return masterReference;
    }

    /**
     * Wraps the master in a new typed reference before validation. A null master passes null on,
     * and the validation then vetoes it. A Mastered that is not a WfProcessTemplateMaster fails
     * the cast with ClassCastException.
     */
    public void setMaster (Mastered master)
        throws WTPropertyVetoException, WTException
    {
        setMasterReference((master == null)? null :
             WfProcessTemplateMasterReference.newWfProcessTemplateMasterReference( ( WfProcessTemplateMaster )master));
    }

    public void setMasterReference (ObjectReference masterReference)
        throws WTPropertyVetoException
    {
        masterReferenceValidate(masterReference);
        // The argument must already be a WfProcessTemplateMasterReference for this cast to
        // succeed.
        this.masterReference = (WfProcessTemplateMasterReference) masterReference;
    }

    void masterReferenceValidate (ObjectReference masterReference)
        throws WTPropertyVetoException
    {
        // Rejects null, or a reference that reports no class, before the type test.
        if ((masterReference==null)||(masterReference.getReferencedClass()==null)) {
            throw new WTPropertyVetoException ("wt.introspection.introspectionResource","22",
                  new Object[]{new PropertyDisplayName(CLASSNAME,"masterReference")},
                  new PropertyChangeEvent(this,"masterReference",this.masterReference,this.masterReference));
        }
        // At this point the reference and its class are known to be non-null, so only
        // assignability to Mastered decides between returning and the type veto.
        if ((masterReference != null) && (masterReference.getReferencedClass()!= null) &&
            (Mastered.class.isAssignableFrom(masterReference.getReferencedClass()))) {
            return;
        }
        else {
            throw new WTPropertyVetoException ("wt.introspection.introspectionResource","35",
                  new Object[]{new PropertyDisplayName(CLASSNAME,"masterReference"),
                  "WfProcessTemplateMasterReference"},
                   new PropertyChangeEvent(this,"masterReference",this.masterReference,this.masterReference));
        }
    }

    public Ownership getOwnership ()
    {
        return ownership ;
    }

    /**
     * Has no validate hook, so null is accepted.
     */
    public void setOwnership (Ownership ownership)
    {
        this.ownership = ownership ;
    }
    
    public ControlBranch getControlBranch ()
    {
        return controlBranch ;
    }

    public void setControlBranch (ControlBranch controlBranch)
        throws WTPropertyVetoException
    {
        controlBranchValidate(controlBranch);
        this.controlBranch = controlBranch ;
    }

    /**
     * Empty hook: any control branch, null included, is accepted.
     */
    void controlBranchValidate (ControlBranch controlBranch)
        throws WTPropertyVetoException
    {
    }

    public IterationInfo getIterationInfo ()
    {
        return iterationInfo ;
    }

    public void setIterationInfo (IterationInfo iterationInfo)
        throws WTPropertyVetoException
    {
        iterationInfoValidate (iterationInfo);
        this.iterationInfo = iterationInfo ;
    }

    void iterationInfoValidate (IterationInfo iterationInfo)
        throws WTPropertyVetoException
    {
        // Many getters below read through iterationInfo. Vetoing null here keeps them off their
        // fallback values after a set, although a freshly built or deserialized object can still
        // hold null.
        if ( iterationInfo == null ) {
            throw new WTPropertyVetoException ("wt.fc.fcResource","22",
                  new Object[]{new PropertyDisplayName(CLASSNAME,"iterationInfo")},
                  new PropertyChangeEvent(this,"iterationInfo",this.iterationInfo,iterationInfo));
        }
    }

    /**
     * Each getter of this kind dereferences a chain and turns a NullPointerException from any
     * missing link into null, or into false or 0 for primitives.
     */
    public String getIterationNote ()
    {
    	try {
    		return getIterationInfo().getNote();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getCreatorEMail ()
    {
    	try {
    		return getCreator().getEMail();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getCreatorName ()
    {
    	try {
    		return getCreator().getName();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getCreatorFullName ()
    {
    	try {
    		return getCreator().getFullName();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    /**
     * The modifier is read from the iteration info, whereas the creator is a field of its own.
     */
    public WTPrincipalReference getModifier ()
    {
    	try {
    		return getIterationInfo().getModifier();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getModifierEMail ()
    {
    	try {
    		return getIterationInfo().getModifier().getEMail();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getModifierName ()
    {
    	try {
    		return getIterationInfo().getModifier().getName();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getModifierFullName ()
    {
    	try {
    		return getIterationInfo().getModifier().getFullName();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public IterationIdentifier getIterationIdentifier ()
    {
    	try {
    		return getIterationInfo().getIdentifier();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    /**
     * Returns 0 when iteration info is missing, and callers cannot tell that apart from a real
     * branch id of 0.
     */
    public long getBranchIdentifier ()
    {
    	try {
    		return getIterationInfo().getBranchId();
    	}
    	catch (NullPointerException ex) {
    		return 0;
    	}
    }

    /**
     * Missing iteration info reads as not latest.
     */
    public boolean isLatestIteration ()
    {
    	try {
    		return getIterationInfo().isLatest();
    	}
    	catch (NullPointerException ex) {
    		return false;
    	}
    }

    public FolderingInfo getFolderingInfo ()
    {
        return folderingInfo ;
    }

    public void setFolderingInfo (FolderingInfo folderingInfo)
    {
        // Not validated; a null foldering info makes the cabinet and parent folder getters return
        // null.
        this.folderingInfo = folderingInfo ;
    }
    
    public String getCabinetName ()
    {
    	try {
    		// A missing foldering info and a missing cabinet both yield null.
    		return getFolderingInfo().getCabinet().getName();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public CabinetReference getCabinet ()
    {
    	try {
    		return getFolderingInfo().getCabinet();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public SubFolderReference getParentFolder ()
    {
    	try {
    		return getFolderingInfo().getParentFolder();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public CheckoutInfo getCheckoutInfo ()
    {
        return checkoutInfo;
    }

    public void setCheckoutInfo (CheckoutInfo checkoutInfo)
        throws WTPropertyVetoException
    {
        checkoutInfoValidate (checkoutInfo);
        this.checkoutInfo = checkoutInfo;
    }

    /**
     * Empty hook, so checkout info may be null.
     */
    void checkoutInfoValidate (CheckoutInfo checkoutInfo)
        throws WTPropertyVetoException
    {
    }

    public Lock getLock ()
    {
        return lock;
    }

    public void setLock (Lock lock)
        throws WTPropertyVetoException
    {
        lockValidate ( lock ) ;
        this.lock = lock;
    }

    void lockValidate (Lock lock)
        throws WTPropertyVetoException
    {
        // Null is vetoed, yet isLocked and the locker getters still guard against a null lock left
        // from construction or deserialization.
        if (lock == null) {
            throw new WTPropertyVetoException ("wt.fc.fcResource","22",
                 new Object[]{new PropertyDisplayName( CLASSNAME, "lock" )},
                 new PropertyChangeEvent (this,"lock",this.lock,lock));
        }
    }

    /**
     * Reports the lock's seized flag; no lock reads as unlocked.
     */
    public boolean isLocked ()
    {
    	try {
    		return getLock().isSeized();
    	}
    	catch (NullPointerException ex) {
    		return false;
    	}
    }

    public Timestamp getLockDate ()
    {
    	try {
    		return getLock().getDate();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getLockNote ()
    {
    	try {
    		return getLock().getNote();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public WTPrincipalReference getLocker ()
    {
    	try {
    		return getLock().getLocker();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getLockerEMail ()
    {
    	// Returns null when either the lock or its locker is missing.
    	try {
    		return getLock().getLocker().getEMail();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getLockerName ()
    {
    	try {
    		return getLock().getLocker().getName();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    public String getLockerFullName ()
    {
    	try {
    		return getLock().getLocker().getFullName();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    /**
     * Returns the held vector itself, so changes the caller makes to it show up in this object.
     */
    public Vector getContentVector ()
    {
        return contentVector ;
    }

    public void setContentVector (Vector contentVector)
        throws WTPropertyVetoException
    {
        contentVectorValidate (contentVector);
        this.contentVector = contentVector ;
    }

    void contentVectorValidate (Vector contentVector)
        throws WTPropertyVetoException
    {
    }

    /**
     * A stored flag that is set independently; nothing here derives it from contentVector.
     */
    public boolean isHasContents ()
    {
        return hasContents ;
    }

    public void setHasContents (boolean hasContents)
        throws WTPropertyVetoException
    {
        hasContentsValidate (hasContents);
        this.hasContents = hasContents ;
    }

    void hasContentsValidate (boolean hasContents)
        throws WTPropertyVetoException
    {
    }

    public wt.content.HttpContentOperation getOperation ()
    {
        return operation ;
    }

    public void setOperation (wt.content.HttpContentOperation operation)
        throws WTPropertyVetoException
    {
        operationValidate (operation);
        this.operation = operation ;
    }

    void operationValidate (wt.content.HttpContentOperation operation)
        throws WTPropertyVetoException
    {
    }

    public Vector getHttpVector ()
    {
        return httpVector ;
    }

    public void setHttpVector (Vector httpVector)
        throws WTPropertyVetoException
    {
        httpVectorValidate (httpVector);
        this.httpVector = httpVector ;
    }

    void httpVectorValidate (Vector httpVector)
        throws WTPropertyVetoException
    {
    }

    public ContentItem getPrimary ()
    {
        return primary ;
    }

    public void setPrimary (ContentItem primary)
        throws WTPropertyVetoException
    {
        primaryValidate (primary);
        this.primary = primary ;
    }

    void primaryValidate (ContentItem primary)
        throws WTPropertyVetoException
    {
    }

    public DataFormatReference getFormat ()
    {
        return format;
    }

    public void setFormat (DataFormatReference format)
        throws WTPropertyVetoException
    {
        formatValidate ( format ) ;
        this.format = format;
    }

    void formatValidate (DataFormatReference format)
        throws WTPropertyVetoException
    {
        if (format == null) {
            // Null format is vetoed, with the current format as the old value in the event.
            throw new WTPropertyVetoException ("wt.fc.fcResource","22",
                 new Object[]{new PropertyDisplayName( CLASSNAME, "format" )},
                 new PropertyChangeEvent (this,"format",this.format,format));
        }
    }

    /**
     * Null when no format reference is held.
     */
    public String getFormatName ()
    {
    	try {
    		return getFormat().getFormatName();
    	}
    	catch (NullPointerException ex) {
    		return null;
    	}
    }

    /**
     * Returns the WfProcessTemplate name even for a subclass unless the subclass overrides this
     * method.
     */
    public String getConceptualClassname ()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo ()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo (getConceptualClassname());
    }

    /**
     * When introspection fails, falls back to the last dot-separated segment of the class name:
     * wt.workflow.definer.WfProcessTemplate becomes WfProcessTemplate.
     */
    public String getType ()
    {
        try {
            return getClassInfo ().getDisplayName ();
        }
        catch (WTIntrospectionException e) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    
    
    // Externalizable protocol

    public static final long EXTERNALIZATION_VERSION_UID = 5875006597370921870L ;

    public void writeExternal( ObjectOutput output )
        throws IOException
    {
        // The version goes first so the reader can pick a matching layout before it touches any
        // field.
        output.writeLong ( EXTERNALIZATION_VERSION_UID ) ;
        // Parent state comes before this class's fields, and the reader calls super.readExternal
        // at the same point.
        super.writeExternal ( output ) ;
        // This order must match readVersion5875006597370921870L exactly; reordering a field on
        // only one side makes every later read take the wrong value.
        output.writeObject( checkoutInfo );
        output.writeObject( creator );
        output.writeObject( folderingInfo );
        output.writeObject( format );
        output.writeObject( iterationInfo );
        output.writeObject( lock );
        output.writeObject( masterReference );
        output.writeObject( overviewIndex );
        output.writeObject( ownership );
        // PDS outputs get only the fields above. The reader applies the same PDSObjectInput test
        // so that both sides stay aligned.
        if(!(output instanceof PDSObjectOutput)) {
              output.writeObject( contentVector );
              output.writeObject( controlBranch );
              output.writeBoolean( hasContents );
              output.writeObject( httpVector );
              output.writeObject( operation );
              output.writeObject( overviewAction );
              output.writeObject( primary );
        }
    }

  /**
   * Lets a subclass call the parent writeExternal directly, without the version number or the
   * fields written here.
   */
  protected void super_writeExternal_WfProcessTemplate( ObjectOutput output )
        throws IOException
    {
        super.writeExternal( output ) ;
    }
    
    /**
     * Reads the version number and then delegates; both flags start false, so the parent state is
     * read as well.
     */
    public void readExternal( ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        long readVersionUID = input.readLong ();
        readVersion( (WfProcessTemplate)this, input, readVersionUID, false, false);
    }

  protected void super_readExternal_WfProcessTemplate( ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        super.readExternal( input ) ;
    }

    /**
     * Writes each field under its property name. The fields that the stream writer sends only to
     * non-PDS outputs are not stored here at all.
     */
    public void writeExternal( PersistentStoreIfc output )
        throws SQLException, DatastoreException
    {
        super.writeExternal( output ) ;
        output.writeObject("checkoutInfo", checkoutInfo, CheckoutInfo.class,false);
        output.writeObject("creator", creator, WTPrincipalReference.class,true);
        output.writeObject("folderingInfo", folderingInfo, FolderingInfo.class,true);
        output.writeObject("format", format, DataFormatReference.class,true);
        output.writeObject("iterationInfo", iterationInfo, IterationInfo.class,true);
        output.writeObject("lock", lock, Lock.class,true);
        output.writeObject("masterReference", masterReference, WfProcessTemplateMasterReference.class,true);
        output.setInlineObject("overviewIndex", "blob$overviewIndex", overviewIndex);
        output.writeObject("ownership", ownership, Ownership.class,true);
    }

  public void readExternal( PersistentRetrieveIfc input )
        throws SQLException, DatastoreException
    {
        // Mirrors the store writer field for field. overviewAction, contentVector and the other
        // stream-only fields keep whatever values they already had.
        super.readExternal( input ) ;
        checkoutInfo = (CheckoutInfo)input.readObject( "checkoutInfo", checkoutInfo, CheckoutInfo.class,false);
        creator = (WTPrincipalReference)input.readObject( "creator", creator, WTPrincipalReference.class,true);
        folderingInfo = (FolderingInfo)input.readObject( "folderingInfo", folderingInfo, FolderingInfo.class,true);
        format = (DataFormatReference)input.readObject( "format", format, DataFormatReference.class,true);
        iterationInfo = (IterationInfo)input.readObject( "iterationInfo", iterationInfo, IterationInfo.class,true);
        lock = (Lock)input.readObject( "lock", lock, Lock.class,true);
        masterReference = (WfProcessTemplateMasterReference)input.readObject( "masterReference", masterReference, WfProcessTemplateMasterReference.class,true);
        overviewIndex = (Hashtable)input.getInlineObject( "overviewIndex", "blob$overviewIndex");
        ownership = (Ownership)input.readObject( "ownership", ownership, Ownership.class,true);
    }
    /**
     * superAlreadyRead lets a caller that has already consumed the parent state skip reading it
     * again; the method always returns true once every read succeeds.
     */
    boolean readVersion5875006597370921870L(ObjectInput input, long readVersionUID, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
      if ( ! superAlreadyRead ) super.readExternal( input ) ;
      checkoutInfo = ( CheckoutInfo )input.readObject();
      creator = ( WTPrincipalReference )input.readObject();
      folderingInfo = ( FolderingInfo )input.readObject();
      format = ( DataFormatReference )input.readObject();
      iterationInfo = ( IterationInfo )input.readObject();
      lock = ( Lock )input.readObject();
      masterReference = ( WfProcessTemplateMasterReference )input.readObject();
      overviewIndex = ( Hashtable )input.readObject();
      ownership = ( Ownership )input.readObject();
      // Must match the writer's PDSObjectOutput test, or every later read would be shifted.
      if ( ! ( input instanceof wt.pds.PDSObjectInput ) ) {
        contentVector = ( Vector )input.readObject();
        controlBranch = ( ControlBranch )input.readObject();
        hasContents = ( boolean )input.readBoolean();
        httpVector = ( Vector )input.readObject();
        operation = ( HttpContentOperation )input.readObject();
        overviewAction = ( Hashtable )input.readObject();
        primary = ( ContentItem )input.readObject();
      }
      return true ;
    }

    /**
     * Picks a reader by version. An exact match reads the current layout; any other number goes to
     * readOldVersion.
     */
    protected boolean readVersion( WfProcessTemplate pO, ObjectInput input, long readVersionUID, boolean subclassInstance ,
        boolean superAlreadyRead )
        throws IOException, ClassNotFoundException
    {
            if (readVersionUID == EXTERNALIZATION_VERSION_UID)
                return readVersion5875006597370921870L(input, readVersionUID, superAlreadyRead);

            if (readVersionUID == EXTERNALIZATION_VERSION_UID)
                return ((WfProcessTemplate)this).readVersion5875006597370921870L(input, readVersionUID, superAlreadyRead);

            // The rewrite request for PDS input runs only if readOldVersion returns instead of
            // throwing.
            boolean readOldVersion = readOldVersion(input, readVersionUID, subclassInstance, superAlreadyRead);
            if (input instanceof PDSObjectInput) {
              EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }

            return readOldVersion;
    }

  /**
   * Gives subclasses access to the parent class's readVersion.
   */
  protected boolean super_readVersion_WfProcessTemplate( _WfProcessTemplate pO, ObjectInput input, long readVersionUID , boolean subclassInstance ,
        boolean superAlreadyRead )
        throws IOException, ClassNotFoundException
    {
        return super.readVersion( pO, input, readVersionUID, subclassInstance, superAlreadyRead ) ;
    }

    boolean readOldVersion(ObjectInput input, long readVersionUID, boolean subclassInstance, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
        // Rejects any unknown version, naming both numbers, so a stream with another layout fails
        // instead of being misread.
        throw new InvalidClassException( CLASSNAME 
                                 , "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID 
                                     + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID 
                               );
    }
}
