/*
 * Declares the data a path occurrence holds in one path occurrence context, as an iteration of a
 * master. The annotation generates the PathMasterIteration foreign key, with this type in the
 * iteration role and a PathOccurrenceDataMaster as master; since myRoleIsRoleA is false, the
 * master is role A.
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
 * Data of a path occurrence in a path occurrence context.
 */
@GenAsPersistable(foreignKeys = @GeneratedForeignKey(name = "PathMasterIteration",
    foreignKeyRole = @ForeignKeyRole(name = "master", type = PathOccurrenceDataMaster.class), myRole = @MyRole(name = "iteration"), myRoleIsRoleA = false))
public interface PathOccurrenceData extends OccurrenceData, Iterated {

	public ObjectReference getContextReference();

	public Mastered getMaster();

	public ObjectReference getOccReference();

	// Context and occurrence each have an object setter and a reference setter. The object
	// setters, like setMaster, can throw WTException as well as a veto.
	public void setContext(PathOccurrenceContext theContext) throws wt.util.WTPropertyVetoException, wt.util.WTException;

	public void setContextReference(ObjectReference theContext) throws wt.util.WTPropertyVetoException;

	public void setMaster(Mastered theMaster) throws wt.util.WTPropertyVetoException, wt.util.WTException;

	public PathOccurrenceContext getContext();

	public PathOccurrence getOcc();

	public void setOcc(PathOccurrence occ) throws WTPropertyVetoException, WTException;

	public void setOccReference(ObjectReference occReference) throws WTPropertyVetoException;
}
