/*
 * Provides a fixed set of overdue-range values (under 30 days, over 30 days and all), built from a
 * resource bundle through the inherited EnumeratedType machinery. The static block builds the base
 * value set once, with no locale, and then looks up each public constant by key in that set, so
 * the constants are members of the shared set. Locale-specific sets are built on demand by
 * getLocaleSet and cached per locale. Callers of the public set accessor get a copy of the array,
 * so changing it leaves the shared set unchanged.
 */
package wt.projmgmt.admin;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ProjectOverdueValue extends EnumeratedType
    implements Serializable
{
    private static final String RESOURCE = "wt.projmgmt.admin.adminResource";
    private static final String CLASSNAME = ProjectOverdueValue.class.getName();
    private static final String CLASS_RESOURCE = "wt.projmgmt.admin.ProjectOverdueValueRB";
    /**
     * Base value set with no locale, assigned only in the static block and used by every lookup,
     * default and copy method.
     */
    private static final EnumeratedType[] valueSet;
    /**
     * Per-locale cache of value sets, created lazily on the first getLocaleSet call.
     */
    private static Hashtable localeSets;

    public static final ProjectOverdueValue LESS_THAN_30_DAYS;
    public static final ProjectOverdueValue MORE_THAN_30_DAYS;
    public static final ProjectOverdueValue ALL;

    static 
    {
        try
        {
            // The set must be built before the constants below, because toProjectOverdueValue
            // reads valueSet and would otherwise search an unset array.
            valueSet = initializeLocaleSet(null);
        }
        catch(Throwable exc)
        {
            // Rethrowing stops class initialization, so the final fields are never left unset.
            throw new ExceptionInInitializerError(exc);
        }

        LESS_THAN_30_DAYS = toProjectOverdueValue("LESS_THAN_30_DAYS");
        MORE_THAN_30_DAYS = toProjectOverdueValue("MORE_THAN_30_DAYS");
        ALL = toProjectOverdueValue("ALL");
    }

    /**
     * Factory that instantiateSet calls by reflection; its name and single int parameter must
     * match the lookup in initializeLocaleSet.
     */
    public static ProjectOverdueValue newProjectOverdueValue(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new ProjectOverdueValue();
    }

    public static ProjectOverdueValue toProjectOverdueValue(String value)
        throws WTInvalidParameterException
    {
        return (ProjectOverdueValue)toEnumeratedType(value, valueSet);
    }

    public static ProjectOverdueValue getProjectOverdueValueDefault()
    {
        return (ProjectOverdueValue)defaultEnumeratedType(valueSet);
    }

    public static ProjectOverdueValue[] getProjectOverdueValueSet()
    {
        // A fresh array is filled from the shared set on every call, so callers may change it
        // freely.
        ProjectOverdueValue results[] = new ProjectOverdueValue[valueSet.length];
        System.arraycopy(valueSet, 0, results, 0, valueSet.length);
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getProjectOverdueValueSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return valueSet;
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType localSet[] = null;
        // On the first call the cache is created and the lookup is skipped, since the new map is
        // empty.
        if(localeSets == null)
            localeSets = new Hashtable();
        else
            localSet = (EnumeratedType[])localeSets.get(locale);
        // On a cache miss the set for this locale is built and stored, so later calls for the same
        // locale reuse it.
        if(localSet == null)
        {
            try
            {
                localSet = initializeLocaleSet(locale);
            }
            catch(Throwable ignore) { }
            localeSets.put(locale, localSet);
        }
        return localSet;
    }

    private static EnumeratedType[] initializeLocaleSet(Locale locale)
        throws Throwable
    {
        Class acons[] = {
            Integer.TYPE
        };
        // Reflectively finds the one-int-argument factory and builds one instance per bundle entry
        // for the given locale; null gives the base set.
        return instantiateSet(ProjectOverdueValue.class.getMethod("newProjectOverdueValue", acons), "wt.projmgmt.admin.ProjectOverdueValueRB", locale);
    }

}
