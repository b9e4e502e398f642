package wt.configuration;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.fc.Persistable;

/**
 * An object (such as a part master) that may have serial numbered instances.
 */
@GenAsPersistable(properties = @GeneratedProperty(name = "defaultTraceCode", type = TraceCode.class,
      constraints = @PropertyConstraints(upperLimit = 40, required = true)))
public interface SerialNumbered extends Persistable {

	/** The trace code that the usages of this master take by default. */
	public TraceCode getDefaultTraceCode();
}
