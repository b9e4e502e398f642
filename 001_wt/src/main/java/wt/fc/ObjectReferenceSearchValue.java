package wt.fc;

/**
 * The value of a reference search criterion: the reference to the object found, with the text
 * (the object's name) it was found by.
 */
public class ObjectReferenceSearchValue implements java.io.Serializable {

    static final long serialVersionUID = 1;

    /**
     * Both values are fixed at construction.
     */
    private final ObjectReference value;
    private final String text;

    public ObjectReferenceSearchValue(ObjectReference value, String text) {
        this.value = value;
        this.text = text;
    }

    public ObjectReference getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Shown as the text it was found by, not as the reference.
        return text;
    }
}
