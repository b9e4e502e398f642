/*
 * Identifies a stored object by class name and numeric id, and converts that pair to and from
 * several forms: its "classname:id" string, an object stream, two datastore values, and an id
 * condition in a query. Equality and hashing use both fields, so the same id under two class names
 * gives two different identifiers. Only the string constructor checks its input; the others accept
 * any class name.
 */
package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * Identifies a persistent object by its class name and its numeric id. Its string form is
 * "classname:id".
 */
public class ObjectIdentifier implements QueryKey, Externalizable {

   static final long serialVersionUID = 1;

   public static final String CLASSNAME = "classname";
   public static final String ID = "id";

   private String classname;
   private long id;

   public ObjectIdentifier() {
   }

   public ObjectIdentifier(Class theClass, long id) {
      this(theClass.getName(), id);
   }

   public ObjectIdentifier(String classname, long id) {
      this.classname = classname;
      this.id = id;
   }

   /**
    * Builds an identifier from its string form "classname:id".
    */
   public ObjectIdentifier(String stringValue) {
      // Splitting at the last colon keeps a class name that contains colons whole: "a:b:42" gives
      // class "a:b" and id 42. The id part is trimmed, and a non-numeric id throws
      // NumberFormatException.
      int colon = stringValue.lastIndexOf(':');
      if (colon < 0)
         throw new IllegalArgumentException("Not an object identifier: " + stringValue);
      this.classname = stringValue.substring(0, colon);
      this.id = Long.parseLong(stringValue.substring(colon + 1).trim());
   }

   public static ObjectIdentifier newObjectIdentifier(Class theClass, long id) throws WTException {
      return new ObjectIdentifier(theClass, id);
   }

   public static ObjectIdentifier newObjectIdentifier(String classname, long id) {
      return new ObjectIdentifier(classname, id);
   }

   /**
    * @throws WTException if the string is not of the form "classname:id"
    */
   public static ObjectIdentifier newObjectIdentifier(String stringValue) throws WTException {
      // Any runtime failure of the string constructor is rethrown as a WTException with the
      // invalid-reference message. Examples are a missing colon or an id that is not a number.
      try {
         return new ObjectIdentifier(stringValue);
      }
      catch (RuntimeException e) {
         throw new WTException(e, fcResource.class.getName(), fcResource.INVALID_REFERENCE_STRING, new Object[] { stringValue });
      }
   }

   public String getClassname() {
      return classname;
   }

   public void setClassname(String classname) {
      this.classname = classname;
   }

   public wt.query.QuerySpec appendKeyCriteria(wt.query.QuerySpec querySpec) throws wt.util.WTException {
      // AND is added only when the spec already has conditions. The new condition matches the id
      // on class position 0 and does not compare the class name.
      if (querySpec.getConditionCount() > 0)
         querySpec.appendAnd();
      querySpec.appendWhere(new wt.query.SearchCondition(querySpec.getClassAt(0), "thePersistInfo.theObjectIdentifier.id", wt.query.SearchCondition.EQUAL, getId()), new int[] { 0 });
      return querySpec;
   }

   public long getId() {
      return id;
   }

   public void setId(long id) {
      this.id = id;
   }

   /** The id as a string. */
   public String idAsString() {
      return Long.toString(id);
   }

   /** Whether no id has been given yet. */
   public boolean isNotAssigned() {
      return !isAssigned();
   }

   /** Whether an id has been given (ids start at 1). */
   public boolean isAssigned() {
      // The default 0 and any negative id both count as not assigned.
      return id > 0;
   }

   public String getStringValue() {
      return classname + ":" + id;
   }

   public String toString() {
      return getStringValue();
   }

   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (!(obj instanceof ObjectIdentifier))
         return false;
      ObjectIdentifier other = (ObjectIdentifier) obj;
      // Two null class names compare as equal.
      return id == other.id && (classname == null ? other.classname == null : classname.equals(other.classname));
   }

   public int hashCode() {
      // Folds the 64-bit id into 32 bits by xoring its halves, so id 5 stays 5, then mixes in the
      // class name hash. Both fields are used, which matches equals.
      return (int) (id ^ (id >>> 32)) ^ (classname == null ? 0 : classname.hashCode());
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The order must match readExternal: class name first, then id. Unlike the other classes
      // here, no version marker is written.
      output.writeObject(classname);
      output.writeLong(id);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      classname = (String) input.readObject();
      id = input.readLong();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      output.setString(CLASSNAME, classname);
      output.setLong(ID, id);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      classname = input.getString(CLASSNAME);
      id = input.getLong(ID);
   }
}
