package wt.inf.container;

import java.io.IOException;

import wt.pds.AccessControllerAdapter;
import wt.util.WTProperties;

/**
 * The access controller that keeps searches within the session user's organization, when the
 * site restricts data to organizations ("wt.inf.container.onDemand").
 */
public class RestrictToOrgAccessController extends AccessControllerAdapter {

    /** Whether local searches are restricted to the user's organization. */
    public static final boolean WOD_LOCAL_SEARCH_RESTRICT;

    static {
        try {
            // Read once, when the class loads, and false when unset, so a change takes a restart.
            // A failed read fails the class initialisation, and the class then cannot be used.
            WOD_LOCAL_SEARCH_RESTRICT = WTProperties.getLocalProperties().getProperty("wt.inf.container.onDemand", false);
        }
        catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public RestrictToOrgAccessController() {
    }
}
