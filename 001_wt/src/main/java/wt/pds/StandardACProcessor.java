/*
 * Turns the item builders of one result row into objects and checks them against an
 * AccessController, returning the filled array or null when any checked item is denied. Early
 * builders are always checked; late builders are checked only when they report access-controlled
 * from-indices. Built items are packed from the front of the passed array, and builders with item
 * count 0 are skipped. Two shared instances wrap a no-op controller and the standard surrogate
 * controller. The List overload can take already built objects instead of building again.
 */
package wt.pds;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pom.PersistenceException;

/**
 * Access controller processor that builds the result items of a row and checks access
 * to them through its access controller.
 */
public  class StandardACProcessor
        implements AccessControllerProcessor {

    public static final AccessControllerProcessor STANDARD_NOOP_AC_PROCESSOR =
            new StandardACProcessor(AccessControllerAdapter.NOOP_ACCESS_CONTROLLER);

    public static final AccessControllerProcessor STANDARD_AC_PROCESSOR =
            new StandardACProcessor(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);

    /**
     * Both processResults overloads call checkAccess on it for every early item, so it must be set
     * whenever builders are passed; the no-arg constructor leaves it null.
     */
    private AccessController accessController;
    private static final Logger LOGGER = LogR.getLogger("wt.pom.accessControl");


    public StandardACProcessor(final AccessController accessController) {
        this.accessController = accessController;
    }

   public StandardACProcessor() { }


    /**
     * Builds the item of each builder and stores those with an item count into the passed
     * array.  Returns null if access to any checked item is denied.
     */
    public Object[] processResults(Object[] results,
                                        Vector builders,
                                        Vector postBuilders)
        throws wt.pom.PersistenceException {

        // j is the next free slot in results; it advances only for builders with items, so stored
        // objects have no gaps.
        int j = 0;
        Object aAcmObj = null;
        int aInSize = builders==null ? 0 : builders.size();
        for(int i=0; i<aInSize; i++) {
            // Every early item is built and checked, even one whose builder has count 0 and so is
            // not stored.
            java.lang.Object obj = ((ItemBuilder)builders.elementAt(i)).build();
            if(!accessController.checkAccess(obj)) {
                // A denial drops the whole row: null is returned and late builders are skipped.
                results = null;
                break;
            }

            if(((ItemBuilder)builders.elementAt(i)).getItemCount()>0) {
                // Increment only for non null objects.
                results[j++] = obj;   // modifies passed array

            }

        }
        if(results != null) {
            int aLateInSize = postBuilders==null ?
                    0 : postBuilders.size();
            for(int i=0; i<aLateInSize; i++) {

                // This overload builds every late item, even ones that are then not stored.
                java.lang.Object obj = ((ItemBuilder)postBuilders.elementAt(i)).build();

                if(LOGGER.isDebugEnabled()) {
                    String objectString = "<unknown>";
                    try {
                        // Errors from toString, class-loading errors included, are swallowed so
                        // that debug logging cannot break processing; the text stays <unknown>.
                        objectString = (obj==null) ? "null" :  obj.toString();
                    } catch(Exception e) {
                    } catch(ExceptionInInitializerError e) {
                    } catch(NoClassDefFoundError e) {
                    }
                    LOGGER.debug("processResults() building: type=" +  ((ItemBuilder)postBuilders.elementAt(i)).getClass().getName() + " item=" + objectString);

                }
                // Example: early A (count 1) and B (count 0), then late C (count 1, null indices),
                // give results[0] = A's item and results[1] = C's item, with C unchecked.
                if(((ItemBuilder)postBuilders.elementAt(i)).getAccessControlledFromIndicies() == null || accessController.checkAccess(obj)) {
                    if(((ItemBuilder)postBuilders.elementAt(i)).getItemCount()>0) {
                        results[j++] = obj;
                    }
                } else {
                    results = null;
                    break;
                }
            }
        }
        return results;
    }

  public AccessController getAccessController() {
    return accessController;
  }


  public void setAccessController(AccessController accessController) {
    this.accessController = accessController;
  }

  public Object[] processResults(Object[] results,
                                            List<ItemBuilder> builders,
                                            List<ItemBuilder> lateBuilders,
                                            Object[] built)
          throws PersistenceException {

    int itemCount = 0;

    // process early builders
    int builderCount = builders == null ? 0 : builders.size();
    for(int i = 0; i < builderCount; i++) {
      // When built is non-null, it holds items in builder order: early ones at 0 to
      // builderCount-1, then late ones.
      java.lang.Object obj = built == null ? builders.get(i).build() : built[i];
      if(!accessController.checkAccess(obj)) {
        results = null;
        break;
      }

      // Increment only for non null objects.
      if(builders.get(i).getItemCount()> 0) {
        results[itemCount++] = obj;  // modifies passed array
      }
    }

    // process late builders
    if(results != null) {
      int lateCount= lateBuilders == null ? 0 : lateBuilders.size();
      for(int i = 0; i < lateCount; i++) {
        int builderItemCount = lateBuilders.get(i).getItemCount();
        // Unlike the Vector overload, a late builder with count 0 is neither built nor checked.
        if (builderItemCount > 0) {
          java.lang.Object obj =
                  built == null ? lateBuilders.get(i).build() : built[builderCount + i];
          if(LOGGER.isDebugEnabled()) {
            String objectString = "<unknown>";
            try {
              objectString = (obj==null) ? "null" :  obj.toString();
            } catch(Exception e) {
            } catch(ExceptionInInitializerError e) {
            } catch(NoClassDefFoundError e) {
            }
            LOGGER.debug("processResults() building: type=" + lateBuilders.get(i).getClass().getName() + " item=" + objectString);

          }
          if(lateBuilders.get(i).getAccessControlledFromIndicies() == null || accessController.checkAccess(obj)) {
            results[itemCount++] = obj;
          } else {
            // A denied late item also drops the row, even though earlier items were already
            // written into the passed array.
            results = null;
            break;
          }
        }
      }
    }
    return results;
  }
}
