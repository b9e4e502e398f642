/*
 * Declares one callback, initializeUsesOccurrenceIBAs, taking a WTCollection; implementations may
 * throw veto or general exceptions.
 */
package wt.part;

import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface PartUsesOccurrenceIBAInitializerDelegate {
	void initializeUsesOccurrenceIBAs(WTCollection uiComponents) throws WTPropertyVetoException, WTException;
}
