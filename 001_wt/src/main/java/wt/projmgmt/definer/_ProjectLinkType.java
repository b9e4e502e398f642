/*
 * Supplies the value sets for the ProjectLinkType enumerated type, built reflectively by
 * instantiateSet from the CLASS_RESOURCE bundle, with newProjectLinkType as the factory. _valueSet
 * builds the default set once, using double-checked locking on a volatile field under the class
 * lock. Lookup, the default value and set copies all go through _valueSet. getLocaleSet builds
 * locale-specific sets on demand and keeps them in a Hashtable keyed by locale.
 */
package wt.projmgmt.definer;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _ProjectLinkType extends EnumeratedType
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.projmgmt.definer.definerResource";
    /**
     * Initialising this constant creates a ProjectLinkType instance during class initialisation.
     */
    static final String CLASSNAME = new wt.projmgmt.definer.ProjectLinkType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.projmgmt.definer.ProjectLinkTypeRB";
    static Hashtable localeSets;
    /**
     * volatile is needed for the double-checked locking in _valueSet, so other threads see the
     * array only once it is fully assigned.
     */
    static private volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet()
    {
        // The unlocked check makes calls after the first cheap; the second check under the lock
        // stops two threads from both building the set.
        if (valueSet == null)
        {
            synchronized(wt.projmgmt.definer._ProjectLinkType.class)
            {
                if (valueSet == null)
                {
                    try
                    {
                        // A null locale builds the default set that every static lookup uses.
                        valueSet = initializeLocaleSet( null );
                    }
                    catch( Throwable e )
                    {
                        // Any Exceptions need to be caught and thrown as an ExceptionInInitializerError
                        throw new ExceptionInInitializerError( e );
                    }
                }
            }
        }
        return valueSet;
    }

    public static ProjectLinkType newProjectLinkType( int enumVal )
        throws IllegalAccessException
    {
        // enumVal is passed to validateFriendship and is not stored in the new instance.
        validateFriendship( enumVal );
        return new ProjectLinkType();
    }

    public static ProjectLinkType toProjectLinkType( String s )
        throws WTInvalidParameterException
    {
      // Matches s against the default set; declares WTInvalidParameterException for strings
      // outside it.
      return (ProjectLinkType) toEnumeratedType( s, _valueSet() );
    }

    public static ProjectLinkType getProjectLinkTypeDefault()
    {
      return (ProjectLinkType) defaultEnumeratedType( _valueSet() );
    }

    public static ProjectLinkType[] getProjectLinkTypeSet()
    {
      // _valueSet() is called before the arraycopy so that valueSet is initialised when the
      // following line reads the field directly.
      ProjectLinkType[] set = new ProjectLinkType[ _valueSet().length ];
      // Callers get a copy, so changes to the returned array never reach the shared set; every
      // element must be a ProjectLinkType or arraycopy throws ArrayStoreException.
      System.arraycopy( valueSet, 0, set, 0, valueSet.length );
      return set;
    }

    public EnumeratedType[] getValueSet()
    {
        // Returns a new copy on each call.
        return getProjectLinkTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet( Locale locale )
    {
        EnumeratedType[] set = null;

        // On the first call the map is created and the lookup is skipped, so a set is always
        // built.
        if (localeSets == null)
        {
            localeSets = new Hashtable();
        }
        else
        {
            set = (EnumeratedType[])localeSets.get( locale );
        }

        if (set == null)
        {
            try
            {
                // If building fails, the exception is swallowed and set remains null.
                set = initializeLocaleSet( locale );
            }
            catch (Throwable ex)
            {
                // the set stays null for this locale
            }
            localeSets.put( locale, set );
        }
        return set;
    }

    static EnumeratedType[] initializeLocaleSet( Locale locale )
        throws Throwable
    {
        // Looks up newProjectLinkType(int) by reflection and passes it with the bundle name and
        // locale to instantiateSet.
        return instantiateSet( ProjectLinkType.class.getMethod( "newProjectLinkType", new Class[] { Integer.TYPE } ), CLASS_RESOURCE, locale );
    }
}
