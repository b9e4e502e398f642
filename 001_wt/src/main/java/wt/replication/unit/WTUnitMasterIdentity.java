/*
 * Holds a unit master's number and name and applies them as that master's identity. The factory
 * builds an instance and fills both fields through the checked setters. getIdentity reports only
 * the number, and setToObject hands this object to the target master. The versioned read method
 * restores both strings from a stream, name first and then number, after the superclass state
 * unless the caller has already read it.
 */
package wt.replication.unit;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsUnPersistable(superClass = IdentificationObject.class, interfaces = { Externalizable.class }, 
versions = {5556969772214195888L}, 
properties = { @GeneratedProperty(name = "number", type = String.class),
               @GeneratedProperty(name = "name", type = String.class)})
public class WTUnitMasterIdentity extends _WTUnitMasterIdentity
{
	  static final long serialVersionUID = 1L;

	  public static WTUnitMasterIdentity newWTUnitMasterIdentity(String theNumber, String theName)
			    throws WTException
			  {
			    WTUnitMasterIdentity instance = new WTUnitMasterIdentity();
			    instance.initialize(theNumber, theName);
			    return instance;
	  }

	  // A veto from either setter becomes a WTException; if the number is vetoed, the name is
	  // never set.
	  protected void initialize(String theNumber, String theName)
	    throws WTException
	  {
	    try
	    {
	      setNumber(theNumber);
	      setName(theName);
	    } catch (WTPropertyVetoException theException) {
	      throw new WTException(theException);
	    }
	  }

	  protected String getKeyClassName()
	  {
	    return "wt.replication.unit.WTUnitMasterKey";
	  }

	  public String getIdentity()
	  {
	    return getNumber();
	  }

	  protected void setToObject(Identified identified)
	    throws WTException
	  {
	    // The cast throws ClassCastException unless identified is a WTUnitMaster.
	    WTUnitMaster wtUnitMaster = (WTUnitMaster)identified;
	    wtUnitMaster.setIdentificationObject(this);
	  }

	boolean readVersion5556969772214195888L(ObjectInput input, long cnt, boolean calledFromRedefined) throws IOException, ClassNotFoundException
	 {
	    if (!calledFromRedefined) {
	      super_readExternal_WTUnitMasterIdentity( input);
	    }
	    // The stream is read name first, then number, so whatever writes it must emit them in that
	    // order.
	    this.name=(String)input.readObject();
	    this.number=(String)input.readObject();
	    return true;
	}

}
