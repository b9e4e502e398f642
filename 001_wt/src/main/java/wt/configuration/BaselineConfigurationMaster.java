package wt.configuration;

import wt.vc.Mastered;

/**
 * The master of a configuration: it names the configured master the configuration is for.
 */
public interface BaselineConfigurationMaster extends Mastered {

    /**
     * Read by ConfigurationHelper.getConfigurationFor to name the configured master.
     */
    public ConfiguredMaster getConfigurationFor();
}
