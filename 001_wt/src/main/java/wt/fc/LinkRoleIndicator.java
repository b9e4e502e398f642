package wt.fc;

/**
 * Tells, for a link read in an expand, on which side the other object is.
 */
public interface LinkRoleIndicator {

   /**
    * True when the other object plays role A, which makes the expanded persistable role B.
    */
   public boolean isOtherSideRoleA(BinaryLink link);
}
