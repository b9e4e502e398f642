package wt.fc;

/**
 * An object that has a name.
 */
public interface Named {

   /**
    * The object's name.
    */
   public String getName();
}
