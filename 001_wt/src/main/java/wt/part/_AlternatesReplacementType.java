/*
 * Builds and caches the value set of the AlternatesReplacementType enumeration and answers the
 * static lookups from it. _valueSet builds the default set once, through initializeLocaleSet with
 * a null locale, which hands the reflective factory newAlternatesReplacementType and the
 * CLASS_RESOURCE bundle name to the inherited instantiateSet. Sets for a given locale are built
 * the same way on demand and kept in the shared localeSets table.
 */
package wt.part;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

abstract public class _AlternatesReplacementType
    extends ReplacementType
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Evaluated at class initialization, so the AlternatesReplacementType constructor runs before
     * any static member here is usable.
     */
    static final String CLASSNAME = new AlternatesReplacementType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.part.AlternatesReplacementTypeRB";
    static java.util.Hashtable localeSets = null;
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {
        if( wt.part._AlternatesReplacementType.valueSet == null ) {
            synchronized(wt.part._AlternatesReplacementType.class) {
                try {
                    // Checked again under the class lock because another thread may have built the
                    // set meanwhile; if initializeLocaleSet returns null the field stays null and
                    // the next call tries again.
                    if( wt.part._AlternatesReplacementType.valueSet == null )
                        wt.part._AlternatesReplacementType.valueSet = wt.part._AlternatesReplacementType.initializeLocaleSet(null);
                } catch( Throwable t ) {
                    throw new ExceptionInInitializerError( t );
                }
            }
        }
        return wt.part._AlternatesReplacementType.valueSet;
    }

    public static AlternatesReplacementType newAlternatesReplacementType( int friendship )
        throws java.lang.IllegalAccessException
    {
        // Runs before construction, so a caller failing validateFriendship gets
        // IllegalAccessException and no instance.
        validateFriendship( friendship );
        return new AlternatesReplacementType();
    }

    /** Converts the given string to an instance of the subclass.
     *
     * @param name string containing the name of the enumerated type to get
     * @exception WTInvalidParameterException thrown if the string does not match a defined subclass
     * @return the identified AlternatesReplacementType.
     */
    public static AlternatesReplacementType toAlternatesReplacementType( String name )
        throws WTInvalidParameterException
    {
        return (AlternatesReplacementType)toEnumeratedType( name, wt.part._AlternatesReplacementType._valueSet() );
    }

    /** Gets the default value for enumerated type AlternatesReplacementType.
     *
     * @return the default value.
     */
    public static AlternatesReplacementType getAlternatesReplacementTypeDefault() {
        return (AlternatesReplacementType)defaultEnumeratedType( wt.part._AlternatesReplacementType._valueSet() );
    }

    /** Gets the list of values defined for enumerated type AlternatesReplacementType.
     *
     * @return the values defined.
     */
    public static AlternatesReplacementType[] getAlternatesReplacementTypeSet() {
        // The _valueSet call makes sure the field is built before the copy reads it directly;
        // callers get a fresh subclass-typed array, so changing it leaves the cached set
        // untouched.
        AlternatesReplacementType enums[] = new AlternatesReplacementType[wt.part._AlternatesReplacementType._valueSet().length];
        java.lang.System.arraycopy( wt.part._AlternatesReplacementType.valueSet, 0, enums, 0, wt.part._AlternatesReplacementType.valueSet.length );
        return enums;
    }

  public EnumeratedType[] getValueSet() {
        return (EnumeratedType[])getAlternatesReplacementTypeSet();
    }

    protected wt.fc.EnumeratedType[] valueSet() { return wt.part._AlternatesReplacementType._valueSet(); }

    protected EnumeratedType[] getLocaleSet( java.util.Locale locale ) {
        EnumeratedType[] set = null;

        // The first call only creates the table and skips the lookup; later calls reuse a stored
        // set for the same locale instead of rebuilding it.
        if( wt.part._AlternatesReplacementType.localeSets == null ) {
            wt.part._AlternatesReplacementType.localeSets = new java.util.Hashtable();
        } else {
            set = (EnumeratedType[])wt.part._AlternatesReplacementType.localeSets.get(locale);
        }

        if( set == null ) {
            try {
                set = (EnumeratedType[])wt.part._AlternatesReplacementType.initializeLocaleSet(locale);
            } catch( Throwable t ) {
                // ignored; the set stays null
            }

            wt.part._AlternatesReplacementType.localeSets.put( locale, set );
        }
        return set;
    }

    static EnumeratedType[] initializeLocaleSet( java.util.Locale locale )
        throws Throwable
    {

        // Looked up by name and a single int parameter, so renaming newAlternatesReplacementType
        // or changing its signature makes this throw NoSuchMethodException.
        java.lang.reflect.Method method = AlternatesReplacementType.class.getMethod( "newAlternatesReplacementType", new Class[] {
            Integer.TYPE
        } );

        return (EnumeratedType[])wt.part._AlternatesReplacementType.instantiateSet(
            method, wt.part._AlternatesReplacementType.CLASS_RESOURCE, locale );
    }
}
