package wt.query.template;

import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

/**
 * 
 * The ReportResultProcessorAdapter class implements the ReportResultProcessor interface
 * to perform no-op for all methods, and can be subclassed to permit selective overriding
 * of the methods.
 * 
 */
public class ReportResultProcessorAdapter implements ReportResultProcessor {

	/*
	 * -------------------------- Public Instance Methods --------------------------
	 */

	@Override
	public java.lang.Integer getProcessingLimit() throws WTException {
		// Permit processing of all rows.
		return null;
	}
	
	@Override
	public void startResult() throws WTException {
		// no-op
	}

	@Override
	public void endResult() throws WTException {
		// no-op
	}

	@Override
	public void addColumnInfo(int col, String internalName, String displayName, Class type) throws WTException {
		// no-op
	}

	/**
	 * Returns true so that every row is processed. A subclass overrides this to skip rows.
	 */
	@Override
	public boolean startRow(int row) throws WTException {
		// no-op
		return true;
	}

	@Override
	public void endRow(int row) throws WTException {
		// no-op
	}

	/**
	 * Values are discarded; a subclass overrides this to collect them.
	 */
	@Override
	public void addValue(int row, int col, String classname, String internalName, Object value, Class valueType, Map<String, String> formats)
			throws WTException {
		// no-op
	}

	@Override
	public void addRowIdentifier(int row, ObjectIdentifier oid) throws WTException {
		// no-op
	}
}
