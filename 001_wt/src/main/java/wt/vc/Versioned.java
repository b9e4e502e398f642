package wt.vc;

import wt.util.WTPropertyVetoException;

/**
 * An Iterated object that also has versions: each version is a branch of iterations labeled by a
 * VersionIdentifier held in its VersionInfo.
 */
public interface Versioned extends Versionable {

    public VersionInfo getVersionInfo();

    public void setVersionInfo(VersionInfo versionInfo) throws WTPropertyVetoException;

    /**
     * Returns null when no VersionInfo is set. VcComparator then falls back to iteration order.
     */
    public default VersionIdentifier getVersionIdentifier() {
        VersionInfo info = getVersionInfo();
        return (info == null) ? null : info.getIdentifier();
    }
}
