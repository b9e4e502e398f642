package wt.configuration;

import java.sql.Timestamp;
import java.text.DateFormat;

import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Gives access to the configuration service and answers simple questions about configurations
 * and serial numbered instances.
 */
public class ConfigurationHelper {

    /**
     * Looked up once, when the class loads. All callers share this one service.
     */
    public static final ConfigurationService service = ServiceFactory.getService(ConfigurationService.class);

    /**
     * Returns the configured master the configuration is for, as named by its master.
     */
    public static ConfiguredMaster getConfigurationFor(BaselineConfigurationVersion configuration) throws WTException {
        // The master must be a BaselineConfigurationMaster, or the cast throws. A configuration
        // without a master yields null.
        BaselineConfigurationMaster master = (BaselineConfigurationMaster) configuration.getMaster();
        return (master == null) ? null : master.getConfigurationFor();
    }

    /**
     * Returns the time the instance was incorporated, formatted for display; null when it is not
     * incorporated.
     */
    public static String getIncorporatedAsString(SerialNumberedConfiguredInstanceVersion instance) {
        Timestamp incorporated = instance.getIncorporated();
        // Uses the short date and time style of the JVM's default locale and time zone, so the
        // text differs between servers.
        return (incorporated == null) ? null : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(incorporated);
    }

    /** The config spec that selects the iterations the configuration holds. */
    public static BaselineConfigurationConfigSpec getConfigSpecForConfiguration(BaselineConfigurationVersion configuration)
            throws WTPropertyVetoException {
        BaselineConfigurationConfigSpec spec = new BaselineConfigurationConfigSpec();
        spec.setConfiguration(configuration);
        return spec;
    }

    /**
     * The config spec of a serial numbered instance at the date (a planning date when so
     * flagged).
     */
    public static SerialNumberedConfiguredInstanceConfigSpec getConfigSpecForInstance(SerialNumberedConfiguredInstanceVersion instance,
            Timestamp date, boolean planningDate) throws WTPropertyVetoException {
        // The date may be null, which puts no date limit on the selection (see the spec's
        // appendSearchCriteria).
        SerialNumberedConfiguredInstanceConfigSpec spec = new SerialNumberedConfiguredInstanceConfigSpec();
        spec.setInstance(instance);
        spec.setDate(date);
        spec.setPlanningDate(planningDate);
        return spec;
    }
}
