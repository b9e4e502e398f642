package wt.fc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of string names to string values, stored as one string: "name=value" entries separated
 * by '|', with '\', '=' and '|' in names and values escaped by a '\'.
 */
public class WTStringMap extends LinkedHashMap<String, String> {

   /**
    * Entries keep insertion order because the map is a LinkedHashMap, so toString writes them in
    * the order they were put.
    */
   static final long serialVersionUID = 1;

   public WTStringMap() {
   }

   /** The map stored as the given string; null gives an empty map. */
   public WTStringMap(String stored) {
      if (stored == null || stored.length() == 0)
         return;
      StringBuilder name = new StringBuilder();
      // value stays null until the first unescaped '='. A later '=' in the same entry belongs to
      // the value.
      StringBuilder value = null;
      for (int i = 0; i < stored.length(); i++) {
         char c = stored.charAt(i);
         // A '\' that is the last character has nothing to escape, so it falls through and is kept
         // as a literal '\'.
         if (c == '\\' && i + 1 < stored.length()) {
            (value == null ? name : value).append(stored.charAt(++i));
         }
         else if (c == '=' && value == null) {
            value = new StringBuilder();
         }
         else if (c == '|') {
            // An entry with no '=' maps its name to null, and toString writes it back without '='.
            put(name.toString(), value == null ? null : value.toString());
            name.setLength(0);
            value = null;
         }
         else {
            (value == null ? name : value).append(c);
         }
      }
      // The last entry has no '|' after it. For example, "a=1|b" gives {a=1, b=null}.
      put(name.toString(), value == null ? null : value.toString());
   }

   private static void escape(String s, StringBuilder sb) {
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // For example, the name "a=b" is written as "a\=b".
         if (c == '\\' || c == '=' || c == '|')
            sb.append('\\');
         sb.append(c);
      }
   }

   /** The stored form. */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> e : entrySet()) {
         if (sb.length() > 0)
            sb.append('|');
         escape(e.getKey(), sb);
         if (e.getValue() != null) {
            sb.append('=');
            escape(e.getValue(), sb);
         }
      }
      return sb.toString();
   }
}
