package wt.vc;

import java.io.IOException;

import wt.series.IntegerSeries;
import wt.series.Series;
import wt.series.SeriesException;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Labels an iteration. The label is the value of a Series; the series class is named by the
 * property wt.vc.IterationIdentifier (IntegerSeries by default). Only iterationId is stored; the
 * series is rebuilt from it when it was not streamed.
 */
public class IterationIdentifier extends _IterationIdentifier {
    static final long serialVersionUID = 1;

    public static IterationIdentifier newIterationIdentifier() throws WTException {
        IterationIdentifier identifier = new IterationIdentifier();
        // Starts at the first value of the configured series.
        identifier.initialize(newDefaultSeries());
        return identifier;
    }

    public static IterationIdentifier newIterationIdentifier(Series series) throws WTException {
        IterationIdentifier identifier = new IterationIdentifier();
        identifier.initialize(series);
        return identifier;
    }

    public static IterationIdentifier newIterationIdentifier(String value) throws WTException {
        Series series = newDefaultSeries();
        try {
            // The value is set without validation, so a stored label need not be one the series
            // would generate. A veto still fails, as VersionControlException.
            series.setValueWithoutValidating(value);
        } catch (WTPropertyVetoException e) {
            throw new VersionControlException(e);
        }
        return newIterationIdentifier(series);
    }

    protected void initialize(Series seriesIn) throws WTException {
        series = seriesIn;
        // Only iterationId is stored; a null series leaves it null.
        iterationId = (seriesIn == null) ? null : seriesIn.getValue();
    }

    /**
     * Returns the held series (changes made to it show in this identifier), rebuilding it from
     * iterationId when it is not held.
     */
    public Series getSeries() throws VersionControlException {
        // Rebuilt lazily, as after the identifier is read back with only iterationId. A rebuild
        // failure becomes VersionControlException.
        if (series == null) {
            try {
                series = Series.newSeries(seriesClassName(), iterationId);
            } catch (SeriesException e) {
                throw new VersionControlException(e);
            }
        }
        return series;
    }

    public String getValue() {
        // The held series wins. Once the series changes, the value differs from the stored
        // iterationId until initialize runs again.
        return (series != null) ? series.getValue() : iterationId;
    }

    public String toString() {
        return getValue();
    }

    public boolean equals(Object other) {
        if (!(other instanceof IterationIdentifier)) {
            return false;
        }
        String value = getValue();
        String otherValue = ((IterationIdentifier) other).getValue();
        // Equality uses only the label value, so identifiers with the same label are equal
        // whatever their series.
        return (value == null) ? otherValue == null : value.equals(otherValue);
    }

    public int hashCode() {
        String value = getValue();
        // A null value hashes to 0, which keeps two null-valued identifiers consistent with
        // equals.
        return (value == null) ? 0 : value.hashCode();
    }

    static Series newDefaultSeries() throws WTException {
        return Series.newSeries(seriesClassName());
    }

    private static String seriesClassName() {
        try {
            // Unreadable properties fall back to IntegerSeries instead of failing.
            return WTProperties.getLocalProperties().getProperty(CLASSNAME, IntegerSeries.class.getName());
        } catch (IOException e) {
            return IntegerSeries.class.getName();
        }
    }
}
