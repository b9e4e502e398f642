package wt.folder;

/**
 * The folder service implementation's keys: the markers other services put in the method or
 * transaction context to tell the folder service how to treat the objects of the current
 * operation.
 */
public class StandardFolderService {

    /** Method context key: a manager deletes the objects, so the folder access check is overridden. */
    public static final String OVERRIDE_ACCESS_FOR_MANAGER_DELETE = StandardFolderService.class.getName() + ".overrideAccessForManagerDelete";

    /** Transaction key: the set of iterations whose folder links are cleaned up without access checks. */
    public static final String OVERRIDE_ACCESS_FOR_CLEANUP_LINK = StandardFolderService.class.getName() + ".overrideAccessForCleanupLink";

    /** Transaction key: the set of objects being checked in for the first time. */
    public static final String FIRST_TIME_CHECKIN_KEY = StandardFolderService.class.getName() + ".firstTimeCheckin";
}
