package wt.configuration;

import wt.fc.ObjectReference;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOccurrenceData;

/**
 * In a serial numbered instance (the context), maps a path occurrence to the serialized instance
 * used there.
 */
public interface SerialNumberMapping extends PathOccurrenceData {

	public PathOccurrenceContext getContext();

	public PathOccurrence getOcc();

	/**
	 * The instance built in at the occurrence. Its reference comes from
	 * getSerializedInstanceReference.
	 */
	public SerialNumberedInstanceIfc getSerializedInstance();

	public ObjectReference getSerializedInstanceReference();
}
