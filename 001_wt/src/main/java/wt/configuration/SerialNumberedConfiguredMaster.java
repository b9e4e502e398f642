package wt.configuration;

/**
 * A configured master whose built instances carry serial numbers.
 */
public interface SerialNumberedConfiguredMaster extends ConfiguredMaster, SerialNumbered {
}
