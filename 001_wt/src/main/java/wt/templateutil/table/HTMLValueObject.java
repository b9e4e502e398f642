package wt.templateutil.table;

/**
 * A value shown in a cell of an HTML table: the object of the row it comes from, the value
 * itself, and the name of the form element that submits it, when the cell is an input.
 */
public class HTMLValueObject {

    /**
     * The row object the cell stands for, for example the link of an association row.
     */
    private Object source;
    private Object value;
    /**
     * Null when the cell is not an input.
     */
    private String formElementName;

    public HTMLValueObject(Object source, Object value, String formElementName) {
        this.source = source;
        this.value = value;
        this.formElementName = formElementName;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getFormElementName() {
        return formElementName;
    }

    public void setFormElementName(String formElementName) {
        this.formElementName = formElementName;
    }

    /**
     * A cell written by its string form shows the value, not the source. A null value shows as
     * "null".
     */
    public String toString() {
        return String.valueOf(value);
    }
}
