package wt.queue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

import wt.pom.TwoPhaseCommitOperation;

/**
 * Connections kept apart from the pooled ones, used to hold database locks on queue locks for as
 * long as a queue holds them. A released connection is kept for reuse unless it failed.
 */
class LockDBConnectionPool {

	private static final ConcurrentLinkedQueue<Connection> idle = new ConcurrentLinkedQueue<Connection>();

	static Connection getConnection() throws SQLException {
		Connection conn;
		// Closed idle connections are dropped while polling. A new unpooled connection is opened
		// only when no open one is left.
		while ((conn = idle.poll()) != null) {
			if (!conn.isClosed()) {
				return conn;
			}
		}
		return TwoPhaseCommitOperation.getUnpooledConnectionToWindchillDB();
	}

	static void releaseConnection(Connection conn, boolean failure) {
		if (conn == null) {
			return;
		}
		if (failure) {
			try {
				conn.close();
			} catch (SQLException e) {
				// the connection is dropped either way
			}
		} else {
			// A connection that did not fail goes back unchecked. getConnection later skips it if
			// it has closed in the meantime.
			idle.offer(conn);
		}
	}
}
