/*
 * Links a path occurrence, within a path occurrence context, to a `WTDocument`. The factory checks
 * that every argument is non-null and then sets the occurrence, context and document references.
 * The class cannot be subclassed. It restores its references from a stream in a fixed order.
 */
package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.doc.WTDocument;
import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.IterationInfo;

@GenAsPersistable(interfaces = { DocumentationOccurrenceData.class,PathOccurrenceData.class },versions = 7710189687167482193L)
public final class PathOccurrenceDocumentation extends _PathOccurrenceDocumentation {
	static final long serialVersionUID = 1;
	// Constructs the object and fills it through `initialize`, which rejects null arguments.
	public static PathOccurrenceDocumentation newPathOccurrenceDocumentation(PathOccurrence occurrence,PathOccurrenceContext context,WTDocument document) throws WTException {
		PathOccurrenceDocumentation pathOccurrenceDocumentation = new PathOccurrenceDocumentation();
		pathOccurrenceDocumentation.initialize(occurrence,context,document);
		return pathOccurrenceDocumentation;
	}
	// The null checks throw the unchecked `WTRuntimeException` before any setter runs; a veto
	// raised by a setter is wrapped in a `WTException`.
	protected void initialize(PathOccurrence occurrence,PathOccurrenceContext context,WTDocument document) throws WTException {
		try {
			if(occurrence==null) {
				throw new WTRuntimeException("A "+CLASSNAME+" object cannot be initialized with a null PathOccurrence");
			}
			if(context==null) {
				throw new WTRuntimeException("A "+CLASSNAME+" object cannot be initialized with a null PathOccurrenceContext");
			}
			if(document==null) {
				throw new WTRuntimeException("A "+CLASSNAME+" object cannot be initialized with a null WTDocument");
			}
			setOcc(occurrence);
			setContext(context);
			setDoc(document);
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
	boolean readVersion7710189687167482193L(ObjectInput input,long version,boolean doReader) throws IOException,ClassNotFoundException {
		contextReference = (ObjectReference)input.readObject();
		docReference = (ObjectReference)input.readObject();
		iterationInfo = (IterationInfo)input.readObject();
		masterReference = (ObjectReference)input.readObject();
		occReference = (ObjectReference)input.readObject();
		thePersistInfo = (PersistInfo)input.readObject();
		// The control branch is read only from streams that are not `PDSObjectInput`, so on a PDS
		// read it is left as it was.
		if(!(input instanceof PDSObjectInput)) {
			controlBranch = (ControlBranch)input.readObject();
		}
		return true;
	}
}
