package wt.query;

import java.util.ListResourceBundle;

/**
 * Date formats for entering and showing dates: "day" holds the pattern of a date given to the day.
 */
public class dateHelperResource extends ListResourceBundle {
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each key maps to an array of patterns. "yyyy-MM-dd" is a four-digit year, then month and
     * day, joined by dashes.
     */
    static final Object[][] contents = {
        { "day", new String[] { "yyyy-MM-dd" } },
    };
}
