/*
 * Writes a loader XML file that lists each enabled user with a default picture file name. The
 * command-line entry checks for a help switch, then asks the method server to run generate with
 * the same arguments and prints the log text it returns. generate reads user names in chunks
 * through a paging session. It writes one csvUserPicture element per user into a timestamped file
 * under the wt.temp directory. Switches are found by substring match against any argument.
 */
package wt.org;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import wt.auth.Authentication;
import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;

public class UserPictureLoaderXmlGenUtility 
implements RemoteAccess, Serializable  {

	private static final long serialVersionUID = 8340617075327686923L;
	private static final String BASE_FILE_NAME = "UserPictureLoader";
	private static final String FILE_EXT = ".xml";
	/**
	 * Page size used both when opening and when fetching the paging session, so user names arrive
	 * at most this many at a time.
	 */
	private static final int CHUNK_SIZE = 50;
	public static void main( String[] args ) {
		UserPictureLoaderXmlGenUtility me = new UserPictureLoaderXmlGenUtility();
		me.start(args);
	}	
	public void start( String[] args ) {
		if (getInputSwitch(args,"-h") || getInputSwitch(args,"-help")) {
			usage();
			System.exit(0);
		}
		StringBuffer result = null;
		try {
			Class[] argTypes = new Class[] {String[].class};
			Object[] argValues = new Object[] {args};

             Authentication.getUserName();

            // The method server runs generate with the String[] argument type declared here. The
            // StringBuffer it returns is the progress log.
            result = (StringBuffer)RemoteMethodServer.getDefault().invoke( "generate", null, this, argTypes, argValues );
            System.out.println(result);

         } catch( InvocationTargetException ex ) {
            ex.printStackTrace();

         } catch( RemoteException ex ) {
            ex.printStackTrace();

         } catch( Exception ex ) {
     	   	ex.printStackTrace();
         }
		// Exit status is 0 whether or not generation succeeded, since every exception above is
		// only printed.
		System.exit(0);
	}
	private static void usage() {
		System.out.println("Usage:");
		System.out.println("java UserPictureLoaderXmlGenUtility [-h | -help]|[-v]");
		System.out.println("-h | -help: Displays the help");
		System.out.println("-v: Verbose mode");
		System.out.println("-----------------------------------------------");
		System.out.println("This utility generates an Xml file that can be used as input to Windchill Loader, to load pictures for active users in the system."
				+" The Xml file contains a default name for the picture file for each user. "
				+"A site may use any applicable means to update the default file name with appropriate values before using the file for loading.");
	}
	/**
	 * On an IOException or WTException the trace is printed and the log still ends with the
	 * finished line. It lacks the file-name line in that case.
	 */
	public StringBuffer generate( String[] args ) {
		StringBuffer sbResult = new StringBuffer("UserPictureLoaderXmlGenUtility Started.");
		boolean verbose = getInputSwitch(args,"-v");
		PagingQueryResult pqr = null;
		long sessionID = 0;
		PrintWriter pw = null;
		try {
			// Query user names
			QuerySpec qs = new QuerySpec();
			int [] index = new int[1];
			index[0] = qs.appendClassList( WTUser.class, false );
			qs.appendSelect( new ClassAttribute(WTUser.class,"name"), index, false );
			// query for active users
			qs.appendWhere( new SearchCondition(WTUser.class,"disabled", "FALSE"), index);
			qs.setAdvancedQueryEnabled(true);
			int queryCount = 0;
			int firstResultToReturn = 0;
			
			pqr = PagingSessionHelper.openPagingSession( firstResultToReturn, CHUNK_SIZE, qs, CHUNK_SIZE, false );
		    int totalQueryRecords = (pqr != null) ? pqr.getTotalSize() : 0;
		    sessionID = pqr.getSessionId();
		    if (verbose) 
		    	sbResult.append("\n   Total number of users is: "+totalQueryRecords);
		    // The file name joins wt.temp, the separator, the base name, the current millisecond
		    // count and .xml, for example UserPictureLoader12345.xml. The stream opens in append
		    // mode.
		    String fileName = WTProperties.getLocalProperties().getProperty("wt.temp")+File.separator+BASE_FILE_NAME+Long.toString(System.currentTimeMillis())+FILE_EXT;
		    FileOutputStream fos = new FileOutputStream(fileName,true);
			pw = new PrintWriter(fos);
		    // write xml header
		    pw.write("<?xml version=\"1.0\"?>\n");
		    pw.write("<!DOCTYPE NmLoader SYSTEM \"standardX24.dtd\">\n");
		    pw.write("<NmLoader>\n");
		    // Each pass drains the current chunk, advances the offset by the chunk size, and
		    // fetches the next chunk until the offset reaches the total. For 120 users, chunks of
		    // 50, 50 and 20 move the offset to 50, 100 and 120, and the loop stops at 120.
		    while (totalQueryRecords > 0) {		    
		    	// Process chunk returned
		    	while (pqr.hasMoreElements()) {
		    		Object[] o = (Object[]) pqr.nextElement();
		    		String userName = (String)o[0];
		    		queryCount++;
		    		if (verbose) 
		    			sbResult.append("\n   Processing user \t"+queryCount+" of \t"+totalQueryRecords+": <"+userName+">");
		    		// The escaped name is used in both elements, so user a&b gets csvpath
		    		// a&amp;b_picture.gif.
		    		String xmlUserName = escapeXml(userName);
					pw.write("\t<csvUserPicture handler=\"wt.org.LoadUserPicture.update\">\n");
					pw.write("\t\t<csvuserName>"+xmlUserName+"</csvuserName>\n");
					pw.write("\t\t<csvpath>"+xmlUserName+"_picture.gif</csvpath>\n");
					pw.write("\t</csvUserPicture>\n");					
		    	}
		    	// increase marker
		    	firstResultToReturn += pqr.size();
		    	// fetch next chunk, if one available
		    	if (firstResultToReturn >= totalQueryRecords)
		    		break;
		    	pqr = PagingSessionHelper.fetchPagingSession( firstResultToReturn, CHUNK_SIZE, sessionID );
		    }
			// only close if sessionID is greater than 0
			if (sessionID > 0) {
				// close paging session
				PagingSessionHelper.closePagingSession(sessionID);
			}			
			// The closing tag is written only when no exception was thrown. The finally block
			// still flushes and closes whatever was written.
			pw.write("</NmLoader>\n");
			sbResult.append("\nXml file generated: "+fileName);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (WTException e) {
			e.printStackTrace();
		}finally {
		    if (pw != null) {
				pw.flush();
				pw.close();
		    }
		}
		sbResult.append("\nUserPictureLoaderXmlGenUtility Finished.");
		return sbResult;
	}	
	// Escapes characters that are markup in XML element content
	private static String escapeXml(String value) {
		if (value == null)
			return null;
		// Ampersands are replaced first so that the &lt; and &gt; entities added afterwards are
		// not escaped a second time. Quotes need no escaping in element content.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	private static boolean getInputSwitch(String[] args, String swString) {
		boolean swPresent = false;
		for (int i=0; args != null && i < args.length; i++) {
			// The match is by substring, so "-v" also matches "-verbose", and "-h" matches "-help"
			// or any argument containing "-h". Null entries are skipped.
			if (args[i] != null && args[i].contains(swString)) {
				swPresent = true;
				break;
			}
		}				
		return swPresent;
	}	
}
