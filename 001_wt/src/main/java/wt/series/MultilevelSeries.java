package wt.series;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Comparator;

import wt.pds.PersistentRetrieveIfc;
import wt.pom.DatastoreException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * <a name="behavior"></a>A series whose value is made of levels, each level being the value of a
 * sub-series (for example "A.1.B"). A level cursor says which level getSubvalue and setSubvalue
 * work on; toRight adds a level and toLeft drops the last one. The value of each level and the way
 * levels are joined are left to the subclass. An optional sort id, when both sides have one,
 * decides the order of two values of the same series.
 */
public abstract class MultilevelSeries extends Series {
    static final long serialVersionUID = 1;

    /** Depth and sub-series names of the default series, set by the subclass at class load. */
    private static Integer depth;
    /**
     * One pair for all subclasses: the last setDepth and setSubseries call wins.
     */
    private static String[] subseries;

    /** The current level; null until known, then recomputed from the value. */
    Integer level;
    String sortId;

    public static Integer getDepth() {
        return depth;
    }

    protected static void setDepth(Integer _depth) {
        depth = _depth;
    }

    public static String[] getSubseries() {
        return subseries;
    }

    protected static void setSubseries(String[] _subseries) {
        subseries = _subseries;
    }

    /**
     * Returns the current level: 0 for a series without value, else the level last set or the
     * one computed from the value.
     */
    public Integer getLevel() {
        if (level == null) {
            // The level is cached and only recomputed when reset to null, by setValue or
            // readExternal.
            level = (getValue() == null) ? Integer.valueOf(0) : calculateLevel(getValue());
        }
        return level;
    }

    /**
     * Moves the level cursor without changing the value.
     */
    public void setLevel(Integer newLevel) throws WTPropertyVetoException {
        if (newLevel == null) {
            throw new WTPropertyVetoException("wt.series.seriesResource", "6", null,
                new java.beans.PropertyChangeEvent(this, "level", level, newLevel));
        }
        // The level is not checked against the value or the depth here.
        level = newLevel;
    }

    /**
     * Sets the level without any check; used when the level is recomputed from a value.
     */
    public void intSetLevel(Integer newLevel) {
        level = newLevel;
    }

    /**
     * Sets the value after checking that it has the given number of levels.
     */
    public void setValueWithValidation(String newValue, Integer newLevel) throws SeriesException, WTPropertyVetoException {
        // Validating before setValue leaves the series unchanged when the value is rejected.
        validateArgs(newValue, newLevel);
        setValue(newValue);
        // Must come after setValue, which recomputes the level from the value. Otherwise the
        // requested level would be overwritten.
        level = newLevel;
    }

    public String getSortId() {
        return sortId;
    }

    public void setSortId(String _sortId) {
        sortId = _sortId;
    }

    protected Integer getSeriesDepth() throws SeriesException {
        return depth;
    }

    /**
     * Drops the last level. The first level can not be dropped.
     */
    public void toLeft() throws SeriesException, WTPropertyVetoException {
        int current = getLevel().intValue();
        // Level 1 is the lowest a series with a value can reach.
        if (current <= 1) {
            throw new SeriesLevelOutOfBoundsException("wt.series.seriesResource", "22", new Object[] { getValue() });
        }
        level = Integer.valueOf(current - 1);
    }

    /**
     * Adds a level after the last one, up to the depth of the series.
     */
    public void toRight() throws SeriesException, WTPropertyVetoException {
        int current = getLevel().intValue();
        Integer max = getSeriesDepth();
        // A null depth means no upper limit.
        if (max != null && current >= max.intValue()) {
            throw new SeriesLevelOutOfBoundsException("wt.series.seriesResource", "22", new Object[] { getValue() });
        }
        level = Integer.valueOf(current + 1);
    }

    /**
     * Sets the value and recomputes the level from it; a new value drops the sort id of the old one.
     */
    protected void setValue(String newValue) throws WTPropertyVetoException {
        // The sort id is dropped only when the value actually changes. Setting the same value
        // again keeps it.
        if (newValue == null ? getValue() != null : !newValue.equals(getValue())) {
            sortId = null;
        }
        super.setValue(newValue);
        level = (newValue == null) ? Integer.valueOf(0) : calculateLevel(newValue);
    }

    public abstract Series getSubvalue() throws SeriesException, WTPropertyVetoException;

    public abstract void setSubvalue(Series series) throws WTPropertyVetoException;

    protected abstract Integer calculateLevel(String value);

    protected abstract void validateArgs(String newValue, Integer newLevel) throws SeriesException;

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        // Clearing the level makes getLevel recompute it from the value just read.
        level = null;
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        super.readExternal(retrieve);
        level = null;
    }

    /**
     * Returns a new series of the given name. The name is first looked up as a property whose value
     * names the series; a series name is either a MultilevelSeries class or such a class followed
     * by ".name" (given to its new&lt;Class&gt;(String) factory). A name that is no series class at
     * all gives the default HarvardSeries.
     */
    public static MultilevelSeries newMultilevelSeries(String seriesName) throws SeriesException {
        String name = seriesName;
        try {
            // Without such a property the given name is used as it stands.
            name = WTProperties.getLocalProperties().getProperty(seriesName, seriesName);
        } catch (IOException e) {
            throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
        }
        try {
            try {
                Class seriesClass = getClassForName(name);
                // Any loadable class that is not a MultilevelSeries falls back to HarvardSeries.
                // For example, "java.lang.String" gives a HarvardSeries.
                if (!MultilevelSeries.class.isAssignableFrom(seriesClass)) {
                    seriesClass = HarvardSeries.class;
                }
                return (MultilevelSeries) seriesClass.getConstructor().newInstance();
            } catch (ClassNotFoundException notAClass) {
                // For example, "pkg.AbcSeries.main" loads pkg.AbcSeries and calls
                // newAbcSeries("main").
                int lastDot = name.lastIndexOf('.');
                if (lastDot < 0) {
                    // A name without a dot is neither form. It ends as a
                    // SeriesConstructionException below.
                    throw notAClass;
                }
                Class seriesClass = getClassForName(name.substring(0, lastDot));
                Method factory = seriesClass.getMethod("new" + WTStringUtilities.tail(seriesClass.getName(), '.'),
                    new Class[] { String.class });
                return (MultilevelSeries) factory.invoke(null, new Object[] { name.substring(lastDot + 1) });
            }
        } catch (ClassNotFoundException e) {
            throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
        } catch (NoSuchMethodException e) {
            throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
        } catch (InstantiationException e) {
            throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
        } catch (IllegalAccessException e) {
            throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
        } catch (InvocationTargetException e) {
            // A SeriesException raised by the factory reaches the caller unwrapped.
            if (e.getTargetException() instanceof SeriesException) {
                throw (SeriesException) e.getTargetException();
            }
            throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
        }
    }

    /**
     * Returns a new series of the given name holding the given value (taken as stored, without
     * validation).
     */
    public static MultilevelSeries newMultilevelSeries(String seriesName, String value) throws SeriesException {
        MultilevelSeries series = newMultilevelSeries(seriesName);
        if (value != null) {
            try {
                series.setValueWithoutValidating(value);
            } catch (WTPropertyVetoException e) {
                throw new SeriesException(e);
            }
        }
        return series;
    }

    /**
     * Rebuilds a stored series from its value, level and sort id.
     */
    public static MultilevelSeries newMultilevelSeries(String seriesName, String value, Integer level, String sortId)
        throws SeriesException {
        MultilevelSeries series = newMultilevelSeries(seriesName, value);
        // A level given without a value is ignored. The series keeps level 0.
        if (level != null && value != null) {
            series.intSetLevel(level);
        }
        series.setSortId(sortId);
        return series;
    }

    /**
     * Returns a new series from the unique series name of another one (see getUniqueSeriesName).
     */
    public static MultilevelSeries newMultiLevelSeriesFromSeriesName(String uniqueSeriesName)
        throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class seriesClass;
        String seriesName = null;
        try {
            seriesClass = getClassForName(uniqueSeriesName);
        } catch (ClassNotFoundException notAClass) {
            int lastDot = uniqueSeriesName.lastIndexOf('.');
            if (lastDot < 0) {
                throw notAClass;
            }
            seriesClass = getClassForName(uniqueSeriesName.substring(0, lastDot));
            seriesName = uniqueSeriesName.substring(lastDot + 1);
        }
        String factory = "new" + WTStringUtilities.tail(seriesClass.getName(), '.');
        if (seriesName == null) {
            // A name that loads as a class uses the no-argument factory newX().
            return (MultilevelSeries) seriesClass.getMethod(factory).invoke(null);
        }
        return (MultilevelSeries) seriesClass.getMethod(factory, String.class).invoke(null, seriesName);
    }

    /**
     * Returns a comparator that orders series of one series name by lessThan and greaterThan.
     */
    public static Comparator getMulitlevelSeriesComparator() {
        return new MultilevelSeriesComparator();
    }

    private static class MultilevelSeriesComparator implements Comparator, Serializable {
        static final long serialVersionUID = 1;

        public int compare(Object first, Object second) {
            Series firstSeries = (Series) first;
            Series secondSeries = (Series) second;
            // Different series names can compare as 0. For FileBasedSeries, values of other series
            // are neither less nor greater, so only one series name should be sorted at a time.
            if (firstSeries.lessThan(secondSeries)) {
                return -1;
            }
            if (firstSeries.greaterThan(secondSeries)) {
                return 1;
            }
            return 0;
        }
    }
}
