/*
 * Ties a path occurrence to its context and carries an attribute container for user-defined
 * values. The factory rejects a null occurrence or context, then sets both references. The class
 * cannot be subclassed. It restores its fields from a stream in a fixed order.
 */
package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.iba.value.AttributeContainer;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.IterationInfo;

@GenAsPersistable(interfaces = { UserIBAOccurrenceData.class, PathOccurrenceData.class }, versions = -6373089249245826664L)
public final class PathOccurrenceUserIBAs extends _PathOccurrenceUserIBAs {
	static final long serialVersionUID = 1;
	// Unlike the documentation variant, this factory takes no document; only the occurrence and
	// context are set.
	public static PathOccurrenceUserIBAs newPathOccurrenceUserIBAs(PathOccurrence occurrence, PathOccurrenceContext context) throws WTException {
		PathOccurrenceUserIBAs pathOccurrenceUserIBAs = new PathOccurrenceUserIBAs();
		pathOccurrenceUserIBAs.initialize(occurrence, context);
		return pathOccurrenceUserIBAs;
	}
	// Null arguments cause the unchecked `WTRuntimeException` to be thrown before any setter runs;
	// a setter veto is wrapped in a `WTException`.
	protected void initialize(PathOccurrence occurrence, PathOccurrenceContext context) throws WTException {
		try {
			if (occurrence == null) {
				throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null PathOccurrence");
			}
			if (context == null) {
				throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null PathOccurrenceContext");
			}
			setOcc(occurrence);
			setContext(context);
		} catch (WTPropertyVetoException propertyVetoException) {
			throw new WTException(propertyVetoException);
		}
	}
	@Override
	public String getIdentity() {
		return null;
	}
	@Override
	public String getType() {
		return null;
	}
	public void checkAttributes() throws InvalidAttributeException {
	}
	@Override
	boolean readVersion_6373089249245826664L(ObjectInput input, long version, boolean doReader) throws IOException, ClassNotFoundException {
		// The read order must match the write order, because each `readObject` takes the next
		// field in sequence.
		contextReference = (ObjectReference)input.readObject();
		iterationInfo = (IterationInfo)input.readObject();
		masterReference = (ObjectReference)input.readObject();
		occReference = (ObjectReference)input.readObject();
		thePersistInfo = (PersistInfo)input.readObject();
		// Both the control branch and the attribute container are read only from streams that are
		// not `PDSObjectInput`; on a PDS read, both keep their current values.
		if (!(input instanceof PDSObjectInput)) {
			controlBranch = (ControlBranch)input.readObject();
			theAttributeContainer = (AttributeContainer)input.readObject();
		}
		return true;
	}
}
