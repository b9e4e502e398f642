/*
 * Reference to a TeamDistributionList that keeps the list's name and key in memory, so they can be
 * returned without fetching the object. A reference built from the object or from another
 * reference copies both strings and is marked inflated at once. One built from an ObjectIdentifier
 * holds only the id, and getName or getIdentity calls the inherited inflate() the first time
 * either is used. The inflate overloads reuse the initialize methods and turn a WTException into a
 * WTRuntimeException.
 */
package wt.team;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTRuntimeException;

@GenAsObjectMappable(superClass = CachedObjectReference.class, properties = {@GeneratedProperty(name = "name", accessors = @PropertyAccessors( setAccess = SetAccess.PRIVATE), javaDoc="TeamDistributionList name inflated from the cache", type = java.lang.String.class, columnProperties = @ColumnProperties (persistent = false)), @GeneratedProperty(name="identity", accessors = @PropertyAccessors( setAccess = SetAccess.PRIVATE), javaDoc="TeamDistributionList identiy value inflated from the cache.", type = java.lang.String.class, columnProperties = @ColumnProperties (persistent = false)), 	@GeneratedProperty(name="object",  type=wt.team.TeamDistributionList.class, constraints = @PropertyConstraints (required=false), accessors = @PropertyAccessors( getAccess=GetAccess.PRIVATE, setExceptions={} ), columnProperties = @ColumnProperties (persistent = false), concrete=false)}, versions = 474185184433863156L)
public class TeamDistributionListReference extends _TeamDistributionListReference {
    static final long serialVersionUID = 1;

		// Calls inflate() first when the reference is not yet inflated, so this getter may do more
		// than read a field.
		@Override
		public String getName() {
			if (!isInflated()) {
				inflate();
			}
			return name;
		}
		@Override
		public String getIdentity() {
			if (!isInflated()) {
				inflate();
			}
			return identity;
		}


	public static TeamDistributionListReference newTeamDistributionListReference() throws WTException {
		TeamDistributionListReference reference = new TeamDistributionListReference();
		reference.initialize();
		return reference;
	}

	public static TeamDistributionListReference newTeamDistributionListReference(TeamDistributionList obj) throws WTException {
		TeamDistributionListReference reference = new TeamDistributionListReference();
		reference.initialize(obj);
		return reference;
	}

	protected void initialize(TeamDistributionList obj) throws WTException {
		super.initialize(obj);
		name = obj.getName();
		// identity holds the list's key rather than its name; getIdentity returns this value.
		identity = obj.getKey();
		setInflated(true);
	}

	public static TeamDistributionListReference newTeamDistributionListReference(TeamDistributionListReference obj) throws WTException {
		TeamDistributionListReference reference = new TeamDistributionListReference();
		reference.initialize(obj);
		return reference;
	}

	protected void initialize(TeamDistributionListReference obj) throws WTException {
		super.initialize(obj);
		name = obj.getName();
		// getName and getIdentity on the source inflate it first if needed, so an uninflated
		// source is filled before its values are copied.
		identity = obj.getIdentity();
		setInflated(true);
	}

	public static TeamDistributionListReference newTeamDistributionListReference(ObjectIdentifier id) throws WTException {
		TeamDistributionListReference reference = new TeamDistributionListReference();
		reference.initialize(id);
		return reference;
	}

	// Sets neither name nor identity, so the getters depend on inflation to supply them.
	@Override
	protected void initialize(ObjectIdentifier id) throws WTException {
		super.initialize(id);
	}

	public void inflate(Persistable obj) {
		try
		{
			initialize((TeamDistributionList)obj);
		}
		catch(WTException wtex)
		{
			// Rethrown unchecked with message key "7" of wt.team.teamResource, because inflate
			// declares no checked exceptions.
			throw new WTRuntimeException(wtex, "wt.team.teamResource", "7", null);
		}
	}

	public void inflate(CachedObjectReference obj) {
		try
		{
			initialize((TeamDistributionListReference)obj);
		}
		catch(WTException wtex)
		{
			throw new WTRuntimeException(wtex, "wt.team.teamResource", "7", null);
		}
	}	@Override
	boolean readVersion474185184433863156L(ObjectInput input, long readID, boolean calledFromExtern) throws IOException, ClassNotFoundException {
		if (!calledFromExtern) super_readExternal_TeamDistributionListReference(input);
		// Only a stream that is not a PDSObjectInput carries the two strings, identity then name;
		// both are marked non-persistent, and a PDS read leaves them as they are.
		if (!(input instanceof PDSObjectInput)) {
			identity = (String) input.readObject();
			name = (String) input.readObject();
		}
		return true;
	}}
