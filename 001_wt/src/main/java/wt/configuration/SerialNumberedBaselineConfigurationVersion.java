package wt.configuration;

/**
 * A configuration version whose instances carry serial numbers.
 */
public interface SerialNumberedBaselineConfigurationVersion extends BaselineConfigurationVersion {
}
