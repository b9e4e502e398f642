/*
 * Holds the five values that locate one large-object column value. These are the table, its
 * primary key column, the column, the attribute it stores, and the identifier of the row's object.
 * The setters do no checks, so any of the values may be null.
 */
package wt.fc;

import java.io.Serializable;

/**
 * Locates a large object column value: the table, its primary key column, the column, the
 * attribute it stores, and the identifier of the row's object.
 */
public class LobLocator implements Serializable {

   static final long serialVersionUID = 1;

   private String tableName;
   private String primaryKeyName;
   private String attributeName;
   private String columnName;
   private ObjectIdentifier objectIdentifier;

   public String getTableName() {
      return tableName;
   }

   public void setTableName(String tableName) {
      this.tableName = tableName;
   }

   public String getPrimaryKeyName() {
      return primaryKeyName;
   }

   public void setPrimaryKeyName(String primaryKeyName) {
      this.primaryKeyName = primaryKeyName;
   }

   public String getAttributeName() {
      return attributeName;
   }

   public void setAttributeName(String attributeName) {
      this.attributeName = attributeName;
   }

   public String getColumnName() {
      return columnName;
   }

   public void setColumnName(String columnName) {
      this.columnName = columnName;
   }

   public ObjectIdentifier getObjectIdentifier() {
      return objectIdentifier;
   }

   public void setObjectIdentifier(ObjectIdentifier objectIdentifier) {
      this.objectIdentifier = objectIdentifier;
   }

   /**
    * With table "T1", column "C1", attribute "data", key column "ID" and identifier "a.B:5", this
    * gives "T1.C1 (data) ID=a.B:5". A null part prints as "null".
    */
   public String toString() {
      return tableName + "." + columnName + " (" + attributeName + ") " + primaryKeyName + "=" + objectIdentifier;
   }
}
