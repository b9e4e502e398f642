package wt.configuration;

import wt.fc.Persistable;

/**
 * An object (such as a part master) that may have serial numbered instances.
 */
public interface SerialNumbered extends Persistable {

	/** The trace code that the usages of this master take by default. */
	public TraceCode getDefaultTraceCode();
}
