/*
 * Exports a link with the object identifiers of its two ends, written under the subclass's role A
 * and role B tags. On import, those ids are resolved through the importer to the objects already
 * imported for them. createObject drives the import: an ignored link or a missing end yields null,
 * so the template's importElement returns null for that element without storing anything.
 * Otherwise the subclass's createLinkObject builds the link from both ends. The batch helpers keep
 * the elements' order, and persistLinkObject hands back the same pairs list it was given.
 */
package wt.ixb.publicforhandlers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.facade.ixb.IxbElement;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

/**
 * Base of the handlers of link objects: a link is exported with the local ids of its two ends
 * (under the role A and role B tags) and imported between the objects imported for them.
 */
public abstract class ExpImpForLinkObject extends ClassExporterImporterTemplate {

   /** Which ends of a link own its storage. */
   public enum LinkStoreOwnershipType {
      ROLE_A, ROLE_B, ROLES_BOTH
   }

   protected abstract Class getLinkClass();

   protected abstract String getLinkRoleATag();

   protected abstract String getLinkRoleBTag();

   /**
    * Defaults to both ends; a subclass overrides this when only one role owns the link's storage.
    */
   protected LinkStoreOwnershipType getLinkStoreOwnershipType() {
      return LinkStoreOwnershipType.ROLES_BOTH;
   }

   protected abstract Object createLinkObject(IxbElement element, Importer importer, Persistable roleA, Persistable roleB)
         throws WTException;

   @Override
   protected void exportAttributes(Object link, IxbElement element, Exporter exporter) throws WTException {
      super.exportAttributes(link, element, exporter);
      BinaryLink l = (BinaryLink) link;
      // getObjectIdImage gives null for a null end. On import, end() reads these same strings back
      // as old local ids.
      element.addValue(getLinkRoleATag(), IxbHndHelper.getObjectIdImage(l.getRoleAObject()));
      element.addValue(getLinkRoleBTag(), IxbHndHelper.getObjectIdImage(l.getRoleBObject()));
   }

   protected Persistable getRoleAObject(IxbElement element, Importer importer) throws WTException {
      return end(element, getLinkRoleATag(), importer);
   }

   protected Persistable getRoleBObject(IxbElement element, Importer importer) throws WTException {
      return end(element, getLinkRoleBTag(), importer);
   }

   private Persistable end(IxbElement element, String tag, Importer importer) throws WTException {
      String id = element.getValue(tag);
      // A missing tag gives null without asking the importer. Otherwise the end is the object the
      // importer recorded for that old id, or null if none was imported.
      return id == null ? null : IxbHndHelper.getNewObjectByOldObjectId(id, importer);
   }

   protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> elements, Importer importer) throws WTException {
      // LinkedHashMap keeps the elements' order. Unlike IxbHndHelper.getEndOftheLink, an element
      // whose end is not found stays in the map with a null value.
      Map<IxbElement, Persistable> m = new LinkedHashMap<IxbElement, Persistable>();
      for (IxbElement e : elements)
         m.put(e, getRoleAObject(e, importer));
      return m;
   }

   protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> elements, Importer importer) throws WTException {
      Map<IxbElement, Persistable> m = new LinkedHashMap<IxbElement, Persistable>();
      for (IxbElement e : elements)
         m.put(e, getRoleBObject(e, importer));
      return m;
   }

   /** A link is ignored when an end of it was left out of the import. */
   protected boolean isLinkIgnored(IxbElement element, Importer importer) throws WTException {
      return importer.getIgnoredObjects().contains(element.getValue(getLinkRoleATag()))
            || importer.getIgnoredObjects().contains(element.getValue(getLinkRoleBTag()));
   }

   @Override
   public Object createObject(IxbElement element, Importer importer) throws WTException {
      // Checked first so that a link to a left-out object is skipped without the missing-end error
      // below.
      if (isLinkIgnored(element, importer))
         return null;
      Persistable a = getRoleAObject(element, importer);
      Persistable b = getRoleBObject(element, importer);
      if (a == null || b == null) {
         // With either end null the link cannot be built; returning null makes importElement skip
         // the store steps and return null.
         logMissingEndpointsError(a, b);
         return null;
      }
      return createLinkObject(element, importer, a, b);
   }

   protected void logMissingEndpointsError(Persistable roleA, Persistable roleB) throws WTException {
      // Logs message 170 of ixbResource at error level, with no inserts.
      LogHelper.userError("170", new Object[] {});
   }

   /** Of several links found between the same ends, keeps the one found for each element. */
   protected Map<IxbElement, IxbHndHelper.ElementObjectPair> findAmongMultipleLinksBetweenSameRole(
         Map<IxbElement, IxbHndHelper.ElementObjectPair> links, Importer importer) throws WTException {
      return links;
   }

   /** Stores a new link object. */
   protected Object persistLinkObject(Object link, IxbElement element, Importer importer) throws WTException {
      // Only a new Persistable is stored. An already persistent link or a non-Persistable is
      // returned as it is, unlike storeObject, which modifies persistent objects.
      if (link instanceof Persistable && !PersistenceHelper.isPersistent(link))
         return PersistenceHelper.manager.store((Persistable) link);
      return link;
   }

   protected List<IxbHndHelper.ElementObjectPair> persistLinkObject(List<IxbHndHelper.ElementObjectPair> pairs,
         Importer importer) throws WTException {
      // Replaces each pair's object in place and returns the same list.
      for (IxbHndHelper.ElementObjectPair pair : pairs)
         pair.object = persistLinkObject(pair.object, pair.element, importer);
      return pairs;
   }
}
