package wt.vc;

import wt.series.Series;
import wt.series.SeriesException;
import wt.util.WTException;

/**
 * Labels a one-off version. The label is the value of a Series named by the property
 * wt.vc.OneOffVersionIdentifier; only oneOffVersionId is stored, the series is rebuilt from it.
 */
public class OneOffVersionIdentifier extends _OneOffVersionIdentifier {
    static final long serialVersionUID = 1;

    /**
     * Returns an identifier that holds no label yet.
     */
    public static OneOffVersionIdentifier newOneOffVersionIdentifier() throws WTException {
        // Both fields stay null, so getSeries returns null instead of rebuilding.
        return new OneOffVersionIdentifier();
    }

    public static OneOffVersionIdentifier newOneOffVersionIdentifier(Series series) throws WTException {
        OneOffVersionIdentifier identifier = new OneOffVersionIdentifier();
        identifier.series = series;
        // A null series leaves the stored label null too.
        identifier.oneOffVersionId = (series == null) ? null : series.getValue();
        return identifier;
    }

    /**
     * Returns the held series, rebuilding it from oneOffVersionId when it is not held; null when
     * there is no label.
     */
    public Series getSeries() throws VersionControlException {
        // Rebuilt only when a label is stored. A rebuild failure becomes VersionControlException.
        if (series == null && oneOffVersionId != null) {
            try {
                series = Series.newSeries(CLASSNAME, oneOffVersionId);
            } catch (SeriesException e) {
                throw new VersionControlException(e);
            }
        }
        return series;
    }

    public String getValue() {
        // The held series wins over the stored oneOffVersionId.
        return (series != null) ? series.getValue() : oneOffVersionId;
    }

    public String toString() {
        return getValue();
    }
}
