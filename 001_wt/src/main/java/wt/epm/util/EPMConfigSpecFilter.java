package wt.epm.util;

import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * A config spec that selects the iterations of masters, with a filter on what it selects.
 */
public class EPMConfigSpecFilter implements EPMFilter {

    private final ConfigSpec configSpec;
    private final EPMFilter filter;

    public EPMConfigSpecFilter(ConfigSpec configSpec, EPMFilter filter) {
        this.configSpec = configSpec;
        this.filter = filter;
    }

    public ConfigSpec getConfigSpec() {
        return configSpec;
    }

    /**
     * The config spec plays no part in this check, and a null filter keeps every object.
     */
    public boolean accept(Object object) throws WTException {
        return filter == null || filter.accept(object);
    }
}
