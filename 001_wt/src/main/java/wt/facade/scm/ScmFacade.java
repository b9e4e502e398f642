package wt.facade.scm;

import wt.content.ApplicationData;

/**
 * Stand-in for the facade to a software configuration management (SCM) system. No SCM system is
 * attached to this server (its integration module is not installed), so no content comes from
 * one: nothing is SCM data, and the path shown for a file is the one it was uploaded from.
 */
public class ScmFacade {

    private static final ScmFacade INSTANCE = new ScmFacade();

    /**
     * Protected so that a subclass can take the place of this class.
     */
    protected ScmFacade() {
    }

    public static ScmFacade getInstance() {
        return INSTANCE;
    }

    /** Whether the content is held in an SCM system: never, without one attached. */
    public boolean isScmData(ApplicationData data) {
        return false;
    }

    /** The path shown for the content: the path it was uploaded from. */
    public String getDisplayPath(ApplicationData data) {
        // A null data throws NullPointerException.
        return data.getUploadedFromPath();
    }
}
