/*
 * Resource bundle of wt.auth messages: each constant is a message key, and its RBEntry holds the
 * English text.
 */
package wt.auth;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.auth.authResource")
public final class authResource extends WTListResourceBundle {

    @RBEntry("You are not authorized as a system administrator.")
    public static final String NOT_ADMINISTRATOR = "4";
}
