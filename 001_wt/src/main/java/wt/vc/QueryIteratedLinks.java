package wt.vc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.util.WTContext;
import wt.util.WTException;

/**
*
*   A utility to query the links in the LinkTables for the passed in value of the iterated
*   object's ida2a2 and log them.
*
**/
public class QueryIteratedLinks extends VersionControlCleanser {


   private static final long serialVersionUID = 7939449215026950787L;


   protected static final String configurationFilePath = "wt/vc/QueryIteratedLinks.txt";


   /**
    * Stores list of base LinkType to query for iterated objects
    */
   public String[] baseLinkTypesToQuery = new String[] {
         "wt.vc.struct.IteratedDescribeLink",
         "wt.vc.struct.IteratedReferenceLink",
         "wt.vc.struct.IteratedUsageLink" };

   //list of substitution tokens used in the template to generate the final SQL query
   private static final String TABLE_NAME = "#TN#";
   private static final String COMMA_SEPARATED_OBJECT_IDS = "#CSOIDS#";

   /**
    * Sql query to use for querying for a link table data for passed in comma separated iterated object ID's
    */
   private static String SQL_TO_QUERY_A_LINKTABLE ="select * from "+TABLE_NAME+" where "+
   "ida3a5"+" in ("+COMMA_SEPARATED_OBJECT_IDS+")";


   /**
    * API used for finding linked objects to given Iterated objects' references.
    */
	public Map<ObjectReference, List<ObjectReference>> processObjectIds (
			List<String> objectIds,
			PrintWriter writer)
	{

		// Any failure is printed and gives a null result, the same as when there are no link types
		// to query.
		try {
			//set the log writer
			if (writer != null) {
				setLogWriter(writer);
			}

			//get configuration for all link types
			List<String> typesToQuery = getLinkTypesToQuery();
			if (typesToQuery == null || typesToQuery.isEmpty()) {
				println("\n No link types to query. Exiting...");
				return null;
			}

			println("The following type of links will be queried:");
			for (int i = 0; i < typesToQuery.size(); i++) {
				println(typesToQuery.get(i));
			}
			println("");

			//setup the comma separated objects id for use in the query
			String objectIdsAsString = null;
			// Only strings Long.parseLong accepts reach the IN list. If every id is skipped,
			// objectIdsAsString stays null and replaceFirst throws. The outer catch then prints
			// the error and returns null.
			for (int j = 0; j < objectIds.size(); j++)
			{
				//only numeric ids are put into the query
				if (!isNumericId(objectIds.get(j)))
				{
					println("Skipping invalid object id: " + objectIds.get(j));
					continue;
				}
				if (objectIdsAsString == null)
				{
					objectIdsAsString = objectIds.get(j);
				}
				else
				{
					objectIdsAsString += ","+objectIds.get(j);
				}
			}

			// setup sql connection for query.
		    WTConnection wtconn = (WTConnection) MethodContext.getContext().getConnection();
		    Connection conn = wtconn.getConnection();

		    //setup the main map that contains the mapping for each roleA iterated object id to its roleB links.
			Map<ObjectReference, List<ObjectReference>> roleAToRoleBLinksMap = new HashMap<ObjectReference, List<ObjectReference>>();
			//for each link type call the query which fills up the map with role A to roleB references.
			for (int i = 0; i < typesToQuery.size(); i++) {
				// All link tables fill one shared map, so a roleA object linked in several tables
				// collects roleB references from all of them.
				queryLinksForIteratedObject(conn, objectIdsAsString, typesToQuery.get(i), roleAToRoleBLinksMap);
			}
			return roleAToRoleBLinksMap;

		} catch (Throwable t) {
			if (t.getCause() == null) {
				println(t.getLocalizedMessage());
			} else {
				println(t);
			}
			return null;
		}
	}


	private boolean isNumericId(String id) {
		if (id == null) {
			return false;
		}
		try {
			Long.parseLong(id);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}


   /**
    * API executed by the QueryIteratedLinks executer. Uses the input set using the
    * default stream writer to output messages.
    *
    */
	protected void cleanse (
			)
	{

		try {
			//get list of object ids from file
			List<String> objectIds = readConfigurationFile();
			// With no ids in the file, the run prints a message and stops without querying.
			if (objectIds == null || objectIds.isEmpty()) {
				printlnNoLog("\n No objects to query. Exiting...");
				return;
			}

			//print output to default stream writer or the System.out
			processObjectIds(objectIds, null);

		} catch (Throwable t) {
			if (t.getCause() == null)
			{
				println (t.getLocalizedMessage());
			}
			else
				println(t);
			return;
		}
	}



	/**
	 * Queries for links for each link type and generates the roleA to
	 * roleB ObjectReference mapping for the links.
	 * @param conn connection used for the query
	 * @param objectIds comma separated ids of the roleA objects
	 * @param linkType table name of the link type
	 * @param roleAToRoleBLinksMap map filled with the roleA to roleB references
	 * @throws SQLException
	 */
	private void queryLinksForIteratedObject (
        Connection conn,
        String objectIds,
        String linkType,
        Map<ObjectReference, List<ObjectReference>> roleAToRoleBLinksMap) throws SQLException {


	    	   Statement stmt = null;
	    	   ResultSet rs = null;

	    	   // replaceFirst treats the token as a regex and the substituted text as a
	    	   // replacement string. Table names and numeric id lists hold no '$' or '\' to
	    	   // misread.
	    	   String sql = SQL_TO_QUERY_A_LINKTABLE.replaceFirst(TABLE_NAME, linkType);
	    	   sql = sql.replaceFirst(COMMA_SEPARATED_OBJECT_IDS, objectIds);

	    	   try {
		           stmt = conn.createStatement();

		           //execute the new query
		           println(sql);
		           rs = stmt.executeQuery(sql);
		           if (rs != null) {

		               ResultSetMetaData meta = rs.getMetaData();
		               int numberOfRows = meta.getColumnCount();
		               String columnNames = meta.getColumnLabel(1);
		               int idA3A5Column = -1;
		               int idA3B5Column = -1;
		               int roleAClassnameColumn = -1;
		               int roleBClassnameColumn = -1;
		               // Here i is the zero-based position of the column labelled i+1, matching
		               // rs.getObject(i+1) in the row loop. The label of column 1 starts the
		               // header line.
		               for (int i = 1; i < numberOfRows; i++) {
		                  String columnName = meta.getColumnLabel(i+1);
		                  columnNames += "\t"+columnName;

		                  //find the index of the role id and role classname columns
		                  if(columnName.equalsIgnoreCase("IDA3A5")) {
		                	  idA3A5Column = i;
		                  }
		                  else if(columnName.equalsIgnoreCase("IDA3B5")) {
		                	  idA3B5Column = i;
		                  }
		                  else if(columnName.equalsIgnoreCase("CLASSNAMEKEYROLEAOBJECTREF")) {
		                	  roleAClassnameColumn = i;
		                  }
		                  else if(columnName.equalsIgnoreCase("CLASSNAMEKEYROLEBOBJECTREF")) {
		                	  roleBClassnameColumn = i;
		                  }
		               }

		               boolean headerPrinted = false;
		               // The header prints only before the first row, so a table with no matching
		               // links shows just its SQL.
		               while (rs.next()) {
		                  if (!headerPrinted) {
		                     headerPrinted = true;
		                     println(columnNames);
		                  }

		                  String columnValues = null;
		                  String idA3A5 = null;
		                  String idA3B5 = null;
		                  String roleAClassname= null;
		                  String roleBClassname= null;
		                  long lidA3A5 = -1;
		                  long lidA3B5 = -1;
		                  for (int i = 0; i < numberOfRows; i++) {
		                     Object obj = rs.getObject( i+1 );
		                     String value = null;
		                     if (obj == null) {
		                        value = "NULL";
		                     } else {
		                        value = obj.toString();
		                     }
		                     //append the value to the printed row
		                     if (columnValues == null) {
		                        columnValues = value;
		                     } else {
		                        columnValues += "\t"+value;
		                     }
		                     // Role ids are parsed to long for the ObjectReference keys, while the
		                     // role classnames are kept as text.
		                     if(i == idA3A5Column) {
		                    	 idA3A5 = value;
		                    	 lidA3A5 = Long.valueOf(idA3A5);
		                     }
		                     else if(i == idA3B5Column) {
		                    	 idA3B5 = value;
		                    	 lidA3B5 = Long.valueOf(idA3B5);
		                     }
		                     else if(i == roleAClassnameColumn) {
		                    	 roleAClassname = value;
		                     }
		                     else if(i == roleBClassnameColumn) {
		                    	 roleBClassname = value;
		                     }
		                  }

		                  // Every row is added to the map before it is printed, and it is printed
		                  // even when adding fails.
		                  addToRoleARoleBMap(roleAClassname, lidA3A5, roleBClassname, lidA3B5, roleAToRoleBLinksMap);

		                  //print the link row
		                  println(columnValues);

		               }
		           }
		       } finally {
		           // The result set is closed before its statement, in finally, so both are
		           // released even when the query or row handling throws.
		           if (rs != null) rs.close();
		           if (stmt != null) stmt.close();
		       }
      }


    private void addToRoleARoleBMap(
            String roleAClassName,
            long roleAId,
            String roleBClassName,
            long roleBId,
            Map<ObjectReference, List<ObjectReference>> roleAToRoleBLinksMap) {

        List<ObjectReference> roleBList = null;
        //get the role B list for the roleA object
        for ( ObjectReference ref : roleAToRoleBLinksMap.keySet() )
        {
        	// Keys match on id alone, not class, so references with equal ids and different
        	// classes share one list. Each lookup scans all keys.
        	if ( ref.getObjectId ().getId() == roleAId)
        	{
        		roleBList = roleAToRoleBLinksMap.get (ref);
        		break;
        	}
        }

        try
        {
	        // A new key is built from the roleA classname of the first row seen for that id.
	        if (roleBList == null)
	        {
	        	//first entry of the role A object, create a list for storing the roleB objects
	        	Class<?> cls = Class.forName(roleAClassName);
	        	ObjectReference roleAObjRef = ObjectReference.newObjectReference(
	        			new ObjectIdentifier(cls, roleAId));
	        	roleBList = new ArrayList<ObjectReference>();
	        	roleAToRoleBLinksMap.put(roleAObjRef, roleBList);
	        }

	        //add role B to the list
	        Class<?> cls = Class.forName(roleBClassName);
			roleBList.add(ObjectReference.newObjectReference(
					new ObjectIdentifier(cls, roleBId)));

        }catch (Exception e) {
            println("Unable to add roleA and roleB objects to the map", e);
        }
    }


	/**
	 * For each linktype in the list finds the base link tables for all the link subtypes.
	 * @return -- list of base table names for all the link types.
	 */
	private  List<String> getLinkTypesToQuery () throws WTIntrospectionException, PersistenceException
   {

		//list to hold all the iterated objects table names to query
		List<String> baseTablesToQuery = new ArrayList<String>();

		for (int i = 0; i < baseLinkTypesToQuery.length; i++) {
			//for each base link type fetch the table names for all its subtypes
			List<String> baseTables = getTableNamesForLinkType(baseLinkTypesToQuery[i]);
			baseTablesToQuery.addAll(baseTables);
		}

		return baseTablesToQuery;
   }


   /**
    * For a given classname gets all the concrete persistable subtypes and creates a list
    * of table names for each of them.
    * @param classname -- class for which table names are needed.
    */
   private List<String> getTableNamesForLinkType (String classname) throws WTIntrospectionException, PersistenceException {


	    //list to hold all the iterated objects reference links table name
		List<String> baseTables = new ArrayList<String>();

	   // query the class descendents from the introspector
	   ClassInfo classInfo = WTIntrospector.getClassInfo (classname);
	   ClassInfo[] classInfos = classInfo.getDescendentInfos();

	   //for each descendent classinfo, add the base table name to list
	   for (int i = 0; i < classInfos.length; i++)
	   {
		   ClassInfo info = classInfos[i];

		   //only concrete classes need to be included
		   if ( isConcretePersistable(info)) {
			   // Descendants without a base table are left out.
			   String tableName = DatabaseInfoUtilities.getBaseTableName(info);
			   if(tableName != null)
			   {
				   baseTables.add(tableName);
			   }
		   }
	   }

	   return baseTables;
   }



   private boolean isConcretePersistable(ClassInfo classInfo) {
	   // Only concrete persistable types have a table that can be queried.
	   return ( classInfo.isConcrete() && classInfo.isPersistable());
   }

   /**
    * Reads the list of iterated object id's from the flat file.
    * Each line in the file gives the single iterated object id.
    */
	private List<String> readConfigurationFile (
        )
        throws IOException, WTException
    {
        String path = getConfigurationFilePath ();

        // The file comes from the classpath through WTContext, not the file system. A missing file
        // raises WTException.
        InputStream inputStream = WTContext.getContext().getResourceAsStream( path );

        if (inputStream == null) {
            throw new WTException("Unable to locate the configuration file '" + path +
                    "' on the classpath.");
        }

        List<String> iterationIds = new ArrayList<String> ();

        //read the ids from the configuration file.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String record = reader.readLine();

        int lineNumber = 1;
        while (record != null) {
            record = record.trim();
            // Blank lines and lines starting with # or // are ignored. Other lines are split on
            // whitespace, so one line may hold several ids.
            if ((!record.equals(""))
               && (!record.startsWith("#"))
               && (!record.startsWith("//"))) {

               StringTokenizer tokens = new StringTokenizer(record);
               while (tokens.hasMoreTokens()) {
                   iterationIds.add(tokens.nextToken());
               }

            }
            record = reader.readLine();
            lineNumber++;
        }

        return iterationIds;
    }


	/**
	 * Provides the location of the configuration file
	 */
	private String getConfigurationFilePath ()
   {
		return  configurationFilePath;
   }



   protected void printCleanserSpecificDescription ()
   {
      printlnNoLog("\nUtility for finding and reporting links of type IteratedUsageLink, IteratedDescribeLink");
      printlnNoLog(" and IteratedReferenceLink for the objects whose id (ida2a2) is specified in the input file "
         +configurationFilePath);
   }



   // This method should return false if the cleanser instance does not support a "-verboseValid" operation,
   // or true if it does.

   protected boolean getVerboseValid ()
      {
         return  false;
      }


   // This method should return false if the cleanser instance does not support an "-updateValid" operation,
   // or true if it does

   protected boolean getUpdateValid ()
   {
      return  false;
   }


   // This method should return false if the cleanser instance does not support an "-undoValid" operation,
   // or true if it does

   protected boolean getUndoValid ()
      {
         return  false;
      }


   // This method should return false if the cleanser instance does not support an "-ORGValid" operation,
   // or true if it does

   protected boolean getOrgValid ()
      {
         return  false;
      }


   protected boolean getVerbose ()
      {
         return  true;
      }


   protected boolean getUpdate ()
      {
         // This utility only reads and reports. All update, undo and verbose-valid options are
         // turned off, while verbose output stays on.
         return  false;
      }



   public static void main (
      String... args)
   {
      // This starts true, so a Throwable from localMain still ends with exit code 1 in finally.
      boolean argsError = true;

      try {
         // localMain returning true means an argument error, which exits with 1.
         if (new QueryIteratedLinks().localMain (args)) {
            argsError = true;
            System.exit(1);
         }
         else
            argsError = false;
      } catch (Throwable e) {
         System.out.println (e.getLocalizedMessage());
      }
      finally {
         if (argsError == false)
            System.exit (0);
         else
            System.exit (1);
      }
   }

}
