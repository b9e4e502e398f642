package wt.query;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Logical operator joining the components of a composite where expression. There is one
 * instance per operator (AND, OR), also after deserialization. toString gives the SQL text with
 * a blank on each side.
 */
public final class LogicalOperator implements Serializable {

    static final long serialVersionUID = 1;

    public static final LogicalOperator AND = new LogicalOperator("AND");
    public static final LogicalOperator OR = new LogicalOperator("OR");

    private final String value;

    private LogicalOperator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static LogicalOperator toLogicalOperator(String value) {
        // Case is ignored, so "and" gives AND. Any other text, null included, throws
        // IllegalArgumentException.
        if (AND.value.equalsIgnoreCase(value)) {
            return AND;
        }
        if (OR.value.equalsIgnoreCase(value)) {
            return OR;
        }
        throw new IllegalArgumentException(value);
    }

    private Object readResolve() throws ObjectStreamException {
        // Deserializing yields the shared constant, so comparing operators with == still holds.
        return toLogicalOperator(value);
    }

    @Override
    public String toString() {
        return " " + value + " ";
    }
}
