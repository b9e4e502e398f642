package wt.fc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTList;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Takes the links that a navigation from several sources finds (see
 * PersistenceHelper.buildNavigateSpec) and sorts them by source: its target map maps each
 * source that has links to the list (a WTList) of its links.
 */
public class SourceLinkMapResultProcessor implements ResultProcessor {

   /**
    * Sources are found by identifier, matched against the key of a link's reference.
    */
   private final Map<ObjectIdentifier, Object> sourcesById = new HashMap<ObjectIdentifier, Object>();
   private final boolean sourceIsRoleA;
   /**
    * Keyed by the source object; setTargetMap replaces it, and later rows go to the new map.
    */
   private Map targetMap = new WTKeyedHashMap();
   private int rows;

   /**
    * @param role the role of the objects navigated to; the sources play the other role of the link class
    */
   public SourceLinkMapResultProcessor(WTCollection sources, String role, Class linkClass) throws WTException {
      RoleDescriptor descriptor = WTIntrospector.getLinkInfo(linkClass).getRole(role);
      // An unknown role fails here, before any row is taken.
      if (descriptor == null)
         throw new WTException("No role " + role + " in " + linkClass.getName());
      // The sources play the other role, so its side of each link is read.
      sourceIsRoleA = descriptor.getOtherRole().isRoleA();
      for (Iterator i = sources.persistableIterator(); i.hasNext();) {
         Persistable source = (Persistable) i.next();
         sourcesById.put(PersistenceHelper.getObjectIdentifier(source), source);
      }
   }

   public Map getTargetMap() {
      return targetMap;
   }

   public void setTargetMap(Map targetMap) throws WTPropertyVetoException {
      this.targetMap = targetMap;
   }

   public void addElement(Object queryRow) throws WTException {
      // A row may be an Object[] with the link first.
      BinaryLink link = (BinaryLink) (queryRow instanceof Object[] ? ((Object[]) queryRow)[0] : queryRow);
      WTReference ref = sourceIsRoleA ? link.getRoleAObjectRef() : link.getRoleBObjectRef();
      Object source = ref == null ? null : sourcesById.get(ref.getKey());
      // A link with no source-side reference, or naming an object not among the sources, is
      // dropped and not counted.
      if (source == null)
         return;
      WTList links = (WTList) targetMap.get(source);
      if (links == null) {
         links = new WTArrayList();
         targetMap.put(source, links);
      }
      links.add(link);
      // size counts links placed, not rows received.
      rows++;
   }

   public int size() {
      return rows;
   }
}
