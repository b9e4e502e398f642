package wt.fc;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import wt.pom.PersistentObjectManager;
import wt.query.PagingSessionSpec;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Reads the state of stored paging sessions.
 */
public class PagingSessionHelper {

   /**
    * The rows of the paging sessions opened by openPagingSession, by session id. They are kept
    * in this VM (the method server) until the session is closed.
    */
   private static final Map<Long, Vector> SESSIONS = new ConcurrentHashMap<Long, Vector>();
   /**
    * Ids come from a counter in this VM, not from the datastore. They start at 1 and start over
    * when the VM restarts.
    */
   private static final AtomicLong LAST_SESSION_ID = new AtomicLong();

   /**
    * Runs the query, keeps its rows in a new paging session and returns the page of range rows
    * from offset, which tells the session id and the total row count.
    */
   public static PagingQueryResult openPagingSession(int offset, int range, QuerySpec querySpec) throws WTException {
      return openPagingSession(offset, range, (wt.pds.StatementSpec) querySpec);
   }

   /** As openPagingSession(offset, range, querySpec), for any statement (such as a compound query). */
   public static PagingQueryResult openPagingSession(int offset, int range, wt.pds.StatementSpec querySpec) throws WTException {
      // The whole result is read here and kept in memory, not just the first page.
      QueryResult all = PersistenceHelper.manager.find(querySpec);
      Vector rows = new Vector();
      while (all.hasMoreElements()) {
         Object row = all.nextElement();
         rows.addElement(row instanceof Object[] ? row : new Object[] { row }); // callers read each paged row as Object[]
      }
      // incrementAndGet gives each concurrent caller a different id.
      long sessionId = LAST_SESSION_ID.incrementAndGet();
      // The rows stay until closePagingSession removes them, since nothing else takes them out.
      SESSIONS.put(sessionId, rows);
      return page(sessionId, rows, offset, range);
   }

   /**
    * As openPagingSession(offset, range, querySpec). The fetch size and the flag tune how a
    * database-backed session caches its rows; the sessions of this VM keep all rows, so they
    * change nothing here.
    */
   public static PagingQueryResult openPagingSession(int offset, int range, QuerySpec querySpec, int fetchSize, boolean flag) throws WTException {
      return openPagingSession(offset, range, querySpec);
   }

   /**
    * Returns the page of range rows from offset of an open paging session.
    */
   public static PagingQueryResult fetchPagingSession(int offset, int range, long sessionId) throws WTException {
      Vector rows = SESSIONS.get(sessionId);
      // An unknown or closed id throws rather than returning an empty page.
      if (rows == null)
         throw new WTException("Paging session " + sessionId + " does not exist");
      return page(sessionId, rows, offset, range);
   }

   /**
    * Keeps the paging session open longer. The sessions of this VM stay until they are closed,
    * so this only checks that the session is still there.
    */
   public static void extendTimeout(long sessionId) throws WTException {
      if (!SESSIONS.containsKey(sessionId))
         throw new WTException("Paging session " + sessionId + " does not exist");
   }

   /** Drops the rows of the paging session. */
   public static void closePagingSession(long sessionId) throws WTException {
      // Removing an id that is not there does nothing.
      SESSIONS.remove(sessionId);
   }

   private static PagingQueryResult page(long sessionId, Vector rows, int offset, int range) throws WTException {
      PagingSessionSpec spec;
      try {
         // The spec carries the session id and row count, so the result's getSessionId and
         // getTotalSize work without a stored PagingSession.
         spec = new PagingSessionSpec(null, sessionId, rows.size());
      }
      catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
      PagingQueryResult result = new PagingQueryResult(null, spec);
      ObjectVectorIfc page = result.getObjectVectorIfc();
      // A negative offset starts at row 0 but still ends at offset + range. Example: 25 rows,
      // offset 20, range 10 give rows 20 to 24; offset -2, range 5 give rows 0 to 2.
      for (int i = Math.max(offset, 0); i < rows.size() && i < offset + range; i++)
         page.addElement(rows.elementAt(i));
      return result;
   }

   /**
    * @return the row count stored for the session (0 while still counting), or -1 if the
    * session no longer exists
    */
   public static int getTotalCount(long sessionId) throws WTException {
      // Sessions of this VM answer with their row count at once.
      Vector rows = SESSIONS.get(sessionId);
      if (rows != null)
         return rows.size();
      // Otherwise the stored PagingSession is read, and a missing one gives -1.
      PagingSession session = (PagingSession) PersistentObjectManager.getPom().query(new ObjectIdentifier(PagingSession.class, sessionId));
      return session == null ? -1 : session.getTotalCount();
   }
}
