package wt.occurrence;

import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.util.WTPropertyVetoException;
import wt.util.WTException;
import wt.fc.ObjectReference;

/**
 * Data of a combined path occurrence in a path occurrence context.
 */
public interface CombinedPathOccurrenceData extends OccurrenceData, Iterated {

	public ObjectReference getContextReference();

	public Mastered getMaster();

	public void setContext(PathOccurrenceContext context) throws WTPropertyVetoException,WTException;

	public void setContextReference(ObjectReference contextReference) throws WTPropertyVetoException;

	public void setMaster(Mastered master) throws WTPropertyVetoException,WTException;

	public PathOccurrenceContext getContext();

	public CombinedPathOccurrence getOcc();

	public ObjectReference getOccReference();

	public void setOcc(CombinedPathOccurrence occ) throws WTPropertyVetoException, WTException;

	public void setOccReference(ObjectReference occReference) throws WTPropertyVetoException;
}
