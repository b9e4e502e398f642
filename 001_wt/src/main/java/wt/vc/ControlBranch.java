/*
 * ControlBranch is a persistable record linking an Iterated object to its master, its branch point
 * and the ControlBranch of its predecessor. It also copies identifying fields from that iteration:
 * version, one-off version, view and variations, ad hoc string, work-in-progress state and session
 * owner. newControlBranch builds one, initialize sets the references, and
 * setUntrustedBusinessFields fills the identifying columns. The read methods restore fields from
 * externalized data for two generated versions and one older format.
 */
package wt.vc;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.UUID;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.archive.ArchiveInfo;
import wt.fc.archive.ArchiveInfoHolder;
import wt.pds.PDSObjectInput;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * compositeUnique1 joins the master id with every identifying field, so two branches of one master
 * must differ in at least one of them. The CASE yields the row id only when wipState is 'wrk-p' or
 * 'to wrk-p' and null otherwise, which makes rows in those two states differ from every other row.
 */
@GenAsPersistable(
   interfaces={Federatable.class,ArchiveInfoHolder.class},
   versions={1798435314139284440L, 6514200649269465364L},
   properties={
      @GeneratedProperty(
         name="branchPointUfid",
         type=String.class,
         javaDoc="Ufid of node that is branchpoint for this version",
         accessors=@PropertyAccessors(
            getAccess=GetAccess.PROTECTED
         ),
         constraints=@PropertyConstraints(upperLimit=4000)
      ),
      @GeneratedProperty(
         name="versionId",
         type=String.class,
         accessors=@PropertyAccessors(
            getAccess=GetAccess.PRIVATE
         ),
         constraints=@PropertyConstraints(upperLimit=60)
      ),
      @GeneratedProperty(
         name="oneOffVersionId",
         type=String.class,
         accessors=@PropertyAccessors(
            getAccess=GetAccess.PRIVATE
         ),
         constraints=@PropertyConstraints(upperLimit=60)
      ),
      @GeneratedProperty(
         name="viewId",
         type=long.class,
         accessors=@PropertyAccessors(
            getAccess=GetAccess.PRIVATE
         )
      ),
      @GeneratedProperty(
         name="variation1",
         type=String.class,
         accessors=@PropertyAccessors(
            getAccess=GetAccess.PRIVATE
         ),
         constraints=@PropertyConstraints(upperLimit=30)
      ),
      @GeneratedProperty(
         name="variation2",
         type=String.class,
         accessors=@PropertyAccessors(
            getAccess=GetAccess.PRIVATE
         ),
         constraints=@PropertyConstraints(upperLimit=30)
      ),
      @GeneratedProperty(
         name="adHocStringIdentifier",
         type=String.class,
         accessors=@PropertyAccessors(
            getAccess=GetAccess.PRIVATE
         ),
         constraints=@PropertyConstraints(upperLimit=60)
      ),
      @GeneratedProperty(
         name="wipState",
         type=String.class,
         accessors=@PropertyAccessors(
            getAccess=GetAccess.PRIVATE
         ),
         constraints=@PropertyConstraints(upperLimit=30)
      ),
      @GeneratedProperty(
         name="sessionOwner",
         type=long.class,
         accessors=@PropertyAccessors(
            getAccess=GetAccess.PRIVATE
         )
      ),
      @GeneratedProperty(
         name="masterReference",
         type=ObjectReference.class,
         constraints=@PropertyConstraints(required=true),
         columnProperties=@ColumnProperties(columnName="B")
      ),
      @GeneratedProperty(
         name="branchPoint",
         type=ObjectReference.class,
         columnProperties=@ColumnProperties(columnName="C")
      ),
      @GeneratedProperty(
         name="mergePoint",
         type=ObjectReference.class,
         columnProperties=@ColumnProperties(columnName="D")
      )
   },
   foreignKeys=@GeneratedForeignKey(
      foreignKeyRole=@ForeignKeyRole(
         name="predecessor",
         type=ControlBranch.class
      ),
      myRole=@MyRole(
         name="theControlBranch",
         cardinality=Cardinality.ONE
      )
   ),
   tableProperties=@TableProperties(
      compositeIndex1="predecessorReference.key.id",
      compositeIndex2="predecessorReference.key.id+thePersistInfo.theObjectIdentifier.id",
      compositeIndex3="masterReference.key.id",
      compositeIndex7="branchPoint.key.id",
      compositeUnique1="masterReference.key.id+versionId+oneOffVersionId+viewId+variation1+variation2+UPPER(adHocStringIdentifier)+WipPK.getNormalizedWipState(wipState)+sessionOwner+ABS(CASE wipState WHEN 'wrk-p' THEN idA2A2 WHEN 'to wrk-p' THEN idA2A2 END)"
   )
)
public final class ControlBranch extends _ControlBranch {

	// These constants repeat the property names declared in the annotation above and must stay
	// spelled the same.
	static final String AD_HOC_STRING_IDENTIFIER = "adHocStringIdentifier" ;
	static final String ONE_OFF_VERSION_ID = "oneOffVersionId"; 
	static final String SESSION_OWNER ="sessionOwner";
	static final String VERSION_ID ="versionId";
	static final String VIEW_ID ="viewId";
	static final String VARIATION1 ="variation1";
	static final String VARIATION2 ="variation2";
	static final String WIP_STATE="wipState";
	
	public static final String BRANCHPOINT_FINALIZED = "$$FINALIZED$$";
	static final long serialVersionUID = 1L;
	// Stream version that readOldVersion recognizes; data written with it holds only the four
	// references, the persist info and, outside PDS input, the federatable info.
	public static final long R62_EXTERNALIZATION_VERSION_UID = -2422078733858633382L;
	
	
	// Builds the branch in memory only; nothing here stores it.
	public static ControlBranch newControlBranch(Iterated iter ) throws WTException
	{
		ControlBranch branch = new ControlBranch() ;
		branch.initialize(iter) ;
		return branch;
	}

	// Sets references in a fixed order, then the identifying fields. Property veto exceptions are
	// wrapped in WTException, so callers see one checked type.
	protected void initialize(Iterated iter) throws WTException {		

		try {
			setMasterReference(iter.getMasterReference()) ;
			// The branch point is the iteration's own predecessor reference, which is distinct
			// from the predecessor branch set below.
			setBranchPoint(iter.getIterationInfo().getPredecessor()) ;
			
			// When no predecessor iteration exists, predecessorReference stays unset, so this
			// branch has no parent branch.
			Iterated pred = VersionControlHelper.service.predecessorOf(iter) ;
			if (pred != null )
				setPredecessorReference(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ControlBranch.class, pred.getBranchIdentifier()))) ;
			setUntrustedBusinessFields(iter);
			
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e) ;
		}		
	}
	
	// Both identity and type return null for this class.
	@Override
	public String getIdentity()
	{
		return null ;
	}
	@Override
	public String getType()
	{
		return null;
	}

	// Performs no checks, so every attribute combination passes here.
	public void checkAttributes() throws InvalidAttributeException {
	}

	// Fields must be read in exactly this order, which matches how they were written.
	// federatableInfo is present only when the input is not a PDSObjectInput, so the branch must
	// match the writer's stream type.
	@Override
    boolean readVersion1798435314139284440L(ObjectInput in,
            long version, boolean roleB0RoleRead) throws IOException,
            ClassNotFoundException {
		adHocStringIdentifier = (String) in.readObject();
		archiveInfo = (ArchiveInfo) in.readObject();
		branchPoint = (ObjectReference) in.readObject();
		branchPointUfid = (String) in.readObject();
		masterReference = (ObjectReference) in.readObject();
		mergePoint = (ObjectReference) in.readObject();
		oneOffVersionId = (String) in.readObject();
		predecessorReference = (ObjectReference) in.readObject();
		sessionOwner = in.readLong();
		thePersistInfo = (PersistInfo) in.readObject();
		variation1 = (String) in.readObject();
		variation2 = (String) in.readObject();
		versionId = (String) in.readObject();
		viewId = in.readLong();
		wipState = (String) in.readObject();
		if (!(in instanceof PDSObjectInput)) {
			this.federatableInfo = (FederatableInfo) in.readObject();
		}
		return true;
	}

    // Same order as the other version except that variation1 and variation2 are absent, so those
    // fields keep whatever value they already had.
    boolean readVersion6514200649269465364L(ObjectInput in,
            long version, boolean roleB0RoleRead) throws IOException,
            ClassNotFoundException {
		adHocStringIdentifier = (String) in.readObject();
		archiveInfo = (ArchiveInfo) in.readObject();
		branchPoint = (ObjectReference) in.readObject();
		branchPointUfid = (String) in.readObject();
		masterReference = (ObjectReference) in.readObject();
		mergePoint = (ObjectReference) in.readObject();
		oneOffVersionId = (String) in.readObject();
		predecessorReference = (ObjectReference) in.readObject();
		sessionOwner = in.readLong();
		thePersistInfo = (PersistInfo) in.readObject();
		versionId = (String) in.readObject();
		viewId = in.readLong();
		wipState = (String) in.readObject();
		if (!(in instanceof PDSObjectInput)) {
			this.federatableInfo = (FederatableInfo) in.readObject();
		}
		return true;
	}

	// Only the R62 version is read. For any other version nothing is consumed and the method still
	// returns true.
	@Override
	boolean readOldVersion(ObjectInput in, long version, boolean subclassleftToRead,boolean wtobjectContentToRead)
    throws IOException, ClassNotFoundException
	{
		if (version == R62_EXTERNALIZATION_VERSION_UID)
	    {
    	    predecessorReference = (ObjectReference) in.readObject() ;
	        masterReference = (ObjectReference) in.readObject() ;
    	    branchPoint = (ObjectReference) in.readObject() ;
	        mergePoint = (ObjectReference) in.readObject() ;
    	    thePersistInfo = (wt.fc.PersistInfo)in.readObject() ;
	        if (!(in instanceof PDSObjectInput))
    	        federatableInfo = (FederatableInfo)in.readObject();
	    }
	    return true ;
    }

	// Returns the numeric id of this branch's persistent object identifier.
	public long getBranchIdentifier()
	{
		return PersistenceHelper.getObjectIdentifier(this).getId();
	}
    // Each interface check runs on its own, so a base implementing several fills several fields.
    // Fields whose interface is absent are left as they were, not cleared. needRandomVersionId
    // records whether any identifying source applied. For example, a base that is none of these
    // types gets a random versionId, so its unique key cannot match another branch of the same
    // master.
    public void setUntrustedBusinessFields(Iterated base) throws WTException {
       
	boolean needRandomVersionId = true;
    if(base instanceof Versioned)
    {
		needRandomVersionId = false;
    	versionId = ((Versioned)base).getVersionIdentifier().getVersionId();
    }
    
    if (base instanceof OneOffVersioned)
    {
    	// A one-off versioned base with a null identifier neither sets oneOffVersionId nor counts
    	// as identifying.
    	if(((OneOffVersioned)base).getOneOffVersionIdentifier() != null)
    	{
    		needRandomVersionId = false;   		 
    		oneOffVersionId = ((OneOffVersioned)base).getOneOffVersionIdentifier().getValue();
    	    
    	}
    	
    }
    	
    if (base instanceof ViewManageable)
    {
    	// Being ViewManageable counts as identifying even when no view is set.
    	needRandomVersionId = false;   		
   	    ViewReference viewRef = ((ViewManageable)base).getView();
        // A missing view or key falls back to viewId 0 with both variations null, so the unique
        // key still has defined values.
        if (viewRef != null && viewRef.getKey()!= null )
        {
   	    // The key is cast to ObjectIdentifier to take its numeric id. Variations are stored as
   	    // their toString forms, or null when absent.
   	    viewId = ((ObjectIdentifier)((ViewManageable)base).getView().getKey()).getId();
   	    variation1 = (((ViewManageable)base).getVariation1() == null)?null:((ViewManageable)base).getVariation1().toString();
   	    variation2 = (((ViewManageable)base).getVariation2() == null)?null:((ViewManageable)base).getVariation2().toString();            
        }
        else
        {
        	 viewId = 0L;
        	 variation1 = null;
        	 variation2 = null;
        }
            
    }
    if (base instanceof AdHocStringVersioned)
    {
    	needRandomVersionId = false;   
    	
    	adHocStringIdentifier = ((AdHocStringVersioned)base).getAdHocStringIdentifier();
    }
    if (base instanceof Workable)
    {
        needRandomVersionId = false ;
        // Missing checkout info or state is treated as checked in, so wipState is never left null
        // for a Workable base.
        if(((Workable)base).getCheckoutInfo() != null && ((Workable)base).getCheckoutInfo().getState() != null)
        	wipState = ((Workable)base).getCheckoutInfo().getState().toString();
        else
        	wipState = WorkInProgressState.CHECKED_IN.toString();
    }
    
    if (base instanceof SessionEditedIteration)
    {
        // Only a non-null owner counts as identifying. Otherwise sessionOwner keeps its previous
        // value.
        if (((SessionEditedIteration)base).getSessionOwner() != null)
        {
        	needRandomVersionId = false ;
       		 sessionOwner = ((ObjectIdentifier)((SessionEditedIteration)base).getSessionOwner().getKey()).getId();
        }
    }
    
    /** Assign a non null random value for versionId if no other
     * identifying field was set
     */
    if( needRandomVersionId == true)
    {
        	// A random UUID string keeps versionId non-null and distinct between branches when
        	// nothing else identifies them.
        	versionId = UUID.randomUUID().toString();
    }
  }

  // These protected getters return the stored fields directly, with no copy or conversion.
  protected String getVersionId()
  {
	return versionId;
  }
  
  protected String getOneOffVersionId()
  {
	  return oneOffVersionId;
  }
  
  protected long getViewId()
  {
	  return viewId;
  }

  protected String getAdHocStringIdentifier()
  {
	  return adHocStringIdentifier;
  }
  
  protected String getWipState()
  {
	  return wipState;
  }
  
  protected long getSessionOwner()
  {
	  return sessionOwner;
  }
}
