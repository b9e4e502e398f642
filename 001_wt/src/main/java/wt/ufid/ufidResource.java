package wt.ufid;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the federation identifiers (wt.ufid). Most report data that break the rule that
 * an object, an id or a repository is recorded once.
 */
@RBUUID("wt.ufid.ufidResource")
public class ufidResource extends WTListResourceBundle {

    /**
     * The constant's value is the bundle key, and there is no key "3". Changing a value breaks
     * every lookup by that key, including in localized bundles.
     */
    @RBEntry("More than one local repository is recorded.")
    public static final String SEVERAL_LOCAL_REPOSITORIES = "0";

    /**
     * {0} identifies the object.
     */
    @RBEntry("More than one owning repository is recorded for {0}.")
    public static final String SEVERAL_OWNERS = "1";

    /**
     * {0} is the guid of the repository.
     */
    @RBEntry("More than one repository with the guid {0} is recorded.")
    public static final String SEVERAL_REPOSITORIES = "2";

    /**
     * {0} identifies the object.
     */
    @RBEntry("More than one object corresponds to the federation identifier of {0}.")
    public static final String SEVERAL_CORRESPONDING_OBJECTS = "4";

    /**
     * {0} is the remote object id.
     */
    @RBEntry("The remote object id {0} is recorded more than once.")
    public static final String DUPLICATE_REMOTE_ID = "5";

    /**
     * {0} identifies the object.
     */
    @RBEntry("The owning repository of {0} cannot be changed.")
    public static final String OWNER_NOT_CHANGED = "6";

    /**
     * {0} identifies the object.
     */
    @RBEntry("{0} is already owned by another repository.")
    public static final String OWNED_ELSEWHERE = "7";

    /**
     * Takes no argument, unlike the entries that name an object.
     */
    @RBEntry("The owning repository of an iteration is recorded on its master.")
    public static final String ITERATION_NOT_OWNED = "8";

    /**
     * {0} identifies the object.
     */
    @RBEntry("The federation identifier of {0} names another owning repository.")
    public static final String OWNER_MISMATCH = "9";

    /**
     * Entries 10 to 13 take no argument and report counts that do not match.
     */
    @RBEntry("Not every object has a federation identifier.")
    public static final String MISSING_UFIDS = "10";

    @RBEntry("No owner is recorded for the objects.")
    public static final String NO_OWNERS = "11";

    @RBEntry("More owners are recorded than there are objects.")
    public static final String TOO_MANY_OWNERS = "12";

    @RBEntry("More remote object records are found than objects deleted.")
    public static final String TOO_MANY_REMOTE_RECORDS = "13";

    /**
     * {0} is the class of the object, {1} its identity.
     */
    @RBEntry("The federation data of {0} {1} are corrupted.")
    public static final String UFID_DATA_CORRUPTED = "UFID_DATA_CORRUPTED";

    /**
     * The argument-free form of UFID_DATA_CORRUPTED. Here and above, the key equals the constant
     * name.
     */
    @RBEntry("The federation data are corrupted.")
    public static final String UFID_DATA_CORRUPTED_GENERIC = "UFID_DATA_CORRUPTED_GENERIC";
}
