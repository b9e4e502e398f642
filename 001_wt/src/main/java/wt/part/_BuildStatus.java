package wt.part;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

abstract public class _BuildStatus
    extends wt.fc.EnumeratedType
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * The BuildStatus constructor runs during this class's initialization, before CLASSNAME holds
     * a value.
     */
    static final String CLASSNAME = new BuildStatus().getClass().getName();
    static final String CLASS_RESOURCE = "wt.part.BuildStatusRB";
    static java.util.Hashtable localeSets = null;
    /**
     * Volatile makes the double-checked locking in _valueSet publish a complete array.
     */
    private static volatile EnumeratedType[] valueSet;

    /**
     * Lazily builds the null-locale set. A failure is rethrown as ExceptionInInitializerError with
     * valueSet still null, so a later call retries.
     */
    static EnumeratedType[] _valueSet() {
        if( wt.part._BuildStatus.valueSet == null ) {
            synchronized(wt.part._BuildStatus.class) {
                try {
                    // This second check stops a thread that waited on the lock from building the
                    // set again.
                    if( wt.part._BuildStatus.valueSet == null )
                        wt.part._BuildStatus.valueSet = wt.part._BuildStatus.initializeLocaleSet(null);
                } catch( Throwable t ) {
                    throw new ExceptionInInitializerError( t );
                }
            }
        }
        return wt.part._BuildStatus.valueSet;
    }

    /**
     * Looked up by this name and one int parameter in initializeLocaleSet, so its signature must
     * stay as it is.
     */
    public static BuildStatus newBuildStatus( int friendship )
        throws java.lang.IllegalAccessException
    {
        validateFriendship( friendship );
        return new BuildStatus();
    }

    /** Converts the given string to an instance of the subclass.
     *
     * @param name string containing the name of the enumerated type to get
     * @exception WTInvalidParameterException thrown if the string does not match a defined subclass
     * @return the identified BuildStatus.
     */
    public static BuildStatus toBuildStatus( String name )
        throws WTInvalidParameterException
    {
        return (BuildStatus)toEnumeratedType( name, wt.part._BuildStatus._valueSet() );
    }

    /** Gets the default value for enumerated type BuildStatus.
     *
     * @return the default value.
     */
    public static BuildStatus getBuildStatusDefault() {
        return (BuildStatus)defaultEnumeratedType( wt.part._BuildStatus._valueSet() );
    }

    /** Gets the list of values defined for enumerated type BuildStatus.
     *
     * @return the values defined.
     */
    public static BuildStatus[] getBuildStatusSet() {
        // _valueSet is called first so the direct field reads below are non-null. The array
        // returned is a fresh copy each time.
        BuildStatus enums[] = new BuildStatus[wt.part._BuildStatus._valueSet().length];
        java.lang.System.arraycopy( wt.part._BuildStatus.valueSet, 0, enums, 0, wt.part._BuildStatus.valueSet.length );
        return enums;
    }

  public EnumeratedType[] getValueSet() {
        return (EnumeratedType[])getBuildStatusSet();
    }

    protected wt.fc.EnumeratedType[] valueSet() { return wt.part._BuildStatus._valueSet(); }

    protected EnumeratedType[] getLocaleSet( java.util.Locale locale ) {
        EnumeratedType[] set = null;

        if( wt.part._BuildStatus.localeSets == null ) {
            wt.part._BuildStatus.localeSets = new java.util.Hashtable();
        } else {
            set = (EnumeratedType[])wt.part._BuildStatus.localeSets.get(locale);
        }

        if( set == null ) {
            try {
                set = (EnumeratedType[])wt.part._BuildStatus.initializeLocaleSet(locale);
            } catch( Throwable t ) {
                // ignored; the set stays null
            }

            wt.part._BuildStatus.localeSets.put( locale, set );
        }
        return set;
    }

    static EnumeratedType[] initializeLocaleSet( java.util.Locale locale )
        throws Throwable
    {

        java.lang.reflect.Method method = BuildStatus.class.getMethod( "newBuildStatus", new Class[] {
            Integer.TYPE
        } );

        // With a null locale this produces the default set that _valueSet caches.
        return (EnumeratedType[])wt.part._BuildStatus.instantiateSet(
            method, wt.part._BuildStatus.CLASS_RESOURCE, locale );
    }
}
