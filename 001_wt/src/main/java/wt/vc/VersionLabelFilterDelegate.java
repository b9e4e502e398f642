package wt.vc;

import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * Narrows the labels offered for new versions, for example to leave out labels reserved for another use.
 */
public interface VersionLabelFilterDelegate {

    /**
     * Returns the labels, among the given ones, that may be offered for a new version of the
     * object; count is the number of labels asked for.
     */
    public String[] filterLabels(Versioned versioned, String[] labels, int count) throws WTException;

    /**
     * Returns the labels that may be offered for new versions of all the objects of the
     * collection.
     */
    public String[] filterLabels(WTCollection versioned, String[] labels, int count) throws WTException;

    /**
     * Returns the labels that may be offered for new versions of objects of the type (a class
     * name or soft type) in the container.
     */
    public String[] filterLabels(String versionableTypeName, WTContainerRef containerReference, String[] labels, int count) throws WTException;
}
