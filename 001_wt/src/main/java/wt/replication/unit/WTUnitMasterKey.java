/*
 * Builds a semantic key from a unit number: the factory creates an instance and passes the number
 * to the superclass initializer, and the versioned read method adds no fields beyond the
 * superclass state.
 */
package wt.replication.unit;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.SemanticKey;
import wt.util.WTException;

@GenAsPersistable(superClass = SemanticKey.class, versions = {-1778671484283654361L})
public class WTUnitMasterKey extends _WTUnitMasterKey
{
	  static final long serialVersionUID = 1L;

	  public static WTUnitMasterKey newWTUnitMasterKey(String theNumber)
			    throws WTException
			  {
			    WTUnitMasterKey instance = new WTUnitMasterKey();
			    instance.initialize(theNumber);
			    return instance;
			  }

	protected void initialize(String theNumber) throws WTException {
		super.initialize(theNumber);
	}

	boolean readVersion_1778671484283654361L(ObjectInput input, long cnt, boolean calledFromRedefined) throws IOException, ClassNotFoundException
	 {
	    // A redefining caller has already read the superclass state, so it is skipped here to
	    // avoid reading it twice.
	    if (!calledFromRedefined) {
	      super_readExternal_WTUnitMasterKey( input);
	    }
	    return true;
	}
}
