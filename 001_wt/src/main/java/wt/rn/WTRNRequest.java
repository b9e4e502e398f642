package wt.rn;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

/**
 * A request routed to another system, kept in a folder: its name and description, the address
 * where it can be seen, and whether an acknowledgement, a response or an exception came back.
 */
@GenAsPersistable(properties = {
	@GeneratedProperty(name = "displayURL", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
	@GeneratedProperty(name = "acknowledgementReceived", type = boolean.class),
	@GeneratedProperty(name = "responseReceived", type = boolean.class),
	@GeneratedProperty(name = "exceptionReceived", type = boolean.class),
	@GeneratedProperty(name = "description", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
	@GeneratedProperty(name = "name", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)) })
public class WTRNRequest extends _WTRNRequest {

	// The fields come from the generated superclass, and each string property is limited to 200
	// characters. The version stays 1 so that serialized requests stay readable after compatible
	// changes.
	static final long serialVersionUID = 1;
}
