package wt.series;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * A series whose values are listed in the file based series definition stored by the series
 * service, optionally restricted to one seed (maturity level). Values are stepped and compared
 * through the series service.
 */
public class FileBasedSeries extends Series {
    static final long serialVersionUID = 1;

    private static final String RESOURCE = "wt.series.seriesResource";

    /** Marks a series without seeds, as the series cache does. */
    static final String NO_SEED = "$$$NO_SEED!!!";

    /**
     * Only plain object streams carry these two fields. PDS streams skip them, on both write and
     * read.
     */
    String series;
    String maturity;

    public FileBasedSeries() {
    }

    /**
     * Returns a new series of the given name and seed, holding the seed's initial value.
     */
    public static FileBasedSeries newFileBasedSeries(String seriesName, String seed)
        throws SeriesException, WTPropertyVetoException {
        FileBasedSeries fileBasedSeries = new FileBasedSeries();
        fileBasedSeries.series = seriesName;
        fileBasedSeries.maturity = seed;
        // The initial value goes through the validating setValue. A series the service does not
        // know fails here, at construction.
        fileBasedSeries.reset();
        return fileBasedSeries;
    }

    public String getSeries() {
        return series;
    }

    /**
     * Returns the seed the current value belongs to, or the seed this series was made for when it
     * holds no value.
     */
    public String getMaturity() {
        // With no value there is nothing to look the seed up from, so the seed the series was made
        // for is returned. Null becomes NO_SEED.
        if (getValue() == null) {
            return (maturity == null) ? NO_SEED : maturity;
        }
        try {
            String seed = SeriesHelper.service.getSeedForValue(series, getValue());
            return (seed == null) ? NO_SEED : seed;
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Sets the value, which must be one of the series.
     */
    protected void setValue(String value) throws WTPropertyVetoException {
        if (value != null) {
            try {
                // Used only as a check: a value outside the series makes the service throw, and
                // the index is discarded. Null skips the check.
                SeriesHelper.service.getValueIndex(series, value);
            } catch (WTException e) {
                throw new WTPropertyVetoException(e, RESOURCE, "2", new Object[] { value, series },
                    new java.beans.PropertyChangeEvent(this, VALUE, getValue(), value));
            }
        }
        super.setValue(value);
    }

    public void reset() throws SeriesException, WTPropertyVetoException {
        try {
            setValue(SeriesHelper.service.getInitialValue(series, maturity));
        } catch (SeriesException e) {
            throw e;
        } catch (WTException e) {
            throw new SeriesException(e, RESOURCE, "8", new Object[] { series });
        }
    }

    public void increment() throws SeriesException, WTPropertyVetoException {
        try {
            setValue(SeriesHelper.service.incrementValue(series, maturity, getValue()));
        } catch (SeriesException e) {
            throw e;
        } catch (WTException e) {
            throw new SeriesIncrementInvalidException(e, RESOURCE, "2", new Object[] { getValue(), series });
        }
    }

    public void decrement() throws SeriesException, WTPropertyVetoException {
        try {
            // Unlike increment, the seed is not passed here.
            setValue(SeriesHelper.service.decrementValue(series, getValue()));
        } catch (SeriesException e) {
            throw e;
        } catch (WTException e) {
            throw new SeriesIncrementInvalidException(e, RESOURCE, "2", new Object[] { getValue(), series });
        }
    }

    public boolean equals(Series other) {
        if (!(other instanceof FileBasedSeries)) {
            return false;
        }
        FileBasedSeries that = (FileBasedSeries) other;
        // Only the series name and the value count; maturity is ignored.
        return same(series, that.series) && same(getValue(), that.getValue());
    }

    public boolean lessThan(Series other) {
        return compareTo(other) < 0;
    }

    public boolean greaterThan(Series other) {
        return compareTo(other) > 0;
    }

    /**
     * Compares the positions of two values of the same series; values of other series compare
     * as equal, so they are neither less nor greater.
     */
    private int compareTo(Series other) {
        if (!(other instanceof FileBasedSeries) || !same(series, ((FileBasedSeries) other).series)) {
            return 0;
        }
        try {
            // Difference of positions. Values at index 5 and 2 give 3, which makes the first
            // greater.
            return SeriesHelper.service.getValueIndex(series, getValue())
                - SeriesHelper.service.getValueIndex(series, other.getValue());
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public String getUniqueSeriesName() {
        return super.getUniqueSeriesName() + "." + series;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // readExternal must make the same PDSObjectOutput test, or the two sides disagree on the
        // stream layout.
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(series);
            output.writeObject(maturity);
        }
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        if (!(input instanceof PDSObjectInput)) {
            series = (String) input.readObject();
            maturity = (String) input.readObject();
        }
    }

    private static boolean same(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
