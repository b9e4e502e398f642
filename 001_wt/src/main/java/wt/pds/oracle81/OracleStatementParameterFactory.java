/*
 * Creates Oracle struct and array statement parameters and keeps, for each WTConnection, a map
 * from type name to the Oracle descriptor created on that connection. initializeTypes must run for
 * a connection before getArrayType or getStructType is used with it. It creates the connection's
 * map, runs the superclass initialization, then adds descriptors for the non-modeled type names
 * read from properties, and finally commits. The ClassInfo overloads forward to the name-based
 * initializers using the introspected ObjectName. clearCache discards a connection's map.
 */
package wt.pds.oracle81;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sql.ArrayDescriptor;
import oracle.sql.StructDescriptor;

import org.apache.log4j.Logger;

import wt.dataservice.DSProperties;
import wt.introspection.ClassInfo;
import wt.log4j.LogR;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pom.DBProperties;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class OracleStatementParameterFactory extends StatementParameterFactory{
    private static final Logger LOGGER = LogR.getLogger("wt.pds.statementParameter");
    /**
     * Each value maps a type name, exactly as it was passed in, to its descriptor. The getters
     * call get(conn) without a check, so a connection that was never initialized or has been
     * cleared fails with NullPointerException.
     */
    private static final ConcurrentHashMap<WTConnection,ConcurrentHashMap> connectionCache = new ConcurrentHashMap<WTConnection,ConcurrentHashMap>();
    private static final String NON_MODELED_STRUCT_NAMES_PROPERTY_NAME = "wt.nonModeledStructs";
    private static final String NON_MODELED_ARRAY_NAMES_PROPERTY_NAME = "wt.nonModeledArrays";
    /**
     * This set and the one below are filled once in the static block and hold database type names
     * that have no generated classes.
     */
    private static final HashSet<String> NON_MODELED_STRUCT_SET = new HashSet<String>();
    private static final HashSet<String> NON_MODELED_ARRAY_SET = new HashSet<String>();

    /**
     * We do a static initialization in this class that is needed to initialize property sets.
     */
    static {
        // Each call fills a set from the named property, passing a comma-separated list alongside
        // it. Any failure fails class initialization with ExceptionInInitializerError, which
        // leaves the class unusable.
        try{
            DBProperties  dbProperties = DBProperties.getDBProperties();
            //Get the various collections of the different type of objects.
            dbProperties.getPropertyAsSet(NON_MODELED_STRUCT_NAMES_PROPERTY_NAME,
                    "EPM_AS_STORED_MEMBER_TYPE,OID_PAIR,EPM_SUPPORTING_INFO,FT_STATUS,CELL_INFO,FT_INFO",
                    NON_MODELED_STRUCT_SET );
            dbProperties.getPropertyAsSet(NON_MODELED_ARRAY_NAMES_PROPERTY_NAME,
                    "EPM_AS_STORED_MEMBER_TABLE,LIST_OF_OID_PAIRS,TABLE_OF_EPM_SUPPORTING_INFO,TABLE_OF_VARCHAR2_200,TABLE_OF_VARCHAR2_30,table_of_table_of_number",
                    NON_MODELED_ARRAY_SET );
        }
        catch(Exception e){
            throw new ExceptionInInitializerError( e );
        }
    }


    public OracleStatementParameterFactory(){
        // Do nothing
    }

    public void   initializeTypes(WTConnection connection)
        throws WTException
    {
        // The new map replaces any earlier one for this connection. It has to exist before the
        // superclass and the loops below store descriptors into it.
        connectionCache.put(connection,new ConcurrentHashMap());
        //Do this before initializing the generated types
        super.initializeTypes( connection );

        //Do some remainder initialization for non modeled types
        for(String structName : NON_MODELED_STRUCT_SET){
            initializeStruct(connection,structName);
        }
        for(String arrayName : NON_MODELED_ARRAY_SET){
            initializeArray(connection,arrayName);
        }

        // Commits after all descriptors have been created; an SQLException is converted by the
        // connection's handler and rethrown.
        try{
                 //commit any changes
                 connection.getConnection().commit();
             }
             catch(SQLException e){
                 throw connection.getPds().handleException(connection, e );
             }
         }

	public StatementParameter  newStructStatementParameter( String sName, Object oStruct )
	    throws WTPropertyVetoException
	{
	    return new StructStatementParameter(sName, oStruct );

	}

	public StatementParameter newArrayStatementParameter(String sName, Object oStructs)
	    throws WTPropertyVetoException
	{
	    return new ArrayStatementParameter( sName, oStructs );
	}

	/************************************************************************
	 * API: Factory method for an ArrayStatementParameter.
	 *
	 *
	 * @param  sName  the name of the type of the array
	 * @param  oStructs  array of generated object implementations
	 * @param  sInitValue  A start value.
	 * @exception  WTPropertyVetoException if the name as a property fails
	 * @return new instance of ArrayStatementParameter
	 * @see	wt.pds.StatementParameter
	 */
	public StatementParameter newArrayStatementParameter(String sName, Object oStructs, String sInitValue)
	    throws WTPropertyVetoException{
	    return new ArrayStatementParameter( sName, oStructs, sInitValue );
	}

	protected void
	initializeStruct( WTConnection conn, ClassInfo cinfo ) throws WTException
    {
        initializeStruct(conn,cinfo.getValue("ObjectName").toString());
	}

    protected void
    initializeArray( WTConnection conn, ClassInfo cinfo )
        throws WTException
        {
        initializeArray(conn,cinfo.getValue("ObjectName").toString());
	}

    /**
     * After removal, lookups for this connection fail until initializeTypes runs for it again.
     */
    public static void clearCache(WTConnection connection){
        connectionCache.remove(connection);
    }

    public static ArrayDescriptor   getArrayType( String sName, WTConnection conn )
        throws SQLException{
        // The lookup key must match the stored name exactly, untrimmed and in its original case.
        // An unknown name is logged as an error and returned as null.
        ArrayDescriptor descriptor = ( ArrayDescriptor )connectionCache.get(conn).get( sName);
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("getArrayType(): name="+sName+" connection="+conn+" descriptor="+descriptor);
        if(descriptor == null){
            LOGGER.error("getArrayType() descriptor not found: name="+sName+" connection="+conn);
        }
        return descriptor;
	}

    public static StructDescriptor  getStructType( String sName, WTConnection conn )
        throws SQLException{
        StructDescriptor descriptor = ( StructDescriptor )connectionCache.get(conn).get( sName );
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("getStructType(): name="+sName+" connection="+conn+" descriptor="+descriptor);
        if(descriptor == null){
            LOGGER.error("getStructType() descriptor not found: name="+sName+" connection="+conn);
        }
        return descriptor;
   	}

    private void   initializeStruct( WTConnection conn,String name )
        throws WTException{

        if(LOGGER.isInfoEnabled())
            LOGGER.info("initializeStruct(): name="+name+" connection="+conn);
        try{
            // Only the database type name is trimmed, upper-cased and, when a schema user is set,
            // qualified: " oid_pair" with user app becomes APP.OID_PAIR. The cache key stays the
            // original name.
            String sSchemaName = name;
            sSchemaName = sSchemaName.trim().toUpperCase();
            if( DSProperties.DB_SCHEMA_USER != null )
                sSchemaName = DSProperties.DB_SCHEMA_USER.toUpperCase() + "." + sSchemaName;

            StructDescriptor descriptor = StructDescriptor.createDescriptor( sSchemaName, conn.getConnection() );
            connectionCache.get(conn).put(name,descriptor );
        }
        catch(SQLException e){
            // A failure to create the descriptor, such as a missing type, is converted by the
            // connection's handler and thrown.
            throw conn.getPds().handleException( conn, e );
        }
	}

    private void   initializeArray( WTConnection conn,String name )
        throws WTException{

        if(LOGGER.isInfoEnabled())
            LOGGER.info("initializeArray(): name="+name+" connection="+conn);
        try{
            String sSchemaName = name;
            // Same naming rule as for structs: only the database name is normalized and the cache
            // key keeps the original name.
            sSchemaName = sSchemaName.trim().toUpperCase();
            if( DSProperties.DB_SCHEMA_USER != null )
                sSchemaName = DSProperties.DB_SCHEMA_USER.toUpperCase() + "." + sSchemaName;
            ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor( sSchemaName, conn.getConnection());
            connectionCache.get(conn).put(name,descriptor);
        }
        catch(SQLException e){
            throw conn.getPds().handleException( conn, e );
        }
    }
}
