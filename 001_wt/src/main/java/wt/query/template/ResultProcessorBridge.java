package wt.query.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.FilterResultProcessor;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectTable;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.log4j.LogR;
import wt.pds.BasicResultCursor;
import wt.pds.InflateSpec;
import wt.pds.OidArray;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.query.report.ColumnDef;
import wt.query.report.ReportDisplayValue;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Runs a query and turns each result row into startRow, addValue and endRow calls on a
 * ReportResultProcessor, passing an optional row limit and batch columns to the batch processor.
 */
public class ResultProcessorBridge {

    private boolean explicitQueryLimit;
    private StatementSpec statement;
    private List<ColumnDef> columns;
    private boolean bypassAccessControl;
    private boolean inflateRequired;
    private String[] columnTagNames;

    // If metaColumnMap is not null then it will map all IdCommutedIds to all relevant indexes of the
    // original column objects.
    private Map<String, List<Integer>> metaColumnMap = null;

    // index of the column used to supply the OID of rows
    private int idColumnIndex;

    private static final Logger LOGGER = LogR.getLogger("wt.query.template");


    // ----------------------------------------------------------------------------
    //  ResultProcessorBridge
    //
    //  Bridge which drives a ResultProcessor which in turn will drive a
    //  ReportResultProcessor, processing all objects in a query and converting
    //  to rows of string values with an associated set of IdCommutedId.
    // ----------------------------------------------------------------------------
    public ResultProcessorBridge(StatementSpec statement,
                                 List<ColumnDef> columns,
                                 boolean bypassAccessControl,
                                 boolean inflateRequired,
                                 boolean explicitQueryLimit,
                                 int idColumnIndex) {
        this.statement = statement;
        this.columns = columns;
        this.bypassAccessControl = bypassAccessControl;
        this.inflateRequired = inflateRequired;
        this.explicitQueryLimit = explicitQueryLimit;
        this.idColumnIndex = idColumnIndex;

        // Builds one XML-safe tag per column. Headings that repeat are made unique against the
        // shared set, so two columns with the same qualified heading still get different tags.
        int limit = this.columns.size();
        this.columnTagNames = new String[ limit ];
        HashSet<String> used = new HashSet<String>(limit);

        for ( int index = 0; index < limit; index++ ) {
            String heading = this.columns.get(index).getQualifiedHeading();
            this.columnTagNames[index] = TableModelSAXSource.makeUnique(heading, used);
        }
    }


    // ----------------------------------------------------------------------------
    //  getColumnIds
    // ----------------------------------------------------------------------------
    public String[] getColumnIds () {
        return this.columnTagNames;
    }


    // ----------------------------------------------------------------------------
    //  streamResults
    //
    //  Stream the results of the query to the given ReportResultProcessor. Where
    //  the processor could be a SAX listener, JDBC statement/result-set wrapper,
    //  or a simple visitor such as the one used to compute the column information.
    // ----------------------------------------------------------------------------
    public int streamResults (ReportResultProcessor rrp)
        throws WTException {
        rrp.startResult();

        List<ColumnDef> batchColumns = null;

        int columnIndex = 0;
        int limit = this.columns.size();

        for (int index = 0; index < limit; index++) {

            ColumnDef column = this.columns.get(index);

            if ( column.isBatch() ) {
                if ( LOGGER.isDebugEnabled() )
                    LOGGER.debug("streamResults() adding batch column: " +
                                 "index=" + index + " definition=" + column );

                if ( batchColumns == null )
                    batchColumns = new ArrayList<ColumnDef>();

                batchColumns.add(column);
            }

            String heading = column.getQualifiedHeading();
            Class type = column.getType();
            // The navigation type column is reported with an empty heading but keeps its unique
            // tag name.
            if (heading.equals("navigation$$type")) {
                heading = "";
            }

            // columnIndex moves in step with index here, because this bridge skips no columns.
            // produceRowEvents depends on the same numbering when it compares against
            // idColumnIndex.
            rrp.addColumnInfo (columnIndex, this.columnTagNames[index], heading, type );
            columnIndex++;
        }

        ResultProcessor rawResultProcessor = null;

        try {
            // The row processor goes innermost. buildResultProcessor may wrap it in a
            // BatchProcessor that buffers rows before passing them on.
            rawResultProcessor = new Processor( rrp );

            rawResultProcessor = buildResultProcessor(rawResultProcessor,
                                                      this.inflateRequired,
                                                      batchColumns,
                                                      this.statement,
                                                      ReportTemplateHelper.BATCH_SIZE,
                                                      this.explicitQueryLimit,
                                                      rrp.getProcessingLimit() );

            // Access enforcement is turned off only for this query. The finally block restores the
            // previous setting even if the query throws.
            if (this.bypassAccessControl) {
                boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    // This method from PersistenceServerHelper will not call the interceptor
                    // and as a result, bypasses all access mediation controls
                    PersistenceServerHelper.manager.query(this.statement, rawResultProcessor);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(enforce);
                }
            } else {
                PersistenceHelper.manager.find(this.statement, rawResultProcessor);
            }
        } catch (PartialResultException pre) {
            // With an explicit query limit, a partial result still counts as output. Rows still
            // buffered in the batch processor are flushed so they are not lost.
            if (explicitQueryLimit) {
                if (rawResultProcessor instanceof BatchProcessor
                    && !((BatchProcessor) rawResultProcessor).isAtLimit()) {
                    ((BatchProcessor) rawResultProcessor).processBatch();
                }
            } else {
                // ProcessingTerminated comes from produceRowEvents when the report processor
                // refuses a row. This is a normal stop at the row limit, not an error.
                if (pre instanceof ProcessingTerminated) {
                    // don't need to capture anything.  the row limit was exceeded
                } else {
                    throw pre;
                }
            }
        } catch (WTPropertyVetoException wtpve) {
            // Rethrow as a WTException.
            throw new WTException(wtpve);
        }

        rrp.endResult();

        // Returns the count from the outermost processor. For a BatchProcessor this counts every
        // element the query delivered, including any beyond the processing limit.
        return rawResultProcessor.size();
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
                                         int idColumnIndex,
                                         Map<String, List<Integer>>  metaColumnMap,
                                         ReportResultProcessor rrp)
        throws WTException {

        // A false return from startRow means the consumer wants no more rows. Throwing a
        // PartialResultException subclass unwinds the query, and streamResults treats that as a
        // normal stop.
        if ( !rrp.startRow(idx) )
            throw new ProcessingTerminated(idx);

        int columnIndex = 0;
        int limit = columns.size();

        for (int index = 0; index < limit; index++) {
            ColumnDef column = columns.get(index);
            String heading = column.getQualifiedHeading();

            // Get the value of this column of the row
            Object displayValue = column.getDisplay(rowValues);

            Class dataType = column.getType();
            Object rawValue  = null;
            HashMap metaMap  = null;    // lazy inited if needed

            if ( displayValue != null ) {
                if ( displayValue instanceof ReportDisplayValue ) {
                    rawValue = ((ReportDisplayValue) displayValue).getValue();
                } else {
                    rawValue = displayValue;
                }

                // Meta columns are looked up by the qualified heading of the column that owns
                // them. Their values are gathered into a map keyed by the text after "$$". For
                // example, "navigation$$objectId" gives the key "objectId".
                List<Integer> metaIndexes = metaColumnMap == null
                                            ? null
                                            : metaColumnMap.get( column.getQualifiedHeading() );

                if ( metaIndexes != null ) {
                    metaMap = new HashMap();

                    for (int mi = 0; mi < metaIndexes.size(); mi++) {
                        ColumnDef metaColumn = columns.get(metaIndexes.get(mi));
                        Object value = metaColumn.getDisplay(rowValues);
                        if (value != null) {
                            String key = metaColumn.getQualifiedHeading();
                            key = key.substring(key.indexOf("$$") + "$$".length());
                            metaMap.put(key,value.toString());
                        }
                    }
                }
            }

            // Only the designated id column supplies the row identifier. If neither the value nor
            // the root object leads to an identifier, the row is added without one.
            if ( columnIndex == idColumnIndex ) {
                ObjectIdentifier id = null;

                if ( rawValue instanceof Persistable )
                    id = ( (Persistable) rawValue ).getPersistInfo().getObjectIdentifier ();
                else if ( rawValue instanceof ObjectIdentifier )
                    id = ( (ObjectIdentifier) rawValue );
                else if ( rawValue instanceof ObjectReference )
                    id = (ObjectIdentifier) ((ObjectReference) rawValue).getKey();

                // We don't have a persistable, try the root object
                if ( id == null ) {
                    // Falls back to the root object of the row when the column value itself is not
                    // a persistable, an identifier or a reference.
                    Object rootObject = column.getRootObject(rowValues);

                    if ( rootObject instanceof Persistable )
                        id = ( (Persistable) rootObject ).getPersistInfo().getObjectIdentifier ();
                }

                if ( id != null )
                    rrp.addRowIdentifier(idx, id);
            }


            rrp.addValue (idx,
                          columnIndex,
                          columnTagNames[index],
                          displayValue == null ? null : displayValue.toString(),
                          rawValue,
                          dataType,
                          metaMap );
            columnIndex++;
        }

        rrp.endRow(idx);
    }


    // ----------------------------------------------------------------------------
    //  buildResultProcessor
    //
    //  If the inflateRequired flag is set then an ObjectTable is attached to the
    //  statement so the result can be inflated in batches. If inflation, batch
    //  columns or a processing limit are involved, the given processor is
    //  wrapped in a batch processor that buffers rows as they are streamed
    //  through; otherwise the given processor is returned unchanged.
    // ----------------------------------------------------------------------------
    static ResultProcessor buildResultProcessor (final ResultProcessor rp,
                                                 boolean inflateRequired,
                                                 final List<ColumnDef> batchColumns,
                                                 final StatementSpec statement,
                                                 int batchSize,
                                                 boolean explicitQueryLimit,
                                                 Integer processingLimit )
        throws WTPropertyVetoException {

        ObjectTable ot = null;
        ResultProcessor preRP = rp;

        // Add inflate here
        if ( inflateRequired ) {
            // A fresh ObjectTable is attached to the statement's result builder, so results are
            // collected for batched inflation in BatchProcessor.inflate.
            ot = new ObjectTable ();
            statement.getResultBuilder().setObjectTable(ot);
        }

        // Wrap the last processors in a batch processor to support batch processing

        // Check also if batching is needed even w/o inflate. Case where the ResultProcessor
        // is just a wrapper around a visitor, no record is being kept of what happened.

        if (inflateRequired || batchColumns != null || processingLimit != null ) {
            if ( LOGGER.isDebugEnabled() )
                LOGGER.debug("buildResultProcessor() creating batch processor: " +
                             "inflateRequired=" + inflateRequired + " " +
                             "batchColumns=" + batchColumns );
            FilterResultProcessor frp = new BatchProcessor (ot, batchColumns, batchSize, explicitQueryLimit, processingLimit);
            frp.setResultProcessor (preRP);
            preRP = frp;
        }

        return preRP;
    }


    // ----------------------------------------------------------------------------
    //  Processor
    //
    //  A result processor for the query result which translates the object[]s to
    //  a series of startRow-addValue-endRow calls on the ReportResultProcessor.
    // ----------------------------------------------------------------------------
    private class Processor implements ResultProcessor {

        private ReportResultProcessor reportResultProcessor;
        private int size = 0;

        public Processor (ReportResultProcessor reportResultProcessor) {
            this.reportResultProcessor = reportResultProcessor;
        }

        public void addElement (Object element) throws WTException {
            ResultProcessorBridge.produceRowEvents((Object[]) element, columns, columnTagNames, size,
                                                   idColumnIndex, metaColumnMap, reportResultProcessor);
            size++;
        }

        public int size () {
            return size;
        }
    }

    // ----------------------------------------------------------------------------
    //  BatchProcessor
    //
    //  A filtering result processor that buffers results for efficiency of
    //  processing or for passing along results by batches.
    // ----------------------------------------------------------------------------
    static class BatchProcessor implements FilterResultProcessor {

        private ResultProcessor processor;
        private ObjectTable objectTable;
        private List<ColumnDef> batchColumns;

        private boolean explicitQueryLimit;
        private Integer processingLimit;

        private int count;
        private Object[] elements;
        private boolean atLimit;
        private int size;


        /**
         * batchSize sets the buffer length and must be at least 1; with 0 the first addElement
         * overflows the array.
         */
        public BatchProcessor (ObjectTable ot, List<ColumnDef> batchColumns, int batchSize,
                               boolean explicitQueryLimit, Integer processingLimit ) {
            this.processor         = null;
            this.objectTable       = ot;
            this.batchColumns      = batchColumns;
            this.explicitQueryLimit = explicitQueryLimit;
            this.processingLimit   = processingLimit;
            this.count             = 0;
            this.elements          = new Object[batchSize];
            this.atLimit           = false;
            this.size              = 0;

            if ( LOGGER.isDebugEnabled() )
                LOGGER.debug("BatchProcessor(): " +
                             "inflate=" + (this.objectTable == null ? "false" : "true") + " " +
                             "batchColumns=" + this.batchColumns + " " +
                             "batchSize=" + batchSize + " " +
                             "explicitQueryLimit=" + this.explicitQueryLimit + " " +
                             "processingLimit=" + this.processingLimit );
        }

        public void addElement (Object element) throws WTException {
            // size counts every element received, including those over the limit. The limit check
            // compares against this count before the element is buffered.
            this.size++;

            // Once past the processing limit, elements are dropped rather than buffered. For
            // example, with a limit of 100, element 101 flushes any rows still buffered and is
            // itself discarded.
            if ( this.processingLimit != null && this.size > this.processingLimit.intValue() ) {
                // Process what we have already
                if ( this.count > 0 )
                    processBatch();
                this.count = 0;
            } else {
                // otherwise buffer the object and check if time to process
                this.elements[this.count++] = element;

                // A full buffer is flushed at once, so memory use stays at batchSize elements no
                // matter how large the result is.
                if ( this.count == this.elements.length ) {
                    processBatch();
                    this.count = 0;
                }
            }
        }

        public int size () {
            return this.size;
        }

        public ResultProcessor getResultProcessor () {
            return this.processor;
        }

        public void setResultProcessor (ResultProcessor processor)
                throws WTPropertyVetoException {
            this.processor = processor;
        }

        // Processes any buffered records unless the limit has been reached.
        public void filter () throws WTException {
            // After a downstream consumer has stopped processing, the remaining buffered rows are
            // not sent again.
            if  (!this.atLimit)
                processBatch();
        }

        public void clear () throws WTException {
            this.count = 0;
            for ( int index = 0; index < this.elements.length; index++ )
                this.elements[index] = null;
        }

        void processBatch () throws WTException {
            if ( LOGGER.isDebugEnabled() )
                LOGGER.debug("processBatch(): count=" + this.count );

            // Inflation happens before the batch columns run, so those columns see fully inflated
            // objects.
            if ( this.objectTable != null )
                inflate ();

            int colCount = (this.batchColumns == null ) ? 0 : this.batchColumns.size();
            if ( LOGGER.isDebugEnabled() )
                LOGGER.debug("processBatch() processing columns: " +
                             "count=" + colCount );
            if ( colCount > 0 ) {

                // First pass: every buffered row registers its arguments with each batch column.
                // Second pass: each column processes them all at once, so each column does one
                // batch operation per buffer instead of one per row.
                for (int objIndex = 0; objIndex < this.count; objIndex++) {
                    Object[] objects = (Object[]) this.elements[objIndex];

                    for (int colIndex = 0; colIndex < colCount; colIndex++) {
                        this.batchColumns.get(colIndex).addArguments(objects);
                    }
                }

                // Now iterate over the columns to trigger the batch processing
                for (int colIndex = 0; colIndex < colCount; colIndex++) {
                    ColumnDef column = this.batchColumns.get(colIndex);
                    column.processBatch();
                }
            }

            LOGGER.debug("processBatch() adding elements");

            try {
                for (int index = 0; index < this.count; index++) {
                    this.processor.addElement(this.elements[index]);
                    // Each slot is cleared as it is handed on, so objects that have been delivered
                    // are not kept alive by the buffer.
                    this.elements[index] = null;
                }
            } catch (PartialResultException pre) {
                // Marks the processor as stopped, so filter() skips a second flush, before the
                // exception reaches the caller.
                this.atLimit = true;
                throw pre;
            }
        }

        private void inflate () throws WTException {
            if ( LOGGER.isDebugEnabled() )
                LOGGER.debug("inflate(): count=" + this.count );

            // Inflate our ObjectTable
            OidArray flattenedOids = this.objectTable.getOidArray();
            if ( flattenedOids != null ) {
                try {
                    InflateSpec inflateSpec = new InflateSpec(flattenedOids);
                    inflateSpec.getResultBuilder().setObjectTable (this.objectTable);

                    // Lift the query limit for the inflate query when an explicit limit is in use.
                    if ( this.explicitQueryLimit ) {
                        // With an explicit limit on the main query, the inflate query's limit is
                        // set to -1 so that every collected object gets inflated.
                        BasicResultCursor brc = (BasicResultCursor) inflateSpec.getResultCursor();
                        brc.setQueryLimit(-1);
                    }

                    PersistenceServerHelper.manager.query (inflateSpec);
                } catch (WTPropertyVetoException wtpve) {
                    // Rethrow as a WTException.
                    throw new WTException(wtpve);
                }
            }

            // Reset the ObjectTable
            this.objectTable.clear();
        }

        public boolean isAtLimit () {
            return this.atLimit;
        }
    }


    // ----------------------------------------------------------------------------
    //  ProcessingTerminated
    // ----------------------------------------------------------------------------
    public static class ProcessingTerminated extends PartialResultException {

        ProcessingTerminated (int lastIndex) {
            super (lastIndex);
        }
    }
}
