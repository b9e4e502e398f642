package wt.configuration;

import wt.occurrence.PathOccurrenceContext;
import java.sql.Timestamp;
import wt.vc.Versioned;

/**
 * A version of a serial numbered instance; it is incorporated (built) at a given time.
 */
public interface SerialNumberedConfiguredInstanceVersion extends Versioned, PathOccurrenceContext {

    /**
     * Null when the instance is not incorporated. ConfigurationHelper then returns null as its
     * display text.
     */
    public Timestamp getIncorporated();

    /** The configuration the instance is built to. */
    public Configuration getConfiguration();

    /**
     * Called by the service's changeConfiguration, which then saves the instance.
     */
    public void setConfiguration(Configuration configuration) throws wt.util.WTPropertyVetoException, wt.util.WTException;
}
