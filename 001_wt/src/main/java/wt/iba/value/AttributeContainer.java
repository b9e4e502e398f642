package wt.iba.value;

/**
 * Holds the instance-based attribute values of an IBA holder.
 */
public class AttributeContainer implements java.io.Serializable {

    /**
     * Carries no state; subclasses such as DefaultAttributeContainer hold the values.
     */
    static final long serialVersionUID = 1L;
}
