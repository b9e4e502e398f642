/*
 * Decides whether markup content may be downloaded. hasAccess finds the holder that equals the
 * guardian and checks it; thumbnails skip the download permission check. A markup that passes is
 * then tied to read access on its viewable and, when that viewable is a Representation, to access
 * on the represented object.
 */
package wt.viewmarkup;

import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.representation.Representation;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.wvs.WVSContentDownloadAccessDelegate;
import wt.wvs.WVSLogger;

public class WTMarkUpContentDownloadAccessDelegate extends WVSContentDownloadAccessDelegate
{
  private static final WVSLogger logger = WVSLogger.getLogger(WTMarkUpContentDownloadAccessDelegate.class, "wt.wvs.content");

  public boolean hasAccess(ApplicationData data, ContentHolder[] holders, ContentHolder guardian)
    throws WTException
  {
    boolean allowed = false;
    // Only the first holder is type-checked, and an empty array fails here with an index
    // exception.
    if (!(holders[0] instanceof MarkUp)) {
      throw new IllegalArgumentException("Error: Inappropriate call to WTMarkUpContentDownloadAccessDelegate ");
    }
    // This delegate refuses every request whose guardian is a Viewable.
    if ((guardian instanceof Viewable)) {
      return allowed;
    }
    // When no holder equals the guardian, access is denied.
    for (int i = 0; i < holders.length; i++) {
      ContentHolder holder = holders[i];
      if (guardian.equals(holder)) {
        logger.debug(new StringBuilder().append("guardian matches targetObject - perform access check on ").append(holder).toString());
        return hasAccess((MarkUp)holder, data);
      }
    }
    return allowed;
  }

  private boolean hasAccess(MarkUp markUp, ApplicationData data)
    throws WTException
  {
    boolean allowed = false;
    if (isThumbnail(data)) {
      allowed = true;
      if (logger.isDebugEnabled()) {
        logger.debug(new StringBuilder().append("ApplicationData ").append(data.getPersistInfo().getObjectIdentifier().toString()).append(" is a thumbnail. Skipping download check for ").append(data.getFileName()).toString());
      }
    }
    else
    {
      allowed = hasDownloadAccess((AccessControlled)markUp);
    }
    if (allowed) {
      Viewable viewable = null;
      try {
        // If the viewable cannot be fetched under normal access enforcement, the download is
        // denied as a lack of read access to it.
        viewable = ViewMarkUpHelper.service.getViewable(markUp);
      }
      catch (WTException e) {
        allowed = false;
        // Look the viewable up without access checks so the denied read can be logged
        boolean wasEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
          viewable = ViewMarkUpHelper.service.getViewable(markUp);
        } catch (WTException e1) {
          // Logged with the first exception. The viewable stays null, so no not-authorized entry
          // is recorded.
          logger.error(new StringBuilder().append("No viewable exists for given markup: ").append(markUp).toString(), e);
        } finally {
          // Restores the caller's enforcement setting even when the second lookup throws.
          SessionServerHelper.manager.setAccessEnforced(wasEnforced);
        }
        if (viewable != null) {
          AccessControlServerHelper.manager.logNotAuthorized((AccessControlled)viewable, SessionMgr.getPrincipal(), AccessPermission.READ); }
      }
      // A Representation also needs its represented object to be accessible; other viewables rely
      // only on the markup check.
      if ((allowed) && 
        (viewable != null) && ((viewable instanceof Representation)))
        allowed = isAccessible(((Representation)viewable).getRepresentableReference());
    }
    return allowed;
  }
}
