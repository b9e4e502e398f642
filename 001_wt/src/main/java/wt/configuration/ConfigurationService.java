package wt.configuration;

import java.util.List;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.method.RemoteInterface;
import wt.occurrence.PathOccurrence;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.config.ConfigSpec;

/**
 * The remote interface of the configuration service. A configuration is a baseline of versions
 * of the configured master's structure (its members), with overrides that put another version at
 * a path occurrence; a serial numbered instance is built to a configuration, with mappings that
 * name the serial numbered instance built in at a path occurrence.
 */
@RemoteInterface
public interface ConfigurationService {

    /**
     * Returns the version of the configured master that the configuration selects.
     */
    public ConfiguredVersion getConfiguredVersion(BaselineConfigurationVersion configuration) throws WTException;

    /** The version of the master that the configuration holds (no override applied), or null. */
    public Persistable getNormalVersion(BaselineConfigurationVersion configuration, Mastered master) throws WTException;

    /**
     * The overrides of the configuration at the path occurrences of the query result: the
     * overriding versions if versions is set, else the overrides.
     */
    public QueryResult getOverrides(BaselineConfigurationVersion configuration, QueryResult pathOccurrences, boolean versions) throws WTException;

    /** All overrides of the configuration (their versions if versions is set). */
    public QueryResult getAllOverrides(BaselineConfigurationVersion configuration, boolean versions) throws WTException;

    /** The overrides of the configuration whose version is one of the master (their versions if versions is set). */
    public QueryResult getOverrideVersions(BaselineConfigurationVersion configuration, Mastered master, boolean versions) throws WTException;

    /** Puts the version into the configuration, in place of the version of its master it held. */
    public BaselineConfigurationVersion assignToConfiguration(BaselineConfigurationVersion configuration, ConfigurationManageable version) throws WTException;

    /** Stores the new configuration of the configured master. */
    public BaselineConfigurationVersion storeNewConfiguration(BaselineConfigurationVersion configuration, Mastered configuredMaster) throws WTException;

    /** Puts into the configuration the version of the configured master that the specs select. */
    public <T extends ConfigSpec> BaselineConfigurationVersion populateBasicConfiguration(BaselineConfigurationVersion configuration, List<T> specs) throws WTException;

    /**
     * Adds to the configuration the versions that the specs select in the structure of the
     * configured master, where it holds no version of a master yet.
     */
    public <T extends ConfigSpec> BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, List<T> specs) throws WTException;

    /**
     * As the list form, with the one spec.
     */
    public BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, ConfigSpec spec) throws WTException;

    /** As above, for the structure below the master. */
    public <T extends ConfigSpec> BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, List<T> specs, Mastered master) throws WTException;

    /**
     * As the list form below the master, with the one spec.
     */
    public BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, ConfigSpec spec, Mastered master) throws WTException;

    /** As above, for the structure below the version (which is put in as it is). */
    public <T extends ConfigSpec> BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, List<T> specs, ConfigurationManageable version) throws WTException;

    /**
     * As the list form below the version, with the one spec.
     */
    public BaselineConfigurationVersion populateConfiguration(BaselineConfigurationVersion configuration, ConfigSpec spec, ConfigurationManageable version) throws WTException;

    /** As populateConfiguration, replacing the versions the configuration already holds. */
    public <T extends ConfigSpec> BaselineConfigurationVersion repopulateConfiguration(BaselineConfigurationVersion configuration, List<T> specs) throws WTException;

    /**
     * As repopulateConfiguration, for the structure below the master.
     */
    public <T extends ConfigSpec> BaselineConfigurationVersion repopulateConfiguration(BaselineConfigurationVersion configuration, List<T> specs, Mastered master) throws WTException;

    /**
     * As repopulateConfiguration, for the structure below the version. The version replaces the
     * member of its master.
     */
    public <T extends ConfigSpec> BaselineConfigurationVersion repopulateConfiguration(BaselineConfigurationVersion configuration, List<T> specs, ConfigurationManageable version) throws WTException;

    /**
     * Stores a new override that puts the version at the occurrence in the configuration, and
     * returns the saved override.
     */
    public BaselineConfigurationOverride addOverride(BaselineConfigurationVersion configuration, PathOccurrence occurrence, ConfigurationManageable version) throws WTException;

    /**
     * Points the override at another version and saves it.
     */
    public BaselineConfigurationOverride replaceVersionForOverride(BaselineConfigurationOverride override, ConfigurationManageable version) throws WTException;

    /**
     * Deletes the override and returns the configuration.
     */
    public BaselineConfigurationVersion removeOverride(BaselineConfigurationVersion configuration, BaselineConfigurationOverride override) throws WTException;

    /**
     * Stores a new mapping that names the instance master built in at the occurrence of the
     * instance.
     */
    public SerialNumberMapping addMapping(SerialNumberedConfiguredInstanceVersion instance, PathOccurrence occurrence, SerialNumberedConfiguredInstanceMaster mapped) throws WTException;

    /**
     * Maps the occurrence to another instance master and saves the mapping.
     */
    public SerialNumberMapping replaceMapping(SerialNumberMapping mapping, SerialNumberedConfiguredInstanceMaster mapped) throws WTException;

    /**
     * Deletes the mapping and returns the instance.
     */
    public SerialNumberedConfiguredInstanceVersion removeMapping(SerialNumberedConfiguredInstanceVersion instance, SerialNumberMapping mapping) throws WTException;

    /** Builds the instance to another configuration. */
    public SerialNumberedConfiguredInstanceVersion changeConfiguration(SerialNumberedConfiguredInstanceVersion instance, BaselineConfigurationVersion configuration) throws WTException;
}
