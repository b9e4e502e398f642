/*
 * Keeps an ordered set of strings and converts it to and from a single string with members joined
 * by SEPARATOR. The string constructor splits a stored value, and toString joins it back.
 */
package wt.fc;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A set of strings stored as one string, the members separated by SEPARATOR.
 */
public class WTStringSet implements Serializable {

   static final long serialVersionUID = 1;

   public static final String SEPARATOR = "|";

   /**
    * Insertion order is kept and duplicates are dropped, so the stored string lists each member
    * once, in the order it was first added.
    */
   private final Set<String> strings = new LinkedHashSet<String>();

   public WTStringSet() {
   }

   /** The set stored as the given string; null gives an empty set. */
   public WTStringSet(String stored) {
      if (stored != null) {
         // StringTokenizer skips empty pieces, so "a||b" and "|a|b|" both give {a, b}, and an
         // empty string gives an empty set.
         for (StringTokenizer t = new StringTokenizer(stored, SEPARATOR); t.hasMoreTokens();)
            strings.add(t.nextToken());
      }
   }

   public boolean add(String s) {
      return strings.add(s);
   }

   public boolean remove(String s) {
      return strings.remove(s);
   }

   public boolean contains(String s) {
      return strings.contains(s);
   }

   public int size() {
      return strings.size();
   }

   public Iterator<String> iterator() {
      return strings.iterator();
   }

   /** The stored form. */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      // With members "a" then "b", this builds "a|b". An empty set gives "".
      for (String s : strings) {
         if (sb.length() > 0)
            sb.append(SEPARATOR);
         sb.append(s);
      }
      return sb.toString();
   }

   public boolean equals(Object obj) {
      // Set equality ignores order, so {a, b} equals {b, a} even though their stored strings
      // differ.
      return obj instanceof WTStringSet && ((WTStringSet) obj).strings.equals(strings);
   }

   public int hashCode() {
      return strings.hashCode();
   }
}
