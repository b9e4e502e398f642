package wt.eff.format;

import wt.eff.LeftFilledStringEffRange;
import wt.util.WTException;

/**
 * Formats effectivity range values into the form the effectivity statements store: unit values
 * (serial, lot, sequence and block numbers) are left filled so that they compare in order; dates
 * are kept as they are.
 */
public class EffFormatHelper {

    public static final EffFormatHelper service = new EffFormatHelper();

    public EffRangeValues formatRangeValues(EffRangeValues range, EffState state) throws WTException {
        if (range == null) {
            return null;
        }
        // A null state or effType counts as a unit type and is filled. Dates come back as the same
        // instance. Example: ("7", null) becomes 19 blanks then "7", with a null end.
        if (state != null && state.getEffType() == EffType.DATE) {
            return range;
        }
        return new EffRangeValues(LeftFilledStringEffRange.leftFill(range.getStartValue()),
                LeftFilledStringEffRange.leftFill(range.getEndValue()));
    }
}
