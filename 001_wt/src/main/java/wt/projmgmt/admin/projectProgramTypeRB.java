/*
 * Lists the nine choices of the project/program type as a resource bundle. Each choice is a group
 * of keys sharing one prefix: prefix.value holds the internal value, prefix.display the text
 * shown, prefix.order its place in the list, and prefix.defaultValue marks a default. Each
 * constant holds a key, and the RBEntry annotation above it holds the text that key looks up.
 */
package wt.projmgmt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectProgramType: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.admin.projectProgramTypeRB")
public class projectProgramTypeRB extends WTListResourceBundle {

    /**
     * Value and display read the same here, but they are separate keys, so the display text can be
     * changed without touching the internal value text.
     */
    @RBEntry("Selected")
    public static final String SELECTED_VALUE = "Selected.value";

    @RBEntry("Selected")
    public static final String SELECTED_DISPLAY = "Selected.display";

    /**
     * The nine order values run from 10 to 90 in steps of ten, following the order of the
     * declarations here; a new choice needs an order value that fits where it should appear.
     */
    @RBEntry("10")
    public static final String SELECTED_ORDER = "Selected.order";

    /**
     * Only this choice carries a defaultValue key, so Selected is the one choice marked as the
     * default; the other choices have no default entry at all.
     */
    @RBEntry("true")
    public static final String SELECTED_DEFAULT = "Selected.defaultValue";

    /**
     * Each value text is the key prefix with no spaces, such as ProjectsMemberOf, and its display
     * text spells the same words apart, as Projects Member Of.
     */
    @RBEntry("ProjectsMemberOf")
    public static final String PROJECTS_MEMBER_OF_VALUE = "ProjectsMemberOf.value";

    @RBEntry("Projects Member Of")
    public static final String PROJECTS_MEMBER_OF_DISPLAY = "ProjectsMemberOf.display";

    @RBEntry("20")
    public static final String PROJECTS_MEMBER_OF_ORDER = "ProjectsMemberOf.order";

    @RBEntry("ProjectsIOwn")
    public static final String PROJECTS_IOWN_VALUE = "ProjectsIOwn.value";

    @RBEntry("Projects I Own")
    public static final String PROJECTS_IOWN_DISPLAY = "ProjectsIOwn.display";

    @RBEntry("30")
    public static final String PROJECTS_IOWN_ORDER = "ProjectsIOwn.order";

    @RBEntry("ProjectsCreated")
    public static final String PROJECTS_CREATED_VALUE = "ProjectsCreated.value";

    @RBEntry("Projects Created")
    public static final String PROJECTS_CREATED_DISPLAY = "ProjectsCreated.display";

    @RBEntry("40")
    public static final String PROJECTS_CREATED_ORDER = "ProjectsCreated.order";

    @RBEntry("ProjectsAccessTo")
    public static final String PROJECTS_ACCESS_TO_VALUE = "ProjectsAccessTo.value";

    @RBEntry("Projects Access To")
    public static final String PROJECTS_ACCESS_TO_DISPLAY = "ProjectsAccessTo.display";

    @RBEntry("50")
    public static final String PROJECTS_ACCESS_TO_ORDER = "ProjectsAccessTo.order";

    @RBEntry("ProgramsMemberOf")
    public static final String PROGRAMS_MEMBER_OF_VALUE = "ProgramsMemberOf.value";

    @RBEntry("Programs Member Of")
    public static final String PROGRAMS_MEMBER_OF_DISPLAY = "ProgramsMemberOf.display";

    @RBEntry("60")
    public static final String PROGRAMS_MEMBER_OF_ORDER = "ProgramsMemberOf.order";

    @RBEntry("ProgramsIOwn")
    public static final String PROGRAMS_IOWN_VALUE = "ProgramsIOwn.value";

    @RBEntry("Programs I Own")
    public static final String PROGRAMS_IOWN_DISPLAY = "ProgramsIOwn.display";

    @RBEntry("70")
    public static final String PROGRAMS_IOWN_ORDER = "ProgramsIOwn.order";

    @RBEntry("ProgramsCreated")
    public static final String PROGRAMS_CREATED_VALUE = "ProgramsCreated.value";

    @RBEntry("Programs Created")
    public static final String PROGRAMS_CREATED_DISPLAY = "ProgramsCreated.display";

    @RBEntry("80")
    public static final String PROGRAMS_CREATED_ORDER = "ProgramsCreated.order";

    @RBEntry("ProgramsAccessTo")
    public static final String PROGRAMS_ACCESS_TO_VALUE = "ProgramsAccessTo.value";

    @RBEntry("Programs Access To")
    public static final String PROGRAMS_ACCESS_TO_DISPLAY = "ProgramsAccessTo.display";

    @RBEntry("90")
    public static final String PROGRAMS_ACCESS_TO_ORDER = "ProgramsAccessTo.order";
}
