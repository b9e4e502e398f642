/*
 * Generates and steps multi-character identifiers within per-series bounds read from local
 * properties; with the default settings values run A…Z, AA…ZZ, AAA…ZZZ. A static initializer
 * builds SERIES_MAP of SeriesProperties, with one entry for the default series and one for each
 * name in the seriesNames property. Each instance picks its entry through seriesName, and every
 * getSeries* accessor reads that entry. increment and decrement validate the current value, then
 * either step its last character or carry or borrow into earlier characters, and at the ends of
 * the range they grow or shrink the value by one character. incrementChar and decrementChar do the
 * single-character stepping over skipped characters, and setValue runs validateValue before
 * storing.
 */
package wt.series;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Hashtable;
import java.util.StringTokenizer;

import wt.pds.PDSObjectInput;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The seriesName property is not persistent; it only selects which SERIES_MAP entry the getSeries*
 * accessors read.
 */
@GenAsObjectMappable(superClass = Series.class, extendable = true, versions = 7620537180150616532L, properties = @GeneratedProperty(name = "seriesName", type = String.class, accessors = @PropertyAccessors(setAccess=SetAccess.PRIVATE), columnProperties = @ColumnProperties(persistent = false)))
public class MulticharacterSeries extends _MulticharacterSeries {

    // Property-name suffix for a series' lowest character: the default series reads CLASSNAME.min,
    // a named series reads CLASSNAME.<name>.min, and "A" is used when it is unset.
    public static final String MIN = "min";
	// Minimum of the default series only, copied from SERIES_MAP at class load; the no-arg
	// constructor and initialize() start new values from it.
	private static Character min = null;

	static {
		// Runs once at class load, and any failure surfaces as ExceptionInInitializerError.
		readStaticProperties();
	}

	// Unset keys fall back to min A, max Z, a seed equal to min, empty skip and legacy lists,
	// delta 1 and length 3. Only the first character of min, max and seed is used, so an empty min
	// or max value throws StringIndexOutOfBoundsException, which is rethrown as
	// ExceptionInInitializerError.
	protected static void readStaticProperties() {
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			Hashtable seriesMap = new Hashtable();
			// the first pass reads the default series, later passes the named ones
			for (StringTokenizer tokenizer =
				new StringTokenizer(properties.getProperty(CLASSNAME + "." + SERIES_NAMES, ""), ",");
				seriesMap.isEmpty() || tokenizer.hasMoreTokens();
				) {
				// The map is empty only on the first pass, so that pass leaves seriesName null and
				// reads the unprefixed default keys; each later pass takes one trimmed
				// comma-separated name.
				String seriesName = null;
				if (!seriesMap.isEmpty())
					seriesName = tokenizer.nextToken().trim();
				// For example, a series named Alpha reads CLASSNAME.Alpha.min, CLASSNAME.Alpha.max
				// and so on.
				String propertyPrefix = CLASSNAME + "." + ((seriesName != null) ? seriesName + "." : "");
				String minChar = properties.getProperty(propertyPrefix + MIN, "A");
				String seedChar = properties.getProperty(propertyPrefix + SEED, "");
				if (seedChar.length() == 0)
					seedChar = minChar;
				// The unnamed entry is stored under DEFAULT, so a listed name equal to DEFAULT
				// would replace it.
				seriesMap.put(
					(seriesName != null) ? seriesName : DEFAULT,
					new SeriesProperties(
						new Character(minChar.charAt(0)),
						new Character(properties.getProperty(propertyPrefix + MAX, "Z").charAt(0)),
						new Character(seedChar.charAt(0)),
						properties.getProperty(propertyPrefix + SKIP_LIST, ""),
						new Integer(properties.getProperty(propertyPrefix + DELTA, 1)),
						new Integer(properties.getProperty(propertyPrefix + LENGTH, 3)),
						properties.getProperty(propertyPrefix + LEGACY_LIST, ""))
					);
			}
			SERIES_MAP = seriesMap;
			// The static min, max, delta and length mirror the default series; instance code reads
			// its own entry through getSeriesProperties instead.
			SeriesProperties props = (SeriesProperties)SERIES_MAP.get(DEFAULT);
			min = props.min;
			max = props.max;
			delta = props.delta;
			length = props.length;
		} catch (Throwable t) {
			System.err.println("Error initializing " + CLASSNAME);
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	
	// Like the other getSeries* accessors, this throws NullPointerException when seriesName has no
	// SERIES_MAP entry, because getSeriesProperties then returns null.
	public Character getSeriesMin(){
		return getSeriesProperties().min;
	}
	
	public static Character getMax()
	{
	  return max;
	}

	// Changes only the static default copy; SERIES_MAP entries and the per-instance getSeries*
	// results are unaffected.
	protected static void setMax( Character max ) throws WTPropertyVetoException 
	{
		MulticharacterSeries.max = max;
	}
	private static Character max;
	
    public static final String MAX = "max";
    
    public static Character getMin() {
        return min;
    }
    

    // Changes the value that the no-arg constructor and initialize() start from, not the bounds
    // that validation uses.
    protected static void setMin(Character min) throws WTPropertyVetoException {
        MulticharacterSeries.min = min;
    }

    public Character getSeriesMax() {
        return getSeriesProperties().max;
    }
    
    protected static final String DELTA = "delta";
    
    private static Integer delta;

    protected static Integer getDelta() {
        return delta;
    }

    protected static void setDelta(Integer delta) throws WTPropertyVetoException {
        MulticharacterSeries.delta = delta;
    }
  
    public Character getSeriesSeed() {
        return getSeriesProperties().seed;
    }
    
    protected static final String LENGTH = "length";
    
    private static Integer length;

    protected static Integer getLength() {
        return length;
    }

    protected static void setLength(Integer length) throws WTPropertyVetoException {
        MulticharacterSeries.length = length;
    }

    public String getSeriesSkipList() {
        return getSeriesProperties().skipList;
    }
    
    public String getSeriesLegacyList() {
        return getSeriesProperties().legacyList;
    }
    
    public Integer getSeriesLength() 
    {
    	return getSeriesProperties().length;
    }
    
    public Integer getSeriesDelta() {
    	return getSeriesProperties().delta;
    }
    
    static final long serialVersionUID = 1;

    // Starts the default series at the static minimum, checked by setValue.
    public static MulticharacterSeries newMulticharacterSeries() throws WTPropertyVetoException {
        MulticharacterSeries myself = new MulticharacterSeries();
        myself.initialize();
        return myself;
    }

    // Uses the default series; the value must pass validateValue, or a WTPropertyVetoException is
    // thrown.
    public static MulticharacterSeries newMulticharacterSeries(String value) throws WTPropertyVetoException {
        MulticharacterSeries myself = new MulticharacterSeries();
        myself.initialize(value);
        return myself;
    }

    protected void initialize(String value) throws WTPropertyVetoException {
        seriesName = DEFAULT;
        setValue(value);
    }

    
    // A null seriesName selects the default series, and a null seed starts from the skip-adjusted
    // seed.
    public static MulticharacterSeries newMulticharacterSeries(String seriesName, String seed)
        throws WTPropertyVetoException {
        MulticharacterSeries myself = new MulticharacterSeries();
        myself.initialize(seriesName, seed);
        return myself;
    }

    protected void initialize(String seriesName, String seed) throws WTPropertyVetoException {
        this.seriesName = (seriesName != null) ? seriesName : DEFAULT;
        setValue((seed != null) ? seed : getAdjustedSeed());
    }

    // Returns to the skip-adjusted seed of the current series, the same start that a null seed
    // gives.
    public void reset() throws SeriesException, WTPropertyVetoException {
        initialize(seriesName, null);
    }

    // With default A–Z and delta 1: AB becomes AC, AZ carries to BA, and ZZ, having no earlier
    // character below the maximum, grows to AAA while the length limit of 3 allows it; ZZZ throws.
    public void increment() throws SeriesException, WTPropertyVetoException {
    	validateValue(getValue());

        // Both bounds are the configured ones moved inward past skipped characters; for example,
        // max Z with skip list Z gives Y.
        String limit = getAdjustedMax();

        String minimum = getAdjustedMin();
        if (limit == null && minimum == null) throw new SeriesIncrementInvalidException ();
        
        int end = this.getValue().length() - 1;
        // Stride minus one, so 0 for delta 1.
        int len_diff = getSeriesDelta().intValue() - 1;
        // Single-character strings compare by char difference, so this is the distance from the
        // limit plus len_diff, and it is negative only when a full delta step still fits. With
        // delta 2 and limit Z, X gives -2+1=-1 and steps to Z, while Y gives 0 and carries.
        int overflow = currCharAt( end ).toString().compareTo( limit ) + len_diff;
        if ( overflow < 0 )
        {
            try {
                // Replaces only the last character; incrementedCharAt steps by the full delta and
                // passes over skipped characters.
                setValue( this.getValue().substring( 0, end ) + this.incrementedCharAt( end ).toString() );
            } catch (StringIndexOutOfBoundsException exception) {
                setValue( this.incrementedCharAt( end ).toString() );
            }
        } else {
	    	int offset = 0;
            boolean found = false;
            int incrementBeforeOthersBy1OrZero = 0;
            // With delta above 1 the overshoot is carried into the new last character to keep the
            // stride: with delta 2, AY gives overflow 0 and becomes BA, and AZ gives 1 and becomes
            // BB.
            if (len_diff > 0) {
            	incrementBeforeOthersBy1OrZero = overflow;
            }
            // look for the rightmost earlier character that has not reached the maximum
            for (int i = end - 1; i >= 0; --i) {
	            // Checked against the adjusted limit; the last character is excluded because it
	            // already overflowed.
	            if (currCharAt( i ).toString().compareTo( limit ) < 0) {
	            	found = true;
	            	offset = i;
	            	break;
	            }
	    	}

            if ( found ) {
                // The carry adds exactly one step to the found character, whatever the delta.
                String charBeforeOffsetRolledOver = incrementChar( currCharAt( offset ) , 1 ).toString();
                String substrBeforeChar = this.getValue().substring( 0 , offset );
                // Every character after the found one is reset to the minimum, so by default AZZ
                // becomes BAA.
                int howManyMoreCharsUntilEndEasily = end - offset;
                StringBuffer tail = new StringBuffer();
                for (int i = 0; i < howManyMoreCharsUntilEndEasily; ++i) {
                    String toAdd = minimum;
                    // Only the final reset character absorbs the overshoot, counted from the
                    // configured minimum rather than the skip-adjusted one.
                    if (len_diff > 0 && i + 1 == howManyMoreCharsUntilEndEasily) {
                        toAdd = this.incrementChar( this.getSeriesMin() , incrementBeforeOthersBy1OrZero ).toString();
                    }
                    tail.append( toAdd );
                }
                setValue( substrBeforeChar + charBeforeOffsetRolledOver + tail.toString() );
                return;
            }

            // every character is at the maximum, so the value grows by one character
            if ( end + 1 < getSeriesLength().intValue() )
            {
                // Rebuilds the value from its own prefix, ending with end+2 characters at the
                // minimum: Z becomes AA and ZZ becomes AAA. None of these writes is validated.
                for (int i = 0; i <= end + 1; i++)
                {
                    String toAdd = minimum;
                    if (i > end && len_diff > 0) {
                        toAdd = this.incrementChar( this.getSeriesMin() , incrementBeforeOthersBy1OrZero ).toString();
                    }
                    setValueWithoutValidating ( this.getValue().substring( 0 , i ) + toAdd );
                }
                return;
            }
            // Every position is at the limit and the length limit is reached, for example ZZZ with
            // length 3; message key 0 receives the value and class.seriesName.
            throw new SeriesIncrementOutOfBoundsException(
                "wt.series.seriesResource",
                "0",
                new Object[] {
                    this.getValue(),
                    this.getClass().getName() + "." + getSeriesName() });
        }
    }

    // Mirrors increment: AC becomes AB, BA borrows to AZ, and AA shrinks to Z.
    public void decrement() throws SeriesException, WTPropertyVetoException {
        validateValue(getValue());
        int ix = this.getValue().length() - 1;
    	// These upper-case locals shadow the static property-suffix constants and hold the
    	// skip-adjusted bounds.
    	String MAX = getAdjustedMax();
    	String MIN = getAdjustedMin();
    	String SEED = getAdjustedSeed();
    	if (MAX == null && MIN == null && SEED == null) throw new SeriesIncrementInvalidException();
    	int len_diff = getSeriesDelta().intValue() - 1;

		// The seed is the floor of the series, so a one-character value equal to the raw seed, A
		// with default settings, cannot go lower.
		if (this.getValue().length()==1
                && (currCharAt(ix).equals(getSeriesSeed())))
        {
            throw new SeriesIncrementOutOfBoundsException(
                "wt.series.seriesResource",
                "1",
                new Object[] {
                    this.getValue(),
                    this.getClass().getName() + "." + getSeriesName()});
        }
        // A one-character value at or near the minimum falls back to the seed when the seed is not
        // skipped. With min B and seed A, B becomes A, and the next decrement throws above.
        if (this.getValue().length()==1 && (
        		(currCharAt(ix).toString().equals(MIN))
                	|| (currCharAt(ix).toString().compareTo( MIN )-len_diff < 0)
        		)
        		&& getSeriesSeed().toString().equals(SEED) )
        {
        	setValueWithoutValidating( this.getSeriesSeed().toString());
        	return;
        }
        // Positive only when the last character can drop a full delta and stay above the minimum;
        // by default C gives 2, B gives 1, and A gives 0 and borrows.
        int underflow = currCharAt( ix ).toString().compareTo( MIN ) - len_diff;
        if ( underflow > 0 )
        {
            try {
                setValue( this.getValue().substring( 0, ix ) + this.decrementedCharAt( ix ).toString() );
            } catch (StringIndexOutOfBoundsException e) {
                setValue( decrementedCharAt( ix ).toString() );
            }
        }
        else
        {
            int offset = 0;
            boolean found = false;
            int decrementBeforeOthersBy = 0;
            if (len_diff > 0) {
                // With delta above 1 the shortfall is taken from the new last character, undoing
                // increment: with delta 2, BB becomes AZ and BA becomes AY.
                decrementBeforeOthersBy = -underflow;
            }
            // look for the rightmost character that can still be decremented
            for (int i = ix; i >= 0; --i)
            {
                int lastOffset;
                // The last character must clear the minimum by len_diff, as in the underflow test,
                // while earlier characters only need to exceed it.
                if (len_diff > 0 && i == ix)
                    lastOffset = len_diff;
                else
                    lastOffset = 0;
                if (currCharAt( i ).toString().compareTo( MIN ) - lastOffset > 0) {
                    found = true;
                    offset = i;
                    break;
                }
            }

            if ( found )
            {
                // Borrows exactly one step from the found character, and later characters become
                // the maximum, so by default BAA becomes AZZ.
                String charBeforeOffsetRolledBack = decrementChar( currCharAt( offset ) , 1 ).toString();
                String substrBeforeChar = this.getValue().substring( 0 , offset );
                int howManyMoreCharsUntilEnd = ix - offset;
                StringBuffer tail = new StringBuffer();
                for (int i = 0; i < howManyMoreCharsUntilEnd; i++) {
                    String toAdd = MAX;
                    if (len_diff > 0 && i + 1 == howManyMoreCharsUntilEnd) {
                        toAdd = decrementChar( getSeriesMax() , decrementBeforeOthersBy ).toString();
                    }
                    tail.append( toAdd );
                }
                setValue( substrBeforeChar + charBeforeOffsetRolledBack + tail.toString() );
                return;
            }

            // every character is at the minimum, so the value shrinks by one character
            if ( ix > 0 )
            {
                // Produces ix characters at the maximum, the last one lowered by the shortfall
                // when delta is above 1: AA becomes Z and AAA becomes ZZ, and the writes are not
                // validated.
                for (int i = 0; i <= ix - 1; i++) {
                    String toAdd = MAX;
                    if (i == ix - 1 && len_diff > 0) {
                        toAdd = decrementChar( getSeriesMax() , decrementBeforeOthersBy ).toString();
                    }
                    this.setValueWithoutValidating( this.getValue().substring( 0, i ) + toAdd );
                }
                return;
            }
            // Reached only for a single character that could neither step down nor fall back to
            // the seed.
            throw new SeriesIncrementOutOfBoundsException(
                "wt.series.seriesResource",
                "1",
                new Object[] {
                    this.getValue(),
                    this.getClass().getName() + "." + this.getSeriesName()});
      	}
    }
    
    // Compares values only; the series name plays no part.
    public boolean equals(Series s) {
        if (s instanceof MulticharacterSeries) {
            return this.getValue().equals(((MulticharacterSeries) s).getValue());
        }
        return false;
    }

    // Shorter values order first, and equal lengths compare char by char, so Z < AA and AZ < BA;
    // an argument that is not a MulticharacterSeries gives false.
    public boolean lessThan(Series s) {
        boolean returnValue = false;
        if (s instanceof MulticharacterSeries) {
            if (getValue().length() == ((MulticharacterSeries) s).getValue().length()) {
                for (int i = 0; i <= getValue().length() - 1; ++i) {
                    if (getValue().charAt(i) < ((MulticharacterSeries) s).getValue().charAt(i)) {
                        returnValue = true;
                        break;
                    } else if (getValue().charAt(i) > ((MulticharacterSeries) s).getValue().charAt(i)) {
                        break;
                    }
                }
            } else if (getValue().length() < ((MulticharacterSeries) s).getValue().length()) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    // Same ordering as lessThan, reversed.
    public boolean greaterThan(Series s) {
        boolean returnValue = false;
        if (s instanceof MulticharacterSeries) {
            if (this.getValue().length() == ((MulticharacterSeries) s).getValue().length()) {
                for (int i = 0; i <= getValue().length() - 1; ++i) {
                    if (getValue().charAt(i) > ((MulticharacterSeries) s).getValue().charAt(i)) {
                        returnValue = true;
                        break;
                    } else if (getValue().charAt(i) < ((MulticharacterSeries) s).getValue().charAt(i)) {
                        break;
                    }
                }
            } else if (getValue().length() > ((MulticharacterSeries) s).getValue().length()) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    public String getValue() {
        return super.getValue();
    }

    // Every validated write goes through here; increment and decrement bypass it only when
    // growing, shrinking or falling back to the seed.
    protected void setValue(String value) throws WTPropertyVetoException
    {
    	validateValue(value);
        super.setValue(value);
    }

    
    // Throws StringIndexOutOfBoundsException for an index outside the value, including any index
    // into an empty value.
    protected Character currCharAt( int ix ) {
        return new Character ( this.getValue().charAt( ix ) );
    }

    protected Character incrementedCharAt( int ix ) {
        return this.incrementChar( this.currCharAt( ix ) ); 
    }

    protected Character decrementedCharAt( int ix ) {
        return this.decrementChar( this.currCharAt( ix ) ); 
    }

    protected void initialize() throws WTPropertyVetoException {
        seriesName = DEFAULT;
        setValue(getMin().toString());
    }
    

    // seriesName is read only from streams that are not a PDSObjectInput; for that input the field
    // keeps its current value.
    @Override
    boolean readVersion7620537180150616532L(ObjectInput in, long originVersion,
    		boolean superAlreadyRead) throws IOException, ClassNotFoundException {
        if (!superAlreadyRead) super_readExternal_MulticharacterSeries(in);
        if ( (in instanceof PDSObjectInput)) return true;
        seriesName = (String) in.readObject();
        return true;
    }


    // Series.newSeries calls this public no-arg constructor reflectively; a veto on the start
    // value is swallowed, and value is then not set here.
    public MulticharacterSeries() {
        try {
            seriesName = DEFAULT;
            setValue(getMin().toString());
        } catch (WTPropertyVetoException e) {}
    }

    private boolean skippedChar( Character c) {
        return this.skippedChar( c.charValue() );
    }

    // A character counts as skipped if it is in either the skip list or the legacy list.
    // validateValue rejects only skip-list characters, so legacy characters stay valid in stored
    // values, but stepping passes over them.
    private boolean skippedChar(int c) { 
        return (this.getSeriesSkipList().indexOf( c )>-1) || (this.getSeriesLegacyList().indexOf( c )>-1);
    }

    private Character incrementChar( Character c ) {
    	return incrementChar( c , this.getSeriesDelta().intValue() );
    }
    
    private Character incrementChar( Character c , int len_diff) {
    	 char MIN = getSeriesMin();
         char MAX = getSeriesMax();
         char SEED = getSeriesSeed();
        char value = c.charValue();
        int counter = 0;

        do {
            if (counter>0) len_diff = 1;
            if ( (value==SEED ) &&
            		(value != MIN))
            {
                value = MIN;
            } else if (value+len_diff>MAX)
            {
                value = MAX;
            } else
            {
                value = (char) (((int)value)+len_diff);
            }
            counter++;
    	} while ((skippedChar( value )) && (value<MAX) );
        if (value==MAX && (skippedChar( value ))) {
        	return null;
        }
        return new Character( (char) value );
    }

    private Character decrementChar( Character c ) {
    	return decrementChar( c , this.getSeriesDelta().intValue() );
    }

    // Mirrors incrementChar with the seed as the floor. The seed drops len_diff below the lower of
    // min and seed, and a value at or below min moves to the seed (or below it if the seed is
    // skipped) when min differs from seed. Otherwise the value drops by len_diff, and null is
    // returned only when the result is below min while both min and seed are skipped.
    private Character decrementChar( Character c , int len_diff ) {
        char MIN = getSeriesMin();
        char SEED = getSeriesSeed();
        int value = ((int)c.charValue());
        int counter = 0;
        do {
        	if (counter>0) len_diff = 1;
            if ( (value==SEED ) )
            {
                value = Math.min(MIN, SEED)-len_diff;
            } else if (value<=MIN && !(MIN==SEED) )
            {
                value = SEED;
                if ((skippedChar( value )))
                {
                    value = Math.min(MIN, SEED)-len_diff;
                }
            } else
            {
                value = value-len_diff;
            }
            ++counter;
        } while ( skippedChar( value ) && ( value >= MIN ) );
        if ( !(value>=MIN) && skippedChar(MIN) && skippedChar( SEED ) ) {
        	return null; 
        }
        return new Character( (char) value );
    }

	// An unknown seriesName returns null, with a localized warning printed only when
	// Series.VERBOSE is set.
	private SeriesProperties getSeriesProperties() {
		SeriesProperties result = (SeriesProperties) SERIES_MAP.get(seriesName);
		if (result == null && Series.VERBOSE) {
			System.out.println(new WTMessage("wt.series.seriesResource", "8",
					new String[] { seriesName }).getLocalizedMessage());
		}
		return result;
	}

	// Per-series configuration, shared by every instance with the same seriesName; the three
	// skipListAdjusted fields start null and are filled lazily by the getAdjusted* methods.
	private static class SeriesProperties {
		public Character min, max, seed;
		public String skipList;
		public Integer delta, length;
		public String legacyList;
		public String skipListAdjustedMin, skipListAdjustedMax, skipListAdjustedSeed;
		public SeriesProperties(
			Character min,
			Character max,
			Character seed,
			String skipList,
			Integer delta,
			Integer length,
			String legacyList
		) {
			this.min = min;
			this.max = max;
			this.seed = seed;
			this.skipList = skipList;
			this.delta = delta;
			this.length = length;
			this.legacyList = legacyList;
			this.skipListAdjustedMin = null;
			this.skipListAdjustedMax = null;
			this.skipListAdjustedSeed = null;
		}
		public String toString() {
			StringBuffer buff = new StringBuffer(64);
			buff.append("@@@ SeriesProperties:\n");
			buff.append("@@@ MIN = " + min + "\n");
			buff.append("@@@ MAX = " + max + "\n");
			buff.append("@@@ SEED = " + seed + "\n");
			buff.append("@@@ SKIPLIST = " + skipList + "\n");
			buff.append("@@@ DELTA = " + delta + "\n");
			buff.append("@@@ LENGTH = " + length + "\n");
			buff.append("@@@ LECAGYLIST = " + legacyList + "\n");
			return buff.toString();
		} 
	}
	
	// Keyed by series name, with DEFAULT for the unnamed configuration, and assigned once by
	// readStaticProperties.
	private static Hashtable SERIES_MAP;
	
	// Names the property holding the comma-separated list of named series.
	private static final String SERIES_NAMES = "seriesNames";
	static final String DEFAULT = "Default";
	private static final String SEED = "seed";
	private static final String SKIP_LIST = "skipList";
	private static final String LEGACY_LIST = "legacyList";

    // A skipped minimum is moved up by incrementChar, whose first move uses the full delta. The
    // result is cached in the shared SeriesProperties, but a null result is recomputed on every
    // call.
    private String getAdjustedMin() {
    	SeriesProperties props = getSeriesProperties();
		String result = props.skipListAdjustedMin;
		if (result == null) {
    		Character minVal = getSeriesMin();
    		if (skippedChar(minVal)) {
				Character incVal = incrementChar(minVal);
				if (incVal != null) {
					result = incVal.toString();
				}
			} else {
				result = minVal.toString();
			}
			props.skipListAdjustedMin = result;
		}
		return result;
	}
	
	// A skipped maximum is moved down with decrementChar and cached like the minimum.
	private String getAdjustedMax() {
		SeriesProperties props = getSeriesProperties();
		String result = props.skipListAdjustedMax;
		if (result == null) {
			Character maxVal = getSeriesMax();
			if (skippedChar(maxVal)) {
				Character decVal = decrementChar(maxVal);
				if (decVal != null) {
					result = decVal.toString();
				}
			} else {
				result = maxVal.toString();
			}
			props.skipListAdjustedMax = result;
		}
		return result;
	}
	
	// A skipped seed is moved up like the minimum; the result is the start used by reset and by a
	// null seed.
	private String getAdjustedSeed() {
		SeriesProperties props = getSeriesProperties();
		String result = props.skipListAdjustedSeed;
		if (result == null) {
    		Character seedVal = getSeriesSeed();
    		if (skippedChar(seedVal)) {
				Character incVal = incrementChar(seedVal);
				if (incVal != null) {
					result = incVal.toString();
				}
			} else {
				result = seedVal.toString();
			}
    		props.skipListAdjustedSeed = result;
		}
		return result;
	}
	
    // Accepts a value no longer than the series length whose characters all lie in min..max and
    // outside the skip list. A lone seed character passes even out of range, and an empty value
    // passes. A failure raises WTPropertyVetoException with key 2 and a PropertyChangeEvent from
    // the current value.
    private void validateValue(final String value) throws WTPropertyVetoException {
        int length = value.length();
        boolean valueComplies = length <= this.getSeriesLength().intValue();
        if (!valueComplies) {
        	throw new WTPropertyVetoException(
    	    		"wt.series.seriesResource",
    	    		"2",
    	    		new Object[] { value, this.getSeriesName() },
    	        new java.beans.PropertyChangeEvent(this,"value",this.getValue(), value) );
        } else {
            for ( int ix = 0 ; ix < value.length() ; ++ix )
            {
                Character checkchar = new Character(value.charAt( ix ));
                if ( length == 1 && (checkchar.compareTo(this.getSeriesSeed()) == 0)) {
					return;
				}
                valueComplies =
                	   (checkchar.compareTo(this.getSeriesMin())>=0)
                    && (checkchar.compareTo(this.getSeriesMax())<=0)
                    && ((getSeriesSkipList().indexOf( checkchar.toString() ))<=-1) ; 
                if ( !valueComplies )
                {
                    throw new WTPropertyVetoException(
                            "wt.series.seriesResource",
                            "2",
                            new Object[] { value, this.getSeriesName() },
                            new java.beans.PropertyChangeEvent(this,"value",this.getValue(), value) );
                }
            }
        }
    }
    
    // Appends seriesName, so Series.hashCode differs between named series of this class.
    public String getUniqueSeriesName() 
    {
    	return super.getUniqueSeriesName() + "." + getSeriesName();
    }


}
