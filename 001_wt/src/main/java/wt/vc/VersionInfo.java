package wt.vc;

import wt.series.MultilevelSeries;
import wt.util.WTException;

/**
 * Version metadata of a Versioned object: its VersionIdentifier.
 */
public class VersionInfo extends _VersionInfo {
    static final long serialVersionUID = 1;

    /**
     * Returns a new version info whose identifier comes from the default version series.
     */
    public static VersionInfo newVersionInfo() throws WTException {
        VersionInfo info = new VersionInfo();
        // Both factories set the field directly rather than through a setter.
        info.identifier = VersionIdentifier.newVersionIdentifier();
        return info;
    }

    /**
     * Returns a new version info whose identifier is the current value of the given series.
     */
    public static VersionInfo newVersionInfo(MultilevelSeries series) throws WTException {
        VersionInfo info = new VersionInfo();
        // The given series decides the labels instead of the default series used by the
        // no-argument factory.
        info.identifier = VersionIdentifier.newVersionIdentifier(series);
        return info;
    }
}
