/*
 * Declares the remote operations on file based series: reading their values and seeds, stepping a
 * value up or down, finding the position and seed of a value, and reading or replacing the stored
 * XML that defines them. Callers such as SeriesHelper reach it through the instance obtained from
 * ServiceFactory.
 */
package wt.series;

import java.util.List;
import java.util.Set;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The remote interface of the series service: the values, seeds (maturity levels) and stored XML
 * definition of the file based series. Implemented by StandardSeriesService.
 */
@RemoteInterface
public interface SeriesService {

    public List getValues(String seriesName, String maturityLevel) throws WTException, SeriesException;

    public int getMaturityIndex(String seriesName, String maturityLevel) throws WTException, SeriesException;

    public String getSeriesKey(String seriesName, String value) throws WTException, SeriesException;

    public List getAllMaturityLevels(String seriesName) throws WTException, SeriesException;

    public String getFileBasedSeriesXML() throws WTException;

    public String getFirstValue(String seriesName, String maturityLevel) throws WTException;

    public String getSeedForValue(String seriesName, String value) throws WTException;

    /**
     * Stepping up is given a seed name that picks the range, while decrementValue works from the
     * value alone.
     */
    public String incrementValue(String seriesName, String seedName, String value) throws WTException;

    public String decrementValue(String seriesName, String value) throws WTException;

    /**
     * SeriesServerHelper turns this index into a zero-filled level of a sort id, so indexes must
     * rise in series order for those ids to sort correctly.
     */
    public int getValueIndex(String seriesName, String value) throws WTException;

    public void storeFileBasedSeriesXML(String xmlString) throws WTException;

    public String[] getSeedNames(String seriesName, boolean central) throws WTException;

    public String getInitialValue(String seriesName, String seedName) throws WTException;

    public List<String> getIncrementList(Series series, int quantity, boolean centralSeedOnly, Set<String> skip) throws WTException;

    public List<String> getRevisionList(Series series, int quantity, boolean centralSeedOnly, Set<String> skip) throws WTException;
}
