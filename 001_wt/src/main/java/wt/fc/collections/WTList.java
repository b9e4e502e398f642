package wt.fc.collections;

import java.util.List;
import java.util.ListIterator;

import wt.fc.Persistable;
import wt.fc.QueryKey;

/**
 * An ordered WTCollection; get(int) gives the reference at the index.
 */
public interface WTList extends WTCollection, List {

   /**
    * The object at the index. get(index) gives its reference instead.
    */
   public Persistable getPersistable(int index);

   /** The query key of the reference at the index. */
   public QueryKey getQueryKey(int index);

   public ListIterator persistableListIterator();

   public ListIterator referenceListIterator();
}
