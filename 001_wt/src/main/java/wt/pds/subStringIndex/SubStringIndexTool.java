package wt.pds.subStringIndex;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.pom.connectionpool.ConnectionPoolFactory;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Substring Index/Table Management Tool.
 * The tool is used to manage SubString index on system setup.
 * @see Configuration
 * @see ConfigurationHelper
 * @see SubStringIndexInfo
 */
public class SubStringIndexTool {

	private static final Logger LOGGER = LogR.getLogger( "wt.pds.subStringIndex.tool" );
	
	/*
	 * Synchronize enable property
	 */	
	private static final String ENABLE_PROPERTY_NAME = "wt.pds.subStringIndex.manualSynchronize.enable";
	private static final boolean SYNCHRONIZE_ENABLE;
	
	private static final String SERVER_CLASSNAME = Server.class.getName();
	private static final Class[] ARGUMENT_TYPES = new Class[]{ String.class };

	static {
		boolean sync_enable = true;
		try {
			// Manual synchronization is on when the property is absent; if the properties cannot
			// be read the default stays in force.
			sync_enable = WTProperties.getLocalProperties().getProperty( ENABLE_PROPERTY_NAME, sync_enable );
		} catch( IOException e ) {
			e.printStackTrace();
		}
		SYNCHRONIZE_ENABLE = sync_enable;
	}

	/*
	 * Command usage
	 * <PRE>
	 * Usage: <operation> <userName> <password> [<class name>] [<attribute name>]
	 * <operation>		: drop, table, index, validate, build, sync, create, config.
	 * <userName>		: database user.
	 * <password>		: database password.
	 * <class name>		: class name in substring index configuration.
	 * <attribute name>	: attribute name in class in substring index configuration.
	 * </PRE>
	 */
	public static void main( String[] args ) {
		if( args.length < 3 ) {
			System.out.println( "Usage: <operation> <userName> <password> [<class name>] [<attribute name>]" );
			System.exit( -1 );
		}

		int exitCode = 0;
		try {
			final String operation = args[0];
			final String userName = args[1];
			final String password = args[2];
			
			// Only the first argument is matched here, case-sensitively, while the operations
			// further down are matched ignoring case.
			if( "create".equals( args[0] ) || "config".equals( args[0] ) ) {
				//reload configuration in server.
				try {
					SubStringIndexHelper.service.reloadConfiguration();
				}
				catch( WTException e ) {
					// For create the tables may not exist in the server yet, so a failed reload is
					// only logged and the build goes on.
					if( "create".equals( args[0] ) ) {	//ignore the failure for create.
						LOGGER.warn( "SubString Index reload configuration failed", e );
					}
					else {
						throw e;	//re-throw
					}
				}
				
				if( "config".equals( args[0] ) ) {
					System.out.println( "SubString Index configuration has been updated in the server." );
					// config only reloads the server, so the program exits here without connecting
					// to the database.
					System.exit( exitCode );
				}
			}
			
			Configuration config = ConfigurationHelper.buildConfiguration();
			Set infos = null;
			// Class and attribute are used only when both are given; a single extra argument is
			// ignored and every index is processed.
			if( args.length > 4 ) {
				SubStringIndexInfo info = ConfigurationHelper.getInfo( config, args[3], args[4] );
				if( info != null ) {
					infos = new HashSet();
					infos.add( info );
				}
			}
			else {	//process all.
				infos = config.getInfos();
			}
	
			// An unknown class or attribute leaves infos null and ends here with exit code -1.
			if( infos == null || infos.size() ==0 ) {
				System.out.println( "No SubString Index information specified." );
				System.exit( -1 );
			}

			Datastore datastore = DataServiceFactory.getDefault().getDatastore();
			Connection connection = ConnectionPoolFactory.newDataSource().getConnection( userName, password );
			DatabaseMetaData metaData = connection.getMetaData();
			String schemaName = metaData.getUserName();
			System.out.println( "Connected(" + schemaName + "): " + metaData.getDatabaseProductName() + "(" + metaData.getDatabaseProductVersion() + ")" );

			for( Iterator it = infos.iterator(); it.hasNext(); ) {
				SubStringIndexInfo info = (SubStringIndexInfo) it.next();
				final String info_key = info.getKey();
				System.out.println( "Executing '" + operation + "' on '" + info_key + "' ..." );

				long tm_start = System.currentTimeMillis();

				if( "drop".equalsIgnoreCase( operation ) ) {
					SchemaHelper.drop( connection, datastore, info.getIndexTableName() );
				} else if( "table".equalsIgnoreCase( operation ) ) {
					SchemaHelper.createTable( connection, datastore, info.getIndexTableName(), info.getIndexLength(), info.getMaxStringLength(),
							info.getTableTablespaceName(), info.getTableStorageSize(), info.getIndexTablespaceName(), info.getIndexStorageSize() );
				} else if( "index".equalsIgnoreCase( operation ) ) {
					SchemaHelper.createIndex( connection, datastore, info.getIndexTableName(), info.getIndexLength(), info.getIndexTablespaceName(),
							info.getIndexStorageSize() );
				} else if( "validate".equalsIgnoreCase( operation ) ) {
					//nothing to do
				}
				else if( "build".equalsIgnoreCase( operation ) ) {
					SynchronizeHelper.processNonExists( connection, datastore, info );
				}
				else if( "sync".equalsIgnoreCase( operation ) ) {
					if(SYNCHRONIZE_ENABLE) {
						try {
                            // sync runs in the server through a remote call, not on this
                            // connection; the server's own exception is re-thrown, not the
                            // reflection wrapper.
                            RemoteMethodServer.getDefault().invoke( "synchronize", SERVER_CLASSNAME, null, ARGUMENT_TYPES, new Object[] { info.getKey() } );
                        } catch( InvocationTargetException e ) {
                        	Throwable cause = e.getTargetException();
                        	throw new WTException( cause );
                        }
					}
					else {
						System.out.println( "The system is not configured for manual synchronization." );
					}
				}
				else if( "create".equalsIgnoreCase( operation ) ) {
					//create table
					SchemaHelper.createTable( connection, datastore, info.getIndexTableName(), info.getIndexLength(), info.getMaxStringLength(),
							info.getTableTablespaceName(), info.getTableStorageSize(), info.getIndexTablespaceName(), info.getIndexStorageSize() );
					//synchronize data
					SynchronizeHelper.processNonExists( connection, datastore, info );
					//create index
					SchemaHelper.createIndex( connection, datastore, info.getIndexTableName(), info.getIndexLength(), info.getIndexTablespaceName(),
							info.getIndexStorageSize() );
				}

				// Each index is committed on its own, so a failure on a later index keeps the
				// earlier ones done.
				connection.commit();
				long tm_end = System.currentTimeMillis();
				System.out.println( "Executed '" + operation + "' on '" + info_key + "': elapsed time(seconds)=" + ( tm_end - tm_start )/1000 );
			}

		} catch( Exception e ) {
			// Any failure ends the process with exit code -2 after printing the stack trace.
			exitCode = -2;
			e.printStackTrace();
		}
		System.out.println( "Exiting ..." );
		System.exit( exitCode );
	}
	
	/**
	 * Synchronization Service. The class provides method to synchronize SubString Index data.
	 * Also, the class provides a method in server method context, so that the method can be called remotely.
	 *
	 */
	public static class Server implements RemoteAccess {
		
		/**
		 * Synchronize SubString Index for the specified SubStringIndexInfo key.
		 * Method execution is done in its own Transaction.
		 * @param	info_key	SubStringIndexInfo key to specifying the Index to be synchronized.
		 * @throws	WTException	if an error occurs.
		 */
		public static void synchronize( String info_key ) throws WTException {
			// The property is checked again here, so a remote call cannot synchronize when manual
			// synchronization is disabled; a null key does nothing.
			if( SYNCHRONIZE_ENABLE && info_key != null ) {
				Transaction transaction = new Transaction();
				try {
					transaction.start();
					// Existing rows, then missing rows, then orphaned rows are processed in one
					// transaction, so all three are committed together or rolled back.
					SynchronizeHelper.processExists( info_key, null );
					SynchronizeHelper.processNonExists( info_key, null );
					SynchronizeHelper.processOrphaned( info_key );
					transaction.commit();
					// Clearing the reference tells the finally block that the commit succeeded and
					// no rollback is needed.
					transaction = null;
				}
				finally {
					if( transaction !=null ) {
						transaction.rollback();
					}
				}
			}
		}
	}
}
