package wt.query.template;

import com.ptc.core.meta.common.Hyperlink;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.query.report.StandardDisplayFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.SAXXMLSource;
import wt.vc.Iterated;

/**
	A TableModelSAXSource is an XML producer which transforms a TableModel
	into SAX events.
	<P>
	In addition to the tables own metadata (TableModel.getColumnClass(int) and
	TableModel.getColumnName(int), additional metadata may be attached to a
	columns data with the use of the reserved string "$$" in the column header.
	This allows columns to appear in the table which contain
	table model metadata of other columns. The metadata for a column
	<code>col</code> is all column headers prefixed by <code>col$$</code>.
	@see TableModel#getValueAt(int,int)
	@see TableModel#getColumnName(int)
**/
public class TableModelSAXSource implements SAXXMLSource, Serializable {

	private static final String RESOURCE = "wt.query.template.templateResource";
	private static final String CLASSNAME = TableModelSAXSource.class.getName();
	private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

	/**
		A value of <code>true</code> means that this instance of SAXXMLSource
		will be transformed in its own document, without contributing to
		some larger document under construction.
	**/
	private boolean standAlone = true;

	/**
		The tableModel of information being transformed.
	**/
	private TableModel theTableModel;

	// Start-Tag Constants
	final static public String RESULT       = "result";
	final static public String HEADING      = "heading";
	final static public String ROW          = "row";
	final static public String CDATA        = "CDATA";

	// Attribute Constants
	final static public String TAG        = "tag";
	final static public String IDX        = "idx";
	final static public String VALUE        = "value";
	final static public String EMAIL	= "email";

	private final static String IS_NULL = "isNull";

	// Empty attribute list instance
	final static public AttributeListImpl EMPTY_ATTRIBUTE_LIST = new AttributeListImpl();

	/**
		Attribute list with just the one isNull="true" attribute.  Passing this
		instance to SAX always results in the DocumentHandler writing
		isNull="true", so null entries are marked the same way regardless of
		how empty tags get written.
	**/
	public final static AttributeListImpl IS_NULL_ATTRIBUTE_LIST = new AttributeListImpl();
	static {
	    IS_NULL_ATTRIBUTE_LIST.addAttribute(IS_NULL, CDATA, Boolean.TRUE.toString());
	}

	/**
		This character sequence ("$$") in a column header
		signifies that it will contain meta-data about another column. Metadata
		& columns will be wrapped up into dynamic objects during XML generation
		as if they were all of the same column.
	**/
	public static final String META_SEPARATOR_STRING = "$$";
	public static final Pattern META_SEPARATOR_PATTERN = Pattern.compile("\\$\\$");


	/**
		The object-type attribute as it appears in the "result" column of many
		result tables
	**/
	public static final String TYPE = "type";
	/**
		the object-id attribute as it appears in the "result" column of many
		result tables
	**/
	public static final String OBJECT_ID = "objectId";
	/**
		the branch-id attribute as it appears in the "result" column of many
		result tables
	**/
	public static final String BRANCH_ID = "branchId";
	/**
		The "latest" attribute name.
	**/
	public static final String LATEST = "latest";
	/**
	 * The internal heading name for a navigationType column.
	 *
	 */
	public static final String NAVIGATION_TYPE = "navigation" + META_SEPARATOR_STRING + "type";
	/**
	 * The navigation type column name displayed to the user.
	 */
	public static final String NAVIGATION_TYPE_COLUMN = "navigationtype";
	/**
		the object-id attribute as it appears in the navigation column of many
		result tables
	**/
	public static final String NAVIGATION_OBJECT_ID = "navigation" + META_SEPARATOR_STRING + OBJECT_ID;
	/**
		the branch-id attribute as it appears in the "navigation" column of many
		result tables
	**/
	public static final String NAVIGATION_BRANCH_ID = "navigation" + META_SEPARATOR_STRING + BRANCH_ID;


	public boolean isStandAlone() {
		return standAlone;
	}

	public void setStandAlone(boolean standAlone) {
		this.standAlone = standAlone;
	}

	public TableModel getTableModel() {
		return theTableModel;
	}

	/**
		@throws	wt.util.WTPropertyVetoException
				if tableModel is <code>null</code>.
	**/
	public void setTableModel(TableModel tableModel) throws WTPropertyVetoException {
		theTableModelValidate(tableModel);
		theTableModel = getWrapperTableModel(tableModel);
	}

	private void theTableModelValidate(TableModel tableModel) throws WTPropertyVetoException {
		if (tableModel == null) {
			Object[] s = new Object[1];
			s[0] = new PropertyDisplayName(CLASSNAME,"theTableModel");

			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
					"22",
					s,
					new PropertyChangeEvent(this,"theTableModel",
								theTableModel,
								tableModel));
		}
	}

	/**
		A <code>null</code> tableModel leaves the table model unset.
	**/
	public TableModelSAXSource(TableModel tm) {
		// Call superclass constructor
		super();

		if (tm != null) {
			try {
				this.setTableModel(tm);
			} catch (WTPropertyVetoException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	/**
	 * Create the stream of SAX events for this source-set by <code>tableModel</code>.
	 *
	 * @param documentHandler The <code>DocumentHandler</code> from and to which
	 * events are transmitted to other SAX-compliant components.
	 * @see wt.util.xml.xslt.SAXXMLSource#produceEvents(DocumentHandler)
	**/
	@Override
	public void produceEvents(DocumentHandler documentHandler) throws SAXException {

		if(standAlone) {
			documentHandler.startDocument();
		}
	    documentHandler.startElement(RESULT, EMPTY_ATTRIBUTE_LIST);

		int cols = theTableModel.getColumnCount();
		String[] tags = new String[cols];
		// Tag names are compared case-sensitively, and the set is scoped to one produceEvents
		// call, so uniqueness holds only within one document.
		HashSet tagNames = new HashSet(cols);
		for (int i = 0; i < cols; i++) {
			String h = theTableModel.getColumnName(i);
			// Distinct headings can map to the same tag, since every non-identifier-start char
			// becomes '_': "a b" and "a-b" both give "a_b", and the second becomes "a_b1".
			tags[i] = makeUnique(headingToTagName(h), tagNames);

				AttributeListImpl headingAtts = new AttributeListImpl();

				Class coClass = theTableModel.getColumnClass(i);
				// A column that absorbed "$$" metadata reports AggregateValue, so the heading type
				// is taken from the underlying raw column; this cast holds because only
				// WrapperTableModel produces that class.
				if (coClass == AggregateValue.class) {
					// get original value
					coClass = ((WrapperTableModel)theTableModel).getOriginalColumnnClass(i);

				}

				if (Hyperlink.class.isAssignableFrom(coClass)) {
					// hyperlink columns are reported as plain strings
					coClass = String.class;
				}

				headingAtts.addAttribute(TYPE, CDATA, coClass.getName());
				headingAtts.addAttribute(TAG, CDATA, tags[i]);
			documentHandler.startElement(HEADING,headingAtts);
				generateStringEvent(documentHandler, h);
			documentHandler.endElement(HEADING);
		}

		int rows = theTableModel.getRowCount();
		for(int i=0; i<rows; i++) {
			AttributeListImpl rowAtts = new AttributeListImpl();
			// Row indexes in the output are 1-based, so the third row (i=2) is written as idx="3".
			rowAtts.addAttribute(IDX, CDATA, Integer.toString(i+1));
			documentHandler.startElement(ROW,rowAtts);
				for(int j=0; j<cols; j++) {

					Object val = theTableModel.getValueAt(i, j);
					Class coClass = theTableModel.getColumnClass(j);
					AttributeListImpl colAtts = null;
					// Aggregate metadata attributes are built first; a later Persistable or Date
					// branch replaces colAtts with a fresh list and drops them, while the
					// Hyperlink branch appends to it.
					if (val != null && coClass != null) {
						if (coClass == AggregateValue.class) {
							AggregateValue aggVal = (AggregateValue)val;
							colAtts = new AttributeListImpl();
							addAttributes(colAtts, aggVal);

							// From here on the cell is treated as its primary value with the raw
							// column's class, as if the metadata columns did not exist.
							val = aggVal.getPrimaryValue();
							coClass = ((WrapperTableModel)theTableModel).getOriginalColumnnClass(j);
						}
					}

					if (val != null && coClass != null) {
						if (Persistable.class.isAssignableFrom(coClass)) {
							// Persistable columns require the cell to be a DisplayValue wrapping
							// the Persistable; any other value type fails with ClassCastException.
							colAtts = getReferenceAttributes((Persistable)
									((StandardDisplayFactory.DisplayValue)val).getValue());
						}
						else if (Date.class.isAssignableFrom(coClass)) {
							// A Date column whose value is not a DateDisplayValue gets no value
							// attribute and is written only as its toString() text.
							if (val instanceof StandardDisplayFactory.DateDisplayValue) {
								Object valUnwrapped = ((StandardDisplayFactory.DateDisplayValue)val).getValue();
								colAtts = new AttributeListImpl();
								colAtts.addAttribute( VALUE, CDATA, valUnwrapped.toString());
								// payload will be whatever toString() produces off of Date
							}
						}
						else if (Hyperlink.class.isAssignableFrom(coClass)) {
							Hyperlink hl = (Hyperlink)val;
							val = hl.getLabel();
							String link = (hl.getLink());
							if (link != null){
								if (colAtts == null) {
									colAtts = new AttributeListImpl();
								}
								colAtts.addAttribute( URLGenerator.HREF, CDATA, link);
							}
						}

						// pass on to generateStringEvent
					}

					// Null cells always carry isNull="true" so they stay distinguishable from
					// cells whose text is empty.
					if (colAtts == null) {
						colAtts = val == null ? IS_NULL_ATTRIBUTE_LIST : EMPTY_ATTRIBUTE_LIST;
					}
					documentHandler.startElement(tags[j], colAtts);
						generateStringEvent(documentHandler, val);
					documentHandler.endElement(tags[j]);
				}
			documentHandler.endElement(ROW);
		}

		documentHandler.endElement(RESULT);
		if (standAlone) {
			documentHandler.endDocument();
		}
	}

	/**
	 *  Returns the base URI information.
	 *  @return <code>null</code>, since there is no base URI
	 *  @see wt.util.xml.xslt.SAXXMLSource#getBaseURI()
	 */
	@Override
	public String getBaseURI() {
		return null;
	}

	private AttributeListImpl getReferenceAttributes(Persistable ref) throws SAXException {
		AttributeListImpl out = new AttributeListImpl();

		// Type and objectId come from the persisted identifier, so ref must already have persist
		// info set.
		ObjectIdentifier oid = ref.getPersistInfo().getObjectIdentifier();

		out.addAttribute(TYPE, CDATA, oid.getClassname());
		out.addAttribute(OBJECT_ID, CDATA, Long.toString(oid.getId()));

		// some objects will handle BranchId inherently, primarily Iterated objects
		Class coClass = ref.getClass();
		if (Iterated.class.isAssignableFrom(coClass)) {
			out.addAttribute(BRANCH_ID, CDATA, Long.toString(((Iterated)ref).getIterationInfo().getBranchId()));
		}

		if (WTUser.class.isAssignableFrom( coClass)) {
			try {
			String email = ((WTUser)ref).getEMail();
			// An empty address is treated like a missing one and yields no email attribute.
			if (email!= null && email.length() > 0) {
				out.addAttribute(URLGenerator.EMAIL, CDATA, email);
			}
			} catch (WTException e) {
				// the e-mail attribute is optional
			}
		}

		return out;
	}

	/**
	 * Transform a row/column heading string into an XML-safe substitute
	 * for the xsl:for-each match.
	**/
	public static String headingToTagName(String h) {

		int len = h.length();
		StringBuilder buff = new StringBuilder(len);
		for (int i = 0; i < len; i++) {

			char c = h.charAt(i);
			// isJavaIdentifierStart is tested on every char, including later ones, so digits
			// anywhere are also replaced: "col1" becomes "col_". An empty heading gives an empty
			// tag name.
			buff.append(Character.isJavaIdentifierStart(c) ? c : VALID_REPLACEMENT_CHAR);
		}
		return buff.toString();
	}

	/**
	 * @param proposed the base name of the string that
	 * is to be tested for uniqueness.
	 * @param seen the set of <code>String</code> objects that
	 * have already been used.
	 * @return the validated <code>String</code>.  This instance will have been
	 * added to the <code>Set</code> of objects passed in <code>seen</code>
	 * by the time this method returns.
	**/
	public static String makeUnique(String proposed, Set<String> seen) {

		int i = 0;
		while (true) {
		    // Suffixes start at 1: with "a" and "a1" already seen, "a" becomes "a2". Numbers are
		    // appended to the base, so "a1" itself may also collide and be suffixed to "a11".
		    String test = (i == 0) ? proposed : proposed + i;
		    if (!seen.contains(test)) {
				seen.add(test);
				return test;
		    }
		    i++;
		}
	}

    /**
     * Pass the string form of val to the client document handler.
     */
    public static void generateStringEvent (DocumentHandler docHandler, Object val)
	    throws SAXException
    {

		if (val != null) {
		    generateStringEvent(docHandler,val.toString());
		}
    }

	private static final char VALID_REPLACEMENT_CHAR = '_';

    /**
     * Pass character data to the client document handler.
     */
    public static void generateStringEvent (DocumentHandler docHandler, String str)
		throws SAXException
    {
		if (str == null) {
		    return;
		}

		char[] chunk = str.toCharArray();
		// log and replace any C1 control characters
		for (int i = 0; i < chunk.length; i++) {
			// Chars 0x80-0x9f are C1 controls; each is logged and written as '?', leaving the text
			// length unchanged.
			if (chunk[i] >= 0x80 && chunk[i] <= 0x9f) {
				String hex = Integer.toHexString(chunk[i]);
				LOGGER.error("Invalid character 0x"	+ hex + " found at index " + i + " of " + str);
				chunk[i] = '?';
			}
		}

		docHandler.characters(chunk, 0, chunk.length);
    }

	private static void addAttributes(AttributeListImpl attrs, final AggregateValue val) {

		List names = val.getNames();
		Object[] values = val.getValues();

		// Walking from the last value keeps attribute order the reverse of names; null metadata
		// values are omitted rather than written empty.
		for (int i=values.length-1; i>=0; i--) {  // reverse order
			Object iVal = values[i];

			if (iVal != null) {
				String sVal = iVal.toString();
				attrs.addAttribute(names.get(i).toString(), CDATA, sVal);
			}
		}
	}

	private static TableModel getWrapperTableModel(TableModel src) {
		int colCount = src.getColumnCount();
		List metaData = new ArrayList();
		for (int i = 0; i < colCount; i++) {
			String metaCol = src.getColumnName(i);
			// Any header containing "$$" is hidden as a metadata column, even if no visible column
			// matches its prefix.
			if (metaCol.indexOf(META_SEPARATOR_STRING) >= 0) {
				metaData.add(new Integer(i));
			}
		}

		if (metaData.isEmpty()) {
			return src;
		} else {
			return new WrapperTableModel(src, metaData);
		}
	}

	private static final class WrapperTableModel implements TableModel {
		private TableModel rawTableModel;
		private String[] columnNames;
		private Class[] columnClasses;
		private int[] origColIndexes;
		private List[] metaColumnNameArr;
		private List[] metaColumnIdxArr;

		WrapperTableModel(TableModel base, List metaData) {
			rawTableModel = base;
			// Visible column count is total minus metadata columns; with "a", "a$$x", "b" this is
			// 2.
			int colCount = base.getColumnCount() - metaData.size();
			columnNames = new String[colCount];
			columnClasses = new Class[colCount];
			origColIndexes = new int[colCount];
			metaColumnNameArr = new List[colCount];
			metaColumnIdxArr = new List[colCount];

			int offset = 0;
			// Metadata indexes are skipped here, while the inner loop removes matched entries from
			// metaData itself, so this copy keeps the full set for skipping.
			Set unmatchedMetaNdx = new HashSet(metaData);
			for (int i = 0; i < base.getColumnCount(); i++) {
				Integer iObj = new Integer(i);
				if (unmatchedMetaNdx.contains(iObj)) {
					unmatchedMetaNdx.remove(iObj);
				} else {
					String metaCol =base.getColumnName(i);
					columnNames[offset] = metaCol;
					origColIndexes[offset] = i;

					// scan for meta-data columns, remove any found
					List rowNames = new ArrayList();
					List rowCols = new ArrayList();
					// A metadata column belongs to the first visible column, in model order, whose
					// name plus "$$" prefixes it; "a$$x" attaches to "a" with name "x", and each
					// is claimed at most once.
					String baseAndPrefix = metaCol + META_SEPARATOR_STRING;
					int prefixLen = baseAndPrefix.length();
					// start at end and walk backwards so we can remove matches w/o additional inserts
					for (int k = metaData.size() - 1; k >= 0; k--) {
						Integer metaNdx = (Integer)metaData.get(k);
						String metaStr = base.getColumnName(metaNdx.intValue());
						if (metaStr.startsWith(baseAndPrefix)) {
							// Because k runs backwards, names and indexes are stored in reverse
							// column order; addAttributes reverses again, so attributes come out
							// in original order.
							rowNames.add(metaStr.substring(prefixLen));
							rowCols.add(metaNdx);
							// remove entry from collection for faster processing
							metaData.remove(k);
						}
					}

					if (rowNames.isEmpty()) {
						// no metadata? just send through "as is"
						columnClasses[offset] = base.getColumnClass(i);
					} else {
						// wrap entry with metadata
						columnClasses[offset] = AggregateValue.class;
						metaColumnNameArr[offset] = rowNames;
						metaColumnIdxArr[offset] = rowCols;
					}
					offset++;
				}
			}
		}

		Class getOriginalColumnnClass(int noMetaIndex) {
			int realIndex = origColIndexes[noMetaIndex];
			return rawTableModel.getColumnClass(realIndex);
		}

		@Override
		public Object getValueAt(int row, int col) {
			int realCol = origColIndexes[col];
			Object origVal = rawTableModel.getValueAt(row, realCol);

			if (AggregateValue.class == columnClasses[col]) {
				List metaCols = metaColumnNameArr[col];
				List metaIndexes = metaColumnIdxArr[col];

				int metaLen = metaCols.size();
				Object[] metaVals = new Object[metaCols.size()];
				for (int i = 0; i < metaLen; i++) {
					int metaColRealIndex = ((Integer)metaIndexes.get(i)).intValue();
					metaVals[i] = rawTableModel.getValueAt(row, metaColRealIndex);
				}

				// A new AggregateValue is built on every call; metadata values are read from the
				// same row as the primary value.
				return new AggregateValue(origVal, metaCols, metaVals);

			} else {
				// don't wrap it if there's no meta-data
				return origVal;
			}
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public int getRowCount() {
			return rawTableModel.getRowCount();
		}

		@Override
		public Class getColumnClass(int i) {
			return columnClasses[i];
		}

		@Override
		public String getColumnName(int i) {
			return columnNames[i];
		}

		@Override
		public boolean isCellEditable(int arg0, int arg1) {
			return false;
		}

		@Override
		public void setValueAt(Object arg0, int arg1, int arg2) {
			// not for viewing
		}

		@Override
		public void addTableModelListener(TableModelListener arg0) {
			// not for viewing
		}

		@Override
		public void removeTableModelListener(TableModelListener arg0) {
			// not for viewing
		}

	}


	/**
	 * A primary cell value plus parallel names/values lists; names.get(i) labels values[i].
	 */
	private static final class AggregateValue {
		private Object primaryValue;
		private List names;
		private Object[] values;

		AggregateValue(Object orig, List metaName, Object[] metaVals) {
			primaryValue = orig;
			names = metaName;
			values = metaVals;
		}

		Object getPrimaryValue() {
			return primaryValue;
		}

		List getNames() {
			return names;
		}

		Object[] getValues() {
			return values;
		}

		@Override
		public String toString() {
			// only use for convenience when working directly with Strings
			return primaryValue != null ? primaryValue.toString() : null;
		}
	}

}
