package wt.series;

import wt.services.ServiceFactory;
import wt.util.WTPropertyVetoException;

/**
 * Gives access to the series service and checks that series values lie in the range their series
 * allows.
 */
public class SeriesHelper {

    private static final String RESOURCE = "wt.series.seriesResource";

    public static final SeriesService service = (SeriesService) ServiceFactory.getService(SeriesService.class);

    /**
     * Checks the value of a single-level series by setting it again through the validating setter
     * of its class.
     */
    public static void validateInRange(Series series) throws SeriesException {
        try {
            // Setting the same value again runs the validating setValue of the series' own class.
            // For FileBasedSeries, that means the index check.
            series.setValue(series.getValue());
        } catch (WTPropertyVetoException e) {
            throw new SeriesException(e, RESOURCE, "2", new Object[] { series.getValue(), series.getUniqueSeriesName() });
        }
    }

    /**
     * Checks every level of a multilevel series against the range of that level's sub-series.
     */
    public static void validateInSeriesRange(MultilevelSeries series) throws SeriesException {
        try {
            int levels = series.getLevel().intValue();
            // A clone is used so that moving the level cursor leaves the caller's series at its
            // own level.
            MultilevelSeries copy = (MultilevelSeries) series.clone();
            // Runs from level 1 through the current level inclusive. Level 0, which means no
            // value, checks nothing.
            for (int i = 1; i <= levels; ++i) {
                copy.intSetLevel(Integer.valueOf(i));
                validateInRange(copy.getSubvalue());
            }
        } catch (CloneNotSupportedException e) {
            throw new SeriesException(e);
        } catch (WTPropertyVetoException e) {
            throw new SeriesException(e, RESOURCE, "2", new Object[] { series.getValue(), series.getUniqueSeriesName() });
        }
    }

    /**
     * Checks a series proposed for a new version: it must have a value, lying in its range.
     */
    public static void valdidateNewSeries(MultilevelSeries series) throws SeriesException {
        // Checked first because a null value has level 0 and would pass validateInSeriesRange with
        // no check at all.
        if (series.getValue() == null) {
            throw new SeriesException(RESOURCE, "6", null);
        }
        validateInSeriesRange(series);
    }
}
