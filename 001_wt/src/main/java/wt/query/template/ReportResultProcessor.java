package wt.query.template;

import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

/**
 * 
 * The ReportResultProcessor provides an event-driven API for processing the
 * results of a report query. It is implemented by client code or by the
 * ReportResultProcessorAdapter class.
 * 
 */
public interface ReportResultProcessor {
	
	/**
	 * Suggested limit on the number of rows to be processed.
	 * 
	 * @return null to process all rows, or the maximum number of rows to be processed
	 */
	java.lang.Integer getProcessingLimit() throws WTException;
	
	/**
	 * Start the result processing.
	 */
	void startResult() throws WTException;
	
	/**
	 * Finish the result processing.
	 */
	void endResult() throws WTException;
	
	/**
	 * Add attribute information.
	 * @param index 0-based column index
	 * @param internalName Internal attribute name
	 * @param displayName Attribute label
	 * @param type Class object of attribute
	 */
	void addColumnInfo(int index, String internalName, String displayName, Class type) throws WTException;
	
	/**
	 * Start processing a row of results.
	 * @param index 0-based index for row
	 * @return false to skip this row; true to process it
	 */
	boolean startRow(int index) throws WTException;
	
	/**
	 * Finish processing a row of results.
	 * @param index 0-based index for row
	 */
	void endRow(int index) throws WTException;
	
	/**
	 * Add next value to current row.
	 * @param row 0-based index of row
	 * @param col 0-based index of column
	 * @param classname Name of class for object corresponding to column attribute
	 * @param internalName Name of corresponding internal attribute
	 * @param value Actual value of object associated with column attribute
	 * @param columnClass Class object corresponding to column attribute
	 * @param formats Map of formatting attributes and values
	 */
	void addValue(int row, int col, String classname, String internalName, Object value, Class columnClass, Map<String, String> formats) throws WTException;
	
	/**
	 * Add row object identifier.
	 * @param row 0-based index of row
	 * @param objectIdentifier Object identifier associated with current row
	 */
	void addRowIdentifier(int row, ObjectIdentifier objectIdentifier) throws WTException;
}
