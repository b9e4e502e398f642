package wt.pds;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.TableOfNumber;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.query.ArrayExpression;
import wt.query.ArrayTableExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.FromClause;
import wt.query.SearchCondition;
import wt.query.TableColumn;
import wt.query.TableExpression;
import wt.query.WhereClause;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

 /**
  * Builds the SQL statements that select persistent objects by the object ids
  * held in an OID array, grouping the ids by class.
  */
public class ObjectReferenceStatementBuilder extends BasicStatementBuilder
implements Externalizable {

    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = -4551124437329111932L;

    protected static final long OLD_FORMAT_VERSION_UID = 8305880093101972787L;

    private static final String RESOURCE = "wt.pds.pdsResource";

    private static final String CLASSNAME = ObjectReferenceStatementBuilder.class
    .getName();

    public ObjectReferenceStatementBuilder() {
        // The from clause starts with one Persistable table. buildSQL adds further tables, and
        // getTableExpression requires each row's class to be assignable to the table at the same
        // column index.
        fromClause.append( new ClassTableExpression( Persistable.class ) );
    }

    /**
     * Array of bind parameters, indexed by SQL statement number.
     */
    private transient Object[] bindParameters = null;

    /**
     * Single table flag.  Default is to use multiple tables.
     */
    private transient boolean singleTableMode = false;

    /** 
     * Separator of the class names in a class name key.
     */
    private static final String DELIMITER = ":";

    private static Vector HINTS;

    private static final String OID_ALIAS = "id";

    static {
        // A blank or whitespace-only hint counts as no hint. HINTS then stays null and no hint is
        // passed to the generated selects.
        String hint = DBProperties.INFLATE_HINT;
        if (hint != null) {
            hint = hint.trim();
            if (hint.length() == 0) {
                hint = null;
            }
        }
        if (hint == null) {
            HINTS = null;
        }
        else {
            HINTS = new Vector();
            HINTS.add(hint);
        }
    }

    /**
     * The where clause for the objectReference.
     * @serial
     */
    private WhereClause whereClause = new WhereClause();

    /**
     * The from clause for the objectReference.
     * @serial
     */    
    private FromClause fromClause = new FromClause();

    /**
     * The objectReferenceOids.
     */
    private OidArray oidArray;
    
     /**  
       * @param out the stream to write the object to
       * @exception IOException Includes any I/O exceptions that may occur
       * @serialData Overriding methods should use this tag to describe
       *     the data layout of this Externalizable object.
       *     List the sequence of element types and, if possible,
       *     relate the element to a public/protected field and/or
       *     method of this Externalizable class.
       */
      public void writeExternal ( ObjectOutput out ) throws IOException {
          // Only begin with EXTERNALIZATION_VERSION_UID if this is the latest and greatest external form
          out.writeLong(EXTERNALIZATION_VERSION_UID);
          // The write order must match readVersion_4551124437329111932L: version UID, superclass
          // data, fromClause, oidArray, whereClause.
          super.writeExternal(out);
          out.writeObject(fromClause);
          out.writeObject(oidArray);
          out.writeObject(whereClause);
      }
    
      /**
       * @param in the stream to read data from in order to restore the object
       * @exception IOException Includes any I/O exceptions that may occur
       * @exception ClassNotFoundException If the class for an object being
       *              restored cannot be found.
       */
      public void readExternal ( ObjectInput in )
          throws java.io.IOException, java.lang.ClassNotFoundException {
          long streamVersionUID = in.readLong();
          readVersion(this, in, streamVersionUID, false, false ); 
      }

      protected boolean readVersion( ObjectReferenceStatementBuilder targetObject, ObjectInput in, long streamVersionUID, boolean calledFromSuper, boolean forceOldVersion )
              throws java.io.IOException, java.lang.ClassNotFoundException {
          boolean rewriteEvolvedObject = true;
          if ( streamVersionUID == EXTERNALIZATION_VERSION_UID ) {
              // This is the latest and greatest external form.
              rewriteEvolvedObject = readVersion_4551124437329111932L(in, streamVersionUID, forceOldVersion);
          }
          else {
              // This represents an older external form.
              rewriteEvolvedObject = readOldVersion(in, streamVersionUID, calledFromSuper, forceOldVersion);
              // An older form read through PDSObjectInput asks for the stored blob to be rewritten
              // in the current form.
              if ( ( in instanceof PDSObjectInput ) ) {
                  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
              }
          }
          return rewriteEvolvedObject;
      }
      

      /**
       * Handles the older external forms of readExternal().
       */
      private boolean readOldVersion(ObjectInput in, long streamVersionUID, boolean calledFromSuper, boolean forceOldVersion)
      throws java.io.IOException, java.lang.ClassNotFoundException {
          boolean rewriteEvolvedObject = true;
          
          // This form holds only this class's three fields and no superclass data, so nothing is
          // read from the superclass.
          if ( streamVersionUID == OLD_FORMAT_VERSION_UID ) {
              // The old external form holds only the fields of this class
              fromClause = (FromClause) in.readObject ();
              oidArray = (OidArray) in.readObject ();
              whereClause = (WhereClause) in.readObject ();
          }
          else { // The external form we are given is from an older class. Call up our hierachy and supercall.
              // forceOldVersion is true only on the retry below. Reaching this point again means
              // no class in the hierarchy recognized the stream.
              if ( forceOldVersion ) { // We depended on a super class to reject the older class
                  throw new InvalidClassException (CLASSNAME,
                          "Local class not compatible: stream classdesc externalizationVersionUID=" 
                          + streamVersionUID + " local class externalizationVersionUID=" 
                          + EXTERNALIZATION_VERSION_UID);
              }
              // The superclass reader consumes its own part of the stream, or passes the version
              // on up the hierarchy.
              rewriteEvolvedObject = super.readVersion( this, in, streamVersionUID, false, false );
              // Entity classes may store externalization version UIDs that are recognized, but out of
              // sync with those of their superclasses. To handle this, readExternal() is called on the
              // superclass, and then its superclass is called, and so on up the hierarchy until the
              // object's external form is recognized and deserialized appropriately.
              //
              // If the superclass did not match the stream version, re-try with the next version UID
              // read from the stream, forcing an InvalidClassException if the same class version is
              // encountered again.
              if ( ( streamVersionUID != 6381643904732273827L)
             && ( rewriteEvolvedObject ) && ( !calledFromSuper ) ) {
                  // After the superclass has read its part, the next long in the stream is this
                  // class's own version UID. forceOldVersion is passed as true so the superclass
                  // data is not read a second time.
                  streamVersionUID = in.readLong ();
                  readVersion( this, in, streamVersionUID, false, true );
              }
          }
          
          return rewriteEvolvedObject;
      }


	/**
     * Returns the where clause for the objectReference.
     * @return the where clause for the objectReference.
     */
    public WhereClause getWhereClause() {
        return whereClause;
    }
    /**
     * Returns the from clause for the objectReference.
     * @return the from clause for the objectReference.
     */    
    public FromClause getFromClause() {
        return fromClause;
    }
    /**
     * Returns the object reference oid.
     * @return the object reference oid.
     */    
    public OidArray getOidArray() {
        return oidArray;
    }
    /**
     * Sets the object reference oid.
     * @param oidArray the object reference oid.
     */    
    public void setOidArray(OidArray oidArray) throws WTPropertyVetoException {
    	// A null array is vetoed, and the current value is kept.
    	oidArrayValidate(oidArray);
        this.oidArray = oidArray;
    }

    private void oidArrayValidate(OidArray vetoableValue) throws WTPropertyVetoException {
    	if  ( vetoableValue == null ) {
            Object[] params = { new PropertyDisplayName(CLASSNAME, "oidArray")};
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource", "22", params,
                    new PropertyChangeEvent(this, "oidArray", oidArray, vetoableValue));
    	}
    }

    /**
     * Groups the OID rows by class and builds one or more selects for each group. Each statement's
     * bind parameter is stored at the same index as the statement itself.
     */
    public  String[] buildSQL(ResultBuilder rb, WTConnection conn,
            boolean buildSource, boolean BuildTarget)
    throws wt.pom.PersistenceException {

        ArrayList sql = null;
        ArrayList bindList = null;
        // separate the ids by class name
        try{
        	HashMap classIds = new HashMap();
        	int length = oidArray.getLength();

        	int oidColumnCount = oidArray.getColumnCount();
        	if ( LOGGER.isInfoEnabled() ) {
        		LOGGER.info("buildSQL(): length=" + length + " columnCount=" + oidColumnCount
        				+ " singleTableMode=" + singleTableMode
        				+ " oidArray=" + oidArray);
        	}
        	// Stops at the first invalid index, even if it comes before length.
        	for(int i=0;i<length && oidArray.isValidIndex(i);i++) {
        		IdList ids;
        		if ( singleTableMode ) {
        			for ( int cx = 0 ; cx < oidColumnCount ; ++cx ) {
        				String cn = oidArray.getClassName( i, cx );
        				if ( LOGGER.isTraceEnabled() ) {
        					LOGGER.trace("buildSQL(): row=" + i + " column=" + cx + " className=" + cn);
        				}
        				ids = (IdList) classIds.get( cn );
        				if ( ids == null ) {
        					// length - i is the most rows still left to add, so the list can never
        					// overflow. Here each row contributes up to oidColumnCount ids.
        					ids = new SingleColumnUniqueIdList( ( length - i ) * oidColumnCount );
        					classIds.put( cn, ids );
        				}
        				((SingleColumnUniqueIdList) ids).addId( oidArray.getId(i, cx) );
        			}
        		}
        		else {
        			// get the key based on the class names
        			String key = getClassNameKey( i );
        			if ( LOGGER.isTraceEnabled() ) {
        				LOGGER.trace("buildSQL(): row=" + i + " classNameKey=" + key);
        			}
        			// get the classes
        			ids = (IdList) classIds.get( key );
        			if( ids == null ) {
        				// create a new array for it
        				ids = new IdList( length - i, oidColumnCount );
        				// stick in the hash
        				classIds.put(key, ids );
        			}
        			ids.addIdRow();
        			for ( int cx = 0 ; cx < oidColumnCount ; ++cx ) {
        				ids.setId( cx, oidArray.getId( i, cx ) );
        			}
        		}
        	}
        	if ( LOGGER.isInfoEnabled() ) {
        		LOGGER.info("buildSQL(): classIds=" + classIds);
        	}
        	// now that we know how many queries we are going to have to deal with
        	// we can go create our objects
        	if( classIds.size() > 0 ) {
        		sql = new ArrayList();
        		bindList = new ArrayList();
        		Vector tables = new Vector();
                // The IN form is used in single table mode, or when there is one OID column and no
                // class has a repeated id. Otherwise a join against a table of ids is used.
                boolean inClause = singleTableMode
                || ( ( oidColumnCount == 1 ) && isAllUniqueIds( classIds ) );
                // The join form needs one class table per OID column plus one id table. For
                // example, 2 columns give 3 tables, with the id table at index 2.
                int numTables = ( inClause ? 1 : ( oidColumnCount + 1 ) );
                tables.setSize( numTables );
                for ( int i = 1 ; i < numTables ; ++i ) {
                    fromClause.append( new ClassTableExpression( Persistable.class ) );
                }
        		if ( LOGGER.isInfoEnabled() ) {
        			LOGGER.info("buildSQL(): tableCount=" + numTables + " useInClause=" + inClause);
        		}
                Vector aliases = fromClause.getAliases();
                if ( inClause ) {
                	ClassAttribute ca = new ClassAttribute(Persistable.class,
                	"thePersistInfo.theObjectIdentifier.id");
                	// The IN condition always refers to the first table alias.
                	ca.setFromAlias(new String[] {(String) aliases.get(0)}, 0);
                	Iterator itor;
                	for (  itor = classIds.keySet().iterator() ;  itor.hasNext() ;  ) {
                		String cn = (String) itor.next();
                		IdList ids = (IdList) classIds.get( cn );
                		if ( LOGGER.isInfoEnabled() ) {
                			LOGGER.info("buildSQL(): className=" + cn);
                		}
                		// Replaces the Persistable entries with the concrete class tables for this
                		// key.
                		getTables( cn, tables );
                		Object[] list = ids.toColumnArray( 0 );
                		int len = list.length;
                		int start = 0;
                		while ( len > 0 ) {
                			Object[] subList;
                			// With a positive chunk size, a long list is split into pieces. For
                			// example, a chunk size of 1000 and 2500 ids give statements of 1000,
                			// 1000 and 500 ids. Checking start != 0 keeps the loop chunking after
                			// the first piece. A chunk size of zero or less puts every id in one
                			// statement.
                			if ( ( DBProperties.OBJECT_REFERENCE_QUERY_CHUNK_SIZE > 0 ) &&
                					( ( start != 0 ) ||
                							( len > DBProperties.OBJECT_REFERENCE_QUERY_CHUNK_SIZE ) ) ) {
                				int cs = Math.min(len, DBProperties.OBJECT_REFERENCE_QUERY_CHUNK_SIZE );
                				subList = new Object[cs];
                				System.arraycopy( list, start, subList, 0, cs );
                				len -= cs;
                				start += cs;
                			}
                			else {
                				// use 'em all at once if possible, fewer top level queries that way.
                				subList = list;
                				len = 0;
                			}
                			SearchCondition sc = null;
                			// A single id is matched with "=" instead of a one-element IN.
                			if ( subList.length == 1) {
                				sc = new SearchCondition( ca , "=",
                						       new ConstantExpression(subList[0]));
                			}
                			else {
                				sc = new SearchCondition( ca, "IN",
                					   new ArrayExpression(subList));
                			}
                			StringBuffer whereClauseBuf = new StringBuffer();
                			// An existing where clause is kept and joined to the id condition with
                			// AND.
                			if (whereClause.getCount() > 0) {
                				whereClauseBuf = new StringBuffer();
                				whereClauseBuf.append(whereClause.toString());
                				whereClauseBuf.append(" AND ");
                			}
                			String queryClause = sc.getExpression( DBProperties.USE_BIND, aliases, tables );
                			if (whereClauseBuf != null) {
                				whereClauseBuf.append(queryClause);
                				queryClause = whereClauseBuf.toString();
                			}
                			if (DBProperties.USE_BIND) {
                				// One bind parameter is added per statement, which keeps bindList
                				// aligned with sql.
                				Object bindParam = sc.getBindParameter();
                				bindList.add(bindParam);
                			}
                            // When DMLGENERATOR is null, the generator from the DataServiceFactory
                            // is used instead.
                            if (DMLGENERATOR == null) {
                                sql.add( getDMLGenerator().buildSelectStatement( tables,  aliases,  rb, false, 
                                		rb.buildSelect(tables, aliases),
                                		queryClause, null, null, null, false, null, HINTS, null, null, false) );
                            }
                            else {
                                sql.add( DMLGENERATOR.buildSelectStatement( tables,  aliases,  rb, false, 
                                        rb.buildSelect(tables, aliases),
                                        queryClause, null, null, null, false, null, HINTS, null, null, false) );                   
                            }
                		}
                	}
                }
                else {
                	Iterator itor;
                	for (  itor = classIds.keySet().iterator() ;  itor.hasNext() ;  ) {
                		String cn = (String) itor.next();
                		IdList ids = (IdList) classIds.get( cn );
                		if ( LOGGER.isInfoEnabled() ) {
                			LOGGER.info("buildSQL(): classNames=" + cn);
                		}

                		getTables( cn, tables );
                		// Each id table becomes a statement of its own, placed after the class
                		// tables at index oidColumnCount.
                		Vector oidTables = buildOidTableExpressions( ids );
                		for ( int i = 0 ; i < oidTables.size() ; i++ ) {
                			TableExpression te = (TableExpression) oidTables.get(i);
                			fromClause.setTableExpressionAt( te, oidColumnCount );
                			tables.setElementAt( te, oidColumnCount );
                			// A clone is used so the join conditions of one statement do not pile
                			// up in the shared where clause.
                			WhereClause whereClauseTmp = (WhereClause) whereClause.clone();
                			String alias = fromClause.getAliasAt( oidColumnCount );
                			// Joins the object id of class table j to column "id" + j of the id
                			// table.
                			for ( int j = 0 ; j < oidColumnCount ; ++j ) {
                				SearchCondition sc = new SearchCondition( new ClassAttribute( Persistable.class,
                						"thePersistInfo.theObjectIdentifier.id" ), "=",
                						new TableColumn( alias, OID_ALIAS + j ) );
                				if ( whereClauseTmp.getCount() > 0 ) {
                					whereClauseTmp.appendAnd();
                				}
                				whereClauseTmp.append( sc, new int[] { j }, fromClause );
                			}
                			if (DMLGENERATOR == null) {
                				sql.add( getDMLGenerator().buildSelectStatement( tables, aliases, rb, false, 
                						rb.buildSelect( tables, aliases ),
                						whereClauseTmp.toString(), null, null, null, false, null, HINTS, null, null, true) );
                			}
                            else {
                                sql.add( DMLGENERATOR.buildSelectStatement( tables, aliases, rb, false, 
                                        rb.buildSelect( tables, aliases ),
                                        whereClauseTmp.toString(), null, null, null, false, null, HINTS, null, null, true) );
                            }
                			// One bind parameter is added per id table, at the same index as its
                			// statement.
                			bindList.add( te.getBindParameter() );
                		}
                	}
                }
            }
            // With no rows, both the bind parameters and the statements are left null.
            bindParameters = ( bindList == null ? null : bindList.toArray() );   
            setSqlStatements( sql == null ? null : (String[]) sql.toArray( new String[sql.size()] ) );
       }
       catch (PersistenceException e) {
       		throw e;
       }
       catch (WTException e) {
       		throw new PersistenceException(e);
       }
       catch (WTPropertyVetoException e) {
       		throw new PersistenceException(e);
       }
       catch (ClassNotFoundException e) {
       		throw new PersistenceException(e);
       }
        
        return getSqlStatements();
    }
    
    
    
    public Vector getStatementBindParameters(int statementNumber) throws PersistenceException {
        Vector bindParameterVector = null;
        
        // Returns null when the index is past the end, or when that statement has no bind
        // parameter.
        if (bindParameters != null
                && statementNumber < bindParameters.length) {
            final Object bindObject = bindParameters[statementNumber];
            if(bindObject != null){
	            bindParameterVector = new Vector();
	            appendBindParameter(bindObject, bindParameterVector);
            }
        }
        
        return bindParameterVector;
    }

    
/**
 *   Reads the current external form.
 */
private boolean readVersion_4551124437329111932L(ObjectInput in,
		long streamVersionUID, boolean forceOldVersion) throws IOException,
		ClassNotFoundException {
	// forceOldVersion means the superclass data was already consumed by an earlier read, so it is
	// not read again.
	if ( !forceOldVersion ) {
		super.readExternal(in);
	}
	fromClause = (FromClause) in.readObject ();
	oidArray = (OidArray) in.readObject ();
	whereClause = (WhereClause) in.readObject ();
	return true;
}

/**
 *	Method to get the flag for the single table mode.
 *
 *	@return		single table mode flag.
 */
public boolean getSingleTableMode() {
	return singleTableMode;
}

/**
 *	Method to set the flag for the single table mode.  In single table mode the ids
 *	of every column are grouped by class, duplicates are dropped, and each class is
 *	queried on its own table with an IN clause.
 *
 *	@param		isSingle		true to enable single table mode; false to disable (default).
 */
public void setSingleTableMode(boolean isSingle) {
	singleTableMode = isSingle;
}

/**
 * Only column 0 is checked, and the scan stops at the first duplicate. A duplicate sends buildSQL
 * down the join path.
 */
private boolean isAllUniqueIds( HashMap classIds ) {
	boolean allUniqueIds = true;
	Iterator itor = classIds.keySet().iterator();
	while ( ( allUniqueIds ) && ( itor.hasNext() ) ) {
		IdList ids = (IdList) classIds.get( (String) itor.next() );
		int count = ids.getCount();
		HashSet set = new HashSet();
		for ( int i = 0 ; i < count ; ++i ) {
			Object obj = ids.getId( i, 0 );
			if ( set.contains( obj ) ) {
				allUniqueIds = false;
				break;
			}
			set.add( obj );
		}
	}
	return allUniqueIds;
}

/**
 * One column gives just the class name. More columns give the names joined by DELIMITER, for
 * example "A:B" for two columns. getTables splits the key on that same delimiter.
 */
private String getClassNameKey( int row ) {
	String key = null;
	int count = oidArray.getColumnCount();
	if ( count == 1 ) {
		key = oidArray.getClassName( row, 0 );
	}
	else {
		StringBuffer buf = new StringBuffer();
		int idx = 0;
		while ( true ) {
			buf.append( oidArray.getClassName( row, idx ) );
			if ( ++idx == count ) {
				break;
			}
			buf.append( DELIMITER );
		}
		key = buf.toString();
	}
	return key;
}

private void getTables( String classNames, Vector tables )
		throws WTException, ClassNotFoundException {
	StringTokenizer st = new StringTokenizer( classNames, DELIMITER );
	int idx = 0;
	while ( st.hasMoreTokens() ) {
		// Each token's position must line up with its table position in fromClause.
		tables.setElementAt( getTableExpression( st.nextToken(),  idx ), idx );
		++idx;
	}
}

/**
 * The class must be a subtype of the table already at that column, or PersistenceException "15" is
 * thrown. Descendants are excluded so that only this class's own table is queried.
 */
private ClassTableExpression getTableExpression( String className, int columnIndex )
		throws WTException, ClassNotFoundException {
	// Throws ClassNotFoundException when the class name cannot be loaded.
	Class clazz = Class.forName( className );
	TableExpression te = fromClause.getTableExpressionAt( columnIndex );
	Class buildClazz = ( te == null ? null : te.getTableClass() );
	if ( ( buildClazz != null ) && ( buildClazz.isAssignableFrom( clazz ) ) ) {
		ClassTableExpression cte = new ClassTableExpression( clazz );
		cte.setDescendantsIncluded( false );
		return cte;
	}
	else {
		Object[] args = new Object[] { clazz, buildClazz };
		throw new PersistenceException( RESOURCE, "15", args );
	}
}

private Vector buildOidTableExpressions( IdList idList )
		throws WTException {
	Vector tables = null;
	int columnCount = oidArray.getColumnCount();
	// The number-table form only works with a single id column. Its column "column_value id0" is
	// aliased to id0 to match the join condition.
	if ( ( DBProperties.OBJECT_REFERENCE_QUERY_ARRAY_TABLE_ENABLED ) &&
			( columnCount == 1 ) ) {
		try {
			ArrayTableExpression ate = new ArrayTableExpression( TableOfNumber.class,
					"column_value id0", idList.toColumnArray( 0 ) );
			tables = ate.getTables();
		}
		catch ( wt.util.WTPropertyVetoException e ) {
			throw new WTException( e );
		}
        catch ( WTException e ) {
            throw new WTException( e );
        }
	}
	else {
		int size = idList.getCount();
		// Ceiling division. For example, 250 ids with a limit of 100 give 3 tables covering rows
		// 0–100, 100–200 and 200–250.
		int count = size / DBProperties.CONSTANT_ARRAY_TABLE_LIMIT;
		if ( ( size % DBProperties.CONSTANT_ARRAY_TABLE_LIMIT ) != 0 ) {
			++count;
		}
		tables = new Vector();
		for ( int i = 0, start = 0 ; i < count ; ++i, start += DBProperties.CONSTANT_ARRAY_TABLE_LIMIT ) {
			int end = start + Math.min( size - start, DBProperties.CONSTANT_ARRAY_TABLE_LIMIT );
			TableExpression te = buildConstantTableExpression( idList, columnCount, start, end );
			tables.add( te );
		}
	}
	return tables;
}

/**
 * Column names are "id0" to "id<n-1>", for example "id0,id1,id2" for three columns. Each list
 * entry is one Object[] row.
 */
private static TableExpression buildConstantTableExpression(IdList idList,
		int columnCount, int start, int end) throws WTException {
	StringBuffer buf = new StringBuffer();
	int idx = 0;
	while ( true ) {
		buf.append( OID_ALIAS ).append( idx );
		if ( ++idx == columnCount ) {
			break;
		}
		buf.append( ',' );
	}
	Object[] list = idList.getList();
	// The backing array is copied only when the range does not cover the whole of it.
	if ( ( start > 0 ) || ( end < list.length ) ) {
		int len = end - start;
		Object[] subList = new Object[len];
		System.arraycopy( list, start, subList, 0, len );
		list = subList;
	}
	TableExpression te = null;
	try {
		te = new ArrayTableExpression( null, buf.toString(), list );
	}
	catch ( wt.util.WTPropertyVetoException e ) {
		throw new WTException( e );
	}
	return te;
}

	  /**
	   * Rows of Object[columnCount] in an array of fixed capacity. setId writes into the most
	   * recently added row, so addIdRow must come first. Adding past the capacity throws
	   * ArrayIndexOutOfBoundsException.
	   */
	  static class IdList {
		  private Object[] list;
		  private int count = 0;
		  private int columnCount;
		  
		  public IdList( int size, int columnCount ) {
			  this.columnCount = columnCount;
			  list = new Object[size];
		  }

		  public Object[] getList() {
		      return list;
		  }
		  
		  public int getCount() {
			  return count;
		  }
		  
		  public Object getId( int row, int column ) {
			  return ( (Object[]) list[row] )[column];
		  }
		  
		  public void addIdRow() {
			  list[count] = new Object[columnCount];
			  ++count;
		  }
		  
		  public void setId( int column, Object id ) {
			  ( (Object[]) list[count - 1] )[column] = id;
		  }
		  
		  public Object[] toColumnArray( int column ) {
			  Object[] array = new Object[count];
			  for ( int i = 0 ; i < count ; ++i ) {
				  array[i] = getId( i,  column );
			  }
			  return array;
		  }
	}
	  
	  /**
	   * The parent's row methods are blocked, so addId is the only way in, and repeated ids are
	   * dropped.
	   */
	  static class SingleColumnUniqueIdList extends IdList {

		  private HashSet uniqueIds = new HashSet();
		  
		  public SingleColumnUniqueIdList( int size ) {
			  super( size, 1 );
		  }
		  
		  public void addIdRow() {
			  throw new UnsupportedOperationException();
		  }
		  
		  public void setId( int column, Object id ) {
			  throw new UnsupportedOperationException();
		  }
		  
		  public void addId( Object id ) {
			  if ( !uniqueIds.contains( id ) ) {
				  super.addIdRow();
				  super.setId( 0, id );
				  uniqueIds.add( id );
			  }
		  }
		  
	  }

    /** Logger for this class */
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
    
    /** DMLGenerator service resolved from the DataServiceFactory */
    private static DMLGenerator dmlGenerator = null;
    
    /**
     * Get the DMLGenerator
     * 
     * @return DMLGenerator to use
     */
    private static DMLGenerator getDMLGenerator() {
        // Resolved on first use and kept for later calls.
        if (dmlGenerator == null) {
            dmlGenerator = (DMLGenerator)DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }
}
