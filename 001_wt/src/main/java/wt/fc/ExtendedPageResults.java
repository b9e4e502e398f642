package wt.fc;

/**
 * One row of the ExtendedPageResults table: five more object identifier slots of a paging
 * result row, numbered by rowExtension.
 */
public class ExtendedPageResults extends PageResults {

   static final long serialVersionUID = 1;

   public static final String[] OID_NAMES = slotNames("oid", 5);
   public static final String[] CLASSNAMES = slotNames("classname", 5);

   private long rowExtension;

   public long getRowExtension() {
      return rowExtension;
   }

   public void setRowExtension(long rowExtension) {
      this.rowExtension = rowExtension;
   }

   public Object[] getValues() {
      Object[] base = super.getValues();
      Object[] values = new Object[base.length + 1];
      // The base values [b0, b1, b2, b3, ...] become [b0, b1, b2, rowExtension, b3, ...]. The base
      // array must therefore hold at least three values.
      System.arraycopy(base, 0, values, 0, 3);
      values[3] = Long.valueOf(rowExtension);
      System.arraycopy(base, 3, values, 4, base.length - 3);
      return values;
   }
}
