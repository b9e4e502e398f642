package wt.eff.format;

/**
 * The start and end values of an effectivity range, as strings.
 */
public class EffRangeValues {

    private final String startValue;
    private final String endValue;

    /**
     * The end is left null.
     */
    public EffRangeValues(String startValue) {
        this(startValue, null);
    }

    public EffRangeValues(String startValue, String endValue) {
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public String getStartValue() {
        return startValue;
    }

    public String getEndValue() {
        return endValue;
    }
}
