/*
 * A list of persistent members held as references in an ArrayList, kept in insertion order, with
 * duplicates allowed. Each object added or set is turned into a reference first. Lookups by object
 * compare the keys from CollectionsHelper.keyOf, so a stored member is found by its query key and
 * a member never stored is found only by the same instance. get and both list iterators give
 * references, and persistableListIterator gives the objects. subList gives a copy rather than a
 * view.
 */
package wt.fc.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;

/**
 * A WTList backed by an ArrayList of references.
 */
public class WTArrayList extends AbstractWTCollection implements WTList {

   static final long serialVersionUID = 1;

   private ArrayList list;

   public WTArrayList() {
      this(10, CollectionsHelper.OBJECT_IDENTIFIER);
   }

   public WTArrayList(int initialCapacity) {
      this(initialCapacity, CollectionsHelper.OBJECT_IDENTIFIER);
   }

   public WTArrayList(int initialCapacity, int keyMask) {
      super(keyMask);
      list = new ArrayList(initialCapacity);
   }

   public WTArrayList(Collection c) {
      // A WTCollection source passes on its own key mask; any other collection is keyed by object
      // identifier.
      this(c, c instanceof WTCollection ? ((WTCollection) c).getKeyMask() : CollectionsHelper.OBJECT_IDENTIFIER);
   }

   public WTArrayList(Collection c, int keyMask) {
      // The capacity matches the source's size, so copying it never grows the backing list.
      this(c.size(), keyMask);
      addFrom(c);
   }

   public WTArrayList(QueryResult qr) {
      this(qr.size(), CollectionsHelper.OBJECT_IDENTIFIER);
      addFrom(qr);
   }

   Collection refs() {
      return list;
   }

   AbstractWTCollection newEmpty() {
      return new WTArrayList(10, keyMask);
   }

   public boolean add(Object obj) {
      checkWritable();
      // Nothing checks for an equal member, so the same object can be held twice; WTHashSet.add
      // refuses it.
      return list.add(toReference(obj));
   }

   public void add(int index, Object obj) {
      checkWritable();
      list.add(index, toReference(obj));
   }

   public boolean addAll(int index, Collection c) {
      checkWritable();
      // Every element is converted before any is inserted, so if converting one throws, the list
      // is left unchanged.
      List refs = new ArrayList(c.size());
      for (Object obj : c)
         refs.add(toReference(obj));
      return list.addAll(index, refs);
   }

   /** The reference at the index. */
   public Object get(int index) {
      return list.get(index);
   }

   public Persistable getPersistable(int index) {
      return ((WTReference) list.get(index)).getObject();
   }

   public QueryKey getQueryKey(int index) {
      return ((WTReference) list.get(index)).getKey();
   }

   public Object set(int index, Object obj) {
      checkWritable();
      return list.set(index, toReference(obj));
   }

   public Object remove(int index) {
      checkWritable();
      return list.remove(index);
   }

   public int indexOf(Object obj) {
      // The argument is keyed the way members are. For example, a stored object is matched whether
      // it is given as the object, its reference or its identifier. Each call computes the key of
      // every member it passes, so the search is linear.
      Object key = CollectionsHelper.keyOf(toReference(obj));
      for (int i = 0; i < list.size(); i++)
         if (key.equals(CollectionsHelper.keyOf((WTReference) list.get(i))))
            return i;
      return -1;
   }

   public int lastIndexOf(Object obj) {
      Object key = CollectionsHelper.keyOf(toReference(obj));
      // Scans from the end, so the highest matching index is returned.
      for (int i = list.size() - 1; i >= 0; i--)
         if (key.equals(CollectionsHelper.keyOf((WTReference) list.get(i))))
            return i;
      return -1;
   }

   public ListIterator listIterator() {
      return list.listIterator();
   }

   public ListIterator listIterator(int index) {
      return list.listIterator(index);
   }

   public ListIterator referenceListIterator() {
      return list.listIterator();
   }

   public ListIterator persistableListIterator() {
      // The objects are gathered into a new list, so changes made through this iterator never
      // reach the collection.
      List objects = new ArrayList(list.size());
      for (Object ref : list)
         objects.add(((WTReference) ref).getObject());
      return objects.listIterator();
   }

   /** A new WTArrayList with the references from fromIndex up to toIndex. */
   public List subList(int fromIndex, int toIndex) {
      // The new list shares the references but not the backing list, so later changes to either
      // list leave the other as it was. For example, subList(2, 5) holds the three references at
      // indexes 2 to 4.
      WTArrayList sub = new WTArrayList(toIndex - fromIndex, keyMask);
      sub.list.addAll(list.subList(fromIndex, toIndex));
      return sub;
   }
}
