/*
 * Defines the item kinds a project or program listing can show, such as tasks, deliverables,
 * milestones, action items, activities, summary activities and all. It uses the inherited
 * EnumeratedType machinery, with its values read from this class's resource bundle. The static
 * block builds the base value set first and then resolves each public constant by key from it.
 * Locale-specific sets are built lazily and cached in localeSets, while public accessors hand out
 * copies of the base array.
 */
package wt.projmgmt.admin;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ProjectProgramItemType extends EnumeratedType
    implements Serializable
{
    private static final String RESOURCE = "wt.projmgmt.admin.adminResource";
    private static final String CLASSNAME = ProjectProgramItemType.class.getName();
    private static final String CLASS_RESOURCE = "wt.projmgmt.admin.projectProgramItemTypeRB";
    /**
     * Shared base value set, assigned once in the static block before any constant lookup.
     */
    private static final EnumeratedType[] valueSet;
    /**
     * Cache of per-locale value sets, keyed by Locale and created on the first getLocaleSet call.
     */
    private static Hashtable localeSets;

    public static final ProjectProgramItemType All;
    public static final ProjectProgramItemType ProjectTasks;
    public static final ProjectProgramItemType ProjectDeliverables;
    public static final ProjectProgramItemType ProjectMilestones;
    public static final ProjectProgramItemType ProjectActionItems;
    public static final ProjectProgramItemType ProjectActivities;
    public static final ProjectProgramItemType ProjectSummaryActivities;

    static 
    {
        try
        {
            // This must run before the constant assignments below, since each
            // toProjectProgramItemType call searches valueSet.
            valueSet = initializeLocaleSet(null);
        }
        catch(Throwable exc)
        {
            // A failure here makes the class unusable rather than leaving the final fields
            // unassigned.
            throw new ExceptionInInitializerError(exc);
        }

        // Each constant is resolved by its key string, so the key must exist in the bundle the set
        // was built from.
        All = toProjectProgramItemType("All");
        ProjectTasks = toProjectProgramItemType("ProjectTasks");
        ProjectDeliverables = toProjectProgramItemType("ProjectDeliverables");
        ProjectMilestones = toProjectProgramItemType("ProjectMilestones");
        ProjectActionItems = toProjectProgramItemType("ProjectActionItems");
        ProjectActivities = toProjectProgramItemType("ProjectActivities");
        ProjectSummaryActivities = toProjectProgramItemType("ProjectSummaryActivities");
    }

    /**
     * Reflective factory used by instantiateSet; it runs the inherited friendship check before
     * constructing an instance.
     */
    public static ProjectProgramItemType newProjectProgramItemType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new ProjectProgramItemType();
    }

    public static ProjectProgramItemType toProjectProgramItemType(String value)
        throws WTInvalidParameterException
    {
        return (ProjectProgramItemType)toEnumeratedType(value, valueSet);
    }

    /**
     * Returns whichever member the inherited defaultEnumeratedType picks from the base set.
     */
    public static ProjectProgramItemType getProjectProgramItemType()
    {
        return (ProjectProgramItemType)defaultEnumeratedType(valueSet);
    }

    public static ProjectProgramItemType[] getProjectProgramItemTypeSet()
    {
        // The base array is copied so that callers cannot change the shared set through the
        // returned array.
        ProjectProgramItemType results[] = new ProjectProgramItemType[valueSet.length];
        System.arraycopy(valueSet, 0, results, 0, valueSet.length);
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getProjectProgramItemTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return valueSet;
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType localSet[] = null;
        // The first call only creates the cache, because there is nothing to look up yet.
        if(localeSets == null)
            localeSets = new Hashtable();
        else
            localSet = (EnumeratedType[])localeSets.get(locale);
        // The set for a locale is built once and then stored, so repeated calls for that locale
        // skip the rebuild.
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
        // The factory is found by name with a single int parameter; the bundle name here is the
        // same literal as CLASS_RESOURCE.
        return instantiateSet(ProjectProgramItemType.class.getMethod("newProjectProgramItemType", acons), "wt.projmgmt.admin.projectProgramItemTypeRB", locale);
    }

}
