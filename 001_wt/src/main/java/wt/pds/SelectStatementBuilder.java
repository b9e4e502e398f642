package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.query.AbstractClassTableExpression;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.ConditionsClause;
import wt.query.FromClause;
import wt.query.GroupByClause;
import wt.query.OrderByClause;
import wt.query.TableExpression;
import wt.query.WhereClause;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * An extension of <code>BasicStatementBuilder</code> that provides a means
 * to build SELECT statement(s).
 *
 * @see TableExpression
 * @see BasicStatementBuilder
 *
 */
public abstract class SelectStatementBuilder extends BasicStatementBuilder implements Externalizable
{
    private static final String RESOURCE        = "wt.pds.pdsResource";
    private static final String CLASSNAME       = SelectStatementBuilder.class.getName();
/**
	 * no-parm constructor
	 */

	public SelectStatementBuilder()
    {
        super();
    }
/**
	 * Writes out the fields of the receiving object to <code>stream.</code>.
	 * Allows the receiving object to control its serialized representation.
	 */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The version long is written first so readExternal can choose the matching read path
        // before touching any field.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(out);
        // depthThreshold may be null; writeObject records null, and getDepthThreshold then falls
        // back to the configured default.
        out.writeObject(depthThreshold);
    }

    /**
     * Restores the receiving object to its serialized state.
	 * Allows the receiving object to control its serialized representation.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // This long must be read before anything else because it selects the layout of the rest of
        // the stream.
        long inputExternalizationVersion = in.readLong();
        readVersion(this, in, inputExternalizationVersion, false, false);
    }

    /**
	 * The externalization version UID of <code>SelectStatementBuilder</code>.
	 */
    public static final long EXTERNALIZATION_VERSION_UID = -4850293199700128712L;

    /**
     * The externalization version UID of older versions of <code>SelectStatementBuilder</code>.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 3920764013690548803L;

    /**
     * Helper method to handle versioning changes to this class.
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected boolean readVersion(
        SelectStatementBuilder instance, ObjectInput in, long version, boolean superClassUsed,
        boolean localClass)
            throws IOException, ClassNotFoundException
    {
        boolean success = true;
        if (version == EXTERNALIZATION_VERSION_UID)
        {
        	success = readVersion_4850293199700128712(in, version, localClass);
        }
        else
        {
            // Streams in an older format are still read, but when they came from a PDS input the
            // stored blob is flagged to be rewritten in the current format.
            success = readOldVersion(in, version, superClassUsed, localClass);
            if (in instanceof PDSObjectInput)
            {
            	EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return success;
    }

    /**
     * The old version of the serialization UID for this class.
     */
    protected static final long OLD_SERIAL_VERSION_UID = -2157113957361734755L;

    /**
     * Helper method to handle versions of this class older than current.
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private boolean readOldVersion
        (ObjectInput in, long inputVersion, boolean surrogate, boolean localClass)
            throws IOException, ClassNotFoundException
    {
        boolean success = true;
        if (inputVersion == OLD_FORMAT_VERSION_UID)
        {
			// This format carries only depthThreshold; superclass fields are not read here, so the
			// caller must have consumed them already.
			depthThreshold = (Integer) in.readObject();
        }
        else
        {
            if (inputVersion == OLD_SERIAL_VERSION_UID)
            {
            	// Stream layout for this version: superclass fields, then depthThreshold, then a
            	// boolean that is read and discarded, then totalCount and unionStatement. The
            	// order must match what was written, or every later field is misread.
            	super.readExternal(in);
            	depthThreshold = (Integer) in.readObject();
            	in.readBoolean();
            	totalCount = in.readInt();
            	unionStatement = in.readBoolean();
            }
            else if (inputVersion == OLD_SERIAL_VERSION_UID)
            {
            	super.readExternal(in);
            	depthThreshold = (Integer) in.readObject();
            	totalCount = in.readInt();
            	unionStatement = in.readBoolean();
            }
            else
            {
            	// A version that matches none of the constants above, read as the local class,
            	// cannot be handled, so the stream is rejected rather than misread.
            	if (localClass)
            	{
                	String msg = "Local class not compatible: stream classdesc " +
                		"externalizationVersionUID=" + inputVersion +
                		" local class externalizationVersionUID=" +
								EXTERNALIZATION_VERSION_UID;
                	throw new InvalidClassException(CLASSNAME, msg);
            	}
                // The version is handed to the superclass, which may recognise it as one of its
                // own; this class's fields follow it only when the read succeeded and this was not
                // a surrogate read.
                success = super.readVersion(this, in, inputVersion, false, false);
                // For this one version the superclass read is treated as complete, so no further
                // version long is read from the stream.
                if (success && !surrogate && inputVersion != 6381643904732273827L)
                {
                    // The next long in the stream is this class's own externalization version,
                    // which is dispatched again with localClass true so the superclass fields are
                    // not read a second time.
                    long superVersion = in.readLong();
                    readVersion(this, in, superVersion, false, true);
                }
            }
        }
        return success;
    }

    /**
     * Get the boolean value of the statement being distinct or not.
     *
     */
    public abstract boolean isDistinct();

    /**
     * Get the <code>WhereClause</code> for the query statement currently
     * being processed.
     *
     * @return The query statement's <code>WhereClause</code> object.
     */
    public abstract WhereClause getWhereClause();

    /**
     * Get the <code>OrderByClause</code> for the query statement currently
     * being processed.
     *
     * @return The query statement's <code>OrderByClause</code> object.
     */
    public abstract OrderByClause getOrderByClause() throws WTException;

    /**
     * Get the threshold to branch from processing a large number query.
     * If the value is null, use the default value.
     */    
    public Integer getDepthThreshold() {
        // A null field means no explicit threshold was set; the configured default is used in its
        // place, and the field itself stays null.
        return depthThreshold == null ?
			new Integer(DBProperties.QUERY_DEPTH_THRESHOLD) : depthThreshold;
    }

    /**
     * Set the threshold to branch from processing a large number query.
     * If the value is null, use the default value.
     * 
     */       
    public void setDepthThreshold(Integer depthThreshold)
    	throws WTPropertyVetoException{
        this.depthThreshold = depthThreshold;
    }
    
    /**
     * Get the <code>GroupByClause</code> for the query statement currently
     * being processed.
     *
     * @return The query statement's <code>GroupByClause</code> object.
     */
    public abstract GroupByClause getGroupByClause() throws WTException;

    /**
     * Number of statements generated for each table when native chunking
     * is used.
     */
    protected transient int chunkCount = 1;

    static final long serialVersionUID = 1;

    /**
     * Get the total number of queries that will be issued.
     *
     * @see #isUnionStatement()
     * @return Total number of queries that will be issued.
     */
    protected int getTotalCount() { return(totalCount); }

    /**
     * The total number of sub-queries. Initially set to zero(0). Set when
     * invoke <code>buildSQL()</code>.
     *
     * @see #getTotalCount()
     */
    private transient int totalCount = 0;

    /**
     * Whether the sub-queries are combined into one UNION statement. Set
     * when <code>buildSQL()</code> is invoked; never set when the query
     * spec requests a lock.
     *
     * @see #getTotalCount()
     */
    private transient boolean unionStatement = false;

    /**
     * Check to see if the statement being constructed is a union query.
     *
     * @see #getTotalCount()
     */
    protected boolean isUnionStatement() { return(unionStatement); }

    /**
     * Is the query using bind parameters or not.
     *
     */

    public abstract boolean isUseBind();

	/**
	 * Get the Conditionsclause for the Having part of SQL query statement.
	 * @return The query statement's <code>ConditionsClause</code> object.
	 */
    public abstract ConditionsClause getHavingClause() throws WTException;

    /**
     * Is the query FOR UPDATE set or not. Always false by default.
     *
     * @see #setForUpdateSet(boolean)
     *
     */
    public boolean isForUpdateSet()
    { return(false); }

    /**
     * Set the boolean value of the statement to be used for a FOR UPDATE
     * operation. Does nothing by default.
     *
     * @param forUpdate
     * @see #isForUpdateSet()
     */
    public void setForUpdateSet(boolean forUpdate) throws WTPropertyVetoException
    { }
	
	/**
	 * get the from clause for the query.
	 * @return The FromClause object.
	 */
	public abstract FromClause getFromClause();

    /**
     * Build the SQL statement(s) for the query, optionally combined into
     * one UNION statement.
     */

    public String[] buildSQL(ResultBuilder rsBuilder, WTConnection con,
                             boolean isTransParse, boolean pChunkable)
			    throws PersistenceException
    {
        String[] sqlStatements = null;
        try
        {
            // Initialize this
            //
            preBuildSQL();

            // One Vector per sub-query; a null array counts as zero sub-queries, which leads to
            // the empty-aggregate path further down.
            Vector[] tables = getTables();
            totalCount = tables == null ? 0 : tables.length;

            OrderByClause orderByClause = getOrderByClause();
            int depthThresholdValue = getDepthThreshold().intValue();

            int defaultChunkingSizeValue = DBProperties.DEFAULT_CHUNK_SIZE;

            int chunkingSizeValue = defaultChunkingSizeValue;
            // The default chunk size is split evenly across sub-queries, so with a default of 1000
            // and 4 sub-queries each gets 250. Integer division truncates, so 1000 over 3 gives
            // 333.
            if( (defaultChunkingSizeValue > 0) && (totalCount > 0) )
                chunkingSizeValue = defaultChunkingSizeValue/totalCount;

            int currentChunkingSize = chunkingSizeValue;

            currentChunkingSize = Math.min(chunkingSizeValue,
                                           DBProperties.DEFAULT_CHUNK_SIZE);
            // Taking the minimum of a value with itself leaves it unchanged; only the line above
            // can lower it.
            currentChunkingSize = Math.min(currentChunkingSize,
                                           currentChunkingSize);

			if ( MAPPING_LOGGER.isInfoEnabled() ) {
				MAPPING_LOGGER.info
				  ("buildSQL(): " +
						"depthThreshold=" + depthThreshold +
						" depthThresholdValue=" + depthThresholdValue);
			}
			List chunkArrayProcessors = null;
			int nativeChunkProcessorCountLastRun = 0;
			int chunkSizeLastRun = 0;
            
            if (isChunkingEnabled() && chunkingSizeValue>=0 )
            {
				chunkArrayProcessors = getArrayChunkProcessors(chunkingSizeValue);
				if (chunkArrayProcessors != null) {
					Iterator iter = chunkArrayProcessors.iterator();
					ArrayChunkProcessor proc = null;
					while (iter.hasNext())
					{
						proc = (ArrayChunkProcessor)iter.next();
						int procSize = proc.getSize();
						chunkSizeLastRun+=procSize;
						// Only processors whose size is larger than the default chunk size remain
						// in the list, but chunkSizeLastRun adds up the sizes of all of them,
						// including those removed.
						if (procSize<=DBProperties.DEFAULT_CHUNK_SIZE) iter.remove();
					}
					nativeChunkProcessorCountLastRun = chunkArrayProcessors.size();
				}
			}
			if ( PDS_LOGGER.isInfoEnabled() ) {
			   PDS_LOGGER.info
				  ("buildSQL(): " +
						"chunkArrayProcessors=" + chunkArrayProcessors);
			}
			boolean nativeQueryChunkingSupportedAndRequired = (nativeChunkProcessorCountLastRun > 0);

			if(nativeQueryChunkingSupportedAndRequired)
			{
               // If the current DBMS does not support native chunk processing of this SQL, then
               // dispose off the processors so that the processing can be done using
               // the approximate chunking feature.
               //
               nativeQueryChunkingSupportedAndRequired = nativeChunkProcessorCountLastRun==1?isQueryChunkingSupported():false;
			   // For a sub-query the parent's decision overrides the check above, in both
			   // directions.
			   if(isTransParse)
			   {
                  // A sub-query takes the chunking decision of its parent query
				  //
                  nativeQueryChunkingSupportedAndRequired = pChunkable;
	 		   }
               if(!nativeQueryChunkingSupportedAndRequired)
               {
                  if(DBProperties.IN_LIST_OPTIMIZATION_WARNING_ENABLED)
                  {
				      System.out.println(
				          "WARNING: SQL statement with large value list cannot be optimized internally.");
                  }
			   }
            }

            chunkCount = 1;
            if(nativeQueryChunkingSupportedAndRequired)
            {
               // Only the first processor is used; the condition above ensures it is the only one
               // left.
               ArrayChunkProcessor proc = (ArrayChunkProcessor)chunkArrayProcessors.get(0);

               // IF a chunking size was not explicitly specified then
               //    choose a default chunking size
               //
               if(proc.getChunkSize() == -1)
                   proc.setChunkSize(DBProperties.DEFAULT_CHUNK_SIZE);

               // Each built statement is repeated chunkCount times in the result list, one copy
               // per chunk.
               chunkCount = proc.getChunkCount();
            }

            // Reset the unionStatement flag. It can't be a UNION if a lock is
            // specified in the query spec. Without native chunking, or when the
            // chunked values fit in the chunking size, it can be a UNION.
            //
            unionStatement = ((totalCount > 1) && (rsBuilder.isDescendantQueryTypeCompatible()) && !isQuerySpecSetLock()) &&
                             (!(nativeQueryChunkingSupportedAndRequired) || (currentChunkingSize <=0 ) || (chunkSizeLastRun <= currentChunkingSize)) ;
   
            // Depth-threshold filtering needs a live connection, enough sub-queries and a
            // threshold above 1. With a threshold of 5, four sub-queries skip it and five or more
            // run it.
            boolean runDepthThreshold = !unionStatement && (con != null) && (totalCount >= depthThresholdValue)
				&& (depthThresholdValue > 1) ;               
            runDepthThreshold = runDepthThreshold && (!nativeQueryChunkingSupportedAndRequired);
            // Filtering is skipped when the total size of the value lists goes over the
            // per-sub-query chunk size, unless that chunk size is zero or negative.
            runDepthThreshold = runDepthThreshold && (chunkingSizeValue <=0 || chunkSizeLastRun <= chunkingSizeValue);

            // Bind parameters are cleared before anything is built so that values from an earlier
            // build are not carried over.
            resetBindParameterVectors();

            // see if depth threshold processing needs to be done before generating SQL
            //
            if(runDepthThreshold)
            {
				if ( PDS_LOGGER.isInfoEnabled() )
				{
					PDS_LOGGER.info
						  ("buildSQL(): execute depththreshold totalCount is " + totalCount);
				}
               // totalCount will be changed after the filter is executed
				//
               StatementFilter filter = getStatementFilter(tables);
               // The filter may drop sub-queries and returns the new count, which controls how
               // many statements the loop below builds.
               totalCount = filter.execute(tables, con, rsBuilder.getAttributeMapInfo());

			   if ( PDS_LOGGER.isInfoEnabled() )
			   {
				   PDS_LOGGER.info
					  ("buildSQL(): after execute depththreshold totalCount is " + totalCount);
			   }

               // Reset the bind parameters set by the filter
               //
               resetBindParameterVectors();
            }
			else
		   	{
		   	   // The FOR UPDATE setting follows the query spec's lock only on this path. The
		   	   // filtered path leaves it as it was.
		   	   setForUpdateSet(isQuerySpecSetLock());
		   	}

            int totalCountVal = 0;

            // With no sub-queries, the only possible output is the aggregate SQL for an empty
            // result. If that is null, null is returned.
            if(totalCount == totalCountVal)
            {
                String aggSql = buildEmptyAggregateSQL(rsBuilder);
                if(aggSql != null)
                {
                    sqlStatements = new String[1];
                    sqlStatements[0] = aggSql;
                }
            }
            else
            {
                ArrayList vResults = null;
                String sql;
                int aNewSqlCount = 0;
                FromClause fromClause = getFromClause();
                Vector origTableAliases = fromClause.getAliases();
                WhereClause selectWhereClause = getWhereClause();
                GroupByClause groupByClause = getGroupByClause();
                ConditionsClause havingConditionsClause = getHavingClause();
                // detect shared WhereExpressions
                {
                    // Shared WhereExpression objects are detected by object identity (==), not by
                    // equals. The wt.pom.whereExpressionReuse.log property picks the response:
                    // IGNORE skips the check, WARNING logs it with a stack trace, ERROR fails the
                    // build.
                    if (!WHEREEXPRESSION_REUSE_LOG.equals("IGNORE")) {
                        int whereExpressionCount = selectWhereClause.getCount();
                        if (whereExpressionCount > 0) {
                            // loop over each WhereExpression
                            for (int whereExpressionIndex =0; whereExpressionIndex < whereExpressionCount; whereExpressionIndex++) {
                                // skip last whereExpression
                                if (whereExpressionIndex != whereExpressionCount - 1) {
                                    // get current whereExpression - E1
                                    WhereExpression expr1 = selectWhereClause.getWhereExpression(whereExpressionIndex);
                                    // loop over remaining whereExpressions
                                    for (int i = whereExpressionIndex + 1; i < whereExpressionCount; i++) {
                                        // check two WhereExpressions for being the same object
                                        if (expr1 == selectWhereClause.getWhereExpression(i)) {
                                            // E1 and E2 are the same
                                            if (WHEREEXPRESSION_REUSE_LOG.equals("WARNING")) {
                                               PDS_LOGGER.warn("WhereExpression reused: " + expr1.toString(), new Throwable());
                                            }
                                            else if (WHEREEXPRESSION_REUSE_LOG.equals("ERROR")) {
                                               throw new PersistenceException("WhereExpression is reused:" + expr1.toString());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

				// Only the first sub-query's tables are checked for a class view. This assumes
				// every sub-query has the same table layout.
				Vector copyTables = tables[0];
				int sizeOfTable = copyTables.size();
				TableExpression copyTbl = null;
				boolean hasClassView = false;
				for (int j=0;j<sizeOfTable;j++)
				{
					copyTbl = (TableExpression)copyTables.elementAt(j);
					if(copyTbl instanceof AbstractClassTableExpression)
					{
						// The value returned here is not used.
						fromClause.getTableExpressionAt(j);
						if (copyTbl instanceof ClassViewExpression) 
							hasClassView = true;
					}
				}
                // A row lock is requested only for a plain single statement inside an active
                // transaction. Union, DISTINCT, aggregate, GROUP BY, class-view and sub-query
                // statements never lock.
                boolean canBeLocked = (isTransParse == false)
                          && (unionStatement == false)
                          && (isDistinct() == false)
                          && (isAggregateSelect() == false)
                          && (groupByClause == null)
                          && hasClassView == false
                          && (con != null)
                          && con.isTransactionActive();
                //
                // Get the SQL statement for each sub-query. If actual build is needed,
                // then create the <code>SelectExpression</code> and build it otherwise
                // it is a simple multiple query chunking where each query set builds
                // the approximate same SQL
                for( int i = 0; i < totalCount; i++)
                {
                    if ( PDS_LOGGER.isInfoEnabled() ) {
                       PDS_LOGGER.info
                          ("buildSQL(): i=" + i);
                    }
					if ( PDS_LOGGER.isInfoEnabled() )
					{
						int tbSize = 0;
						if ( PDS_LOGGER.isInfoEnabled() ) {
							for (int j=0;j<sizeOfTable;j++)
							{
								TableExpression table =
										fromClause.getTableExpressionAt(j);
								if(table instanceof AbstractClassTableExpression)
								{
									AbstractClassTableExpression classTable = ((AbstractClassTableExpression) table);
									Vector columns = classTable.getColumns();
									tbSize = columns == null? 0 : columns.size();
									PDS_LOGGER.info("buildSQL(): table(" + j + ") size=" + tbSize);
									for (int k = 0;k<tbSize;k++)
									{
										PDS_LOGGER.info("buildSQL(): display columns info for table of " + j + " has class attribute is " +
												((ClassAttribute)columns.elementAt(k)).getTargetClass() + " attribute name is " + ((ClassAttribute)columns.elementAt(k)).getAttributeName());
									}
								}
							}
						}
					}
                    // ORDER BY is attached to each statement only when it stands alone. For a
                    // union it is added once to the combined statement, and a sub-query never gets
                    // one.
                    sql = buildSQLStatement
                      (tables[i], origTableAliases, rsBuilder,
                       isDistinct(), selectWhereClause,
                       (!isTransParse && !unionStatement) ?
                           orderByClause : null,
                       groupByClause,
                       havingConditionsClause,
                       aNewSqlCount, canBeLocked);

                    if ( PDS_LOGGER.isDebugEnabled() ) {
                       PDS_LOGGER.debug
                          ("buildSQL(): i=" + i + " sql=" + sql);
                    }

                    // A null SQL string means no statement was produced. The result builder is
                    // still given the tables so its column mapping matches the sub-query.
                    if(sql == null)
                    {
                        rsBuilder.buildSelect(tables[i], origTableAliases);
                    }
                    else
                    {
                        if(vResults == null)
                        {
                            vResults = new ArrayList();
                        }
                        for(int k=0; k < chunkCount; k++)
                        {
                            vResults.add(sql);
                            aNewSqlCount++;
                        }
                    }

                }

                if(vResults != null)
                {
                    sqlStatements = (String[])vResults.toArray(new String[aNewSqlCount]);
                    // totalCount now counts the statements produced, chunk copies included. So
                    // three sub-queries with a chunkCount of 2 give 6.
                    totalCount = aNewSqlCount;
                }
            }

	        if(unionStatement && (sqlStatements != null))
            {
				// Statements are combined with UNION when DISTINCT is set and with UNION ALL
				// otherwise. A generator set in DMLGENERATOR is preferred over the lazily loaded
				// one.
				final String compoundSql = DMLGENERATOR == null ? getDMLGenerator().buildCompoundStatement(sqlStatements, isDistinct() ? " UNION " : " UNION ALL ",
                    isTransParse ? null : (orderByClause == null ? null :  orderByClause.getClause(null, isUseBind(), null, null))) :
					   DMLGENERATOR.buildCompoundStatement(sqlStatements, isDistinct() ? " UNION " : " UNION ALL ",
                    isTransParse ? null : (orderByClause == null ? null :  orderByClause.getClause(null, isUseBind(), null, null)));
                sqlStatements = new String[1];
                sqlStatements[0] = compoundSql;
            }
            setSqlStatements(sqlStatements);
        }
        catch(WTPropertyVetoException wtpve)
        {
            throw new PersistenceException(wtpve);
        }
        catch(WTException wte)
        {
            throw PersistenceException.getPersistenceException(wte);
        }
        return(sqlStatements);
    }

    /**
     * Get the table expression(s) being referenced in the query statement
     * currently being processed, one <code>Vector</code> per sub-query.
     *
     * @see FromClause
     * @see TableExpression
     */
    public abstract Vector[] getTables()
        throws PersistenceException;

    /**
     * Construct a SQL query string
     *
     * @param columns  objects representing columns to be displayed.
     * @param tables   objects representing tables in the From clause.
     * @param uploadMaps the result builder.
     * @param isDistinct is the SQL query using DISTINCT clause.
     * @param whereExpressions objects representing where clause.
     * @param orderByClause the order-by clause string
     * @param groupByClause objects representing the group-by clause.
     * @param havingClause objects representing the having clause.
     * @param level the table level
     * @param lockRow this is with regard to for update
     * @return 
     * @exception PersistenceException
     */
    public abstract String buildSQLStatement(Vector columns, Vector tables,
                                     ResultBuilder uploadMaps, boolean isDistinct,
                                     WhereClause whereExpressions, String orderByClause,
                                     GroupByClause groupByClause, ConditionsClause havingClause, int level, boolean lockRow)
        throws PersistenceException;

    /**
     * Get the appropriate statement filter for this type of query.
     *
     */
    public abstract StatementFilter getStatementFilter(Vector[] tables)
        throws PersistenceException;

    /**
     * Build the SQL used when there are no sub-queries, or null if none.
     */
    public abstract String buildEmptyAggregateSQL( ResultBuilder rsBuilder)
	     throws PersistenceException;

	/**
	 * Returns true if the SQL statement being constructed is an aggregate SELECT query.
	 *
	 */
	public abstract boolean isAggregateSelect();

	 /**
	 * This method returns whether the Query Spec used to build this Statement Builder has Lock set.
	 *
	 */
	 public abstract boolean isQuerySpecSetLock();
    
    /**
     * Called at the start of <code>buildSQL()</code>, before the SQL is built.
     */
    public abstract List preBuildSQL()
        throws PersistenceException;

    /**
     * Helper method to handle versioning changes to this class.
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private boolean readVersion_4850293199700128712(ObjectInput in, long version,
		boolean localClass) throws IOException, ClassNotFoundException
    {
        // When localClass is true the superclass fields were already consumed by the caller, so
        // they are not read again here.
        if (!localClass)
		{
			super.readExternal(in);
		}
        depthThreshold=(Integer) in.readObject();
		return true;
    }
	/**
	 * The threshold to branch from processing a large number query.
	 */
	private Integer depthThreshold = null;
	/**
     * Generate an SQL statement given sub-expressions.
     *
     * @param columns   objects to be displayed.
     * @param tables    objects to be used in the From clause.
     * @param uploadMaps the result builder.
     * @param isDistinct is the SQL query using the DISTINCT clause.
     * @param whereExpressions objects representing WHERE clause.
     * @param orderByClause the order-by clause, or null.
     * @param groupByClause the group-by clause.
     * @param havingExpressions objects representing the having clause.
     * @param level the table level
     * @param lockRow this is with regard to for update
     * @return 
     * @exception WTException
     */
    public abstract String buildSQLStatement(Vector columns, Vector tables,
                                     ResultBuilder uploadMaps, boolean isDistinct,
                                     WhereClause whereExpressions,
                                     OrderByClause orderByClause,
                                     GroupByClause groupByClause,
                                     ConditionsClause havingExpressions,
									 int level, boolean lockRow)
        throws WTException;

    /**
     * Get the array chunking processors for the given chunking size.
     *
     * @return The array chunking processors, or null if there are none.
     * @see ArrayChunkProcessor
     */
    protected abstract List getArrayChunkProcessors(int defaultChunkingSize)
        throws WTException;

    /** Clears the bind parameters gathered by an earlier build. */
    protected abstract void resetBindParameterVectors();
	
	/**
	 * depthThreshold is copied by reference and the transient build results are copied too, so a
	 * clone starts with the same union and count state.
	 */
	protected void clone( SelectStatementBuilder rovClone )
    {
		super.clone( rovClone );
		rovClone.depthThreshold = depthThreshold;
		rovClone.totalCount = totalCount;
		rovClone.unionStatement = unionStatement;
	}


    protected boolean isQueryChunkingSupported()
       throws WTException
    {
       // Native chunking cannot be used when the query has DISTINCT, ORDER BY or an aggregate.
       return (!isDistinct() && (getOrderByClause() == null) && !isAggregateSelect());
    }

    protected int getChunkProcessorCount()
       throws WTException
    {
		return getChunkProcessorCount(DBProperties.DEFAULT_CHUNK_SIZE);
       
    }

    protected boolean isQueryChunkingRequired()
       throws WTException
    {
		return isQueryChunkingRequired(DBProperties.DEFAULT_CHUNK_SIZE);
       
    }

    protected int getChunkProcessorCount(int chunkSize)
       throws WTException
    {
        int nativeChunkProcessorCountLastRun = 0;
        List chunkArrayProcessors = null;
        int chunkSizeLastRun = 0;
        
        if (isChunkingEnabled() && chunkSize>=0)
        {
			chunkArrayProcessors = getArrayChunkProcessors(chunkSize);
			if (chunkArrayProcessors != null) {
				Iterator iter = chunkArrayProcessors.iterator();
				 ArrayChunkProcessor proc = null;
				 while (iter.hasNext())
				 {
					 proc = (ArrayChunkProcessor)iter.next();
					 int procSize = proc.getSize();
					 chunkSizeLastRun+=procSize;
					 // Unlike buildSQL, this keeps processors whose size equals the default chunk
					 // size, because the test here is strict.
					 if (procSize<DBProperties.DEFAULT_CHUNK_SIZE)iter.remove();
				 }
				 nativeChunkProcessorCountLastRun = chunkArrayProcessors.size();
			}
		}

         if ( PDS_LOGGER.isInfoEnabled() ) {
         PDS_LOGGER.info
                ("buildSQL(): " +
                    "chunkArrayProcessors=" + chunkArrayProcessors);
         }
         return nativeChunkProcessorCountLastRun;
    }


    protected boolean isQueryChunkingRequired(int chunkSize)
       throws WTException
    {
        int nativeChunkProcessorCountLastRun = 0;
        List chunkArrayProcessors = null;
        int chunkSizeLastRun = 0;
        
        if (isChunkingEnabled() && chunkSize>=0)
        {
			chunkArrayProcessors = getArrayChunkProcessors(chunkSize);
			if (chunkArrayProcessors != null) {
				Iterator iter = chunkArrayProcessors.iterator();
				 ArrayChunkProcessor proc = null;
				 while (iter.hasNext())
				 {
					 proc = (ArrayChunkProcessor)iter.next();
					 int procSize = proc.getSize();
					 chunkSizeLastRun+=procSize;
					 if (procSize<DBProperties.DEFAULT_CHUNK_SIZE)iter.remove();
				 }
				 nativeChunkProcessorCountLastRun = chunkArrayProcessors.size();
			}
		}

         if ( PDS_LOGGER.isInfoEnabled() ) {
         PDS_LOGGER.info
                ("buildSQL(): " +
                    "chunkArrayProcessors=" + chunkArrayProcessors);
         }
       return (nativeChunkProcessorCountLastRun > 0);
    }
    
   private static final Logger MAPPING_LOGGER = LogR.getLogger("wt.pom.mapping");
   private static final Logger PDS_LOGGER = LogR.getLogger("wt.pds.general");
   protected static final String LARGE_IN_LIST_WARNING =
              "WARNING: SQL statement with large value list cannot be optimized internally.";

    private static final String WHEREEXPRESSION_REUSE_LOG;

    private static DMLGenerator dmlGenerator = null;
    
    /**
     * A missing properties source or an IO error leaves the reuse check at IGNORE. The final block
     * ensures the constant is always assigned.
     */
    static
    {
      String reuseflag ="IGNORE";
      try {
          reuseflag = WTProperties.getLocalProperties().getProperty("wt.pom.whereExpressionReuse.log", "IGNORE");
      }
      catch(java.io.IOException e) {
      }
      finally {
          WHEREEXPRESSION_REUSE_LOG=reuseflag;
      }
    }
    /**
     * Lazily looks up the DML generator from the default data service factory.
     */
    private static DMLGenerator getDMLGenerator() {
    	// This lazy lookup is not synchronized, so concurrent first calls may each look up the
    	// generator. The last one assigned is kept.
    	if (dmlGenerator == null) {
    		dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
    	}
    	return dmlGenerator;
    }
}
