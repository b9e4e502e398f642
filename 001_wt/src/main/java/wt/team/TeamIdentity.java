/*
 * Identity object holding a team's name: newTeamIdentity stores it, getIdentity returns it,
 * setToObject writes it onto a Team, and readVersion restores it from a stream.
 */
package wt.team;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsUnPersistable(superClass = IdentificationObject.class, interfaces = { Externalizable.class}, properties = {@GeneratedProperty(name = "name", javaDoc="Team Name", type = java.lang.String.class, accessors = @PropertyAccessors ( setExceptions={} ) )}, versions = 2438185513296908203L)
			public class TeamIdentity extends _TeamIdentity {
    static final long serialVersionUID = 1;
	
	public static TeamIdentity newTeamIdentity(String name) throws WTException {
		TeamIdentity identity = new TeamIdentity();
		identity.initialize( name);
		return identity;
	}

	// The annotation declares no setter exceptions for name, so unlike the distribution-list
	// identity there is no veto handling here.
	protected void initialize(String name) throws WTException {
			setName(name);
	}

	@Override
	public String getIdentity() {
		return name;
	}

	// Team.setName can still veto, so that exception is wrapped as a WTException; an argument that
	// is not a Team raises ClassCastException.
	protected void setToObject(Identified identified) throws WTException {
		try
		{
			((Team)identified).setName(name);
		}
		catch(WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}	@Override
	boolean readVersion2438185513296908203L(ObjectInput input, long readID, boolean calledFromExtern) throws IOException, ClassNotFoundException {
		// Superclass state is read only when calledFromExtern is false; the name is read in every
		// case.
		if (!calledFromExtern) super_readExternal_TeamIdentity(input);
		name = (String) input.readObject();
		return true;
	}}
