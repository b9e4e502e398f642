package wt.configuration;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOccurrenceData;

/**
 * In a baseline configuration (the context), overrides the version used at a path occurrence by
 * another one (the path override).
 */
public interface BaselineConfigurationOverride extends PathOccurrenceData {

	public PathOccurrenceContext getContext();

	public PathOccurrence getOcc();

	/**
	 * The version put at the occurrence in place of the one the configuration holds.
	 */
	public Persistable getPathOverride();

	/**
	 * The stored reference to that version. It is null when none is set.
	 */
	public ObjectReference getPathOverrideReference();
}
