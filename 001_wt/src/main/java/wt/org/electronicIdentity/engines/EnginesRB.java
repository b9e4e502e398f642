/*
 * Localized messages that signature engines look up by key.
 */
package wt.org.electronicIdentity.engines;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the signature engines.
 */
@RBUUID("wt.org.electronicIdentity.engines.EnginesRB")
public class EnginesRB extends WTListResourceBundle {

    /**
     * Looked up by the value "2", which must stay unique in this bundle.
     */
    @RBEntry("The signature is not valid: the user who signed is not the user of this session.")
    public static final String USER_MISMATCH = "2";
}
