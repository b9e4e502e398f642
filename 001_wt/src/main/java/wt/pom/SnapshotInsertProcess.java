/*
 * Writes the rows of a result snapshot, a Vector of Object[] rows, to paging storage in chunks
 * through pds.insertPageResults, then stores the resulting total count on the PagingSession.
 * insertTo writes the first rows synchronously and records where it stopped in offset; run, as a
 * Runnable, writes the rest inside its own MethodContext, refreshes and updates the session, and
 * on failure saves a negative total count. insert does the same tail work from a caller-supplied
 * offset on the caller's connection.
 */
package wt.pom;

import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.PagingSession;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.PDSIfc;
import wt.util.WTException;

public class SnapshotInsertProcess implements Runnable {
	private static final String RESOURCE = "wt.pom.pomResource";

	private static final String CLASSNAME = wt.pom.SnapshotInsertProcess.class
			.getName();

	private static final Logger LOGGER = LogR.getLogger("wt.pom.paging");

	private PagingSession pagingSession;

	private Vector vector;

	private PDSIfc pds;

	private int index;

	/**
	 * Holds the return of the latest insertPageResults call; written to the session after all
	 * chunks.
	 */
	private int totalCount = 0;

	/**
	 * First row not yet written; set by insertTo and read by run.
	 */
	private int offset = 0;

	private static final int CHUNK_SIZE = DBProperties.PAGE_INSERT_CHUNKSIZE;

	public SnapshotInsertProcess(PagingSession pagingSession, Vector vector, int index, PDSIfc pds) throws WTException
	{
		this.pagingSession = pagingSession;
		this.vector = vector;
		this.index = index;
		this.pds = pds;
	}

	@Override
	public void run()
	{
		MethodContext mContext = null;
		try {
			// If getContext fails mContext stays null, so the outer finally checks before
			// unregistering.
			mContext = MethodContext.getContext();

			WTConnection wtconnection = null;
			try {
				wtconnection = (WTConnection)mContext.getConnection();
				Transaction transaction = new Transaction();

				try {
					transaction.start();
					if (offset < vector.size()) {
						insertPageResult(offset, vector.size() - offset, wtconnection);
					}

					PersistentObjectManager pManager = PersistentObjectManager.getPom();

					pManager.refresh(pagingSession, true, true);

					pagingSession.setTotalCount(totalCount);
					pManager.update(pagingSession, false);

					transaction.commit();
					transaction = null;
				} catch (ObjectNotPersistentException exception) {
					LOGGER.warn(exception);
				} finally {
					if (transaction != null)
						transaction.rollback();
				}
			} catch (WTException wterr) {
				// WTException and other exceptions store -28 and -29, keeping the two kinds of
				// failure apart; the inner finally has already rolled back.
				pagingSession.setTotalCount(-new Integer("28").intValue());
				LOGGER.warn(wterr);
			} catch (Exception exception) {
				pagingSession.setTotalCount(-new Integer("29").intValue());
				LOGGER.warn(exception);
			} finally {
				// a negative total count records the failure on the paging session
				if (pagingSession.getTotalCount() < 0) {
					Transaction transaction = new Transaction();
					try {
						transaction.start();
						pds.update(wtconnection, pagingSession, false);

						transaction.commit();
						transaction = null;
					} catch (ObjectNotPersistentException exception) {
						LOGGER.warn(exception);
					} catch (PersistenceException exception) {
						LOGGER.warn(exception);
					} finally {
						if (transaction != null)
							transaction.rollback();
					}
				}
				// The connection is freed whether or not the insert succeeded.
				mContext.freeConnection();
			}
		} finally {
			if (mContext != null) {
				mContext.unregister();
			}
		}
	}

	public void insertTo(int endIndex, WTConnection connection) throws WTException
	{
		// With nothing to write or no connection, offset stays 0 so run later writes every row.
		if (endIndex <= 0 || connection==null) {
			return;
		}
		insertPageResult(0, endIndex, connection);
		offset = endIndex;
	}

	/**
	 * The parameter hides the offset field, which is neither read nor changed here.
	 */
	public void insert(int offset, WTConnection connection) throws WTException
	{
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			if (offset < vector.size()) {
				insertPageResult(offset, vector.size() - offset, connection);
			}
			pagingSession.setTotalCount(totalCount);
			PersistentObjectManager.getPom().update(pagingSession, false);
			transaction.commit();
			transaction = null;
		} catch (ObjectNotPersistentException e) {
			return;
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
	}

	private int insertPageResult(int offset, int length, WTConnection connection) throws WTException
	{
		// The chunk inserts run in one transaction that the finally rolls back unless commit is
		// reached.
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			int chunkEnd = -1;
			boolean last = false;
			int j = offset;
			// The field count comes from the first row to write, so the range must not be empty;
			// the index value sits in the second-to-last field.
			int rsFieldCount = ((Object[])vector.get(offset)).length;
			do {
				// The strict bound keeps row j + CHUNK_SIZE + 1 inside the range. With offset 0,
				// length 250, CHUNK_SIZE 100 and no index adjustment, chunks end at 100 and 200,
				// then the last at 250.
				if (j + CHUNK_SIZE < offset + length - 1) {
					// move the chunk end back so rows with the same index value stay in one chunk
					if (index>=0) {
						Integer index1 = (Integer)((Object[])vector.get(j + CHUNK_SIZE))[rsFieldCount - 2];
						Integer index2 = (Integer)((Object[])vector.get(j + CHUNK_SIZE + 1))[rsFieldCount - 2];
						if (index1.intValue()==index2.intValue()) {
							// With CHUNK_SIZE 100 and j 0, if rows 98 to 101 share one index value
							// and row 97 differs, k runs to 2 and chunkEnd becomes 98, so the next
							// chunk starts at row 98.
							int k = 0;
							boolean found = false;
							// Steps back until the index value changes. If one group fills the whole
							// chunk, the chunk is cut at its full size.
							while (!found && k < CHUNK_SIZE) {
								Integer index3 = (Integer)((Object[])vector.get(j + CHUNK_SIZE - k))[rsFieldCount - 2];
								Integer index4 = (Integer)((Object[])vector.get(j + CHUNK_SIZE - k - 1))[rsFieldCount - 2];
								if (index3.intValue()!=index4.intValue()) {
									chunkEnd = j + CHUNK_SIZE - k;
									found = true;
								} else {
									k++;
								}
							}
							if (!found) {
								chunkEnd = j + CHUNK_SIZE;
							}
						} else {
							chunkEnd = j + CHUNK_SIZE;
						}
					} else {
						chunkEnd = j + CHUNK_SIZE;
					}
				} else {
					chunkEnd = offset + length;
					last = true;
				}

				// totalCount is overwritten on each chunk, so the last call's return is what
				// callers store.
				totalCount = pds.insertPageResults(connection, j, chunkEnd, pagingSession.getSessionId(), vector, index);
				j = chunkEnd;
			} while (!last);
			transaction.commit();
			transaction = null;
		} finally {
			if (transaction != null)
				transaction.rollback();
		}
		return totalCount;
	}
}
