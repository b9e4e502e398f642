package wt.configuration;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The remote interface of the configuration service.
 */
@RemoteInterface
public interface ConfigurationService {

    /**
     * Returns the version of the configured master that the configuration selects.
     */
    public ConfiguredVersion getConfiguredVersion(BaselineConfigurationVersion configuration) throws WTException;
}
