package wt.eff.format;

import java.util.Locale;
import java.util.TimeZone;

import wt.util.WTContext;

/**
 * The time zone and locale that effectivity dates are shown and entered in: those of the current
 * context.
 */
public class EffDateFormatHelper {

    /**
     * Read from the current context on every call, so the result follows the caller's context and
     * is never fixed at load.
     */
    public static TimeZone getTimeZone() {
        return WTContext.getContext().getTimeZone();
    }

    public static Locale getLocale() {
        return WTContext.getContext().getLocale();
    }
}
