/*
 * Identity object that carries a distribution list's name. The factory stores the name through
 * setName and wraps its veto exception as a WTException. getIdentity returns the stored name,
 * setToObject writes it onto a TeamDistributionList, and readVersion restores it when the object
 * is read from a stream.
 */
package wt.team;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsUnPersistable(superClass = IdentificationObject.class, interfaces = { Externalizable.class}, properties = {@GeneratedProperty(name = "name", javaDoc="TeamDistributionList Name", type = java.lang.String.class)}, versions = 2438185513296908203L)
						public class TeamDistributionListIdentity extends _TeamDistributionListIdentity {
    static final long serialVersionUID = 1;
			
	public static TeamDistributionListIdentity newTeamDistributionListIdentity(String name) throws WTException {
		TeamDistributionListIdentity identity = new TeamDistributionListIdentity();
		identity.initialize( name);
		return identity;
	}

	protected void initialize(String name) throws WTException {
		try
		{
			setName(name);
		}
		catch(WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}

	@Override
	public String getIdentity() {
		return name;
	}

	// Because of the cast, only a TeamDistributionList can receive this identity; any other
	// Identified throws ClassCastException.
	protected void setToObject(Identified identified) throws WTException {
		try
		{
			((TeamDistributionList)identified).setName(name);
		}
		catch(WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}	@Override
	boolean readVersion2438185513296908203L(ObjectInput input, long readID, boolean calledFromExtern) throws IOException, ClassNotFoundException {
		// Superclass state is read here only when calledFromExtern is false; the name is read in
		// every case.
		if (!calledFromExtern) super_readExternal_TeamDistributionListIdentity(input);
		name = (String) input.readObject();
		return true;
	}}
