/*
 * Generated base for the ProjectCategory enumerated type that builds its value set lazily rather
 * than in a static block. _valueSet uses double-checked locking on the class with a volatile
 * field, so the set from the resource bundle is normally built once and other threads see it fully
 * built. The lookup, default, copy and valueSet methods all reach the set through _valueSet.
 * Locale-specific sets are built on demand and cached in localeSets.
 */
package wt.projmgmt.admin;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _ProjectCategory extends EnumeratedType
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.projmgmt.admin.adminResource";
    /**
     * The class name is taken from a ProjectCategory instance constructed while this class
     * initializes.
     */
    static final String CLASSNAME = (new ProjectCategory()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.projmgmt.admin.ProjectCategoryRB";
    static Hashtable localeSets;
    /**
     * Volatile so that a set assigned under the lock is seen fully built by threads that read it
     * without locking.
     */
    private static volatile EnumeratedType valueSet[] = null;

    static EnumeratedType[] _valueSet() {
        if( valueSet == null )
            synchronized( _ProjectCategory.class ) {
                try
                {
                    // A second check under the lock keeps a thread that waited from rebuilding a
                    // set another thread has just assigned.
                    if( valueSet == null )
                        valueSet = initializeLocaleSet(null);
                }
                catch( Throwable exc )
                {
                    // On failure valueSet stays null, so a later call tries to build the set
                    // again.
                    throw new ExceptionInInitializerError(exc );
                }
            }
        return valueSet;
    }

    public static ProjectCategory newProjectCategory(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new ProjectCategory();
    }

    public static ProjectCategory toProjectCategory(String value)
        throws WTInvalidParameterException
    {
        return (ProjectCategory)toEnumeratedType( value, _valueSet() );
    }

    public static ProjectCategory getProjectCategoryDefault()
    {
        return (ProjectCategory)defaultEnumeratedType( _valueSet() );
    }

    public static ProjectCategory[] getProjectCategorySet()
    {
        // _valueSet() is called first so that the field is filled before arraycopy reads it
        // directly.
        ProjectCategory results[] = new ProjectCategory[ _valueSet().length];
        System.arraycopy( valueSet, 0, results, 0, valueSet.length );
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getProjectCategorySet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType localSet[] = null;
        // The first call only creates the cache, since there is nothing to look up yet.
        if( localeSets == null )
            localeSets = new Hashtable();
        else
            localSet = (EnumeratedType[])localeSets.get( locale );
        if( localSet == null )
        {
            try
            {
                localSet = initializeLocaleSet(locale);
            }
            catch(Throwable ignore) { }
            localeSets.put( locale, localSet );
        }
        return localSet;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale)
        throws Throwable
    {
        // Reflectively finds the single-int factory and builds the set from the category bundle
        // for the given locale.
        return instantiateSet(ProjectCategory.class.getMethod("newProjectCategory", new Class[] {
            Integer.TYPE
        }), ProjectCategory.CLASS_RESOURCE, locale);
    }
}
