package wt.query.template;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import wt.util.WTException;

/**
 * Builds the display values of a report's parameter values (names to texts), adding to or
 * replacing those already in the map.
 */
public interface ReportParameterDisplayProcessor {

    /**
     * Works on displayValues in place. Entries already there may be replaced.
     */
    void buildDisplayValues(ReportMetadata def, ParameterTemplate[] templates, Hashtable params, Locale locale,
            Map<String, String> displayValues) throws WTException;
}
