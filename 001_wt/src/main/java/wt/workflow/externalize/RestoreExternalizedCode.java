/*
 * Restores externalized workflow expression code for a single database row and writes a log of
 * what it found. `main` runs `reStore` in the method server through `Server`, which delegates to
 * `reportObjects`. That method checks the table name and row id, then selects the row by `idA2A2`.
 * It reads the inline `contextSignature` object inside a transaction and, for a `ProcessDataInfo`,
 * writes its expression code map to the log. A `WFExtExp_<id>.java` file is created under
 * `codebase/ext` when the file check reports it absent.
 */
package wt.workflow.externalize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.WTResultSet;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.definerResource;

public class RestoreExternalizedCode {

	/**
	 * `properties`, `logsDir` and `wtHome` are filled once by the static initializer; `logsDir`
	 * and `wtHome` build every log and output path.
	 */
	private static WTProperties properties;
	/**
	 * Shared across calls and replaced by the method context's connection on each `reportObjects`
	 * call.
	 */
	private static Connection   connection = null;
	private static String logsDir = "";
	private static String wtHome = "";
	static SimpleDateFormat sdfDate = null;

	static
	{
		try
		{
			properties = WTProperties.getLocalProperties();
			logsDir = WTProperties.getLocalProperties().getProperty("wt.logs.dir");
			wtHome = WTProperties.getLocalProperties().getProperty("wt.home");
			// Log timestamps begin with the short day name and end with a colon.
			sdfDate = new SimpleDateFormat("E MM/dd/yy HH:mm:ss:");
		}
		catch (Throwable throwable)
		{
			System.out.println("Exception in " + wt.workflow.externalize.RestoreExternalizedCode.class.getName() + " initializer");
			throwable.printStackTrace(System.err);
			// Any failure here leaves the class unusable, because later references raise
			// `NoClassDefFoundError`.
			throw new ExceptionInInitializerError(throwable);
		}
	}

	public static class Server implements RemoteAccess
	{
		/**
		 * Runs on the server, where `MethodContext` supplies the database connection. Any failure,
		 * including checked SQL and I/O errors, is wrapped in `WTException` so it can travel back
		 * to the remote caller.
		 */
		public static Boolean reStore(String tablename, String column) throws WTException
		{
			try
			{
				reportObjects(tablename, column);
			}
			catch (Exception e)
			{
				throw new WTException(e);
			}
			return Boolean.TRUE;
		}
	}


	/**
	 * `column` is used as a row id, not a column name: it must be all digits and is bound to
	 * `idA2A2`. Returns the file-existence flag for the last `ProcessDataInfo` row handled, or
	 * false if none was.
	 */
	public static boolean reportObjects(String tablename, String column) throws WTException,IOException,
	SQLException,Exception
	{
		boolean exist = false;
		long time1 = System.currentTimeMillis();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		WTResultSet wtrs = null;
		String id = "";
		String ClassName	= "";
		long totalRecs = 0;
		long corrupt = 0;
		Transaction trx = null;
		String className = "";
		String columnName = "contextSignature";
		String blob$ColumnName = "blob$contextSignature";
		FileWriter writeMsg = null;
		try
		{
			connection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
			// The table name is put straight into the SQL text, so only letters are accepted; the
			// id travels as a bound parameter.
			if (!tablename.matches("[a-zA-Z]*"))
			{
				System.out.println("Table "+ tablename+" does not exist.");
				throw new SQLException(WTMessage.getLocalizedMessage(definerResource.class.getName(), "UNKNOWN_TABLE"));
			}
			if (!column.matches("[0-9]*"))
			{
				System.out.println("Table Column " + column + " does not exist.");
				throw new SQLException(WTMessage.getLocalizedMessage(definerResource.class.getName(), "UNKNOWN_DB_COLUMN"));
			}
			String today = "\n"+sdfDate.format(new Date());
			// Opened in append mode, so repeated runs for one table add to a single log file.
			writeMsg = new FileWriter(logsDir+File.separator +"RestoreExternalizedCodeX20_"+tablename+".log",true);
			writeMsg.write("\n "+today+" : : : : Got connection  : : : : : To :: "+connection.getMetaData().getURL());
			String queryString = String.format("SELECT idA2A2,classnameA2A2,%s,%s FROM %s where idA2A2=?",columnName, blob$ColumnName, tablename);
			pstmt = prepareStatement(connection, new StringBuffer(queryString));
			pstmt.setLong(1, Long.valueOf(
					column).longValue());
			rs = pstmt.executeQuery();
			// Maps result-set column names to their 1-based positions in the `SELECT` list, so
			// that `WTResultSet` can read them by name.
			Hashtable colConvert = new Hashtable(1);
			colConvert.put("IDA2A2", new Integer(1));
			colConvert.put("CLASSNAME", new Integer(2));
			colConvert.put(columnName, new Integer(3));
			colConvert.put(blob$ColumnName,				new Integer(4));
			wtrs = new WTResultSet(rs, colConvert);
			trx = new Transaction();
			try
			{
				trx.start();
				while (wtrs.next())
				{
					try {
						id = wtrs.getString("IDA2A2");
						ClassName = wtrs.getString("CLASSNAME");
						int length = id.length();
						// Pads the id to 19 characters so log lines line up. For example, `"123"`
						// has length 3 and gets 16 spaces.
						for (int i = 0; i < 19 - length; i++) {
							id = id+" ";
						}
						length = ClassName.length();
						// Pads the class name to 66 characters for the same column alignment.
						for (int i = 0; i < 66 - length; i++) {
							ClassName = ClassName+" ";
						}
						
						Object object = wtrs.getInlineObject(columnName, blob$ColumnName);
						if((object != null) &&(object instanceof ProcessDataInfo))
						{
							writeMsg.write("\n "+today +"  "+id+ClassName+"\n");
							writeMsg.write("\n"+object);
							ProcessDataInfo pdi	= (ProcessDataInfo)object;
							HashMap expCode = pdi.getWfExpCode();
							String expCodeString = (String)expCode.get("WFExtExp_"+column);
							String packageName =(String)expCode.get("Package");
							WFExternClassGenerator  externInst		= null;
							externInst = new WFExternClassGenerator();
							String rootPath = wtHome+File.separator+"codebase";
							String outputDirectory =  rootPath+File.separator+"ext";
							String className1 = "WFExtExp_"+column+".java";
							exist = externInst.isFileExist(""+rootPath, className1);
							if(!exist) {
								if(!new File(outputDirectory).mkdirs()) {
									System.out.println("initializeOutputFolder : Not able to create directory :"+outputDirectory);
								}else {
									System.out.println("initializeOutputFolder : create directory :"+outputDirectory);
								}
								String fileName = outputDirectory +File.separator+className1;
								System.out.println("Generating Java file name :: "+fileName);
								try (FileOutputStream fileOputStream = new FileOutputStream(fileName); PrintWriter printWriter = new PrintWriter(fileOputStream);)
								{   printWriter.write("Hello"); }
							}
							writeMsg.write("\n "+today +"  CODE : "+expCode );
						}
						// Only rows read without an exception are counted here; failed rows go to
						// `corrupt`, so their sum is the total of rows read.
						totalRecs++;
					}
					catch (Exception e)
					{
						writeMsg.write("\n "+today +"  "+id+ClassName+" ERROR READING BLOB CONTENT : Exception Trace follows ");
						String exceptionTrace ="";
						StackTraceElement[]	StackTraceElement = e.getStackTrace();
						for(int stack = 0;stack<StackTraceElement.length;stack++) {
							exceptionTrace = exceptionTrace + StackTraceElement[stack].toString()+"\n";
						}
						writeMsg.write("\n "+today +"  "+  exceptionTrace );
						writeMsg.write("\n "+today +" ======================================================================================================================================================");
						corrupt++;
					}
				}
				trx.commit();
				// Clearing `trx` after commit means the `finally` rolls back only if something
				// escaped the loop before the commit.
				trx = null;
			}
			finally
			{
				if (trx != null) {
					trx.rollback();
				}
			}

			if (wtrs != null) {
				wtrs.close();
			}
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			writeMsg.write("\n "+ today +" ======================================================================== SUMMARY ======================================================================");
			// Example: 1 failed row and 2 read rows gives the line "1 :: Corrupted out of Total
			// Records :: 3".
			writeMsg.write("\n "+ today +" "+ corrupt +"  :: Corrupted out of Total Records :: "+(corrupt+totalRecs));
			long time2 = System.currentTimeMillis();
			writeMsg.write("\n "+ today +" Time taken for ReadBlob = "+(time2-time1)+" ms");
			writeMsg.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		return exist;
	}


	/**
	 * Expects `args[0]` as the table name and `args[1]` as the numeric row id. If either is
	 * missing, the resulting exception is caught and printed.
	 */
	public static void main(String[] args)
	{
		try
		{
			System.out.println("\n You must login as a user from the Administrator group.");
			Class[] argTypes = {
					String.class, String.class };
			Object[] args2 = {
					args[0], args[1] };
			String methodName = "reStore";
			String remoteClassName = RestoreExternalizedCode.Server.class.getName();
			// The `null` argument passes no target object, so `reStore` is called as a static
			// method on `Server`.
			RemoteMethodServer.getDefault().invoke(methodName, remoteClassName, null, argTypes, args2);
			System.out.println("\n You are successfully logged in. ");
		}
		catch (Exception e)
		{
			System.out.println("\n Exception : RestoreExternalizedCode failed with following stacktrace :: ");
			e.printStackTrace();
		}
		// The process exits with status 0 whether or not the call succeeded.
		System.exit(0);
	}

	private static PreparedStatement prepareStatement(Connection connection, StringBuffer query)
	throws SQLException
	{
		PreparedStatement pstmt = connection.prepareStatement(query.toString());
		return pstmt;
	}
}
