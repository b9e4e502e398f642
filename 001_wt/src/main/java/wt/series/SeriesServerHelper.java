package wt.series;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Server side helpers of the series package.
 */
public class SeriesServerHelper {

    private static final String RESOURCE = "wt.series.seriesResource";

    /** Width each level of a sort id is filled to. */
    private static final int LEVEL_WIDTH = 20;

    /**
     * Returns a sort id for the value of the series: a string whose order is the order of the
     * series values, so that the database can sort versions by it. Each level is encoded to a
     * fixed width (file based values by their position in the series, numbers filled with zeros,
     * other values filled with blanks on the left) and the levels are joined with dots. The id is
     * also set on the series.
     */
    public static String getSeriesSortId(MultilevelSeries series) throws WTException {
        if (series.getValue() == null) {
            return null;
        }
        try {
            // Levels are read on a clone because intSetLevel changes which level getSubvalue
            // returns. The caller's series keeps its level.
            MultilevelSeries copy = (MultilevelSeries) series.clone();
            int levels = series.getLevel().intValue();
            StringBuilder sortId = new StringBuilder();
            // Levels run from 1 to the series' own level, and no deeper.
            for (int i = 1; i <= levels; i++) {
                copy.intSetLevel(Integer.valueOf(i));
                Series level = copy.getSubvalue();
                if (i > 1) {
                    sortId.append('.');
                }
                if (level instanceof FileBasedSeries) {
                    // The position is encoded, not the label, so file based labels sort by series
                    // order rather than alphabetically.
                    int index = SeriesHelper.service.getValueIndex(((FileBasedSeries) level).getSeries(), level.getValue());
                    sortId.append(fill(String.valueOf(index), '0'));
                } else if (isNumber(level.getValue())) {
                    // Zero filling makes numbers sort by size: "9" becomes 19 zeros then 9 and
                    // sorts before "10", which is 18 zeros then 10.
                    sortId.append(fill(level.getValue(), '0'));
                } else {
                    // Left blanks sort before letters and digits, so a shorter value sorts before
                    // a longer one.
                    sortId.append(fill(level.getValue(), ' '));
                }
            }
            series.setSortId(sortId.toString());
            return series.getSortId();
        } catch (CloneNotSupportedException e) {
            throw new SeriesException(e);
        } catch (WTPropertyVetoException e) {
            // The veto can come from intSetLevel or setSortId. It is reported as message "2", with
            // the value and the unique series name as inserts.
            throw new SeriesException(e, RESOURCE, "2", new Object[] { series.getValue(), series.getUniqueSeriesName() });
        }
    }

    private static boolean isNumber(String value) {
        // An empty or null value is not a number, so it is blank filled.
        if (value == null || value.length() == 0) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pads on the left to LEVEL_WIDTH; fill("7", '0') gives 19 zeros then 7. A value longer than
     * LEVEL_WIDTH comes back unchanged and uncut.
     */
    private static String fill(String value, char filler) {
        StringBuilder filled = new StringBuilder(LEVEL_WIDTH);
        for (int i = value.length(); i < LEVEL_WIDTH; i++) {
            filled.append(filler);
        }
        return filled.append(value).toString();
    }
}
