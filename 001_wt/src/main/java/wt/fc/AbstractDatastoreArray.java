/*
 * Collects elements in insertion order, keeping duplicates and nulls; size counts every add, and
 * getValues returns a new Object array on each call.
 */
package wt.fc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A datastore array backed by a list of its elements.
 */
abstract class AbstractDatastoreArray implements DatastoreArray, Serializable {

   static final long serialVersionUID = 1;

   private final List<Object> elements = new ArrayList<Object>();

   public void add(Object element) {
      elements.add(element);
   }

   public int size() {
      return elements.size();
   }

   public Object[] getValues() {
      return elements.toArray();
   }
}
