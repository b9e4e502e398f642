/*
 * Implements the WTCollection operations once, over a java.util collection of WTReference objects
 * that each subclass supplies through refs(), with newEmpty() giving a like collection for
 * sub-collections. Incoming objects are turned into references under the collection's key mask,
 * and membership tests scan the references and compare CollectionsHelper.keyOf values instead of
 * using the backing collection's own lookup. Iterator removal, remove, clear and the class-based
 * removals call checkWritable first. Object views such as persistableIterator and
 * persistableCollection resolve each reference with getObject into a separate list.
 */
package wt.fc.collections;

import wt.util.WTPropertyVetoException;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

/**
 * Common part of the WT collections. A subclass keeps the references in a java.util collection
 * and gives it through refs(); objects are turned into references on the way in.
 */
public abstract class AbstractWTCollection extends AbstractCollection implements WTCollection, Serializable {

   static final long serialVersionUID = 1;

   /**
    * A bit set of key types; the constructor turns a zero into OBJECT_IDENTIFIER, so a new
    * collection never starts with a zero mask.
    */
   protected int keyMask;
   /**
    * When true, checkWritable makes the removal methods throw UnsupportedOperationException.
    */
   protected boolean readOnly;
   private boolean deflatedOnSerialization;

   AbstractWTCollection(int keyMask) {
      this.keyMask = keyMask == 0 ? CollectionsHelper.OBJECT_IDENTIFIER : keyMask;
   }

   /** The references held, in the subclass's java.util collection. */
   abstract Collection refs();

   /** An empty collection of the same kind and key mask. */
   abstract AbstractWTCollection newEmpty();

   WTReference toReference(Object obj) {
      return CollectionsHelper.toReference(obj, keyMask);
   }

   void checkWritable() {
      if (readOnly)
         throw new UnsupportedOperationException("unmodifiable collection");
   }

   /**
    * Wraps the backing iterator so that removal honours readOnly; next hands out the held
    * references, not the objects.
    */
   public Iterator iterator() {
      final Iterator i = refs().iterator();
      return new Iterator() {
         public boolean hasNext() {
            return i.hasNext();
         }

         public Object next() {
            return i.next();
         }

         public void remove() {
            checkWritable();
            i.remove();
         }
      };
   }

   public int size() {
      return refs().size();
   }

   /**
    * Adds the object of a query row (its first column when it has several); in a collection keyed
    * by version, a row of a class name and an id names a branch.
    */
   public void addElement(Object queryRow) throws wt.util.WTException {
      Object obj = rowObject(queryRow);
      // Applies only to a version-keyed collection and a row that was an array: a class-name and
      // id row, which rowObject turned into an ObjectIdentifier, becomes a VersionReference that
      // treats that id as a branch id.
      if (obj instanceof ObjectIdentifier && queryRow instanceof Object[] && keyMask == CollectionsHelper.VERSION_FOREIGN_KEY)
         obj = VersionReference.newVersionReference(VersionForeignKey.newVersionForeignKey(((ObjectIdentifier) obj).getClassname(), ((ObjectIdentifier) obj).getId()));
      add(obj);
   }

   /**
    * The object of a query row: its first column, or the identifier that a row of a class name
    * and an id selects.
    */
   static Object rowObject(Object row) {
      if (!(row instanceof Object[]))
         return row;
      Object[] columns = (Object[]) row;
      // A two-column row of a String and a Number is read as a class name and an id, so a row
      // {name, 42L} yields an identifier for that name with id 42; any other array yields its
      // first column.
      if (columns.length == 2 && columns[0] instanceof String && columns[1] instanceof Number)
         return wt.fc.ObjectIdentifier.newObjectIdentifier((String) columns[0], ((Number) columns[1]).longValue());
      return columns[0];
   }

   public boolean addAll(wt.fc.QueryResult result) {
      // Reports a change by comparing sizes, so a result holding only objects already present
      // returns false.
      int before = size();
      addFrom(result);
      return size() != before;
   }

   /**
    * Into an array that can hold references, the references; into any other array (e.g.
    * Persistable[]), the objects.
    */
   public Object[] toArray(Object[] a) {
      // Checks whether the array's element type can hold a WTReference, as Object[] or
      // WTReference[] can; for any other type the objects are resolved and copied instead.
      if (a.getClass().getComponentType().isAssignableFrom(WTReference.class))
         return refs().toArray(a);
      return persistableCollection().toArray(a);
   }

   public Persistable[] toArray(Persistable[] a) {
      return (Persistable[]) persistableCollection().toArray(a);
   }

   public boolean contains(Object obj) {
      if (obj == null)
         return false;
      // Compares keys under this collection's key mask by scanning every reference, so the cost
      // grows with the size.
      Object key = CollectionsHelper.keyOf(toReference(obj));
      for (Iterator i = refs().iterator(); i.hasNext();)
         if (key.equals(CollectionsHelper.keyOf((WTReference) i.next())))
            return true;
      return false;
   }

   public boolean remove(Object obj) {
      checkWritable();
      if (obj == null)
         return false;
      Object key = CollectionsHelper.keyOf(toReference(obj));
      for (Iterator i = refs().iterator(); i.hasNext();) {
         if (key.equals(CollectionsHelper.keyOf((WTReference) i.next()))) {
            i.remove();
            return true;
         }
      }
      return false;
   }

   public void clear() {
      checkWritable();
      refs().clear();
   }

   public Iterator persistableIterator() throws WTException {
      // Resolves every reference up front, so a failure in getObject surfaces here before
      // iteration starts, and later changes to the collection do not affect the returned iterator.
      List objects = new ArrayList(size());
      for (Iterator i = refs().iterator(); i.hasNext();)
         objects.add(((WTReference) i.next()).getObject());
      return objects.iterator();
   }

   public Iterator persistableIterator(Class theClass, boolean includeSubclasses) throws WTException {
      return subCollection(theClass, includeSubclasses).persistableIterator();
   }

   public Iterator referenceIterator() {
      return iterator();
   }

   public Iterator referenceIterator(Class theClass, boolean includeSubclasses) {
      return subCollection(theClass, includeSubclasses).referenceIterator();
   }

   public Iterator queryKeyIterator() {
      List keys = new ArrayList(size());
      for (Iterator i = refs().iterator(); i.hasNext();)
         keys.add(((WTReference) i.next()).getKey());
      return keys.iterator();
   }

   public Iterator classIterator() {
      // A LinkedHashSet keeps each class once, in the order it is first seen.
      Set classes = new LinkedHashSet();
      for (Iterator i = refs().iterator(); i.hasNext();)
         classes.add(((WTReference) i.next()).getReferencedClass());
      return classes.iterator();
   }

   public boolean removeAll(Class theClass, boolean includeSubclasses) {
      return removeByClass(theClass, includeSubclasses, true);
   }

   public boolean retainAll(Class theClass, boolean includeSubclasses) {
      return removeByClass(theClass, includeSubclasses, false);
   }

   private boolean removeByClass(Class theClass, boolean includeSubclasses, boolean matching) {
      checkWritable();
      boolean changed = false;
      for (Iterator i = refs().iterator(); i.hasNext();) {
         Class refClass = ((WTReference) i.next()).getReferencedClass();
         // An exact class match always counts; subclasses count only with includeSubclasses, and
         // then a null referenced class never matches. removeAll passes matching as true to drop
         // the matches, and retainAll passes false to drop the rest.
         boolean matches = refClass == theClass || (includeSubclasses && refClass != null && theClass.isAssignableFrom(refClass));
         if (matches == matching) {
            i.remove();
            changed = true;
         }
      }
      return changed;
   }

   public WTCollection subCollection(Class theClass) {
      return subCollection(theClass, true);
   }

   public WTCollection subCollection(Class theClass, boolean includeSubclasses) {
      // The result is a new collection of the same kind that holds the same reference objects, not
      // copies.
      AbstractWTCollection result = newEmpty();
      for (Iterator i = refs().iterator(); i.hasNext();) {
         WTReference ref = (WTReference) i.next();
         Class refClass = ref.getReferencedClass();
         if (refClass == theClass || (includeSubclasses && refClass != null && theClass.isAssignableFrom(refClass)))
            result.add(ref);
      }
      return result;
   }

   public Collection persistableCollection() {
      List objects = new ArrayList(size());
      try {
         for (Iterator i = persistableIterator(); i.hasNext();)
            objects.add(i.next());
      }
      catch (WTException e) {
         // Wrapped as unchecked because callers of this Collection-style method cannot take a
         // WTException.
         throw new wt.util.WTRuntimeException(e);
      }
      return objects;
   }

   public boolean containsInstance(Class theClass) {
      for (Iterator i = refs().iterator(); i.hasNext();) {
         Class refClass = ((WTReference) i.next()).getReferencedClass();
         if (refClass != null && theClass.isAssignableFrom(refClass))
            return true;
      }
      return false;
   }

   /**
    * Copies the ids into the front of the given array and returns that array, so the array needs
    * at least as many slots as toIdArray yields.
    */
   public long[] toArray(long[] ids) {
      long[] all = toIdArray();
      System.arraycopy(all, 0, ids, 0, all.length);
      return ids;
   }

   public long[] toIdArray() {
      long[] ids = new long[size()];
      int n = 0;
      for (Iterator i = refs().iterator(); i.hasNext();) {
         WTReference ref = (WTReference) i.next();
         QueryKey key = ref.getKey();
         // The id comes from the key when it is an ObjectIdentifier, from the branch id when it is
         // a VersionForeignKey, and otherwise from the resolved object's identifier; a reference
         // matching none of these adds no id.
         if (key instanceof ObjectIdentifier)
            ids[n++] = ((ObjectIdentifier) key).getId();
         else if (key instanceof VersionForeignKey)
            ids[n++] = ((VersionForeignKey) key).getBranchId();
         else if (ref.getObject() != null && ref.getObject().getPersistInfo() != null
               && ref.getObject().getPersistInfo().getObjectIdentifier() != null)
            ids[n++] = ref.getObject().getPersistInfo().getObjectIdentifier().getId();
      }
      // With 5 references of which one gave no id, n is 4 and a 4-slot copy is returned; when
      // every reference gave an id, the full array is returned as it is.
      if (n == ids.length)
         return ids;
      long[] fewer = new long[n];
      System.arraycopy(ids, 0, fewer, 0, n);
      return fewer;
   }

   public boolean connect(Object obj, WTCollection source) {
      return connect(obj, source, false);
   }

   public boolean connect(Object obj, WTCollection source, boolean strict) {
      // Prefers the reference the source holds for the object, so both collections share it;
      // strict makes a non-member an error, and otherwise the bare object is added.
      WTReference ref = referenceIn(source, obj);
      if (ref == null) {
         if (strict)
            throw new IllegalArgumentException("Not a member of the source collection: " + obj);
         return add(obj);
      }
      return add(ref);
   }

   public boolean connectAll(WTCollection source) {
      boolean changed = false;
      for (Iterator i = source.referenceIterator(); i.hasNext();)
         changed |= add(i.next());
      return changed;
   }

   public boolean connectAll(WTCollection source, boolean addMissing) {
      boolean changed = false;
      for (Iterator i = source.referenceIterator(); i.hasNext();) {
         WTReference ref = (WTReference) i.next();
         // A held reference with the same key is swapped for the source's reference when the two
         // are different instances, and absent ones are added only with addMissing; both kinds of
         // change set the result.
         WTReference held = referenceIn(this, ref);
         if (held == null) {
            if (addMissing)
               changed |= add(ref);
         }
         else if (held != ref && replaceReference(held, ref))
            changed = true;
      }
      return changed;
   }

   /** Puts the reference in place of the one held for the same object; false where this cannot. */
   boolean replaceReference(WTReference held, WTReference ref) {
      Collection refs = refs();
      // In a list the new reference takes the old one's slot, which keeps the order; in a
      // WTHashSet it is removed and re-added; any other kind returns false and keeps the old
      // reference.
      if (refs instanceof java.util.List) {
         java.util.List list = (java.util.List) refs;
         list.set(list.indexOf(held), ref);
         return true;
      }
      if (this instanceof WTHashSet) {
         remove(held);
         return add(ref);
      }
      return false;
   }

   /** @return the reference this collection holds for the object (or for a reference to it), or null */
   public WTReference getReference(Object obj) {
      return referenceIn(this, obj);
   }

   /** The reference the collection holds for the object or reference, or null. */
   static WTReference referenceIn(WTCollection collection, Object obj) {
      // Builds the lookup key with the searched collection's key mask, not this one's.
      Object key = CollectionsHelper.keyOf(CollectionsHelper.toReference(obj, collection.getKeyMask()));
      for (Iterator i = collection.referenceIterator(); i.hasNext();) {
         WTReference ref = (WTReference) i.next();
         if (key.equals(CollectionsHelper.keyOf(ref)))
            return ref;
      }
      return null;
   }

   public int getKeyMask() {
      return keyMask;
   }

   public boolean isEnabled(int keyType) {
      // True when any bit of keyType is set in the mask.
      return (keyMask & keyType) != 0;
   }

   public void inflate() throws WTException {
      // getObject is called only to load each object, and its result is dropped.
      for (Iterator i = refs().iterator(); i.hasNext();)
         ((WTReference) i.next()).getObject();
   }

   public void deflate() {
      for (Iterator i = refs().iterator(); i.hasNext();) {
         Object ref = i.next();
         if (ref instanceof ObjectReference)
            ((ObjectReference) ref).deflate();
      }
   }

   public void setDeflatedOnSerialization(boolean deflate) throws WTPropertyVetoException {
      this.deflatedOnSerialization = deflate;
   }

   private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
      // When the flag is set, ObjectReference.deflate runs on each held reference before the
      // default field write.
      if (deflatedOnSerialization)
         deflate();
      out.defaultWriteObject();
   }

   /** Adds the objects or references of a collection, or the rows of a query result. */
   void addFrom(Object source) {
      if (source instanceof wt.fc.QueryResult) {
         wt.fc.QueryResult qr = (wt.fc.QueryResult) source;
         // Reads the rows from the result's object vector by index, and each row goes through
         // rowObject, so an array row adds its first column or a class-name and id identifier.
         java.util.Vector rows = qr.getObjectVectorIfc().getVector();
         for (int i = 0; i < rows.size(); i++) {
            Object row = rows.elementAt(i);
            add(rowObject(row));
         }
      }
      else if (source != null) {
         // Any other non-null source must be a java.util Collection, and a null source adds
         // nothing.
         addAll((Collection) source);
      }
   }
}
