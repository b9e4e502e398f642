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

@GenAsUnPersistable(
  superClass = IdentificationObject.class,
  interfaces = {Externalizable.class},
  versions = 2438185513296908203L,
  properties = @GeneratedProperty(name = "name", type = String.class)
)
public class TeamTemplateIdentity extends _TeamTemplateIdentity
{
	// Java serialization compatibility is fixed at 1; changes to the stream layout are tracked by
	// the version number in the annotation instead.
	static final long serialVersionUID = 1L;

/**
   * DO NOT call this method directly.
   * use static factory in each domain(e.g. wt, part, ...)
   */
  public static TeamTemplateIdentity newTeamTemplateIdentity( String name )
      throws WTException
  {
    TeamTemplateIdentity instance = new TeamTemplateIdentity();
    instance.initialize(name);
    return instance;
  }

  /**
   * initializer.
   * Sets the name held by this identifier.
   */
  protected void initialize(String name)
     throws WTException
  {
    // A veto from the name setter is rethrown as WTException, so callers of the factory only have
    // one checked exception to handle.
    try {
      setName(name);
    } catch (WTPropertyVetoException wtpve) {
      throw new WTException(wtpve);
    }
  }
  
  public String getIdentity() {
	return name;
  }

  /**
   * Sets attribute values of the supplied object to the values held by this identifer.
   *
   * @param identifiedObject The object to populate with values.
   */
  protected void setToObject(Identified identifiedObject)
      throws WTException
  {

    // The cast assumes the identified object is a TeamTemplate; any other type throws
    // ClassCastException.
    try {
    	((TeamTemplate) identifiedObject).setName(this.name);
    } catch (WTPropertyVetoException wtpve) {
      throw new WTException(wtpve);
    }

  }

	@Override
	boolean readVersion2438185513296908203L(ObjectInput input, long version, boolean inherited)
			throws IOException, ClassNotFoundException {
	    // Superclass fields are read here only for the outermost reader; with inherited set, the
	    // caller reads them.
	    if (!inherited) {
	        super_readExternal_TeamTemplateIdentity(input);
	    }
	    // The name follows the superclass fields and must be read in that same order.
	    name = (java.lang.String) input.readObject();
		return true;
	}
	
}
