/*
 * Supplies the EffectivityCalculationStatus enumeration with its values, held in a lazily built
 * static array, and with per-locale variants of that array. Every static lookup goes through
 * _valueSet, which builds the array under the class lock on first use; getLocaleSet builds and
 * memoizes further arrays keyed by Locale. Both builds pass the reflective factory
 * newEffectivityCalculationStatus and the EffectivityCalculationStatusRB resource name to the
 * inherited instantiateSet.
 */
package wt.part;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

abstract public class _EffectivityCalculationStatus
    extends wt.fc.EnumeratedType
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = new EffectivityCalculationStatus().getClass().getName();
    static final String CLASS_RESOURCE = "wt.part.EffectivityCalculationStatusRB";
    static java.util.Hashtable localeSets = null;
    /**
     * Volatile so the lock-free first check in _valueSet cannot see a partly published array.
     */
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {
        if( wt.part._EffectivityCalculationStatus.valueSet == null ) {
            synchronized(wt.part._EffectivityCalculationStatus.class) {
                try {
                    if( wt.part._EffectivityCalculationStatus.valueSet == null )
                        wt.part._EffectivityCalculationStatus.valueSet = wt.part._EffectivityCalculationStatus.initializeLocaleSet(null);
                } catch( Throwable t ) {
                    // Any failure, checked or not, reaches the caller of each static lookup as
                    // ExceptionInInitializerError, and the field stays null so a later call builds
                    // again.
                    throw new ExceptionInInitializerError( t );
                }
            }
        }
        return wt.part._EffectivityCalculationStatus.valueSet;
    }

    /**
     * Public and static so initializeLocaleSet can find and invoke it reflectively;
     * validateFriendship runs first and can refuse with IllegalAccessException.
     */
    public static EffectivityCalculationStatus newEffectivityCalculationStatus( int friendship )
        throws java.lang.IllegalAccessException
    {
        validateFriendship( friendship );
        return new EffectivityCalculationStatus();
    }

    /** Converts the given string to an instance of the subclass.
     *
     * @param name string containing the name of the enumerated type to get
     * @exception WTInvalidParameterException thrown if the string does not match a defined subclass
     * @return the identified EffectivityCalculationStatus.
     */
    public static EffectivityCalculationStatus toEffectivityCalculationStatus( String name )
        throws WTInvalidParameterException
    {
        // Resolves the name against the default null-locale set, building it first if needed; an
        // unmatched name raises WTInvalidParameterException.
        return (EffectivityCalculationStatus)toEnumeratedType( name, wt.part._EffectivityCalculationStatus._valueSet() );
    }

    /** Gets the default value for enumerated type EffectivityCalculationStatus.
     *
     * @return the default value.
     */
    public static EffectivityCalculationStatus getEffectivityCalculationStatusDefault() {
        return (EffectivityCalculationStatus)defaultEnumeratedType( wt.part._EffectivityCalculationStatus._valueSet() );
    }

    /** Gets the list of values defined for enumerated type EffectivityCalculationStatus.
     *
     * @return the values defined.
     */
    public static EffectivityCalculationStatus[] getEffectivityCalculationStatusSet() {
        // Copies into a new subclass-typed array; the length call initializes the cached array,
        // which the copy then reads directly.
        EffectivityCalculationStatus enums[] = new EffectivityCalculationStatus[wt.part._EffectivityCalculationStatus._valueSet().length];
        java.lang.System.arraycopy( wt.part._EffectivityCalculationStatus.valueSet, 0, enums, 0, wt.part._EffectivityCalculationStatus.valueSet.length );
        return enums;
    }

  public EnumeratedType[] getValueSet() {
        // Returns that fresh copy, so changes made by callers do not reach the cache.
        return (EnumeratedType[])getEffectivityCalculationStatusSet();
    }

    protected wt.fc.EnumeratedType[] valueSet() { return wt.part._EffectivityCalculationStatus._valueSet(); }

    protected EnumeratedType[] getLocaleSet( java.util.Locale locale ) {
        EnumeratedType[] set = null;

        if( wt.part._EffectivityCalculationStatus.localeSets == null ) {
            wt.part._EffectivityCalculationStatus.localeSets = new java.util.Hashtable();
        } else {
            // Reached only once the table exists; a null result means this locale has not been
            // built yet.
            set = (EnumeratedType[])wt.part._EffectivityCalculationStatus.localeSets.get(locale);
        }

        if( set == null ) {
            try {
                set = (EnumeratedType[])wt.part._EffectivityCalculationStatus.initializeLocaleSet(locale);
            } catch( Throwable t ) {
                // ignored; the set stays null
            }

            wt.part._EffectivityCalculationStatus.localeSets.put( locale, set );
        }
        return set;
    }

    static EnumeratedType[] initializeLocaleSet( java.util.Locale locale )
        throws Throwable
    {

        // The reflective lookup ties every build to the exact name and int parameter of
        // newEffectivityCalculationStatus.
        java.lang.reflect.Method method = EffectivityCalculationStatus.class.getMethod( "newEffectivityCalculationStatus", new Class[] {
            Integer.TYPE
        } );

        return (EnumeratedType[])wt.part._EffectivityCalculationStatus.instantiateSet(
            method, wt.part._EffectivityCalculationStatus.CLASS_RESOURCE, locale );
    }
}
