/*
 * Declares occurrence data that refers to a WTDocument, which is reachable both as the document
 * and as its ObjectReference.
 */
package wt.occurrence;

import wt.doc.WTDocument;
import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Occurrence data that refers to a document.
 */
public interface DocumentationOccurrenceData extends OccurrenceData {

	public WTDocument getDoc();

	public ObjectReference getDocReference();

	/**
	 * Also declares WTException, which setDocReference does not.
	 */
	public void setDoc(WTDocument doc) throws WTPropertyVetoException, WTException;

	public void setDocReference(ObjectReference docReference) throws WTPropertyVetoException;
}
