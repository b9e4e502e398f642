package wt.fc;

import wt.query.PagingSessionSpec;

/**
 * One page of a paged query: its rows, the paging session the full result is kept in, the spec
 * that fetches further pages, and the size of the page's groups.
 */
public class PagingQueryResult extends QueryResult {

   static final long serialVersionUID = 1;

   private final PagingSession pagingSession;
   private final PagingSessionSpec pagingSpec;
   /**
    * Only held and returned here; it is null from the two-argument constructor.
    */
   private final Object fetchInfo;
   /**
    * The constructors do not set this, so it stays 0 until setGroupSize is called.
    */
   private int groupSize;

   public PagingQueryResult(PagingSession pagingSession, PagingSessionSpec pagingSpec) {
      this(pagingSession, pagingSpec, null);
   }

   public PagingQueryResult(PagingSession pagingSession, PagingSessionSpec pagingSpec, Object fetchInfo) {
      this.pagingSession = pagingSession;
      this.pagingSpec = pagingSpec;
      this.fetchInfo = fetchInfo;
   }

   public PagingSession getPagingSession() {
      return pagingSession;
   }

   public PagingSessionSpec getPagingSpec() {
      return pagingSpec;
   }

   public Object getFetchInfo() {
      return fetchInfo;
   }

   public int getGroupSize() {
      return groupSize;
   }

   public void setGroupSize(int groupSize) {
      this.groupSize = groupSize;
   }

   /** The number of rows of the whole result, as counted in the paging session. */
   public int getTotalSize() {
      // A stored session's count comes first. Without one, the spec's total is used when it is
      // known (not negative); otherwise only the rows of this page are counted.
      if (pagingSession != null)
         return pagingSession.getTotalCount();
      return (pagingSpec != null && pagingSpec.getTotalSize() >= 0) ? pagingSpec.getTotalSize() : size();
   }

   /** The id of the paging session that holds the whole result, or -1 if there is none. */
   public long getSessionId() {
      // Same order as getTotalSize: the stored session, then the spec's id.
      if (pagingSession != null)
         return pagingSession.getSessionId();
      return (pagingSpec != null) ? pagingSpec.getSessionId() : -1;
   }
}
