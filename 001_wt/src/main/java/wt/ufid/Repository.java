/*
 * Describes one repository in a federation by guid, display name, last-known domain and a local
 * flag, with guid declared unique. Both factories end in the two-argument initialize, which sets
 * guid and domain and starts the flag at false; the three-argument path adds the display name
 * afterward. Only makeLocal turns the flag on, and isLocal reads it by unboxing.
 * readVersion4489607516984872239L restores the fields from a stream in a fixed order.
 */
package wt.ufid;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(versions = 4489607516984872239L, properties = { 
	@GeneratedProperty(name = "guid", type = String.class),
	@GeneratedProperty(name = "displayName", type = String.class),
	@GeneratedProperty(name = "lastKnownDomain", type = String.class),
	@GeneratedProperty(name = "local", type = Boolean.class, 
 			javaDoc = "Indicated the entry for the local system.",
 			accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE)) 
	},
	tableProperties = @TableProperties(compositeUnique1 = "guid"))
@SuppressWarnings("serial")
public final class Repository extends _Repository
{

	public static wt.ufid.Repository newRepository( String guid, String displayName,
														String domain ) throws WTException
	{
		Repository instance = new Repository();
		instance.initialize(guid, displayName, domain);
		return instance;
	}

	protected void initialize( String guid, String displayName, String domain ) throws wt.util.WTException

	{
		try
		{
			// Reusing the two-argument initialize gives this factory the same guid, domain and
			// local defaults before the display name is added.
			initialize(guid, domain);
			this.setDisplayName(displayName);
			
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}

	}

	public static wt.ufid.Repository newRepository( String guid, String domain ) throws WTException
	{
		Repository instance = new Repository();
		instance.initialize(guid, domain);
		return instance;
	}

	protected void initialize( String guid, String domain ) throws wt.util.WTException

	{
		try
		{
			this.setGuid(guid);
			this.setLastKnownDomain(domain);
			// Setting local here gives isLocal a value to unbox for every entry built by either
			// factory.
			this.local = new Boolean(false);
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}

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

	static final String LOCAL = "local";

	static final long serialVersionUID = 1;

   @Override
	boolean readVersion4489607516984872239L( ObjectInput input, long version, boolean skipSuper ) throws java.io.IOException, java.lang.ClassNotFoundException

	{
		// The reads go displayName, guid, lastKnownDomain, local, then persist info, and must
		// follow the order in which these fields were written.
		this.displayName = (java.lang.String) input.readObject();
		this.guid = (java.lang.String) input.readObject();
		this.lastKnownDomain = (java.lang.String) input.readObject();
		this.local = (java.lang.Boolean) input.readObject();
		this.thePersistInfo = (wt.fc.PersistInfo) input.readObject();

		return true;

	}

	/**
	 * Make this repository entry a local repository.
	 */
	void makeLocal()
	{
		// Package-private, so only code in wt.ufid can mark an entry as the local system.
		this.local = new Boolean(true);
	}

	protected String debugString()
	{
		// Domain "d", guid "g" and name "n" give "d|g|n"; a null field appears as "null".
		return getLastKnownDomain() + "|" + getGuid() + "|" + getDisplayName();
	}

	/**
	 * Indicates if this entry is for the local system.
	 */
	public boolean isLocal()
	{
		return local.booleanValue();
	}

}
