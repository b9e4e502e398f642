/*
 * Persistable link between a uses occurrence and a WTDocument. The occurrence is held as a
 * DataOccurrenceReference. The factory builds an empty instance and then initializes both
 * references after null checks. A version-specific reader restores the document reference,
 * occurrence reference and persist info from a stream.
 */
package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.doc.WTDocument;
import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

@GenAsPersistable(interfaces = { DocumentationOccurrenceData.class, UsesOccurrenceData.class }, versions = { 4766408935657049753L })
public final class  UsesOccurrenceDocumentation extends _UsesOccurrenceDocumentation {
	static final long serialVersionUID = 1;
	
	public UsesOccurrenceDocumentation() {
		super();
	}
	
	// Use this rather than the bare constructor: only initialize sets the occurrence and document
	// references.
	public static UsesOccurrenceDocumentation newUsesOccurrenceDocumentation(final UsesOccurrence uo, final WTDocument doc) throws WTException {
		UsesOccurrenceDocumentation udod = new UsesOccurrenceDocumentation();
		udod.initialize(uo, doc);
		return udod;
	}
	
   protected void initialize(final UsesOccurrence uo, final WTDocument doc) throws WTException {
	    try {
	    	// Both null checks run before any setter, so a rejected call leaves no half-filled
	    	// object. They throw an unchecked WTRuntimeException, not WTException.
	    	if (uo == null) {
	    		throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null UsesOccurrence");
	    	}
	    	
	    	if (doc == null) {
	    		throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null WTDocument");
	    	}
	    	
	    	// A veto from either setter is rethrown as a checked WTException.
	    	setOccReference(DataOccurrenceReference.newDataOccurrenceReference(uo));
	    	setDoc(doc);
	    }
	    catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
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
	
	 // Reads follow a fixed stream order: document reference, occurrence reference, then persist
	 // info. Reordering them would assign each object to the wrong field.
	 @SuppressWarnings ( "deprecation" )
	 	boolean readVersion4766408935657049753L(ObjectInput input, final long version, final boolean sameSize) throws java.io.IOException, ClassNotFoundException {

		 docReference = (ObjectReference) input.readObject();

	 		occReference = (wt.occurrence.DataOccurrenceReference)input.readObject();

		thePersistInfo = (PersistInfo) input.readObject();

	 		return true;
	 	}
}
