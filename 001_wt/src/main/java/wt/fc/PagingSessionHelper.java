package wt.fc;

import wt.pom.PersistentObjectManager;
import wt.util.WTException;

/**
 * Reads the state of stored paging sessions.
 */
public class PagingSessionHelper {

   /**
    * @return the row count stored for the session (0 while still counting), or -1 if the
    * session no longer exists
    */
   public static int getTotalCount(long sessionId) throws WTException {
      PagingSession session = (PagingSession) PersistentObjectManager.getPom().query(new ObjectIdentifier(PagingSession.class, sessionId));
      return session == null ? -1 : session.getTotalCount();
   }
}
