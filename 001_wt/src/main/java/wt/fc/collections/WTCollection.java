package wt.fc.collections;

import wt.util.WTPropertyVetoException;

import java.util.Collection;
import java.util.Iterator;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.util.WTException;

/**
 * A collection of persistent objects, held as references. Objects and references can be added;
 * iterator() gives the references, persistableIterator() the objects. The key mask tells how the
 * references are keyed: by object identifier (CollectionsHelper.OBJECT_IDENTIFIER) or by version
 * foreign key (CollectionsHelper.VERSION_FOREIGN_KEY). As a ResultProcessor it takes the rows of
 * a query, adding the object of each.
 */
public interface WTCollection extends Collection, ResultProcessor {

   /** Adds the objects of the query result's rows (the first column of each). */
   public boolean addAll(QueryResult result);

   /** The references of the members. */
   public Iterator iterator();

   /** The objects of the members, in the array if it is large enough. */
   public Persistable[] toArray(Persistable[] a);

   /**
    * The objects of all members; each reference's own object is given.
    */
   public Iterator persistableIterator() throws WTException;

   /**
    * The objects of the members whose class is the given class or, with includeSubclasses, a
    * subclass of it.
    */
   public Iterator persistableIterator(Class theClass, boolean includeSubclasses) throws WTException;

   /**
    * The same references as iterator().
    */
   public Iterator referenceIterator();

   /** The references of the members whose class is the given class or (includeSubclasses) a subclass. */
   public Iterator referenceIterator(Class theClass, boolean includeSubclasses);

   /**
    * May give null for a reference that has no key; CollectionsHelper.keyOf allows for such
    * references.
    */
   public Iterator queryKeyIterator();

   /** Iterates over the distinct classes of the referenced objects. */
   public Iterator classIterator();

   /** Removes the members whose class is the given class or (includeSubclasses) a subclass. */
   public boolean removeAll(Class theClass, boolean includeSubclasses);

   /** Keeps only the members whose class is the given class or (includeSubclasses) a subclass. */
   public boolean retainAll(Class theClass, boolean includeSubclasses);

   /** The members whose class is the given class or a subclass of it. */
   public WTCollection subCollection(Class theClass);

   /**
    * With includeSubclasses false, only members of exactly this class.
    */
   public WTCollection subCollection(Class theClass, boolean includeSubclasses);

   /** A plain collection of the referenced objects. */
   public Collection persistableCollection();

   /** @return true if a member is an instance of the given class */
   public boolean containsInstance(Class theClass);

   /** @return true if every member is an instance of the given class */
   public default boolean containsOnly(Class theClass) {
      // Builds a subcollection on each call. An empty collection gives true for any class.
      return subCollection(theClass, true).size() == size();
   }

   /** The ids of the members' object identifiers. */
   public long[] toIdArray();

   /** Copies the ids of the members (see toIdArray) into the array, which must be large enough; returns it. */
   public long[] toArray(long[] ids);

   /**
    * Adds the object, sharing the reference the source collection holds for it (so that both
    * collections see the same reference); an object the source does not hold is added as is.
    */
   public boolean connect(Object obj, WTCollection source);

   /**
    * @param strict the source must hold the object (else IllegalArgumentException)
    */
   public boolean connect(Object obj, WTCollection source, boolean strict);

   /** Adds every member of the source, sharing its references. */
   public boolean connectAll(WTCollection source);

   /**
    * Puts the source's references in place of those this collection holds for the same objects,
    * and (addMissing) adds the source's other members.
    */
   public boolean connectAll(WTCollection source, boolean addMissing);

   /**
    * OBJECT_IDENTIFIER (1), VERSION_FOREIGN_KEY (2) or both (3); CollectionsHelper.toReference
    * treats 3 as keyed by identifier.
    */
   public int getKeyMask();

   /**
    * keyType is one of the key type constants in CollectionsHelper.
    */
   public boolean isEnabled(int keyType);

   /** Fetches every referenced object not held yet. */
   public void inflate() throws WTException;

   /** Drops the referenced objects, keeping the references. */
   public void deflate();

   /**
    * With true, the objects are dropped on serialization and only the references are written.
    */
   public void setDeflatedOnSerialization(boolean deflate) throws WTPropertyVetoException;
}
