/*
 * Stores one string identifier as a persistable object; it is read back through getRemoteObjectId
 * and printed as the DN. The newRemoteObjectId factory builds an instance and passes the string
 * through initialize to the generated setter, and the annotation limits the value to 4000
 * characters with a prefix index. A veto raised by the setter is printed and then rethrown wrapped
 * in a WTException.
 */
package wt.ufid;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(serializable = Serialization.EXTERNALIZABLE_BASIC,
		 properties = @GeneratedProperty(name = "remoteObjectId", type = java.lang.String.class,
			constraints = @PropertyConstraints(upperLimit = 4000)),
			tableProperties = @TableProperties(compositeIndex1 = "PREFIX400(remoteObjectId)"))

@SuppressWarnings("serial")
public class RemoteObjectId extends _RemoteObjectId

{

	static final long serialVersionUID = 1L;

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("RemoteObjectId: \n");
		s.append("\t DN = " + getRemoteObjectId() + "\n");
		// The OID line is added only when both the persist info and its object identifier are
		// present; otherwise only the DN line is printed.
		if (getPersistInfo() != null && getPersistInfo().getObjectIdentifier() != null)
			s.append("\t OID = " + getPersistInfo().getObjectIdentifier().toString() + "\n");
		return s.toString();
	}

	public static wt.ufid.RemoteObjectId newRemoteObjectId( String dn ) throws WTException
	{
		RemoteObjectId instance = new RemoteObjectId();
		instance.initialize(dn);
		return instance;
	}

	protected void initialize( String dn ) throws wt.util.WTException

	{
		try
		{
			setRemoteObjectId(dn);
		}
		catch (WTPropertyVetoException e)
		{
			// The stack trace is printed before wrapping, so the veto shows on standard error even
			// if a caller swallows the WTException.
			e.printStackTrace();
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

}
