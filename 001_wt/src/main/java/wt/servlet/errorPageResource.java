package wt.servlet;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Texts of the error page's mail to the administrators.
 */
@RBUUID("wt.servlet.errorPageResource")
public final class errorPageResource extends WTListResourceBundle
{
	/**
	 * Entries are looked up by key, so the keys "9" and "10" must stay as they are. {0} is filled
	 * by the caller.
	 */
	@RBEntry("Server error {0}")
	public static final String MAIL_SUBJECT = "9";
	@RBEntry("The server reported an error. Its log events: {0}")
	public static final String MAIL_BODY = "10";
}
