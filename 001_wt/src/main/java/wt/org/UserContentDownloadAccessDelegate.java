/*
 * Decides whether the session user may download a piece of content. When the first holder is a
 * WTUser and is also the container, only secondary-role content is allowed, treated as the profile
 * picture. That content is checked for READ on the user, and a denial is logged as not authorized.
 * Primary or null content on a user is refused. Any other access-controlled holder goes through
 * the inherited download check, and all other holders are refused.
 */
package wt.org;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessDelegate;
import wt.content.ContentHolder;
import wt.content.ContentRoleType;
import wt.log4j.LogR;
import wt.session.SessionMgr;
import wt.util.WTException;

public class UserContentDownloadAccessDelegate extends ContentDownloadAccessDelegate {

	private static final Logger logger;
	
	/**
	 * A failure to get the logger becomes ExceptionInInitializerError, so the class fails to load.
	 */
	static
	{
		try
		{
			logger = LogR.getLogger(UserContentDownloadAccessDelegate.class.getName());
		}
		catch(Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}
	
	public boolean hasAccess(ApplicationData data, ContentHolder[] paContentHolders, ContentHolder container) throws WTException
	{
		logger.trace("ENTER -> UserContentDownloadAccessDelegate.hasAccess");
		boolean accessGranted = false;
		
		// Reads index 0 without a length check, so paContentHolders must be non-empty.
		if(paContentHolders[0] instanceof WTUser && paContentHolders[0].equals(container) )
		{
			logger.debug("Determined that the contentholder is a user");
			
			if( data != null && ContentRoleType.SECONDARY.equals(data.getRole()) )
			{	
				logger.debug("Determined that this content must be a user's profile picture");
				accessGranted = AccessControlHelper.manager.hasAccess( container, AccessPermission.READ );
				// A denial is recorded against the session principal for READ, and false is still
				// returned.
				if( !accessGranted )
				{	
						logger.debug("Determined that session user does not have access to this user <" + ((WTUser)container).toString() + ">");
						AccessControlServerHelper.manager.logNotAuthorized( (AccessControlled)container, SessionMgr.getPrincipal(), 
								AccessPermission.READ);
				}
			}
		}
		else if(paContentHolders[0] instanceof AccessControlled)
		{
			logger.debug("Determined that this content is NOT a user's profile picture - therefore delegating to default implementation");
			accessGranted = hasDownloadAccess((AccessControlled) container, data);
		}
		
		logger.trace("Returning result <" + accessGranted + ">");
		logger.trace("EXIT  <- UserContentDownloadAccessDelegate.hasAccess");

		return accessGranted;
	}
}
