package wt.series;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * Selects the range (seed) of a file based series that new version labels are taken from; its
 * value is appended to a series name as "name@selector".
 */
@GenAsEnumeratedType
public class SeriesRangeSelector extends _SeriesRangeSelector {
    /**
     * Fixed at 1 so serialized selectors stay readable across builds.
     */
    static final long serialVersionUID = 1;
}
