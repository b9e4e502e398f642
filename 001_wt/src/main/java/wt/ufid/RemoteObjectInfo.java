/*
 * Links a local federatable object to its remote counterpart through birth and last-known
 * repository ids, a remoteId that points at a RemoteObjectId row, and a transient objectId string
 * that is used when no such row is found. Both factories reach the string-based initialize; the
 * federatable variant first turns the object's own id into a string. Repositories are stored as
 * ids and reloaded on first access into private cache fields. getRemoteObjectId and
 * setRemoteObjectId prefer the RemoteObjectId row and fall back to objectId, and writeExternal and
 * readVersion_7981822990312830787L must keep the same field order.
 */
package wt.ufid;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.introspection.PropertyDisplayName;
import wt.pds.PDSObjectOutput;
import wt.pom.PersistentObjectManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class contains info a bout remote objects required to identify an object in a federated environment.
 */

@GenAsPersistable(
  versions = -7981822990312830787L,
  properties = {
	@GeneratedProperty (name = "birthId", type = long.class, initialValue = "-1" ),
	@GeneratedProperty (name = "lastKnownId", type = long.class, initialValue = "-1" ),
	@GeneratedProperty (name = "remoteId", type = long.class, initialValue = "-1" )
	},
  foreignKeys = {
  	@GeneratedForeignKey(myRoleIsRoleA = false, myRole = @MyRole(name = "remoteInfo",
  			cardinality = Cardinality.ONE,accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE,
  			setAccess = SetAccess.PRIVATE)),
  			foreignKeyRole = @ForeignKeyRole(name = "localObject",
  			type = wt.ufid.Federatable.class, owner = false, constraints=@PropertyConstraints(required=true))) }, 
  		    tableProperties = @TableProperties( compositeIndex1 = "localObjectReference.key.id+thePersistInfo.theObjectIdentifier.id",
  			compositeUnique1 = "remoteId+birthId", compositeUnique2="localObjectReference.key.id"))
@SuppressWarnings("serial")
public class RemoteObjectInfo extends _RemoteObjectInfo

{
	
	// Not a generated property: it lives only in memory and in externalization to streams other
	// than PDSObjectOutput.
	private transient String   objectId;

	static final long serialVersionUID = 1L;

	public void writeExternal(ObjectOutput output) throws IOException
	{
		// The field order here (birthId, lastKnownId, localObjectReference, remoteId, persist
		// info, then objectId) must match readVersion_7981822990312830787L exactly.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		output.writeLong( this.birthId );
	output.writeLong( this.lastKnownId );
	output.writeObject( this.localObjectReference );
	output.writeLong( this.remoteId );
	output.writeObject( this.thePersistInfo );
	//If this object is being externalized to the pds, do not write out objectId.
	if(!(output instanceof PDSObjectOutput)){
		output.writeObject( objectId );
	}
	
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("RemoteObjectInfo: \n");
		s.append("\t DN = " + getObjectId() + "\n");
		if (getPersistInfo() != null && getPersistInfo().getObjectIdentifier() != null)
			s.append("\t OID = " + getPersistInfo().getObjectIdentifier().toString() + "\n");
		s.append("\t birthid = " + getBirthId() + "\n");
		s.append("\t remoteid = " + getRemoteId() + "\n");
		s.append("\t LocalObjectReference = " + getLocalObjectReference() + "\n");
		return s.toString();
	}

	public java.lang.String getObjectId()
	{
		return this.objectId;
	}

	public void setObjectId( java.lang.String objectId ) throws wt.util.WTPropertyVetoException
	{
		objectIdValidate(objectId);
		this.objectId = objectId;

	}

	private void objectIdValidate( java.lang.String objectId ) throws wt.util.WTPropertyVetoException
	{
		// Null passes; a string of 4001 characters fails with a veto that carries the display name
		// and the limit "4000", matching the RemoteObjectId column limit.
		if (objectId != null && objectId.length() > 4000)
		{
			Object[] args = new Object[] { new PropertyDisplayName(CLASSNAME, "objectId"), "4000" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", args, 
				new PropertyChangeEvent(this, "objectId", this.objectId, objectId));
		}

	}

	/**
	 * An oid containing ":" is kept as the objectId; otherwise a matching RemoteObjectId is
	 * looked up and referenced, falling back to the objectId when none is found.
	 */
	public static wt.ufid.RemoteObjectInfo newRemoteObjectInfo( String oid, wt.ufid.Repository birthRepository, wt.ufid.Repository lastKnownRepository ) throws WTException
	{
		RemoteObjectInfo instance = new RemoteObjectInfo();
		instance.initialize(oid,birthRepository,lastKnownRepository);
		return instance;
	}

	protected void initialize( String oid, wt.ufid.Repository birthRepository, wt.ufid.Repository lastKnownRepository ) throws wt.util.WTException

	{
		try
		{
			
	
			// A value containing ':' is kept as objectId as it stands; any other value goes to the
			// service lookup, and when a row comes back, that row's id becomes remoteId and
			// objectId stays null.
			if( oid.indexOf(":") != -1)
			{
				setObjectId(oid);
			}
			else //see if we can find this in a RemoteObjectId
			{
				RemoteObjectId roid = FederatableServerHelper.service.getRemoteObjectId(oid);
				if(roid != null)
				{
					setRemoteId(roid.getPersistInfo().getObjectIdentifier().getId());
				}
				else
					setObjectId(oid);
			}
			// Both repositories are set after the id branch; each setter throws UfidException for
			// a repository that is not persistent.
			setBirthRepository(birthRepository);
			setLastKnownRepository(lastKnownRepository);
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}

	}

	public static wt.ufid.RemoteObjectInfo newRemoteObjectInfo( wt.ufid.Federatable federatable,
													wt.ufid.Repository birthRepository, wt.ufid.Repository lastKnownRepository ) throws WTException
	{
		RemoteObjectInfo instance = new RemoteObjectInfo();
		instance.initialize(federatable, birthRepository, lastKnownRepository);
		return instance;
	}

	protected void initialize( wt.ufid.Federatable federatable,
															wt.ufid.Repository birthRepository, wt.ufid.Repository lastKnownRepository ) throws wt.util.WTException

	{
		// The cast to Persistable means the federatable must also be persistable; its identifier's
		// string form then takes the same path as the string factory.
		initialize(((Persistable) federatable).getPersistInfo().getObjectIdentifier().idAsString(), birthRepository, lastKnownRepository);
	}

	public void checkAttributes() throws InvalidAttributeException
	{
	}

	/**
	 * @return null
	 *
	 */
	@Override
	public String getIdentity()
	{
		return null;
	}

	/**
	 * @return null
	 *
	 */
	@Override
	public String getType()
	{
		return null;
	}

	// Cache for getBirthRepository; together with the birthId default of -1 it separates an unset
	// repository from one not yet loaded.
	private Repository birthRepository = null;

	public Repository getBirthRepository()
	{
		// Loads only when the cache is empty and birthId is set; a failed lookup is printed and
		// null is returned, so the next call tries again.
		if (this.birthRepository == null && birthId != -1 )
		{
			try
			{
				this.birthRepository = FederatableServerHelper.getRepository(ObjectIdentifier.newObjectIdentifier(Repository.class, birthId));
			}
			catch (WTException e)
			{
				e.printStackTrace();
			}
		}
		return birthRepository;
	}

	private Repository lastKnownRepository = null;

	public Repository getLastKnownRepository()
	{
		if (this.lastKnownRepository == null && lastKnownId != -1 )
		{
			try
			{
				this.lastKnownRepository = FederatableServerHelper.getRepository(ObjectIdentifier.newObjectIdentifier(Repository.class, lastKnownId));
			}
			catch (WTException e)
			{
				e.printStackTrace();
			}
		}
		return lastKnownRepository;
	}

	public void setBirthRepository( Repository repository ) throws UfidException
	{
		// Persistence is checked first so that the persist info has an id to copy; the id and the
		// cached object are set together, so the getter never reloads.
		if (PersistenceHelper.isPersistent(repository) == false)
			throw new UfidException( "Repository must be persistent to set the Birth Repository" );
		this.birthId = repository.getPersistInfo().getObjectIdentifier().getId();
		this.birthRepository = repository;
	}

	public void setLastKnownRepository( Repository repository ) throws UfidException
	{
		if (PersistenceHelper.isPersistent(repository) == false)
			throw new UfidException( "Repository must be persistent to set to set the Last Known Repository" );
		this.lastKnownId = repository.getPersistInfo().getObjectIdentifier().getId();
		this.lastKnownRepository = repository;
	}

	public wt.ufid.Repository getBirthRepositoryForMigration(PersistentObjectManager pom) throws WTException
	{
		// Unlike getBirthRepository, this queries through the given manager and does not cache the
		// result.
		if (this.birthRepository == null && birthId != -1 )
		{
			return (Repository) pom.query(ObjectIdentifier.newObjectIdentifier(Repository.class, birthId));
		}
		return birthRepository;
	}
	
	
    @Override
    boolean readVersion_7981822990312830787L(ObjectInput input, long version, boolean skipSuper) throws IOException,ClassNotFoundException 
    {
		// Mirrors writeExternal's order; objectId is read only from streams that are not
		// PDSObjectInput, because it is never written to the pds.
		this.birthId = input.readLong();
		this.lastKnownId = input.readLong();
		this.localObjectReference = (wt.fc.ObjectReference) input.readObject();
		this.remoteId = input.readLong();
		this.thePersistInfo = (wt.fc.PersistInfo) input.readObject();
		//objectId is not written to the pds.
		if( !(input instanceof wt.pds.PDSObjectInput )) {
			this.objectId = (java.lang.String) input.readObject();
		}
		return true;
  }
    
    
    public String getRemoteObjectId() throws WTException
    {
    	// Looks up the row by remoteId; when the service returns null, the transient objectId is
    	// returned instead.
    	RemoteObjectId ro = FederatableServerHelper.service.getRemoteObjectId(ObjectIdentifier.newObjectIdentifier(RemoteObjectId.class,remoteId));
    	if(ro != null)
    		return ro.getRemoteObjectId();
    	else return getObjectId();
    }
    
    public void setRemoteObjectId(String remoteObjectId) throws WTException
    {
    	RemoteObjectId ro = FederatableServerHelper.service.getRemoteObjectId(ObjectIdentifier.newObjectIdentifier(RemoteObjectId.class,remoteId));
    	
    	try {
		
    	if(ro != null)
    	{
           	// The 4000-character check runs only on the row path; the fallback path relies on
           	// setObjectId's own check.
           	if (remoteObjectId != null && remoteObjectId.length() > 4000)
        	{
        		Object[] args = new Object[] { new PropertyDisplayName(CLASSNAME, "remoteObjectId"), "4000" };
        		throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", args, 
        			new PropertyChangeEvent(this, "remoteObjectId", "remoteObjectId", remoteObjectId));
        	}
    		// The comparison ignores case, so "CN=A" against "cn=a" makes no update; the row is
    		// written only when the value really changes.
    		if(!ro.getRemoteObjectId().equalsIgnoreCase(remoteObjectId))
    		{
    			ro.setRemoteObjectId(remoteObjectId);
    			// The row is updated in the store at once, whereas the fallback only changes this
    			// object in memory.
    			PersistenceServerHelper.manager.update(ro);
    		}
    	}
    	else
    	//If ro is still null, store the dn as the object id.
    	{
 		    setObjectId(remoteObjectId);
    	}
    	} catch (WTPropertyVetoException e) {throw new WTException(e);}
	}
    
}
