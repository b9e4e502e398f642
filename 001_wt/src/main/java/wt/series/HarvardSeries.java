package wt.series;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;

/**
 * <p> This class provides a variable length series interface to the client.
 * See the <a href="MultilevelSeries.html#behavior">class behavior</a>
 * section of class MultilevelSeries for details on the default behavior.</p>
 *
 * @see          wt.series.Series
 * @see          wt.series.MultilevelSeries
 */
@GenAsObjectMappable(
        superClass = MultilevelSeries.class,
        extendable = true,
        versions = {-7455387585645902984L},
        properties = {
            @GeneratedProperty(
                    name = "seriesName",
                    type = String.class,
                    accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE),
                    columnProperties = @ColumnProperties(persistent = false))})
public class HarvardSeries extends _HarvardSeries {

	/**
	 * This key is used to locate the delimiter in the properties.
	 */
	public static final String DELIMITER = "delimiter";
	// Set from the Default properties during static initialization.
	private static Character delimiter;

	static final long serialVersionUID = 1;

	/**
	 * The series map that contains the properties for all series in the system.
	 */
	private static Hashtable<String, SeriesProperties> SERIES_MAP;

	/**
	 * The default member name.
	 */
	private static final String DEFAULT = "Default";

	/**
	 * This key is used to locate the various series names in the properties.
	 */
	private static final String SERIES_NAMES = "seriesNames";

	/**
	 * Contains the literal value to use as a delimiter when none is
	 * specified in the properties.
	 */
	private static final String DEFAULT_DELIMITER = ".";

	/**
	 * The value to use when no-arg constructor is called.
	 */
	private static String NO_ARG_VALUE;

	/**
	 * The level to use when no-arg constructor is called.
	 */
	private static Integer NO_ARG_LEVEL;

	/**
	 * Inner class to aid in storing and parsing series properties.
	 */
	private static class SeriesProperties {
		public Integer depth;
		public String delimiter;
		public boolean isFileBasedSeries;
		public Object[] subSeries;

		/**
		 * Constructor - takes series properties and creates a class with
		 * correctly fetched metadata pertaining to a set of series properties.
		 *
		 * @param depth The depth of this series.
		 * @param delimiter The delimiter between tiers of this series.
		 * @param ss The names of the sub-series that make up this series.
		 * @exception WTRuntimeException if serious problem occurs.
		 */
		public SeriesProperties(
				Integer depth,
				String delimiter,
				String[] ss,
				boolean isFileBasedSeries) {
			this.depth = depth;
			this.delimiter = delimiter;
			this.isFileBasedSeries = isFileBasedSeries;
			subSeries = new Object[ss.length];
			for (int i = 0; i < ss.length; ++i) {
				try {
					// A name that does not resolve to a class is taken as class.selector. The text
					// after the last dot becomes the selector passed to the factory.
					subSeries[i] = new Object[]{Series.getClassForName(ss[i]), null};
				} catch (ClassNotFoundException e) {
					int lastIndexOf = ss[i].lastIndexOf(".");
					String packageName = ss[i].substring(0, lastIndexOf);
					String selector = ss[i].substring((lastIndexOf + 1));
					try {
						subSeries[i] = new Object[]{Series.getClassForName(packageName), selector};
					} catch (ClassNotFoundException e2) {
						throw new WTRuntimeException(e2, "wt.series.seriesResource", "6", null);
					}
				}
			}
		}

		public Class getSubSeriesClass(int i) {
			return (Class) ((Object[]) subSeries[i])[0];
		}

		public String getSubSeriesSelector(int i) {
			return (String) ((Object[]) subSeries[i])[1];
		}
	}

	public static Character getDelimiter() {
		return delimiter;
	}

	protected static void setDelimiter(Character delimiter) throws WTPropertyVetoException {
		HarvardSeries.delimiter = delimiter;
	}

	/**
	 * Static factory method to create a new HarvardSeries object
	 * with one or more default values.
	 *
	 * @exception wt.series.SeriesException if the series is not allowed in
	 *     an overriding subclass.
	 * @exception wt.util.WTPropertyVetoException if more than one value has been passed.
	 *
	 */
	public static HarvardSeries newHarvardSeries()
			throws SeriesException,
			WTPropertyVetoException {

		HarvardSeries series = new HarvardSeries();
		series.initialize();

		return series;
	}

	/**
	 * Version of newHarvardSeries which can accept an array
	 * of series objects to install as default values.
	 *
	 * @exception wt.series.SeriesException if new values do not match series.
	 * @exception wt.util.WTPropertyVetoException if more than one value has been passed.
	 *
	 * @see newHarvardSeries
	 */
	public static HarvardSeries newHarvardSeries(Series args[])
			throws SeriesException,
			WTPropertyVetoException {

		HarvardSeries series = new HarvardSeries();
		series.initialize(args);

		return series;
	}

	/**
	 * Set the contents of this using an array of sibling series.
	 *
	 * @exception wt.series.SeriesException if new values do not match series.
	 * @exception wt.util.WTPropertyVetoException if more than one value has been passed.
	 *
	 * @see newHarvardSeries
	 */
	protected void initialize(Series args[])
			throws SeriesException,
			WTPropertyVetoException {

		if (seriesName == null) {
			seriesName = DEFAULT;
		}
		if (args != null && args.length > 0) {
			try {
				toLeft();
			} catch (SeriesLevelOutOfBoundsException e) {
			}
			for (int i = 0; i < args.length; ++i) {
				setSubvalue(args[i]);
				if (i < args.length - 1) {
					toRight();
				}
			}
		}
	}

	/**
	 * Reset the value of this.
	 *
	 */
	@Override
	public void reset()
			throws SeriesException,
			WTPropertyVetoException {

		Series subValue = getSubvalue();
		subValue.reset();
		// Keeps everything up to and including the last delimiter and replaces only the final
		// segment. When there is no delimiter, lastIndexOf returns -1, so the whole value is
		// replaced.
		setValue(getValue().substring(0, (getValue().lastIndexOf(getSeriesDelimiter()) + 1)) + subValue.toString());
	}

	/**
	 * Increment the last segment of this series.
	 *
	 */
	@Override
	public void increment()
			throws SeriesException,
			WTPropertyVetoException {

		Series subValue = getSubvalue();
		subValue.increment();
		// A subseries that gains the delimiter after stepping would split into an extra level and
		// corrupt the level count, so it is rejected.
		if (subValue.getValue().indexOf(getSeriesDelimiter()) != -1) {
			throw new SeriesIncrementInvalidException("wt.series.seriesResource", "34", new String[]{getSeriesDelimiter(),
						subValue.getValue(), getSeriesName()});
		}
		setValue(getValue().substring(0, (getValue().lastIndexOf(getSeriesDelimiter()) + 1)) + subValue.toString());
	}

	/**
	 * Decrement the last segment of this series.
	 *
	 */
	@Override
	public void decrement()
			throws SeriesException,
			WTPropertyVetoException {

		Series subValue = getSubvalue();
		subValue.decrement();
		if (subValue.getValue().indexOf(getSeriesDelimiter()) != -1) {
			throw new SeriesIncrementInvalidException("wt.series.seriesResource", "34", new String[]{getSeriesDelimiter(),
						subValue.getValue(), getSeriesName()});
		}
		setValue(getValue().substring(0, (getValue().lastIndexOf(getSeriesDelimiter()) + 1)) + subValue.toString());
	}

	/**
	 * Equals series.
	 *
	 * @param series The series with which to compare this series.
	 * @return True if series values equal.
	 */
	@Override
	public boolean equals(Series series) {
		try {
			if (!(series instanceof HarvardSeries)) {
				return false;
			}
			HarvardSeries s = (HarvardSeries) series;
			// Series with different unique names never compare equal or ordered; both lessThan and
			// greaterThan return false for them. A sort id, when both sides have one, decides
			// without a segment-by-segment comparison.
			if (!getUniqueSeriesName().equals(s.getUniqueSeriesName())) {
				return false;
			} else if (getSortId() != null && s.getSortId() != null) {
				return getSortId().equals(s.getSortId());
			}
			// The comparison works on clones because setLevel changes the level of the series it
			// is called on.
			HarvardSeries thisCopy = (HarvardSeries) clone();
			HarvardSeries otherCopy = (HarvardSeries) (((HarvardSeries) series).clone());
			if (thisCopy.getLevel().equals(otherCopy.getLevel())) {
				int levelValue = thisCopy.getLevel().intValue();
				for (int i = 1; i <= levelValue; ++i) {
					thisCopy.setLevel(new Integer(i));
					otherCopy.setLevel(new Integer(i));
					if (!thisCopy.getSubvalue().equals(otherCopy.getSubvalue())) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} catch (WTRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new WTRuntimeException(e);
		}
	}

	/**
	 * Test if is this series less than the sibling series passed.
	 *
	 * @param series The series with which to compare this series.
	 * @return True if this series comes before the specified series.
	 */
	@Override
	public boolean lessThan(Series series) {
		try {
			if (!(series instanceof HarvardSeries)) {
				return false;
			}
			HarvardSeries s = (HarvardSeries) series;
			if (!getUniqueSeriesName().equals(s.getUniqueSeriesName())) {
				return false;
			} else if (getSortId() != null && s.getSortId() != null) {
				return getSortId().compareTo(s.getSortId()) < 0;
			}
			HarvardSeries thisCopy = (HarvardSeries) clone();
			HarvardSeries otherCopy = (HarvardSeries) (((HarvardSeries) series).clone());
			// Compares the segments both series share. If all of them are equal, the series with
			// fewer levels comes first.
			int limit = smallestLevelOf(thisCopy, otherCopy);
			for (int i = 1; i <= limit; ++i) {
				thisCopy.setLevel(new Integer(i));
				otherCopy.setLevel(new Integer(i));
				if (!thisCopy.getSubvalue().equals(otherCopy.getSubvalue())) {
					return thisCopy.getSubvalue().lessThan(otherCopy.getSubvalue());
				}
			}
			return getLevel().intValue() < s.getLevel().intValue();
		} catch (WTRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new WTRuntimeException(e);
		}
	}

	/**
	 * Test if is this series greater than the sibling series passed.
	 *
	 * @param series The series with which to compare this series.
	 * @return True if this series comes after the specified series.
	 */
	@Override
	public boolean greaterThan(Series series) {
		try {
			if (!(series instanceof HarvardSeries)) {
				return false;
			}
			HarvardSeries s = (HarvardSeries) series;
			if (!getUniqueSeriesName().equals(s.getUniqueSeriesName())) {
				return false;
			} else if (getSortId() != null && s.getSortId() != null) {
				return getSortId().compareTo(s.getSortId()) > 0;
			}
			HarvardSeries thisCopy = (HarvardSeries) clone();
			HarvardSeries otherCopy = (HarvardSeries) (((HarvardSeries) series).clone());
			int limit = smallestLevelOf(thisCopy, otherCopy);
			for (int i = 1; i <= limit; ++i) {
				thisCopy.setLevel(new Integer(i));
				otherCopy.setLevel(new Integer(i));
				if (!thisCopy.getSubvalue().equals(otherCopy.getSubvalue())) {
					return thisCopy.getSubvalue().greaterThan(otherCopy.getSubvalue());
				}
			}
			return getLevel().intValue() > s.getLevel().intValue();
		} catch (WTRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new WTRuntimeException(e);
		}
	}

	/**
	 * Set the value of this series one subvalue left
	 *
	 */
	@Override
	public void toLeft()
			throws SeriesException,
			WTPropertyVetoException {

		// First do internal stuff
		super.toLeft();

		// Drops the last delimiter and the segment after it. super.toLeft() has already lowered
		// the level.
		setValue(getValue().substring(0, getValue().lastIndexOf(getSeriesDelimiter())));
	}

	/**
	 * Set the value of this series one subvalue to the right.
	 *
	 */
	@Override
	public void toRight()
			throws SeriesException,
			WTPropertyVetoException {

		// First do internal stuff
		super.toRight();

		try {
			String seedName = null;
			String selector;
			Class seriesClass;
			int levelIndex = getLevel().intValue() - 1;
			SeriesProperties mml = lookInMap();
			seriesClass = mml.getSubSeriesClass(levelIndex);
			selector = mml.getSubSeriesSelector(levelIndex);

			// A selector of the form "name@seed" is split into selector and seed. An '@' at index
			// 0 is left as part of the selector.
			if (selector != null) {
				int atIndex = selector.indexOf("@");

				if (atIndex > 0) {
					seedName = selector.substring(atIndex + 1);
					selector = selector.substring(0, atIndex);
				}
			}

			Series subSeries = getSubSeries(seedName, levelIndex, seriesClass, selector);

			// At level 1 there is no preceding segment, so no delimiter is written before the new
			// segment.
			if (getLevel().intValue() == 1) {
				setValue(subSeries.toString());
			} else {
				setValue(getValue() + getSeriesDelimiter() + subSeries.toString());
			}
		} catch (NoSuchMethodException e) {
			throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
		} catch (SecurityException e) {
			throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
		} catch (InvocationTargetException e) {
			throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
		} catch (IllegalAccessException e) {
			throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
		}
	}

	/**
	 * Get the subvalue up to the current level of this series.
	 *
	 */
	@Override
	public Series getSubvalue()
			throws SeriesException,
			WTPropertyVetoException {

		try {
			int startIndex = 0;
			int endIndex = 0;

			// Scans forward one delimiter per level to find the segment for the current level.
			// Searching from startIndex + 1 skips the delimiter that ended the previous segment.
			// For example, with "A.B.C" at level 2, the segment is bounded by indices 1 and 3,
			// giving "B".
			for (int i = 0; i < getLevel().intValue(); ++i) {
				startIndex = endIndex;
				endIndex = getValue().indexOf(getSeriesDelimiter(), startIndex + 1);
			}
			// At level 1 the segment starts at index 0. Setting startIndex to -1 makes the later
			// startIndex + 1 land on the first character.
			if (startIndex == 0) {
				startIndex = -1;
			}
			if (endIndex == -1) {
				endIndex = getValue().length();
			}
			String seedName = null;
			String selector;
			Class seriesClass;
			Series subSeries = null;
			// Level 0 is clamped to index 0 so the first level's subseries class is used.
			int i = getLevel().intValue() - 1;
			if (i < 0) {
				i = 0;
			}
			SeriesProperties mml = lookInMap();
			seriesClass = mml.getSubSeriesClass(i);
			selector = mml.getSubSeriesSelector(i);
			if (selector != null) {
				int atIndex = selector.indexOf("@");

				if (atIndex > 0) {
					seedName = selector.substring(atIndex + 1);
					selector = selector.substring(0, atIndex);
				}
			}
			subSeries = getSubSeries(seedName, i, seriesClass, selector);
			// A MulticharacterSeries segment is set without validation. Other series types
			// validate their value in setValue.
			if (subSeries instanceof MulticharacterSeries) {
				((MulticharacterSeries) subSeries).setValueWithoutValidating(getValue().substring(startIndex + 1, endIndex));
			} else {
				subSeries.setValue(getValue().substring(startIndex + 1, endIndex));
			}
			return subSeries;

		} catch (NoSuchMethodException e) {
			throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
		} catch (SecurityException e) {
			throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
		} catch (InvocationTargetException e) {
			throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
		} catch (IllegalAccessException e) {
			throw new SeriesConstructionException(e, "wt.series.seriesResource", "6", null);
		}
	}

	/**
	 * Set the subSeries at the current level of this series.
	 *
	 * @param series The new value at the current level.
	 * @exception wt.util.WTPropertyVetoException if vetoed.
	 */
	@Override
	public void setSubvalue(Series series)
			throws WTPropertyVetoException {

		// Adopting the name of a MulticharacterSeries makes later lookInMap calls resolve that
		// series' properties.
		if (series instanceof MulticharacterSeries) {
			seriesName = ((MulticharacterSeries) series).getSeriesName();
		}
		// At level 0 there is no existing segment, so the whole value is replaced.
		if (getLevel().intValue() != 0) {
			setValue(getValue().substring(0, getValue().lastIndexOf(getSeriesDelimiter()) + 1) + series.toString());
		} else {
			setValue(series.toString());
		}
	}

	/**
	 * Hook for additional initialization; does nothing here.
	 */
	protected void initialize()
			throws WTPropertyVetoException {
		return;
	}

	/**
	 * Static factory method to create a new HarvardSeries object.
	 * Specify the unique series name and one or more default values.
	 *
	 * @param seriesName The unique series identifier.
	 *
	 * @exception wt.series.SeriesException if the series is not allowed in
	 *     an overriding subclass.
	 * @exception wt.util.WTPropertyVetoException if more than one value has been passed.
	 */
	public static HarvardSeries newHarvardSeries(
			String seriesName,
			Series args[])
			throws SeriesException,
			WTPropertyVetoException {

		HarvardSeries series = new HarvardSeries(seriesName);

		series.initialize(seriesName, args);

		return series;
	}

	/**
	 * Initialize the HarvardSeries object.
	 *
	 * @param seriesName The unique series identifier.
	 * @param args The initial value or values.
	 */
	protected void initialize(
			String seriesName,
			Series args[])
			throws SeriesException,
			WTPropertyVetoException {

		this.seriesName = seriesName;
		initialize(args);
	}

	/**
	 * Find out how many levels of series objects are represented by
	 * the value passed in.
	 *
	 * @param value The value to determine the level.
	 * @return An Integer setting the level.
	 */
	@Override
	protected Integer calculateLevel(String value) {
		// Empty runs between delimiters are not counted, unlike validateArgs. A null value, or one
		// with no delimiter, counts as level 1.
		int level = 1;

		if (value != null) {
			StringTokenizer tok = new StringTokenizer(value, getSeriesDelimiter());
			int numTokens = tok.countTokens();

			if (numTokens > 1) {
				level = numTokens;
			}
		}
		return new Integer(level);
	}

	/**
	 * Validate new args to be set.
	 *
	 * @param newVal The new value.
	 * @param newLevel The new level.
	 */
	@Override
	protected void validateArgs(
			String newVal,
			Integer newLevel)
			throws SeriesException {
		int calculatedLevel = 1;

		if (newVal != null) {
			String delim = getSeriesDelimiter();
			StringTokenizer tok = new StringTokenizer(newVal, delim);
			// StringTokenizer ignores empty leading and trailing segments, so each boundary
			// delimiter adds one back. For example, ".A." has 1 token but gives level 3.
			calculatedLevel = tok.countTokens();

			// if it ends in the delimiter, need to add one
			if (newVal.endsWith(delim)) {
				calculatedLevel++;
			}
			// if it starts with the delimiter, need to add one
			if (newVal.startsWith(delim)) {
				calculatedLevel++;
			}

		}
		if (calculatedLevel != newLevel.intValue()) {
			throw new SeriesException("wt.series.seriesResource", "6", null);
		}
	}

	/**
	 * Read from ObjectInput<br>This is the version 7455387585645902984L implementation of wt.series.HarvardSeries
	 * @param in The ObjectInput from which to deserialize
	 * @param ver currently unused
	 * @param strict indicates that the version numbers in the deserialization streams must agree or fail
	 * @return true if readExternal completed successfully
	 */
	@Override
	boolean readVersion_7455387585645902984L(
			ObjectInput in,
			long ver,
			boolean strict)
			throws IOException,
			ClassNotFoundException {

		if (!strict) {
			super_readExternal_HarvardSeries(in);
		}


		// Only non-PDS streams read seriesName here.
		if (!(in instanceof PDSObjectInput)) {
			// PDSObjectInput does not carry this field in the stream
			seriesName = (String) in.readObject();
		}

		return true;
	}

	/**
	 * Default constructor; uses the default series.
	 */
	public HarvardSeries() {
		super();
		seriesName = DEFAULT;
		// Subclasses go through toRight() so that their own properties apply. HarvardSeries itself
		// reuses the value and level cached during static setup.
		if (!this.getClass().equals(HarvardSeries.class)) {
			try {
				// When there is no-arg constructor, we take it to
				// mean a properties default object.
				toRight();
			} catch (SeriesException e) {
				throw new WTRuntimeException(e);
			} catch (WTPropertyVetoException e) {
			}
		} else {
			try {
				// Shortcut using the value and level precomputed for the default series.
				setLevel(NO_ARG_LEVEL);
				setValueWithoutValidating(NO_ARG_VALUE);
			} catch (WTPropertyVetoException e) {
			}

		}
	}

	/**
	 * Constructs a series with the given series name.
	 */
	public HarvardSeries(String seriesName) {
		super();
		this.seriesName = seriesName;
		try {
			toRight();
		} catch (SeriesException e) {
			throw new WTRuntimeException(e, "wt.series.seriesResource", "8", new String[]{seriesName});
		} catch (WTPropertyVetoException e) {
		}
	}

	/**
	 * Set the <b>value</b> for this series.
	 *
	 * @param newValue The new value.
	 * @exception wt.util.WTPropertyVetoException if the new value is not allowed.
	 */
	@Override
	public void setValue(String newValue)
			throws WTPropertyVetoException {
		super.setValue(newValue);
	}

	private int smallestLevelOf(HarvardSeries first, HarvardSeries second) {
		return first.getLevel().intValue() <= second.getLevel().intValue() ? first.getLevel().intValue() : second.getLevel().intValue();
	}
	/////////////////////////////////////////////////////////////////////////////
	// The methods below and static definitions made for extendable capability //
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * The map for reflection based getSeries calls.
	 */
	private static Map<String, Method> methodMap = Collections.synchronizedMap(new HashMap<String, Method>());

	// Runs after methodMap is set up, since building the default series uses it.
	static {
		readStaticProperties();
	}

	/**
	 * Return the delimiter for this series.
	 *
	 * @return String The delimiter
	 */
	public String getSeriesDelimiter() {
		// An unknown name falls back to the Default properties, then to ".". A lookup failure is
		// ignored here.
		SeriesProperties mml = null;
		try {
			mml = lookInMap();
			if (mml == null) {
				mml = SERIES_MAP.get(DEFAULT);
			}
		} catch (SeriesException e) {
		}
		return mml == null ? DEFAULT_DELIMITER : mml.delimiter;
	}

	/**
	 * Return the depth for this series.
	 *
	 * @return Integer The depth
	 */
	public Integer getSeriesDepth()
			throws SeriesException {
		SeriesProperties mml = lookInMap();
		// A null name from lookInMap falls back to Default's depth.
		return mml == null ? SERIES_MAP.get(DEFAULT).depth : mml.depth;
	}

	/**
	 * Iterate through each predefined seed name, and register a
	 * file based series entry for it in the series map.
	 */
	private void populateSeriesMapAllSeeds(String _seriesName) throws SeriesException {
		// strip off any seed part of the series name
		try {
			int indx = _seriesName.indexOf("@");
			// The seed suffix after '@' is removed before the file-based lookup. A name whose '@'
			// is at index 0 is used unchanged.
			String seriesName = indx > 0 ? _seriesName.substring(0, indx) : _seriesName;
			if (!updateFileBasedSeriesInSeriesMap(seriesName, null)) {
				return;
			}
			String[] seedNames = SeriesHelper.service.getSeedNames(seriesName, true);
			// This sentinel value, or an empty result, means the series has no seeds. Only the
			// unseeded entry is then kept.
			if (seedNames.length == 0 || seedNames[0].equals("$$$NO_SEED!!!")) {
				return;
			}
			for (int i = 0; i < seedNames.length; i++) {
				updateFileBasedSeriesInSeriesMap(seriesName, seedNames[i]);
			}
		} catch (WTException e) {
			throw new SeriesException(e, "wt.series.seriesResource", "8", new String[]{_seriesName});
		}
	}

	private boolean updateFileBasedSeriesInSeriesMap(String seriesName, String seedAttribute) {
		try {
			// Construction is only a probe. If it fails, false is returned and the map is left
			// unchanged.
			FileBasedSeries.newFileBasedSeries(seriesName, seedAttribute);
			String key = seedAttribute != null ? seriesName + "@" + seedAttribute : seriesName;
			String label = "wt.series.FileBasedSeries." + key;
			// every level uses the same file based series
			Integer depth = SERIES_MAP.get(DEFAULT).depth;
			String[] subseries = new String[depth.intValue()];
			for (int i = 0; i < depth.intValue(); ++i) {
				subseries[i] = label;
			}
			SERIES_MAP.put(key,
					new SeriesProperties(depth,
							SERIES_MAP.get(DEFAULT).delimiter,
							subseries,
							true));
			return true;
		} catch (SeriesException e) {

		} catch (WTPropertyVetoException e) {
		}
		return false;

	}

	static void clearFileBasedSeriesInSeriesMap() {
		List keys = new ArrayList();
		// Keys are collected first so the map is not modified while its entries are being
		// iterated.
		for (Map.Entry entry : SERIES_MAP.entrySet()) {
			if (((SeriesProperties) entry.getValue()).isFileBasedSeries) {
				keys.add(entry.getKey());
			}
		}
		for (String key : (List<String>) keys) {
			SERIES_MAP.remove(key);
		}
	}

	// if the series is not yet known, all of its seeds are loaded into the map here
	private SeriesProperties lookInMap() throws SeriesException {
		// A null name returns null, and callers fall back to Default. An empty name maps directly
		// to Default.
		if (seriesName == null) {
			return null;
		}
		if (seriesName.equals("")) {
			return SERIES_MAP.get(DEFAULT);
		}
		SeriesProperties mml = SERIES_MAP.get(seriesName);
		if (mml != null) {
			return mml;
		}
		String baseSeriesName = null;
		// A seeded name first inherits its base series' properties and caches them under the full
		// name.
		if (seriesName.indexOf("@") > 0) {
			baseSeriesName = seriesName.substring(0, seriesName.indexOf("@"));
			mml = SERIES_MAP.get(baseSeriesName);
			if (mml != null) {
				SERIES_MAP.put(seriesName, mml);
				return mml;
			}
		}
		// try to match for all seeds
		populateSeriesMapAllSeeds(seriesName);
		// reattempt our lookup now that we've populated the series map
		mml = SERIES_MAP.get(seriesName);
		if (mml != null) {
			return mml;
		}
		if (baseSeriesName != null) {
			mml = SERIES_MAP.get(baseSeriesName);
			if (mml != null) {
				return mml;
			}
		}
		if (Series.VERBOSE) {
			System.out.println(new WTMessage("wt.series.seriesResource",
					"8",
					new String[]{seriesName}).getLocalizedMessage());
		}
		throw new SeriesException("wt.series.seriesResource",
				"8",
				new String[]{seriesName});
	}

	/**
	 * Bypass validating of the <b>value</b>, and simply set it.
	 * The level is recalculated from the new value.
	 * This method is intended to be used by unmarshalling classes.
	 *
	 * @param newValue The new value.
	 * @exception wt.util.WTPropertyVetoException if vetoed from within setter method if applicable.
	 */
	@Override
	public void setValueWithoutValidating(String newValue)
			throws WTPropertyVetoException {
		super.setValueWithoutValidating(newValue);
		// The level is recomputed from the new value because validation was skipped.
		intSetLevel(calculateLevel(newValue));
	}

	@Override
	public String getUniqueSeriesName() {
		String seedPart = getSeriesName();
		if (seedPart != null && !"".equals(seedPart) && !DEFAULT.equals(seedPart)) {
			// Everything from '@' on is stripped, so seeds of one series share a unique name.
			// Default and empty names add no suffix.
			seedPart = "." + seedPart.replaceFirst("@.*", "");
		} else {
			seedPart = "";
		}
		return super.getUniqueSeriesName() + seedPart;
	}

	/**
	 * Static factory method to create a new HarvardSeries object
	 *
	 * @param seriesName The series name to load.
	 * @return Series instance. (The actual datatype is series specific)
	 * @exception wt.series.SeriesException when the series can not be loaded.
	 */
	public static HarvardSeries newHarvardSeries(String seriesName)
			throws SeriesException {
		// A blank name becomes Default. Otherwise surrounding whitespace is trimmed.
		if (seriesName == null || seriesName.trim().length() == 0) {
			seriesName = DEFAULT;
		} else {
			seriesName = seriesName.trim();
		}
		return new HarvardSeries(seriesName);
	}

	public static HarvardSeries newHarvardSeries(String seriesName, String initialVal) throws SeriesException {
		if (seriesName == null || seriesName.trim().length() == 0) {
			// This overload prefixes the class name before delegating. Here a blank name becomes
			// the bare class name, not "Default".
			seriesName = CLASSNAME;
		} else {
			seriesName = CLASSNAME + "." + seriesName.trim();
		}

		return (HarvardSeries) MultilevelSeries.newMultilevelSeries(seriesName, initialVal);
	}

	/**
	 * Read the depth and delimiter information from a set of properties.
	 */
	protected static void readStaticProperties() {
		try {
			WTProperties props = WTProperties.getLocalProperties();
			Hashtable<String, SeriesProperties> smsh = new Hashtable<String, SeriesProperties>();
			StringTokenizer seriesNames = new StringTokenizer(props.getProperty(CLASSNAME + "." + SERIES_NAMES, ""), ",");
			// The first pass reads the unnamed base properties and stores them under "Default".
			// Each later pass reads one name from the comma-separated seriesNames list. The loop
			// always runs at least once, even when the list is empty.
			for (boolean first = true; first || seriesNames.hasMoreTokens(); first = false) {
				String name = first ? null : seriesNames.nextToken().trim();
				String keyBase = CLASSNAME + "." + (first ? "" : name + ".");
				Integer depth = new Integer(props.getProperty(keyBase + "depth", 16));
				// Only the first character of the configured delimiter is kept. An empty value
				// would make charAt fail below.
				String delimiter = props.getProperty(keyBase + DELIMITER, DEFAULT_DELIMITER).trim();
				if (delimiter.length() > 1) {
					// Only want the first character
					delimiter = delimiter.substring(0, 1);
				}
				String[] subseries = new String[depth.intValue()];

				// Levels without a property repeat the levels defined before them.
				subseries[0] = props.getProperty(keyBase + "level." + 1, "wt.series.MulticharacterSeries");
				// Missing levels are filled by repeating the levels already defined. For example,
				// with depth 5 and only level.1 and level.2 set, the levels become 1,2,1,2,1. The
				// labelled break stops as soon as every slot is filled.
				int j = 0;
				fill:
				for (int i = 1; i < depth.intValue(); ++i) {
					subseries[i] = props.getProperty(keyBase + "level." + (i + 1));
					// The check i < depth is always true inside this loop. Only the null test
					// decides whether filling begins.
					if (subseries[i] == null && i < depth.intValue()) {
						// fill remaining spaces
						for (j = i; j < depth.intValue();) {
							for (int k = 0; k < i; ++k, ++j) {
								if (j >= depth.intValue()) {
									break fill;
								}
								subseries[j] = subseries[k];
							}
						}
					}
					if (j >= depth.intValue()) {
						break;
					}
				}

				smsh.put(first ? DEFAULT : name, new SeriesProperties(depth, delimiter, subseries,false));

				if (first) {
					setDepth(depth);
					setSubseries(subseries);
					HarvardSeries.delimiter = delimiter.charAt(0);
					first = false;
				}
			}

			SERIES_MAP = smsh;

			// more shortcuts for no-arg constructor
			HarvardSeries temp = new HarvardSeries(DEFAULT);
			NO_ARG_VALUE = temp.getValue();
			NO_ARG_LEVEL = temp.getLevel();

		} catch (Throwable e) {
			System.err.println("Error initializing " + CLASSNAME);
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Create (cache) the reflection method required to instantiate
	 * the target subSeries.
	 */
	private Series getSubSeries(
			String seedName,
			int levelIndex,
			Class seriesClass,
			String selector)
			throws NoSuchMethodException,
			IllegalAccessException,
			InvocationTargetException {

		// The cache key is the series name plus the level index, so each (series, level) pair
		// resolves its factory method once. The factory is "new" plus the simple class name,
		// taking (selector, seed) when a selector is configured and no arguments otherwise. A
		// cached method is reused even if a later call passes a different class for the same key.
		if (!methodMap.containsKey(seriesName + levelIndex)) {
			methodMap.put(seriesName + levelIndex,
					seriesClass.getMethod("new" +
							WTStringUtilities.tail(seriesClass.getName(), '.'),
							(selector != null ? new Class[]{String.class, String.class} : new Class[0])));
		}

		return (Series) methodMap.get(seriesName + levelIndex).invoke(null,
				selector != null ? new Object[]{selector, seedName}
		: new Object[0]);

	}
}
