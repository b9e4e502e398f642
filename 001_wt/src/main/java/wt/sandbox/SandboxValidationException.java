/*
 * Builds a validation exception for sandbox check-out, check-in and undo-check-out failures from a
 * map of partial error codes to the objects that caused them. The static factories lead to one
 * private builder. It records a display identity for each causal object and picks either the
 * single supplied code or the multiple-causes code. When there are several codes, it also keeps a
 * sorted map of codes to object sets and a localized message for each code. The message format
 * arguments come from those messages and identities, and the public getters read the same maps
 * back for callers that show each failure separately.
 */
package wt.sandbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * The SandboxValidationException is thrown when there is a problem
 * with either the checking out or checking in of objects to the Sandbox.
 *
 * @see       wt.sandbox.SandboxException
 */

public class SandboxValidationException extends SandboxException
   implements Serializable
{
   /**
    * Resource bundle that holds the message text; each code constant below is a key into it, used
    * both as the exception's own message key and, for partial errors, as the key of a WTMessage.
    */
   private static final String RESOURCE = "wt.sandbox.sandboxResource";
   private static final String CLASSNAME =
      SandboxValidationException.class.getName();

   /**
    * Used as the top-level code whenever more than one partial code is supplied; the individual
    * codes are then reported through the partial-error getters.
    */
   public static final String MULTIPLE_CAUSES =
      "20";
   public static final String CANNOT_SB_CHECKOUT_NON_LATEST_ITERATIONS =
      "21";
   public static final String USER_HAS_NO_MODIFY_PRIVILEGES =
      "22";
   public static final String CANNOT_CHECK_OUT_WIP_CHECKEDOUT_OBJECT =
      "3";
   public static final String CANNOT_SB_CHECK_OUT_PERSONAL_CABINET_ENTRY =
      "17";
   public static final String SANDBOX_VERSION_ALREADY_CHECKED_OUT =
      "12";
   public static final String SANDBOX_VERSION_SUPERSEDED =
      "12_1";
   public static final String OBJECT_CHECKED_OUT_TO_ANOTHER_SANDBOX =
      "4";
   public static final String CANNOT_CHECK_OUT_LOCKED_OBJECTS =
      "23";
   public static final String OTHER_VERSION_CHECKED_OUT_TO_SANDBOX =
      "13";
   public static final String CANNOT_UNDO_SB_CHECKOUT_INVALID_DATA_STATE =
      "24";
   public static final String CANNOT_UNDO_SB_CHECKOUT_NON_LATEST_ITERATIONS =
      "25";
   public static final String CANNOT_UNDO_SB_CHECKOUT_WHILE_WIP =
      "26";
   public static final String CANNOT_UNDO_SB_CHECKOUT_NOT_CHECKED_OUT =
      "27";
   public static final String USER_CANNOT_UNLOCK_OBJECTS =
      "28";
   public static final String CANNOT_SB_CHECKIN_WITH_NON_LATEST_ITERATIONS =
      "29";
   public static final String CANNOT_SB_CHECKIN_WHILE_WIP_CHECKED_OUT =
      "30";
   public static final String CANNOT_SB_CHECKIN_TERMINAL_OBJ =
      "31";
   public static final String CANNOT_SB_CHECKIN_OBJ_NOT_IN_PROJECT =
      "32";
   public static final String CANNOT_SB_CHECKIN_OBJ_NOT_CHECKED_OUT =
      "33";
   public static final String CANNOT_SB_CHECKIN_WITHOUT_INITIAL_CHECKIN_DATA =
     "34";
   public static final String CANNOT_DELETE_CONTAINER_WITH_WORKING_COPIES =
      "18";
   public static final String CANNOT_DELETE_SANDBOX_WORKING_COPY =
      "0";
   public static final String MULTI_VERSION_SB_CHECKOUT =
      "35";
   public static final String NO_ACCESS_TO_CHECKOUT_OPERATION =
      "39";
   public static final String NO_ACCESS_TO_CHECKIN_OPERATION =
      "40";
   public static final String NO_ACCESS_TO_UNDO_CHECKOUT_OPERATION =
      "41";
   public static final String CANNOT_SB_CHECKIN_OBJ_ASSOC_T0_SUPERSEDED_OR_ABANDONED =
      "54";
   public static final String INVALID_OBJECT_TYPE =
       "53";

    public static final String CANNOT_SB_CHECKIN_MULTIPLE_ONEOFF_VERSIONS_OF_SAME_OBJECT =
      "56";




   /**
    * Either the single supplied partial code or MULTIPLE_CAUSES.
    */
   private String errorCode;
   /**
    * True only when the per-code maps are non-empty, which the builder arranges only for two or
    * more codes.
    */
   private boolean hasMultipleErrors;
   /**
    * Every causal object across all codes, each stored once, mapped to the display identity
    * captured while access checks were off; flagged to serialize in deflated form.
    */
   private WTKeyedMap causalObjectToIdentityMap;
   /**
    * Sorted by code; empty when a single code was given.
    */
   private Map additionalErrorsToCausalObjectsMap;
   /**
    * Holds one WTMessage per key of the causal-objects map.
    */
   private Map additionalErrorsToErrorMessagesMap;

   private static final Logger logger = LogR.getLogger( CLASSNAME );

   public String getErrorCode()
   {
      return this.errorCode;
   }

   /**
    * The union of the causal objects of every partial code, because it is the key set of the
    * identity map.
    */
   public WTSet getCausalObjects()
   {
      return this.causalObjectToIdentityMap.wtKeySet();
   }

   public boolean hasMultipleErrors()
   {
      return this.hasMultipleErrors;
   }

   /**
    * Codes come out in the map's string order; with a single code the array is empty and the code
    * is available only from getErrorCode.
    */
   public String[] getPartialErrorCodes()
   {
      String[] errorCodes =
         new String[this.additionalErrorsToCausalObjectsMap.size()];
      return (String[])
         this.additionalErrorsToCausalObjectsMap.keySet().toArray(errorCodes);
   }

   public WTCollection getCausalObjectsForPartialErrorCode(
      String partialErrorCode)
   {
      return (WTCollection) this.additionalErrorsToCausalObjectsMap.get(
         partialErrorCode);
   }

   public WTMessage getMessageForPartialErrorCode(String partialErrorCode)
   {
      return (WTMessage) this.additionalErrorsToErrorMessagesMap.get(
         partialErrorCode);
   }

   /**
    * Maps each causal object of the code to its stored identity and sorts by toString, so the
    * order matches the one used in the exception's message arguments.
    */
   public DisplayIdentity[] getCausalIdentitiesForPartialErrorCode(
      String partialErrorCode)
   {
      Collection causalObjects = (Collection)
         this.additionalErrorsToCausalObjectsMap.get(partialErrorCode);
      List causalIdentities = new ArrayList(causalObjects.size());
      Iterator iter = causalObjects.iterator();
      while (iter.hasNext())
      {
         causalIdentities.add(
            this.causalObjectToIdentityMap.get(iter.next()));
      }
      Collections.sort(
         causalIdentities,
         ToStringComparator.getInstance());

      return (DisplayIdentity[]) causalIdentities.toArray(
         new DisplayIdentity[causalIdentities.size()]);
   }

   /**
    * Shortcut for a single failure: wraps the code and its objects in a one-entry map, so the
    * result carries that code itself rather than MULTIPLE_CAUSES.
    */
   static SandboxValidationException newSandboxValidationException(
      String partialErrorCode, WTCollection causalObjects)
      throws WTException
   {
      Map additionalErrorsToCausalObjectsMap = new HashMap(1);
      additionalErrorsToCausalObjectsMap.put(partialErrorCode, causalObjects);
      return newSandboxValidationException(additionalErrorsToCausalObjectsMap);
   }

   static SandboxValidationException newSandboxValidationException(
      Map additionalErrorsToCausalObjectsMap)
      throws WTException
   {
      return newSandboxValidationException(
         (Throwable) null, additionalErrorsToCausalObjectsMap);
   }

   /**
    * Needs a non-empty map: with one entry its key becomes the error code, otherwise
    * MULTIPLE_CAUSES is used, e.g. {"21": a} gives "21" while {"21": a, "3": b} gives "20".
    */
   private static SandboxValidationException newSandboxValidationException(
      Throwable cause, Map additionalErrorsToCausalObjectsMap)
      throws WTException
   {
      boolean hasMultipleErrors =
         (additionalErrorsToCausalObjectsMap.size() > 1);
      String errorCode = hasMultipleErrors
         ? MULTIPLE_CAUSES
         : (String) additionalErrorsToCausalObjectsMap.
            keySet().iterator().next();
      WTKeyedMap causalObjectToIdentityMap = new WTKeyedHashMap();
      Map additionalErrorsToErrorMessagesMap = null;
      // A TreeMap keeps partial codes in string order, so "21" sorts before "3"; this order sets
      // the sequence of message arguments and of getPartialErrorCodes.
      Map map = new TreeMap();
      // Access enforcement is off while display identities are read, so objects the user may not
      // see can still be named; the finally block restores the previous setting even if an
      // identity lookup throws.
      boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(
         false);
      try
      {
         causalObjectToIdentityMap.setDeflatedOnSerialization(true);
         Iterator iter = additionalErrorsToCausalObjectsMap.entrySet().
            iterator();
         while (iter.hasNext())
         {
            Map.Entry entry = (Map.Entry) iter.next();
            WTCollection causalObjects = (WTCollection) entry.getValue();
            Iterator iter2 = causalObjects.persistableIterator();
            while (iter2.hasNext())
            {
               Persistable o = (Persistable) iter2.next();
               // An object listed under several codes is stored only once here.
               causalObjectToIdentityMap.put(
                  o, IdentityFactory.getDisplayIdentity(o));
            }
            if (hasMultipleErrors)
            {
               Object key = entry.getKey();
               // Copies the set keyed by object identifier and flags it for deflated
               // serialization, which keeps the exception compact when serialized.
               WTCollection deflattedCausalObjects =
                  new WTHashSet(causalObjects, CollectionsHelper.OBJECT_IDENTIFIER);
               deflattedCausalObjects.setDeflatedOnSerialization(true);
               map.put(key, deflattedCausalObjects);
            }
         }
      }
      catch (WTPropertyVetoException ex)
      {
         // A veto from setting deflated serialization ends the gathering loop and is only logged
         // at debug level; the exception is still built from what was collected.
         logger.debug(ex.getLocalizedMessage(), ex);
      }
      finally
      {
         SessionServerHelper.manager.setAccessEnforced(
            oldAccessEnforced);
      }
      // Built after access is restored; each message holds only its bundle key, with no inserts.
      additionalErrorsToErrorMessagesMap = new HashMap(map.size());
      Iterator iter = map.keySet().iterator();
      while (iter.hasNext())
      {
         String partialErrorCode = (String) iter.next();
         WTMessage errorMessage = new WTMessage(
               RESOURCE, partialErrorCode, null);
         additionalErrorsToErrorMessagesMap.put(
            partialErrorCode, errorMessage);
      }
      Object[] additionalFormatArguments= getAdditionalMessages(
         map,
         causalObjectToIdentityMap,
         additionalErrorsToErrorMessagesMap);
      return new SandboxValidationException(
         cause,
         errorCode,
         additionalFormatArguments,
         map,
         causalObjectToIdentityMap,
         additionalErrorsToErrorMessagesMap);
   }

   /**
    * Builds the message format arguments. With one code, the arguments are all identities sorted
    * by toString. With several codes, each code in sorted order adds its WTMessage followed by its
    * own sorted identities, e.g. {"21": [B, A], "3": [C]} gives [msg21, A, B, msg3, C]; an object
    * under two codes appears in both runs.
    */
   private static Object[] getAdditionalMessages(
      Map map,
      WTKeyedMap causalObjectToIdentityMap,
      Map additionalErrorsToErrorMessagesMap)
   {
      List candidateObjects;
      if (map.isEmpty())
      {
         candidateObjects = new ArrayList(causalObjectToIdentityMap.values());
         Collections.sort(candidateObjects, ToStringComparator.getInstance());
      }
      else
      {
         // The capacity is only a starting estimate; duplicates across codes can exceed it.
         candidateObjects = new ArrayList(
            map.size()+causalObjectToIdentityMap.size());
         Iterator iterator = map.entrySet().iterator();
         while (iterator.hasNext())
         {
            Map.Entry entry = (Map.Entry) iterator.next();
            candidateObjects.add(additionalErrorsToErrorMessagesMap.get(
                  entry.getKey()));
            Collection causalObjects = (Collection) entry.getValue();
            List partialCandidates = new ArrayList(causalObjects.size());
            Iterator it2 = causalObjects.iterator();
            while (it2.hasNext())
            {
               partialCandidates.add(
                  causalObjectToIdentityMap.get(it2.next()));
            }
            Collections.sort(partialCandidates, ToStringComparator.getInstance());
            candidateObjects.addAll(partialCandidates);
         }
      }
      return candidateObjects.toArray();
   }

   /**
    * Leaves every field at its default; instances that report causes come from the static
    * factories.
    */
   public SandboxValidationException()
   {
   }

   private SandboxValidationException(
      Throwable cause,
      String errorCode,
      Object[] additionalMessages,
      Map additionalErrorsToCausalObjectsMap,
      WTKeyedMap causalObjectToIdentityMap,
      Map additionalErrorsToErrorMessagesMap)
   {
      // The additional messages become the format arguments for the errorCode text in RESOURCE.
      super(cause, RESOURCE, errorCode, null, additionalMessages);
      this.errorCode = errorCode;
      this.additionalErrorsToCausalObjectsMap =
         additionalErrorsToCausalObjectsMap;
      this.hasMultipleErrors = (! additionalErrorsToCausalObjectsMap.isEmpty());
      this.causalObjectToIdentityMap = causalObjectToIdentityMap;
      this.additionalErrorsToErrorMessagesMap = additionalErrorsToErrorMessagesMap;
   }

   /**
    * Orders objects by their toString text with null placed first, which gives identities and
    * messages a stable, readable order.
    */
   private static class ToStringComparator implements Comparator {

      private static final ToStringComparator instance = new ToStringComparator();

      public static ToStringComparator getInstance() {
         return instance;
      }

      public int compare(Object o1, Object o2) {
         // Treats two nulls as equal, so the checks below see at most one null.
         if (o1 == o2) {
            return 0;
         }
         if (o1 == null) {
            return -1;
         }
         if (o2 == null) {
            return 1;
         }
         return o1.toString().compareTo(o2.toString());
      }
   }
}
