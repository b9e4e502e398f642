package wt.part;

import wt.occurrence.PathOccurrence;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Records that, in a product instance, the part at a path occurrence is replaced by another part
 * master.
 */
public class InstanceReplacementRecord extends _InstanceReplacementRecord {
	static final long serialVersionUID = 1;

	public static InstanceReplacementRecord newInstanceReplacementRecord(WTProductInstance2 instance, PathOccurrence occurrence, WTPartMaster replacement) throws WTException {
		InstanceReplacementRecord record = new InstanceReplacementRecord();
		// Setter vetoes are rethrown as WTException. The record is returned unstored, so the
		// caller must store it.
		try {
			record.setContext(instance);
			record.setOcc(occurrence);
			record.setReplacement(replacement);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return record;
	}
}
