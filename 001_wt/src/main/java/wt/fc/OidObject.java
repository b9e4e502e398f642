package wt.fc;

/**
 * A datastore structure holding an object identifier: its class name and id.
 */
public class OidObject implements DatastoreElement, java.io.Serializable {

   static final long serialVersionUID = 1;

   private String classname;
   /**
    * Stays 0 until it is set.
    */
   private long id;

   public String getClassname() {
      return classname;
   }

   public void setClassname(String classname) {
      this.classname = classname;
   }

   public long getId() {
      return id;
   }

   public void setId(long id) {
      this.id = id;
   }

   public Object[] getValues() {
      // Class name first, then the id as a Long; callers rely on this order.
      return new Object[] { classname, Long.valueOf(id) };
   }
}
