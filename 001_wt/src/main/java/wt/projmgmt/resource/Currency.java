package wt.projmgmt.resource;

/**
 * An amount of money, in the site's currency.
 */
public class Currency implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final double value;

    public Currency(double value) {
        this.value = value;
    }

    public double doubleValue() {
        return value;
    }

    public boolean equals(Object obj) {
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, consistent with
        // the Double hashCode.
        return (obj instanceof Currency) && Double.compare(((Currency) obj).value, value) == 0;
    }

    public int hashCode() {
        return Double.valueOf(value).hashCode();
    }

    public String toString() {
        return String.valueOf(value);
    }
}
