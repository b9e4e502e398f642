package wt.ixb.archive;

import java.util.HashSet;
import java.util.Set;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.pom.Transaction;
import wt.util.WTException;

/**
 * Helpers of the handlers that restore archived objects: an archived object comes back under
 * the object identifier it had (its element's local id).
 */
public class ArchiveHndHelper {

   /**
    * Key in the transaction's local map under which addOidForReuse keeps the set of identifiers
    * that restored objects take again.
    */
   private static final String REUSED_OIDS = "wt.ixb.archive.reusedOids";

   /** The archived object if it is still there, or null. */
   public static Object findAmongExistingObjectsForRestore(IxbElement element, Importer importer) throws WTException {
      String id = element.getValue(IxbHndHelper.LOCAL_ID_TAG);
      if (id == null)
         return null;
      try {
         // The local id becomes an object reference string after "OR:"; any failure to resolve it,
         // checked or unchecked, counts as the object no longer being there.
         return new ReferenceFactory().getReference("OR:" + id).getObject();
      }
      catch (WTException | RuntimeException e) {
         return null;
      }
   }

   /** Gives the restored object the identifier it had when it was archived. */
   public static Object restoreObjectId(Object object, IxbElement element, Importer importer) throws WTException {
      String id = element.getValue(IxbHndHelper.LOCAL_ID_TAG);
      if (id != null && object instanceof Persistable) {
         // The id is split at its last colon into class name and number, e.g. "a.B:123" gives
         // "a.B" and 123; an id without a colon or with a non-numeric tail throws.
         int colon = id.lastIndexOf(':');
         ((Persistable) object).getPersistInfo().setObjectIdentifier(
               ObjectIdentifier.newObjectIdentifier(id.substring(0, colon), Long.parseLong(id.substring(colon + 1))));
      }
      return object;
   }

   /** Notes, in the transaction, an identifier that a restored object takes again. */
   public static void addOidForReuse(Transaction transaction, ObjectIdentifier oid) throws WTException {
      if (transaction == null)
         throw new WTException("No transaction to restore " + oid + " in");
      // The set is made on first use in a transaction, so the identifiers of all restores in that
      // transaction gather in one set; a duplicate is kept once.
      Set<ObjectIdentifier> oids = (Set<ObjectIdentifier>) transaction.getLocalMap().get(REUSED_OIDS);
      if (oids == null)
         transaction.getLocalMap().put(REUSED_OIDS, oids = new HashSet<ObjectIdentifier>());
      oids.add(oid);
   }
}
