/*
 * Wraps one immutable hourly money amount, compared by its exact double value.
 */
package wt.projmgmt.resource;

/**
 * An amount of money per hour of work, in the site's currency.
 */
public class CurrencyRate implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final double value;

    public CurrencyRate(double value) {
        this.value = value;
    }

    public double doubleValue() {
        return value;
    }

    public boolean equals(Object obj) {
        // Double.compare makes NaN equal to itself and keeps 0.0 and -0.0 apart, matching
        // hashCode.
        return (obj instanceof CurrencyRate) && Double.compare(((CurrencyRate) obj).value, value) == 0;
    }

    public int hashCode() {
        return Double.valueOf(value).hashCode();
    }

    public String toString() {
        return String.valueOf(value);
    }
}
