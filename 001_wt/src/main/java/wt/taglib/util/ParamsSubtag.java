package wt.taglib.util;

import java.util.Properties;

/**
 * A tag that takes the parameters of a nested params tag.
 */
public interface ParamsSubtag
{
    /**
     * Called by the nested params tag with all its parameters in one Properties object.
     */
    void setParameters(Properties parameters);
}
