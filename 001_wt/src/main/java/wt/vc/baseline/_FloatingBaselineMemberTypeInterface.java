package wt.vc.baseline;

/**
 * TYPE_INFO_FLOATING_BASELINE_MEMBER is the name under which FloatingBaselineMember writes and
 * reads its type info in the persistent store.
 */
public interface _FloatingBaselineMemberTypeInterface {
   
      
   /**
     * Field for which getter and setter are generated.
    **/
  public static final String TYPE_INFO_FLOATING_BASELINE_MEMBER = "typeInfoFloatingBaselineMember";


  /**
   * Getter for the TypeInfo object of super type.
   * @return The TypeInfo object of super type.
   **/       
  public FloatingBaselineMemberTypeInfo getTypeInfoFloatingBaselineMember(); 
   
  /**
   * Setter for the TypeInfo object of super type.
   * @param typeInfoFloatingBaselineMember The TypeInfo object of super type.
   **/       
  public void setTypeInfoFloatingBaselineMember(FloatingBaselineMemberTypeInfo typeInfoFloatingBaselineMember); 
   
}
