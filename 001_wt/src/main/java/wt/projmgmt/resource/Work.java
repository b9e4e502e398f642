/*
 * Immutable hour amount compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0,
 * which keeps equals in line with the hash from Double.hashCode.
 */
package wt.projmgmt.resource;

/**
 * An amount of work, in hours.
 */
public class Work implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final double value;

    public Work(double value) {
        this.value = value;
    }

    public double doubleValue() {
        return value;
    }

    public boolean equals(Object obj) {
        return (obj instanceof Work) && Double.compare(((Work) obj).value, value) == 0;
    }

    public int hashCode() {
        return Double.valueOf(value).hashCode();
    }

    public String toString() {
        return String.valueOf(value);
    }
}
