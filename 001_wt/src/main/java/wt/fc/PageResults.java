package wt.fc;

import java.io.Serializable;

/**
 * One row of the PageResults table: a row of a paging session's result, as up to ten object
 * identifiers (id and class name) with the row's place in the result.
 */
public class PageResults implements DatastoreElement, Serializable {

   static final long serialVersionUID = 1;

   /** The columns of the ids, in slot order. */
   public static final String[] OID_NAMES = slotNames("oid", 10);
   /** The columns of the class names, in slot order. */
   public static final String[] CLASSNAMES = slotNames("classname", 10);

   private String sessionId;
   private long rowOrder;
   private long groupOrder;
   /**
    * Slot i pairs with classNames[i]. The two arrays may differ in length, and getValues fills the
    * gaps with null.
    */
   private long[] oids;
   private String[] classNames;

   /**
    * Builds prefix plus index, so slotNames("oid", 10) gives "oid0" through "oid9".
    */
   static String[] slotNames(String prefix, int count) {
      String[] names = new String[count];
      for (int i = 0; i < count; i++)
         names[i] = prefix + i;
      return names;
   }

   public String getSessionId() {
      return sessionId;
   }

   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }

   public long getRowOrder() {
      return rowOrder;
   }

   public void setRowOrder(long rowOrder) {
      this.rowOrder = rowOrder;
   }

   public long getGroupOrder() {
      return groupOrder;
   }

   public void setGroupOrder(long groupOrder) {
      this.groupOrder = groupOrder;
   }

   public long[] getOids() {
      return oids;
   }

   public void setOids(long[] oids) {
      this.oids = oids;
   }

   public String[] getClassNames() {
      return classNames;
   }

   public void setClassNames(String[] classNames) {
      this.classNames = classNames;
   }

   /** sessionId, rowOrder, groupOrder, then each slot's id and class name. */
   public Object[] getValues() {
      // There are as many slots as the longer array has, and a null array counts as length 0.
      int slots = Math.max(oids == null ? 0 : oids.length, classNames == null ? 0 : classNames.length);
      // Example: 10 slots give 3 + 2 * 10 = 23 values, with slot i's id at 3 + 2i and its class
      // name just after it.
      Object[] values = new Object[3 + 2 * slots];
      values[0] = sessionId;
      values[1] = Long.valueOf(rowOrder);
      values[2] = Long.valueOf(groupOrder);
      for (int i = 0; i < slots; i++) {
         // A slot that one array lacks gets null in that array's position.
         values[3 + 2 * i] = oids != null && i < oids.length ? Long.valueOf(oids[i]) : null;
         values[4 + 2 * i] = classNames != null && i < classNames.length ? classNames[i] : null;
      }
      return values;
   }
}
