package wt.clients.homepage;

import wt.httpgw.URLFactory;
import wt.util.WTException;

/**
 * The home page of the web application and the URLs of its pages.
 */
public class WindchillHome
{
	/** The page of the home page of the web application, relative to the code base. */
	public static final String HOME_PAGE = "app/";

	/** The absolute URL of a page given relative to the code base. */
	public static String getPageAsURL(String page) throws WTException
	{
		// The page is resolved against the code base by URLFactory; the external form is the full
		// address as a string.
		return new URLFactory().getURL(page).toExternalForm();
	}

	/** The absolute URL of the home page. */
	public static String getHomeURL() throws WTException
	{
		return getPageAsURL(HOME_PAGE);
	}
}
