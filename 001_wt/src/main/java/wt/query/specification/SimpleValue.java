package wt.query.specification;

/**
 * One plain value (a String, number, Boolean or Timestamp) to compare an attribute with.
 */
public class SimpleValue implements UnaryValue {

    static final long serialVersionUID = 1;

    /**
     * Mutable through setValue; null is accepted.
     */
    private Object value;

    public SimpleValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Gives "null" for a null value, as String.valueOf does.
        return String.valueOf(value);
    }
}
