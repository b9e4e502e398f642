/*
 * Enumerates the project and program selection filters: owned, member of, created and accessible,
 * for both projects and programs, plus a Selected entry. The values come from the class's resource
 * bundle through the inherited EnumeratedType support. The static block builds the base set with a
 * null locale and then resolves every public constant from it by key, so the order inside that
 * block matters. getLocaleSet builds localized sets on first request and keeps them in localeSets
 * for reuse.
 */
package wt.projmgmt.admin;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ProjectProgramType extends EnumeratedType
    implements Serializable
{
    private static final String RESOURCE = "wt.projmgmt.admin.adminResource";
    private static final String CLASSNAME = ProjectProgramType.class.getName();
    private static final String CLASS_RESOURCE = "wt.projmgmt.admin.projectProgramTypeRB";
    /**
     * Base value set shared by the lookup, default and copy methods; it is set once during class
     * initialization.
     */
    private static final EnumeratedType[] valueSet;
    /**
     * Lazily created per-locale cache that getLocaleSet fills.
     */
    private static Hashtable localeSets;

    public static final ProjectProgramType ProjectsIOwn;
    public static final ProjectProgramType ProjectsMemberOf;
    public static final ProjectProgramType ProjectsCreated;
    public static final ProjectProgramType ProjectsAccessTo;
    public static final ProjectProgramType ProgramsIOwn;
    public static final ProjectProgramType ProgramsMemberOf;
    public static final ProjectProgramType ProgramsCreated;
    public static final ProjectProgramType ProgramsAccessTo;
    public static final ProjectProgramType Selected;

    static 
    {
        try
        {
            // The set is built before the nine constants below, because each lookup reads
            // valueSet.
            valueSet = initializeLocaleSet(null);
        }
        catch(Throwable exc)
        {
            // Rethrowing aborts class loading, so no final field is left without a value.
            throw new ExceptionInInitializerError(exc);
        }

        // Constants are fetched by key from the base set; a key missing from the bundle would fail
        // this initialization.
        ProjectsIOwn = toProjectProgramType("ProjectsIOwn");
        ProjectsMemberOf = toProjectProgramType("ProjectsMemberOf");
        ProjectsCreated = toProjectProgramType("ProjectsCreated");
        ProjectsAccessTo = toProjectProgramType("ProjectsAccessTo");
        ProgramsIOwn = toProjectProgramType("ProgramsIOwn");
        ProgramsMemberOf = toProjectProgramType("ProgramsMemberOf");
        ProgramsCreated = toProjectProgramType("ProgramsCreated");
        ProgramsAccessTo = toProjectProgramType("ProgramsAccessTo");
        Selected = toProjectProgramType("Selected");
    }

    /**
     * Factory reached through reflection from initializeLocaleSet; it runs the inherited
     * friendship check before creating the instance.
     */
    public static ProjectProgramType newProjectProgramType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new ProjectProgramType();
    }

    public static ProjectProgramType toProjectProgramType(String value)
        throws WTInvalidParameterException
    {
        return (ProjectProgramType)toEnumeratedType(value, valueSet);
    }

    /**
     * Returns the default member that the inherited defaultEnumeratedType chooses from the base
     * set.
     */
    public static ProjectProgramType getProjectProgramType()
    {
        return (ProjectProgramType)defaultEnumeratedType(valueSet);
    }

    public static ProjectProgramType[] getProjectProgramTypeSet()
    {
        // Returns a new array each time, so callers can change it without touching the shared set.
        ProjectProgramType results[] = new ProjectProgramType[valueSet.length];
        System.arraycopy(valueSet, 0, results, 0, valueSet.length);
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getProjectProgramTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return valueSet;
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType localSet[] = null;
        // On the first call the map is created and no lookup is made.
        if(localeSets == null)
            localeSets = new Hashtable();
        else
            localSet = (EnumeratedType[])localeSets.get(locale);
        // A locale seen for the first time has its set built now and cached for later calls.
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
        // Looks up the single-int factory by name and builds the set for the locale, with null
        // giving the base set.
        return instantiateSet(ProjectProgramType.class.getMethod("newProjectProgramType", acons), "wt.projmgmt.admin.projectProgramTypeRB", locale);
    }

}
