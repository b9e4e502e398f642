package wt.series;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.util.Hashtable;
import java.util.StringTokenizer;

import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * This series class generates integer values.  Values can start at any places,
 * and change by any amount.
 * The starting place is defined by the "naming convention".  The amount the value is changed is controlled by setting the
 * value "property" in the Windchill properties.  The naming convention for this look like the following:
 * <verbatim>
 *     wt.series.IntegerSeries.<seriesName>.min=3
 *     wt.series.IntegerSeries.<seriesName>.max=99
 *     wt.series.IntegerSeries.<seriesName>.delta=4
 * </verbatim>
 */
//  This building block is the basic Series object with string based values & increment/decrement methods.

@GenAsObjectMappable(
    superClass=Series.class,
    extendable=true,
    properties={
        @GeneratedProperty(name="seriesName",
                           type=String.class,
                           accessors= @PropertyAccessors(
                                                         setAccess=SetAccess.PRIVATE
                                                         ),
                           columnProperties=@ColumnProperties(
                                                              persistent=false
                                                              )
                           )
    }
)

public class IntegerSeries extends _IntegerSeries {

    


    /**
     * Property key used with minimum int value.
     */
    public static final String MIN = "min";

    /**
     * Property key used with maximum int value.
     */
    public static final String MAX = "max";

    /**
     * Property key used with incremental int value.
     */
    protected static final String DELTA = "delta";

    /**
     * Property key used to get list of series names from wt.properties.
     */
    private static final String SERIES_NAMES = "seriesNames";

    // Key under which the unnamed series is stored in the cache and the name every instance starts
    // with; the series names listed in the properties are stored under their own keys beside it.
    static final String DEFAULT = "Default";
    
    // Cache for series definitions.
    private static Hashtable    SERIES_MAP;
    // Copies of the Default series limits, set once by readStaticProperties; they are shared by
    // all instances whatever their seriesName.
    private static Integer      min;
    private static Integer      max;
    private static Integer      delta;

    // Runs when the class loads, so the cache exists before any constructor calls getMin(); a
    // failure here leaves the class unusable.
    static
    {
        readStaticProperties();
    }

    // Holds the min, max and delta read for one series name; each cache entry is one of these.
    private static class SeriesProperties
    {
        public Integer  min;
        public Integer  max;
        public Integer  delta;
        
        public SeriesProperties( Integer i_min, Integer i_max, Integer i_delta )
        {
            min = i_min;
            max = i_max;
            delta = i_delta;
        }
        
        /**
         * Output is meant for diagnostics only; nothing in this class parses it back.
         */
        public String toString()
        {
            StringBuffer buf = new StringBuffer( 64 );
            
            buf.append( "@@@ SeriesProperties:\n" );
            buf.append( "@@@ MIN = " + min + "\n" );
            buf.append( "@@@ MAX = " + max + "\n" );
            buf.append( "@@@ DELTA = " + delta + "\n" );
            
            return buf.toString();
        }
    }


    static final long serialVersionUID = 1L;

    // Returns the Default series minimum, not the minimum of this instance's named series.
    public static Integer getMin()
    {
        return min;
    }

    protected static void setMin( Integer i_min ) throws WTPropertyVetoException
    {
        min = i_min;
    }

    public static Integer getMax()
    {
        return max;
    }

    protected static void setMax( Integer i_max ) throws WTPropertyVetoException
    {
        max = i_max;
    }

    protected static Integer getDelta()
    {
        return delta;
    }

    protected static void setDelta( Integer i_delta ) throws WTPropertyVetoException
    {
        delta = i_delta;
    }

    /**
     * Create an new instance of <code>IntegerSeries</code>.
     */
    public static IntegerSeries newIntegerSeries()
        throws WTPropertyVetoException
    {
        IntegerSeries is = new IntegerSeries();
        is.initialize();
        return is;
    }

    /**
     * Create an new instance of <code>IntegerSeries</code> with initial value.
     */
    public static IntegerSeries newIntegerSeries( Integer i_dateTimeGroup )
        throws WTPropertyVetoException
    {
        IntegerSeries is = new IntegerSeries();
        is.initialize( i_dateTimeGroup );
        return is;
    }

    // Always uses the Default series, so later increments use the Default limits and delta.
    protected void initialize( Integer integer )
        throws WTPropertyVetoException
    {
        seriesName = DEFAULT;
        this.setIntegerValue( integer );
    }

    /**
     * Reset this series value to its seriesMin value.
     */
    public void reset()
        throws SeriesException, WTPropertyVetoException
    {
        // Reuses the current name so the value goes back to that series' own min, not the Default
        // min.
        this.initialize(seriesName, getSeriesMin());       
    }

    /**
     * Increment this series value to the next value in its naming convention.
     */
    public void increment()
        throws SeriesException, WTPropertyVetoException
    {
        // The bound is checked before stepping, so the value can pass max: with min 3, max 99 and
        // delta 4, 99 is never reached and 95 steps to 99, then 99 is refused; with delta 5, 98
        // steps to 103.
        IntegerSeries max = newIntegerSeries( this.getSeriesMax() );
        if ( this.newIntegerSeries(this.getIntegerValue()).lessThan(max) )
        { //  test to see if we came to the end of the series.
            //  We now increment the value.
            this.setIntegerValue( new Integer((this.getIntegerValue().intValue() + this.getSeriesDelta().intValue())) );
        }
        else
        { //  we reached the end of the series and can increment no farther.
            //  This is an invalid use case and an exception is thrown.
            throw new SeriesIncrementOutOfBoundsException( "wt.series.seriesResource",
                                                       "0",
                                                       new Object[]
                                                       {
                                                       this.getValue(),
                                                       this.getClass().getName()
                                                       } );
        }
    }

    
    /**
     * Decrement this series value to the previous value in its naming convention.
     */
    public void decrement()
        throws SeriesException, WTPropertyVetoException
    {
        // Same rule in reverse: the value only has to be above min before the step, so with min 3
        // and delta 4, starting from 5 gives 1.
        IntegerSeries min = newIntegerSeries( this.getSeriesMin() );
        if ( this.newIntegerSeries(this.getIntegerValue()).greaterThan(min) )
        { //  test to see if we came to the end of the series.
            //  We now decrement the value.
            this.setIntegerValue( new Integer((this.getIntegerValue().intValue() - this.getSeriesDelta().intValue())) );
        }
        else
        { //  we reached the beginning of the series and can decrement no farther.
            //  This is an invalid use case and an exception is thrown.
            throw new SeriesIncrementOutOfBoundsException( "wt.series.seriesResource",
                                                       "1",
                                                       new Object[]
                                                       {
                                                       this.getValue(),
                                                       this.getClass().getName()
                                                       } );
        }

    }

    /**
     * Compare this IntegerSeries to another Series.
     * @return true if the IntegerSeries represents the same value as the other Series.
     */
    public boolean equals( Series series )
    {
        // Compares the parsed numbers, not the strings, so "007" and "7" are equal; any other
        // Series type is never equal.
        if ( series instanceof IntegerSeries )
        {
            return ( this.getIntegerValue().intValue() ==
                     ((IntegerSeries)series).getIntegerValue().intValue() );
        }
        else
        {
            return false;
        }
    }

    /**
     * Compare this IntegerSeries to another Series.
     * @return true if the IntegerSeries represents a value less than the other Series.
     */
    public boolean lessThan( Series series )
    {
        if ( series instanceof IntegerSeries )
        {
            return ( this.getIntegerValue().intValue() <
                     ((IntegerSeries)series).getIntegerValue().intValue() );
        }
        else
        {
            return false;
        }

    }

    /**
     * Compare this IntegerSeries to another Series.
     * @return true if the IntegerSeries represents a value greater than the other Series.
     */
    public boolean greaterThan( Series series )
    {
        if ( series instanceof IntegerSeries )
        {
            return ( this.getIntegerValue().intValue() >
                     ((IntegerSeries)series).getIntegerValue().intValue() );
        }
        else
        {
            return false;
        }

    }

    /**
     * Get this current series value.
     * @return the current series value (as a string)
     */
    public String getValue()
    {
        return super.getValue();
    }

    /**
     * Set this current series value.
     *  @param newValue value as a string
     *  @exception WTPropertyVetoException
     */
    protected void setValue( String newValue )
        throws WTPropertyVetoException
    {
        super.setValue(newValue);
    }


    // Protected methods

    /**
     * Get the current string value as an <code>Integer</code>.
     * @return current value as an <code>Integer</code>.
     */
    protected Integer getIntegerValue()
    {
        // Parses the stored string each time; a non-numeric value throws NumberFormatException
        // here and in every method that compares or steps.
        return Integer.valueOf(this.getValue());
    }

    /**
     * Set the current string value as an <code>Integer</code>.
     * @param i_integerValue
     */
    protected void setIntegerValue( Integer i_integerValue )
        throws WTPropertyVetoException
    {
        this.setValue( i_integerValue.toString() );
    }

    /**
     * Initialize the default values for this series
     */
    protected void initialize()
        throws WTPropertyVetoException
    {
        seriesName = DEFAULT;
        this.setIntegerValue( this.getMin() );
    }

  
    // The value is set straight from the Default minimum; factory methods then overwrite name and
    // value.
    public IntegerSeries()
    {
        super();
        try
        {
            seriesName = DEFAULT;
            this.setValue( this.getMin().toString() );
        }
        catch (WTPropertyVetoException wtpve)
        {
            //  swallow it
        }
    }

    /***************************************************************
     * Returns true if this series has a leading zero.
     **************************************************************/
    public boolean hasLeadingZero()
    {
        String value = this.getValue();
        // A single "0" does not count; a leading zero only counts when more characters follow.
        return ( value != null && value.length() > 1 && value.charAt( 0 ) == '0' );
    }


    public static IntegerSeries newIntegerSeries( String name, Integer integer )  
            throws WTPropertyVetoException 
    {
        IntegerSeries is = new IntegerSeries();
        is.initialize(name, integer);
        return is;      
    }
    
    public static IntegerSeries newIntegerSeries( String name, String string )  
            throws WTPropertyVetoException 
    {
        IntegerSeries is = new IntegerSeries();
        is.initialize(name, string);
        return is;      
    }
    
    protected void initialize( String name, Integer value )
            throws WTPropertyVetoException 
    {
        // A null name falls back to the Default series instead of failing the cache lookup.
        seriesName = name != null ? name : DEFAULT;
        setIntegerValue(value);
    }
    
    protected void initialize( String name, String value )
            throws WTPropertyVetoException 
    {
        seriesName = name != null ? name : DEFAULT;
        // A null string starts the series at its own minimum; a non-numeric string throws
        // NumberFormatException.
        setIntegerValue( value != null ? Integer.valueOf(value) : getSeriesMin() );
    }
    
    public Integer getSeriesMin()
    {
        return getSeriesProperties().min;
    }
    
    public Integer getSeriesMax()
    {
        return getSeriesProperties().max;
    }
    
    public Integer getSeriesDelta()
    {
        return getSeriesProperties().delta;
    }
    
    // Returns null for a name missing from the cache, so getSeriesMin, getSeriesMax and
    // getSeriesDelta then throw NullPointerException; the message is printed only when verbose is
    // on.
    private SeriesProperties getSeriesProperties()
    {
        SeriesProperties   sp = (SeriesProperties)SERIES_MAP.get( seriesName );
        
        if ( sp == null && Series.VERBOSE )
        {
            System.out.println( new WTMessage( "wt.series.seriesResource",
                                               "8",
                                               new String[] { seriesName } ).getLocalizedMessage() );
        }
        
        return sp;
    }
    
    public String getUniqueSeriesName()
    {
        // Adds the name so two series of this class with different names get different unique
        // names.
        return super.getUniqueSeriesName() + "." + getSeriesName();
    }
 
    /**
     * Initialize the series names and the min, max and delta values for
     * each series.
     * 
     * @throws ExceptionInInitializerError on exception while initializing static values.
     */
    protected static void readStaticProperties() throws ExceptionInInitializerError 
    {
        try
        {
            WTProperties   windchillProperties = WTProperties.getLocalProperties();
            String  prefix;
            Hashtable  seriesMap = new Hashtable();
            boolean useSeriesName = false;
            String seriesName = null;
            Integer min, max, delta;
            StringTokenizer tokenizer =
                new StringTokenizer( windchillProperties.getProperty( CLASSNAME + "." + SERIES_NAMES, "" ), "," );
    
            // Add default values for standard property
            do
            {
                seriesName = useSeriesName ? tokenizer.nextToken().trim() : null;
                
                prefix = CLASSNAME + "." + (useSeriesName ? seriesName + "." : "" );
                min = new Integer( windchillProperties.getProperty( prefix + MIN,
                                                                    1 ) );
                max = new Integer( windchillProperties.getProperty( prefix + MAX,
                                                                    Integer.MAX_VALUE ) );
                delta = new Integer( windchillProperties.getProperty( prefix + DELTA,
                                                                      1 ) );
                        
                // A duplicate name in the list replaces the earlier entry; a name spelled
                // "Default" replaces the unnamed settings.
                seriesMap.put( useSeriesName ? seriesName : DEFAULT,
                               new SeriesProperties( min, max, delta ) );
                
                useSeriesName = true;
            }
    
            while( tokenizer.hasMoreTokens() );
            
            // The map is published only after all entries are built, so a parse error leaves
            // SERIES_MAP unset and the class fails to load.
            SERIES_MAP = seriesMap;
            
            SeriesProperties sp = (SeriesProperties) seriesMap.get( DEFAULT );
            
            IntegerSeries.min = sp.min;
            IntegerSeries.max = sp.max;
            IntegerSeries.delta = sp.delta;
        }
        catch ( Throwable t )
        {
            System.err.println( "Error initializing " + CLASSNAME );
            t.printStackTrace( System.err );
            
            throw new ExceptionInInitializerError( t );
        }
    }
}
