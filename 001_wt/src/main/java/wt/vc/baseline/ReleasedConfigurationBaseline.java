/*
 * Persistable, container-held baseline type with no fields of its own beyond what its generated
 * parent supplies; it reports a null identity, and its attribute check accepts everything.
 */
package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.InvalidAttributeException;
import wt.inf.container.WTContained;
import wt.util.WTException;

@GenAsPersistable(
		interfaces={WTContained.class,Baseline.class}
)
public class ReleasedConfigurationBaseline extends _ReleasedConfigurationBaseline {

	static final long serialVersionUID =  1;
	// Runs the empty initialized hook below before returning the instance.
	public static ReleasedConfigurationBaseline newReleasedConfigurationBaseline() throws WTException{
		ReleasedConfigurationBaseline instance = new ReleasedConfigurationBaseline();
		instance.initialized();
		return instance;
	}

	protected void initialized() throws WTException{
	}

	@Override
	public String getIdentity() {
		return null;
	}

	public void checkAttributes() throws InvalidAttributeException {
		//additional validations can be added here
	}
}
