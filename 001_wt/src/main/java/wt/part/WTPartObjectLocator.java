package wt.part;

import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.lite.WSFDebug;
import wt.load.ObjectLocator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * This class is used for location of WTPart objects.
 *
 */
public class WTPartObjectLocator implements ObjectLocator {

    /**
     * Per-part trace output appears only when the loader debug flag is set.
     */
    private static final boolean VERBOSE = WSFDebug.WSF_LOADER;
    public static final String LATEST = "latestIterationOnly";

    /** Locates WTPart objects. A <code>null</code> key returns all WTPart(s),
     *  the key <code>LATEST</code> returns only the latest iterations.
     *  Any other key is not supported.
     *
     *@param      key   look up key to be used
     *@return     a Vector of the found WTPart(s), or null on error or
     *            unsupported key
     **/
    public Object locate (final String key) {

        Object part = null;

        // A null key returns every iteration of every part, not only the latest one.
        if (key == null){

          System.out.println ("Find All WTPart(s)...");
          
          try {
             // Search all WTPart(s) using QuerySpec

             QuerySpec allQuery = new QuerySpec (WTPart.class); 

                         // sort by name
             allQuery.appendOrderBy(WTPart.class, "master>name", false);

             // Iteration id is the second sort key, so iterations of one part stay together.
             allQuery.appendOrderBy(WTPart.class, 
                                    "iterationInfo.identifier.iterationId", false);

             PersistenceHelper.manager.find(allQuery);
             QueryResult allResult = PersistenceHelper.manager.find(allQuery);

             // No match returns an empty Vector. Null is kept for errors and unsupported keys, so
             // callers can tell these cases apart.
             if (allResult.size() == 0){
               System.out.println ("WTPartObjectLocator: Cannot find any WTPart!");
               return new Vector();
             }

             Vector objects = new Vector(allResult.size());

             // Each nextElement call consumes one element, so the loop runs exactly size() times.
             for (int i = 0; i < allResult.size(); i++){

                 WTPart tpart = (WTPart) allResult.nextElement();

                 objects.addElement(tpart);

                 WSFDebug.trace ("Found WTPart: " + tpart.getName(), VERBOSE);
             }

             return objects;
          } 
          catch (WTException wte) {

            System.out.println ("WTPartObjectLocator: WTPart: Exception: "
                + wte.getMessage());

            // On a query failure the error message is printed and null is returned instead of
            // throwing.
            return null;
          } 

        } // end if searching for all WTPart(s)

        else if (key.compareTo (WTPartObjectLocator.LATEST) == 0) {

            // Search all WTPart(s) using QuerySpec, and return only
            // the latest iteration of each

            System.out.println ("Find All WTPart(s), latest iteration only...");

            try {

                QuerySpec lateQuery = new QuerySpec (WTPart.class);

                // Only rows whose latest-iteration flag is TRUE are returned, giving one iteration
                // per part.
                lateQuery.appendWhere (new SearchCondition (WTPart.class,
                                                            "iterationInfo.latest",
                                                            "TRUE"));

                QueryResult lateResult = PersistenceHelper.manager.find(lateQuery);

                if (lateResult.size() == 0){
                  System.out.println ("WTPartObjectLocator: Cannot find any WTPart!");
                  return new Vector ();
                }

                Vector latestObjects = new Vector (lateResult.size());

                for (int i = 0; i < lateResult.size(); i++){

                    WTPart latestWTPart = (WTPart) lateResult.nextElement();

                    latestObjects.addElement(latestWTPart);

                    WSFDebug.trace ("Found WTPart: " + latestWTPart.getName(), VERBOSE);
                }

                return latestObjects;
            } 
            catch (WTException wte) {

                System.out.println ("WTPartObjectLocator: WTPart: Exception: "
                + wte.getMessage());

                return null;
            } 
        } // end else if looking up latest WTPart(s) only

        else{
        // The key comes from the fifth token of a loader csv line, so this message points there.
        System.out.println("WTPartObjectLocator: Undefined Search Criteria, "+
                           "check the 5th token of the corresponding " +
                           "WTPart export line in your csv file");

           }

        // Reached only for a key that is neither null nor LATEST.
        return null;
    }


}
