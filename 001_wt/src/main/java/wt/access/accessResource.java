/*
 * Localized messages of the access control package: each constant is a bundle key whose default
 * English text is given by its RBEntry annotation.
 */
package wt.access;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the access control package.
 */
@RBUUID("wt.access.accessResource")
public class accessResource extends WTListResourceBundle {

    @RBEntry("Secured Information")
    public static final String SECURED_INFORMATION = "18";

    @RBEntry("You are not authorized to perform this operation.")
    public static final String NOT_AUTHORIZED = "19";
}
