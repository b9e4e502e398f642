/*
 * Streams the results of a persistence query as SAX events: one "result" element holding a
 * "heading" element for each visible column, then one "row" element for each query row, with a
 * child element for each visible column. The constructor splits off hidden metadata columns, whose
 * qualified heading contains "$$", into skipColumns and groups them in metaColumnMap by the text
 * before the "$$"; every other column gets a unique tag name. produceEvents emits the headings,
 * then runs the query through a Processor, possibly wrapped by
 * ResultProcessorBridge.buildResultProcessor. Each delivered row goes to produceRowEvents, which
 * adds reference, date, navigation and metadata attributes. A SAXException raised inside a row
 * crosses the query wrapped in WrapperException and is unwrapped again in produceEvents.
 */
package wt.query.template;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.query.report.ColumnDef;
import wt.query.report.StandardDisplayFactory;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.SAXXMLSource;
import wt.vc.Iterated;

public class ResultProcessorResultSAXSource implements SAXXMLSource {

    /**
     * When true, a PartialResultException from the query means a limit was reached: buffered rows
     * are flushed and the document is closed normally instead of failing.
     */
    private boolean explicitQueryLimit = false;
    private StatementSpec statement;
    private List<ColumnDef> columns;
    private boolean bypassAccessControl;
    private boolean inflateRequired;
    /**
     * Indexed like columns; entries at skipped metadata indexes stay null and are never read,
     * because those indexes are never emitted.
     */
    private String[] columnTagNames;
    /**
     * Holds the indexes of the hidden metadata columns. It stays null when no heading contains
     * "$$" apart from navigation$$type.
     */
    private Set<Integer> skipColumns = null;

    // If metaColumnMap is not null then it will map all IdCommutedIds to all relevant indexes of the
    // original column objects.
    private Map<String, List<Integer>> metaColumnMap = null;

    private static final Logger LOGGER = LogR.getLogger("wt.query.template");


    // ----------------------------------------------------------------------------
    //  ResultProcessorResultSAXSource
    //
    //  SAXSource which invokes a ResultProcessor which in turn will drive
    //  produceRowEvents processing all objects in a query.
    // ----------------------------------------------------------------------------
    public ResultProcessorResultSAXSource(StatementSpec statement,
                                          List<ColumnDef> columns,
                                          boolean bypassAccessControl,
                                          boolean inflateRequired,
                                          boolean explicitQueryLimit) {
        this.statement = statement;
        this.columns = columns;
        this.bypassAccessControl = bypassAccessControl;
        this.inflateRequired = inflateRequired;
        this.explicitQueryLimit = explicitQueryLimit;

        int limit = this.columns.size();
        this.columnTagNames = new String[ limit ];
        Set<String> used = new HashSet<String>(limit);

        for ( int index = 0; index < limit; index++ ) {
            String heading = this.columns.get(index).getQualifiedHeading();
            // A heading such as "abc$$xyz" marks a metadata column whose values belong to the
            // visible column with qualified heading "abc".
            int mapDelimiter = heading.indexOf("$$");

            if ( mapDelimiter >= 0 ) {
                // Tracking mapping information not displayed as a column
                // Breakdown so we can map Xid-Commuted Ids fields to columns

                if ( heading.equals("navigation$$type") ) {
                    // navigation$$type stays a visible column: clearing the delimiter keeps it out
                    // of skipColumns, and its tag name is derived from "navigationtype".
                    mapDelimiter = -1;      // Be sure this isn't added to metaMap
                    heading  = "navigationtype";
                }
            }

            if ( mapDelimiter >= 0 ) {
                // Tracking the meta data (IdCommutedId)
                if ( this.skipColumns == null )
                    this.skipColumns = new HashSet<Integer>();
                // The column is left out of headings and rows and only supplies attributes to its
                // parent column's cells.
                this.skipColumns.add(index);

                if ( this.metaColumnMap == null) {
                    this.metaColumnMap = new HashMap<String, List<Integer>>();
                }

                // For "abc$$xyz" the key is "abc"; produceRowEvents later looks the key up by each
                // visible column's qualified heading.
                String xidKey = heading.substring(0, mapDelimiter);
                List xidList = this.metaColumnMap.get(xidKey);

                if (xidList == null) {
                    xidList = new ArrayList<Integer>();
                    this.metaColumnMap.put(xidKey, xidList);
                }

                // Indexes are appended in column order, so the metadata attributes on a cell
                // appear in the same order as their columns.
                xidList.add(Integer.valueOf(index));

            } else {
                // No IdCommutedId information found in the heading, must be parent column
                this.columnTagNames[index] = TableModelSAXSource.makeUnique(TableModelSAXSource.headingToTagName(heading), used);
            }
        }
    }


    // ----------------------------------------------------------------------------
    //  produceEvents
    //
    //  Stream the results of the query to the given SAX listener
    // ----------------------------------------------------------------------------
    public void produceEvents (DocumentHandler listener)
        throws SAXException {
        // The closing "result" tag is emitted only when the query finishes or stops at an explicit
        // limit; any other error escapes before it.
        listener.startElement("result", TableModelSAXSource.EMPTY_ATTRIBUTE_LIST);

        List<ColumnDef> batchColumns = null;

        int limit = this.columns.size();

        for (int index = 0; index < limit; index++) {
            // Metadata columns get no heading element, matching their absence from the rows.
            if ( this.skipColumns != null && this.skipColumns.contains(index))
                continue;

            ColumnDef column = this.columns.get(index);

            // Batch columns are handed to the batch processor, which feeds each buffered row to
            // them and triggers their batch work before the rows are emitted.
            if ( column.isBatch() ) {
                if ( LOGGER.isDebugEnabled() )
                    LOGGER.debug("prodcueEvents() adding batch column: " +
                                 "index=" + index + " definition=" + column );

                if ( batchColumns == null )
                    batchColumns = new ArrayList<ColumnDef>();

                batchColumns.add(column);
            }

            String heading = column.getQualifiedHeading();
            Class type;
            try {
                // produceEvents can throw only SAXException, so a type lookup failure is wrapped.
                type = column.getType();
            } catch (WTException e) {
                throw new SAXException(e);
            }
            // The navigation column gets empty heading text but still has its own tag attribute,
            // so rows can be matched to it.
            if (heading.equals("navigation$$type")) {
                heading = "";
            }

            AttributeListImpl attributeList = new AttributeListImpl();

            // The tag attribute tells consumers which child element name holds this column in each
            // row.
            attributeList.addAttribute("type", "CDATA", type.getName());
            attributeList.addAttribute("tag", "CDATA", this.columnTagNames[index]);

            listener.startElement("heading", attributeList);
            TableModelSAXSource.generateStringEvent(listener, heading);
            listener.endElement("heading");
        }

        ResultProcessor rp = null;

        try {
            // Because the processing limit passed here is null, wrapping happens only when
            // inflation or batch columns need it; otherwise each row is emitted as soon as the
            // query delivers it.
            rp = new Processor(listener);

            rp = ResultProcessorBridge.buildResultProcessor(rp,
                                                            this.inflateRequired,
                                                            batchColumns,
                                                            this.statement,
                                                            ReportTemplateHelper.BATCH_SIZE,
                                                            this.explicitQueryLimit,
                                                            null);

            if (this.bypassAccessControl) {
                // Enforcement is switched off only for this query, and the earlier setting is
                // restored in the finally block even when the query throws.
                boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    // This method from PersistenceServerHelper will not call the interceptor
                    // and as a result, bypasses all access mediation controls
                    PersistenceServerHelper.manager.query(this.statement, rp);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(enforce);
                }
            } else {
                // This path runs the query with normal access control.
                PersistenceHelper.manager.find(this.statement, rp);
            }
        } catch (WrapperException wrappedSaxE) {
            // This handler comes before the general WTException handler, so the listener's own
            // SAXException is rethrown unchanged rather than wrapped again.
            SAXException saxE = (SAXException) wrappedSaxE.getNestedThrowable();
            throw saxE;
        } catch (PartialResultException pre) {
            // Rethrow if not using "limited query"
            if (!this.explicitQueryLimit) {
                // Without an explicit limit, a truncated result is reported as a failure.
                throw new SAXException(pre);
            }

            // If using limited query mode then process any unprocessed results
            if ( rp instanceof ResultProcessorBridge.BatchProcessor ) {
                // Rows still buffered in the batch processor are emitted before the result element
                // is closed. A plain Processor buffers nothing, so it needs no flush.
                try {
                    ((ResultProcessorBridge.BatchProcessor)rp).processBatch();
                } catch (WTException we) {
                    throw new SAXException(we);
                }
            }
        } catch (WTException wte) {
            // Any other persistence error is logged and then surfaced as a SAXException.
            LOGGER.error("SAXSource processing exception", wte);
            throw new SAXException(wte);
        } catch (WTPropertyVetoException wtpve) {
            LOGGER.error("SAXSource processing exception", wtpve);
            throw new SAXException(wtpve);
        }

        listener.endElement("result");
    }

    /**
     * Returns the base URI for this SAX source, which is always null.
     *
     * @return the base URI for the SAX source
     */
    public String getBaseURI() {
        return null;
    }


    // ----------------------------------------------------------------------------
    //  produceRowEvents
    //
    //  This method should be called in a loop, once for every row.
    // ----------------------------------------------------------------------------
    private static void produceRowEvents(Object[] rowValues,
                                         List<ColumnDef> columns,
                                         String[] columnTagNames,
                                         int idx,
                                         Set<Integer> skipColumns,
                                         Map<String, List<Integer>>  metaColumnMap,
                                         DocumentHandler listener)
        throws WTException, SAXException {
        // The idx value comes from Processor.size after its increment, so the first row carries
        // idx="1".
        AttributeListImpl attributeList = new AttributeListImpl();

        attributeList.addAttribute("idx", "CDATA", Integer.toString(idx));

        listener.startElement("row", attributeList);

        int limit = columns.size();

        for (int index = 0; index < limit; index++) {
            // The skip set must match the one used for headings, or rows would carry cells with no
            // heading.
            if ( skipColumns != null && skipColumns.contains(index) )
                continue;

            ColumnDef column = columns.get(index);
            Object displayValue = column.getDisplay(rowValues);
            // Reset for each cell; null means no specific attributes have been chosen yet.
            attributeList = null;

            if ( displayValue != null ) {

                Class valueClass = column.getType();

                if ( valueClass != null ) {
                    // For a Persistable column, the display value must be a
                    // StandardDisplayFactory.DisplayValue whose value is the Persistable; it
                    // supplies the type, objectId, branchId and email attributes.
                    if ( Persistable.class.isAssignableFrom(valueClass) ) {
                        attributeList = getReferenceAttributes( (Persistable) ((StandardDisplayFactory.DisplayValue)displayValue).getValue() );
                    } else if ( Date.class.isAssignableFrom(valueClass) ) {
                        // Expose the raw value of the date as an attribute
                        if ( displayValue instanceof StandardDisplayFactory.DateDisplayValue ) {
                            // The date object's toString is exposed as a value attribute, beside
                            // the formatted display text.
                            Object dateTime = ((StandardDisplayFactory.DateDisplayValue)displayValue).getValue();
                            attributeList = new AttributeListImpl();
                            attributeList.addAttribute("value", "CDATA", dateTime.toString());
                        }
                    } else if ( column.getHeading().equals("navigation$$type")) {
                        // Matched by plain heading, not qualified heading. The display value must
                        // be a String, and it becomes the navigationtype attribute.
                        attributeList = new AttributeListImpl();
                        attributeList.addAttribute("navigationtype", "CDATA", (String) displayValue);
                        // The navigation objectId and branchId live in hidden columns, so they can
                        // only exist when skipColumns was built.
                        if (skipColumns != null) {
                            attributeList = getReferenceNavigationAttributes(attributeList, rowValues, skipColumns, columns);
                        }
                    }

                }

                // If there is any mapping metadata to add, do so now.
                List<Integer> metaIndexes = metaColumnMap == null
                                            ? null
                                            : metaColumnMap.get( column.getQualifiedHeading() );

                // Each hidden column keyed by this cell's qualified heading adds an attribute
                // named by the text after "$$" when its value is not null: "abc$$xyz" gives
                // attribute "xyz" on the "abc" cell. This runs only for non-null cells.
                if ( metaIndexes != null ) {
                    if (attributeList == null)
                        attributeList = new AttributeListImpl();

                    for (int mi = 0; mi < metaIndexes.size(); mi++) {
                        ColumnDef metaColumn = columns.get(metaIndexes.get(mi));
                        Object columnValue = metaColumn.getDisplay(rowValues);
                        if (columnValue != null) {
                            String columnKey = metaColumn.getQualifiedHeading();
                            columnKey = columnKey.substring(columnKey.indexOf("$$") + "$$".length());
                            attributeList.addAttribute(columnKey, "CDATA", columnValue.toString());
                        }
                    }
                }
            }

            // Shared constant lists let consumers tell a null cell from one that has a value but
            // no extra attributes.
            if ( attributeList == null )
                attributeList = ( displayValue == null )
                                ? TableModelSAXSource.IS_NULL_ATTRIBUTE_LIST
                                : TableModelSAXSource.EMPTY_ATTRIBUTE_LIST;

            // The element name comes from columnTagNames, which is the tag advertised in the
            // matching heading.
            listener.startElement(columnTagNames[index], attributeList);
            TableModelSAXSource.generateStringEvent(listener, displayValue);
            listener.endElement(columnTagNames[index]);
        }

        listener.endElement("row");
    }


    // ----------------------------------------------------------------------------
    //  getReferenceAttributes
    // ----------------------------------------------------------------------------
    public static AttributeListImpl getReferenceAttributes (Persistable obj)
        throws SAXException {
        AttributeListImpl ali = new AttributeListImpl();

        ObjectIdentifier oid = obj.getPersistInfo().getObjectIdentifier();

        // The type attribute holds the identifier's class name, and objectId holds its numeric id.
        ali.addAttribute("type", "CDATA", oid.getClassname());
        ali.addAttribute("objectId", "CDATA", Long.toString(oid.getId()));

        // Only iterated objects have a branch, so only they get the branchId attribute.
        if ( Iterated.class.isAssignableFrom(obj.getClass()) )
            ali.addAttribute("branchId", "CDATA", Long.toString(((Iterated) obj).getIterationInfo().getBranchId()));

        if ( WTUser.class.isAssignableFrom(obj.getClass()) ) {
            try {
                // A missing or empty address adds no attribute, and a lookup failure is ignored so
                // the row is still emitted.
                String emailAddress = ((WTUser)obj).getEMail();
                if ( emailAddress != null && emailAddress.length() > 0 )
                    ali.addAttribute("email", "CDATA", emailAddress);
            } catch (WTException wte) {
                // ignore
            }
        }

        return ali;
    }


    // ----------------------------------------------------------------------------
    //  getReferenceNavigationAttributes
    // ----------------------------------------------------------------------------
    private static AttributeListImpl getReferenceNavigationAttributes (AttributeListImpl ali,
                                                                       Object[] rowValues,
                                                                       Set<Integer> navigationColumns,
                                                                       List<ColumnDef> columns)
        throws SAXException {

        // Lets callers pass null and still get a list back.
        if (ali == null)
            ali = new AttributeListImpl();

        // A WTException from getDisplay ends the scan, but the attributes gathered so far are
        // still returned.
        try {

            if (navigationColumns != null) {
                for (int i = 0; i < columns.size(); ++i) {
                    // Only hidden columns are scanned, and only the navigation$$objectId and
                    // navigation$$branchId headings are copied.
                    if (navigationColumns.contains(Integer.valueOf(i))) {
                        ColumnDef colDef = columns.get(i);
                        String colHeading = colDef.getHeading();
                        Object colValue = colDef.getDisplay(rowValues[i]);

                        if (colHeading.equals("navigation$$objectId")) {
                            // The attribute name keeps the full heading, for example
                            // "navigation$$objectId", and the value must be a BigDecimal.
                            ali.addAttribute(   colHeading, "CDATA",
                                             ((BigDecimal)colValue).toString());
                        } else if (colHeading.equals("navigation$$branchId")) {
                            ali.addAttribute(   colHeading, "CDATA",
                                             ((BigDecimal)colValue).toString());
                        }
                    }
                }
            }

        } catch (WTException wte) {
            // ignore
        }

        return ali;
    }

    // ----------------------------------------------------------------------------
    //  Processor
    //
    //  A result processor for the query result which translates the object[]s to
    //  row events on the SAX listener.
    // ----------------------------------------------------------------------------
    private class Processor implements ResultProcessor {

        /**
         * Receives every row element; produceEvents has already opened the surrounding result
         * element.
         */
        private DocumentHandler listener;
        private int size = 0;

        public Processor(DocumentHandler listener) {
            this.listener = listener;
        }

        public void addElement(Object element) throws WTException {
            // The increment comes before emitting, so row indexes start at 1 and size() also
            // counts a row whose emission failed.
            size++;

            try {
                // The SAXException is wrapped because addElement may only throw WTException;
                // produceEvents unwraps it.
                ResultProcessorResultSAXSource.produceRowEvents((Object[]) element, columns,
                                                         columnTagNames, size, skipColumns,
                                                         metaColumnMap, listener);
            } catch (SAXException se) {
                // Wrap the SAXException so it can pass through the ResultProcessor;
                // it is unwrapped again in produceEvents.
                throw new WrapperException(se);
            }
        }

        public int size() {
            return size;
        }
    }

    // ----------------------------------------------------------------------------
    //  WrapperException
    // ----------------------------------------------------------------------------
    private class WrapperException extends WTException {
        /**
         * The SAXException is kept as the nested throwable, which produceEvents casts back to
         * SAXException.
         */
        public WrapperException(SAXException saxE) {
            super(saxE);
        }
    }
}
