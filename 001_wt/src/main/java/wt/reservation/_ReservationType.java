package wt.reservation;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * Define ReservationType enumerated type.
 */
public abstract class _ReservationType extends EnumeratedType
{
	static final long serialVersionUID = 1L;	
    /** Resource for this class. */
    static final String RESOURCE = "wt.reservation.reservationResource";
    /** Class name for Factory. */
    static final String CLASSNAME = new ReservationType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.reservation.ReservationTypeRB";

    static Hashtable localeSets = null;

    /**
     * Volatile, so the double-checked lazy initialization in _valueSet publishes a fully built
     * array to other threads.
     */
    private static volatile EnumeratedType[] valueSet;

    // Lazily initializes the default value set.
    static EnumeratedType[] _valueSet()
    {
        // The unsynchronized check keeps later calls lock-free. The second check inside the lock
        // stops two threads from both building the set.
        if ( valueSet == null )         // The array has not been initialized. 
        {
            synchronized ( _ReservationType.class )
            {
                try
                {
                if ( valueSet == null)  // The array still has not been initialized.
                    valueSet = initializeLocaleSet( null );
                }
                catch (Throwable e)
                {
                    // Any failure is rethrown as ExceptionInInitializerError. valueSet stays null,
                    // so the next call tries again.
                    throw new ExceptionInInitializerError( e );
                }
            }
        }
        return valueSet;
    }

    /**
     * Factory method for "New" objects.
     * @return ReservationType
     * @exception IllegalAccessException
     */
    public static ReservationType newReservationType(int value)
            throws IllegalAccessException
    {
        // The value is only validated and is not stored in the returned instance.
        validateFriendship( value );
        return new ReservationType();
    }


    /**
     * Converts a string to an instance of this class.
     * @return ReservationType
     * @throws WTInvalidParameterException
     */
    public static ReservationType toReservationType(String value)
            throws WTInvalidParameterException
    {
        return (ReservationType)toEnumeratedType( value, _valueSet() );
    }

    /**
     * Returns a default instance of this class.
     * @return ReservationType
     */
    public static ReservationType getReservationTypeDefault()
    {
        return (ReservationType)defaultEnumeratedType( _valueSet() );
    }

    /**
     * Returns the set of defined instances of this class.
     * @return ReservationType[]
     */
    public static ReservationType[] getReservationTypeSet()
    {
        // Calling _valueSet() first guarantees that valueSet is set before arraycopy reads the
        // field directly. The copy keeps callers from altering the shared array.
        ReservationType[] valueArray = new ReservationType[ _valueSet().length ];
        System.arraycopy( valueSet, 0, valueArray, 0, valueSet.length );
        return valueArray;
    }


    /**
     * Returns the set of defined instances of the type described by this enumerated type.
     * @return EnumeratedType[]
     */
 	public EnumeratedType[] getValueSet()
    {
        return getReservationTypeSet();
    }

    /**
     * Provide access to the list of values contained by this enumerated type by calling a
     * static method unique to each EnumeratedType subclass.
     *
     * @return array of enumerated type values.
     */
    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    /**
     * Returns an array of enumerated type values whose display values are in the 
     * specified locale.
     *
     * @return array of enumerated type values in the specified Locale.
     */
    protected EnumeratedType[] getLocaleSet( Locale locale )
    {
        EnumeratedType[] list = null;

        // Display sets are cached per locale and built on the first request for each locale.
        if ( localeSets == null )
        {
            localeSets = new Hashtable();
        }
        else
        {
            list = (EnumeratedType[]) localeSets.get( locale );
        }

        if ( list == null )
        {
            try
            {
                list = initializeLocaleSet( locale );
            }
            catch ( Throwable e )
            {
                list = null;
            }
            localeSets.put( locale, list );
        }

        return list;

    }

    /**
     * Builds the value set for the specified locale.
     *
     * @return array of enumerated type values for the specified Locale.
     */
    static EnumeratedType[] initializeLocaleSet( Locale locale )
            throws Throwable
    {
        // Looked up by reflection with an int parameter, so renaming newReservationType or
        // changing its signature fails only at run time, as NoSuchMethodException. A null locale
        // builds the default set.
        EnumeratedType[] list = instantiateSet( ReservationType.class.getMethod( "newReservationType",
                                                                        new Class[] { Integer.TYPE } ),
                                       CLASS_RESOURCE, locale );
        return list;
    }


}
