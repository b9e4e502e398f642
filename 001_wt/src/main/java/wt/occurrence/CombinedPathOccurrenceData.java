/*
 * Declares occurrence data that belongs to a combined path occurrence within a path occurrence
 * context and is iterated under a master. The annotation generates the CombinedPathMasterIteration
 * foreign key, with this data in role B ("iteration") and a CombinedPathOccurrenceDataMaster in
 * role A ("master"). Each of the context and the occurrence is reachable both as an object and as
 * an ObjectReference.
 */
package wt.occurrence;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.util.WTPropertyVetoException;
import wt.util.WTException;
import wt.fc.ObjectReference;

/**
 * Data of a combined path occurrence in a path occurrence context.
 */
@GenAsPersistable(foreignKeys = @GeneratedForeignKey(name = "CombinedPathMasterIteration",
    foreignKeyRole = @ForeignKeyRole(name = "master", type = CombinedPathOccurrenceDataMaster.class), myRole = @MyRole(name = "iteration"), myRoleIsRoleA = false))
public interface CombinedPathOccurrenceData extends OccurrenceData, Iterated {

	// The stored reference to the context; getContext returns the context object.
	public ObjectReference getContextReference();

	public Mastered getMaster();

	public void setContext(PathOccurrenceContext context) throws WTPropertyVetoException,WTException;

	public void setContextReference(ObjectReference contextReference) throws WTPropertyVetoException;

	// Declared to also throw WTException, unlike the reference setters, which declare only
	// WTPropertyVetoException.
	public void setMaster(Mastered master) throws WTPropertyVetoException,WTException;

	public PathOccurrenceContext getContext();

	// The combined path occurrence this data belongs to; getOccReference gives its reference.
	public CombinedPathOccurrence getOcc();

	public ObjectReference getOccReference();

	public void setOcc(CombinedPathOccurrence occ) throws WTPropertyVetoException, WTException;

	public void setOccReference(ObjectReference occReference) throws WTPropertyVetoException;
}
