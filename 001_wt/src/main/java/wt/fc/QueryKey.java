package wt.fc;

import java.io.Serializable;

/**
 * A key that identifies a persistent object in a query: an ObjectIdentifier, or a foreign key
 * such as a version key. Every key names the class of the object it identifies.
 */
public interface QueryKey extends ObjectMappable, Serializable {

   /**
    * ReferenceFactory writes this name into "VR:classname:branchId" strings.
    */
   public String getClassname();

   /** Appends to the query (on its first class) the condition that selects the object of this key. */
   public wt.query.QuerySpec appendKeyCriteria(wt.query.QuerySpec querySpec) throws wt.util.WTException;
}
