package wt.part;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The line number of a part usage: a non-negative number that orders the lines of a bill of
 * materials.
 */
public class LineNumber extends _LineNumber {
	static final long serialVersionUID = 1;

	public static LineNumber newLineNumber(long value) throws WTException {
		LineNumber lineNumber = new LineNumber();
		try {
			// No range is checked here; a veto from setValue surfaces as WTException.
			lineNumber.setValue(value);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return lineNumber;
	}
}
