package wt.taglib.util;

/**
 * A tag that takes the fallback text of a nested fallback tag, shown when it cannot be rendered.
 */
public interface FallbackSubtag
{
    /**
     * Called by the nested fallback tag, handing over the text to show instead.
     */
    void setFallback(String fallback);
}
