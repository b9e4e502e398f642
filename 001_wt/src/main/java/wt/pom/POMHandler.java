package wt.pom;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.jmx.ConnectionPoolMonitor;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.pds.SQLDatabasePds;
import wt.util.TraceTimingHelper;
import wt.util.WrappedSocket;

/**
 * PersistentObjectManager handler, used to obtain the POM and pooled data
 * store connections.
 * <p>
 * The handler routines are designed for internal system purposes only and
 * should not be used by application code.
 * 
 * @see PersistentObjectManager
 */
public class POMHandler implements POMHandlerIfc, Runnable {
	
	/**
	 * Operation name passed to TraceTimingHelper so begin and end entries of getConnection pair
	 * up.
	 */
	public static final String GET_CONNECTION = "getConnection";
	public static final String CLASSNAME = POMHandler.class.getName();
	
	private static final Logger LOGGER = LogR.getLogger("wt.pom.connection");
	
    /**
     * Holds idle connections only; its capacity is MAX_DB_CONNECTIONS, so a pooled connection
     * always has a free slot when it is returned.
     */
    private final ConnectionPool connectionPool =
    		new ConnectionPool(DBProperties.MAX_DB_CONNECTIONS);
    
    private PersistentObjectManager pom;
    
    /**
     * Counts pooled connections, idle or in use, including ones reserved but not yet opened.
     * Guarded by connectionPool.
     */
    private int totalConnections;
    /**
     * Counts connections handed out beyond MAX_DB_CONNECTIONS, bounded by
     * DB_CONNECTION_HARD_LIMIT. Guarded by connectionPool.
     */
    private int unpooledConnectionCount;
    /**
     * Volatile so the unsynchronized first check in getConnection sees initialization finished by
     * another thread.
     */
    private volatile boolean inited;
    
    /** Time of last reset event--e.g. failover */
    private static volatile long dbResetTime = System.currentTimeMillis();
    
    /**
     * Seconds passed to Connection.isValid.
     */
    private static final int IS_VALID_TIMEOUT = 5;
    
    
    /**
     * Return the PersistentObjectManagerIfc.
     */
    @Override
	public synchronized POMIfc getPom() throws POMInitException {
		// Created lazily under the handler's lock, so only one instance is ever built.
		if(pom == null) {
			pom = new PersistentObjectManager();
		}
        return pom;
    }
    
    /**
     * Get an open connection to the data store.
     * <P>
     * <B>Note:</B><BR>
     * This method is used by internal system routines only and should not be
     * used by application programs.
     *
     * @return A WTConnection to the RDBMS.
     */
	@Override
	public WTConnection getConnection() throws PersistenceException {
		if(SQLDatabasePds.isShutDown()) {
			throw new ConnectionException();
		}
		if(DBProperties.TRACE_TIMING_ENABLED) {
			TraceTimingHelper.addBeginEntry(CLASSNAME, GET_CONNECTION, null);
		}
		boolean debugEnabled = LOGGER.isInfoEnabled();
		// Double-checked initialization: inited is set only after the minimum connections exist,
		// so later callers skip the lock.
		if(!inited) {
			synchronized(this) {
				if(!inited) {
					// First access: need to create pom object
					getPom();
					synchronized(connectionPool) {
						// Also create initial connections
						int minConnections = DBProperties.MIN_DB_CONNECTIONS;
						// MIN above MAX is capped, otherwise the pool's add would throw once full.
						if (minConnections > DBProperties.MAX_DB_CONNECTIONS) {
							minConnections = DBProperties.MAX_DB_CONNECTIONS;
						}
						// pom.connect() failing here leaves inited false, so the next call retries
						// from the current count.
						while (totalConnections < minConnections) {
							connectionPool.add(pom.connect());
                            ++totalConnections;
						}
						if (debugEnabled) {
                            LOGGER.info(
                            		"getConnection() available: total=" +
                            		totalConnections);
						}
					}
					inited = true;
					// The monitor thread is started once, and only when a closer threshold or idle
					// timeout is configured.
					if(DBProperties.CONN_CLOSER_THRESHOLD > 0 
							|| DBProperties.CONN_CLOSER_IDLE_TIMEOUT > 0) {
						Thread t = new Thread(this, "DB Connection Monitor");
						t.setDaemon(true);
						t.start();
					}
				}
			}
		}
		
		// Record which counter this call holds a connection against so it can be rolled back if
		// opening the connection fails.
		boolean ownsPooled = false;
		boolean ownsUnpooled = false;
		WTConnection conn = null;
		WTConnectionSource cnnSrc;
		// Only the pool pick and the counter reservation happen under the lock; the actual connect
		// runs outside it in cnnSrc.getConnection().
		synchronized(connectionPool) {
			while (true) {
				// poll takes the most recently returned connection, leaving older ones at the head
				// for the idle and trim logic.
				cnnSrc = WTConnectionWrapper.wrap(connectionPool.poll());
				if(cnnSrc == null) {
					// Below the pool maximum: reserve a slot now and open lazily so the database
					// call does not hold the lock.
					if (totalConnections < DBProperties.MAX_DB_CONNECTIONS) {
						cnnSrc = new LazyConnectionSource(pom);
						if(debugEnabled) {
                            LOGGER.info(
                            		"getConnection() new: total=" +
                            		totalConnections);
						}
						++totalConnections;
                        ownsPooled = true;
                    } else if (unpooledConnectionCount <
							   DBProperties.DB_CONNECTION_HARD_LIMIT) {
						try {
							connectionPool.wait(
								DBProperties.DB_CONNECTION_SOFT_LIMIT_WAIT_TIME
							);
						} catch (InterruptedException e) {
                            // In case we race with an open call:
                            // Wake someone else who may be waiting.
                            connectionPool.notify();
							throw new DatastoreException(e);
						}
						// Now try again
						cnnSrc =
							WTConnectionWrapper.wrap(connectionPool.poll());
						if(cnnSrc == null) {
							// A pooled slot may have been released while waiting, so prefer it
							// over an unpooled connection.
							if (totalConnections <
								DBProperties.MAX_DB_CONNECTIONS) {
								cnnSrc = new LazyConnectionSource(pom);
								if(debugEnabled) {
                                    LOGGER.info(
                                    		"getConnection() new after wait: total=" + 
                                    		totalConnections);
								}
								++totalConnections;
                                ownsPooled = true;
                            } else if (unpooledConnectionCount <
									   DBProperties.DB_CONNECTION_HARD_LIMIT) {
								cnnSrc = new LazyConnectionSource(pom);
								if (debugEnabled) {
									LOGGER.info(
										"getConnection() new unpooled: unpooledCount=" +
										unpooledConnectionCount
									);
								}
								++unpooledConnectionCount;
                                ownsUnpooled = true;
                            } else {
								try {
									connectionPool.wait(
										DBProperties
										.DB_CONNECTION_WAIT_TIME
									);
								} catch (InterruptedException e) {
                                    // In case we race with an open call:
                                    // Wake someone else who may be waiting.
                                    connectionPool.notify();
									throw new DatastoreException(e);
								}
							}
						}
					} else {
						try {
							connectionPool.wait(
								DBProperties.DB_CONNECTION_WAIT_TIME
							);
						} catch (InterruptedException e) {
                            // In case we race with an open call: 
                            // Wake someone else who may be waiting.
                            connectionPool.notify();
                            throw new DatastoreException(e);
						}
					}
				}
				// Do we now have something?
				if(cnnSrc != null) {
					break;
				}
			}
		}
        // An idle connection taken from the pool is already counted in totalConnections
        if (cnnSrc instanceof WTConnectionWrapper) {
            ownsPooled = true;
        }
        // On success the reserved counter stays incremented; it is decremented when the connection
        // is discarded or trimmed in freeConnection.
        try {
            conn = cnnSrc.getConnection();
        } finally {
            // Undo the count reserved above if no connection was obtained
            if (conn == null && (ownsPooled || ownsUnpooled)) {
                synchronized(connectionPool) {
                    if (ownsPooled) {
                        --totalConnections;
                    } else if (ownsUnpooled) {
                        --unpooledConnectionCount;
                    }
					// Someone else may be waiting
					connectionPool.notify();
                }
            }
        }
		// Marks the connection as in use now so checkAndMakeValid and the idle monitor use a fresh
		// time.
		conn.touch();
		ConnectionPoolMonitor.getInstance().connectionObtained(conn);
		if(DBProperties.TRACE_TIMING_ENABLED) {
			TraceTimingHelper.addEndEntry(
				CLASSNAME, GET_CONNECTION, conn.getInfo()
			);
		}
		if(debugEnabled) {
			LOGGER.info("POMHandler.getConnection(): connection=" + conn);
		}
		return conn;
	}

	/**
	* Free a data store connection.
	* <P>
	* This method frees a single unit of connection "demand".  Use of this
	* method is essential; otherwise connection starvation can result.
	* <P>
	* <B>Note:</B><BR>
	* This method is used by internal system routines only and should not be
	* used by application programs.
	*
	* @param      wtc  specifies which connection to free.
	**/
	@Override
	public void freeConnection(WTConnection wtc) {

		if(LOGGER.isInfoEnabled()) {
			LOGGER.info("POMHandler.freeConnection(): connection=" + wtc);
		}
		ConnectionPoolMonitor.getInstance().connectionFreed(wtc);

		// Problem connections are simply closed, to free up resources and
        // replenish the pool.
		boolean needToClose = false;

		// Checks ownership before any rollback or release touches the connection.
		wtc.checkOwner(true);
		// Make sure pending transactions are rolled back.
		try {
			// No explicit transaction: a pending implicit transaction is rolled back only after it
			// has been idle longer than IMPLICIT_TRANSACTIONS_ROLLBACK_TIME.
			if (!wtc.isTransactionActive()) {
				if(DBProperties.IMPLICIT_TRANSACTIONS) {
					if(wtc.getTimeSinceLastTransaction() > 
					DBProperties.IMPLICIT_TRANSACTIONS_ROLLBACK_TIME) {
						LOGGER.trace(
							"POMHandler.freeConnection() " +
							"implicit transaction - rolling back"
						);
						if(DBProperties.TRACE_TIMING_ENABLED) {
							TraceTimingHelper.addBeginEntry(
								CLASSNAME, "DB ROLLBACK", null
							);
						}
						try {
							wtc.getConnection().rollback();
						}
						finally {
							if(DBProperties.TRACE_TIMING_ENABLED) {
								TraceTimingHelper.addEndEntry(
									CLASSNAME, "DB ROLLBACK", null
								);
							}
						}
						// Indicate transaction is complete to PDS
						wtc.completeTransaction();
					}
				}
			} else {
				// An explicit transaction still active at release is rolled back and logged with a
				// stack trace to show the caller.
				wtc.getTransactionMonitor().rollbackTransaction();
				LOGGER.error(
					"POMHandler.freeConnection() transaction active - rolling back", 
					new Throwable()
				);
			}
			if (wtc.isActive()) {
				LOGGER.warn("POMHandler.freeConnection() connection active", new Throwable());
				// Release whatever the connection still holds
				wtc.releaseAll();
			}
			// Revalidated before reuse, so a connection broken by a reset is reconnected or, on
			// failure, discarded below.
			checkAndMakeValid(wtc);
			// autocommit is an invalid session state.
			if(wtc.getConnection().getAutoCommit()) {
				LOGGER.error("POMHandler.freeConnection() autoCommit is true", new Throwable());
				needToClose = true;
			}
		} catch (Exception e) {
			LOGGER.info("POMHandler.freeConnection() exception", e);
			needToClose = true;
		} finally {
            // Throw away any bad connections discovered above
            if (needToClose) {
                try {
                    wtc.disconnect();
                } catch (Exception e) {
                	LOGGER.debug("POMHandler.freeConnection() disconnect exception", e);
				}
                wtc = null;
                // Which counter to decrement is decided by whether the pool is full: a full pool
                // means this counts as an unpooled connection.
                synchronized(connectionPool) {
                    if (!connectionPool.isFull()) {
                        --totalConnections;
                    } else {
                        --unpooledConnectionCount;
                    }
					// Someone else may be waiting
					connectionPool.notify();
                }
            }
		}

        // A discarded connection must not reach the pooling code below.
        if (wtc == null) {
            // Connection was discarded above
            return;
        }

		wtc.checkOwner(true);
		// With MAX_IDLE_STMT_CACHES at 0 every idle connection drops its statement cache.
		wtc.freeStatementCache(DBProperties.MAX_IDLE_STMT_CACHES == 0);
		// Connections to close are gathered here and disconnected after the lock is released, so
		// slow disconnects do not block other threads.
		ArrayList cnnClose = new ArrayList();
		WTConnection cnnCloseStatementCache = null;

		try {
			boolean debugEnabled = LOGGER.isInfoEnabled();
			// Connections are re-used, so clear the connection's owners.
			wtc.clearOwners();
			wtc.touch();
	        // Put the connection back in the pool:
			synchronized(connectionPool) {
				if (!connectionPool.isFull()) {
					if(debugEnabled) {
						LOGGER.info("POMHandler.freeConnection(): returning to pool");
					}
					// Determine if we have just enough connections
					if (DBProperties.MAX_IDLE_STMT_CACHES > 0) {
						int size = connectionPool.size();
						if (size >= DBProperties.MAX_IDLE_STMT_CACHES) {
							cnnCloseStatementCache =
								connectionPool.get(
									size - DBProperties.MAX_IDLE_STMT_CACHES
								);
						}
					}
					connectionPool.add(wtc);
				} else {
					// Close this connection (outside synchronized code)
					if(debugEnabled) {
						LOGGER.info("POMHandler.freeConnection(): pool is full");
					}
					// A full pool means this was an unpooled connection; it is closed rather than
					// kept.
					cnnClose.add(wtc);
					wtc = null;
					--unpooledConnectionCount;
				}
	            // Someone else may be waiting
	            connectionPool.notify();
	            
				// Trims idle pooled connections down to the largest of MIN_DB_CONNECTIONS, open
				// sockets and active method contexts. Example: min 5, sockets 8, contexts 6 and
				// total 12 closes up to 4 of the oldest.
				int minConnections = DBProperties.MIN_DB_CONNECTIONS;
	            if (totalConnections > minConnections) {
	            	// The difference between total connections and 
	            	// min connections might be greater than is needed, as
	            	// identified by the number of open sockets and method 
	            	// contexts:
	            
	            	int sockets = WrappedSocket.getNumSockets();
	            	if (sockets > minConnections) minConnections = sockets;
	            
	            	if (totalConnections > minConnections) {
                    	// If diff is still > 0, check method contexts
                    	int contexts = MethodContext.getActiveCount();
	            		if (contexts > minConnections) minConnections =
						  		contexts;

	            		while (totalConnections > minConnections) {
							WTConnection cnn = connectionPool.pollOldest();
	            			// Only idle connections can be trimmed; in-use ones count toward the
	            			// total but are not in the pool.
	            			if (cnn == null) break;
	            			cnnClose.add(cnn);
	            			--totalConnections;
	            			connectionPool.notify();
	            		}
					}
	            }
			}
		} finally {
			if (cnnCloseStatementCache != null) {
				// Synchronized on the connection and checked for ownership because another thread
				// may have taken it from the pool in the meantime.
				synchronized(cnnCloseStatementCache) {
					if (cnnCloseStatementCache.isValidOwner(true)) {
						cnnCloseStatementCache.freeStatementCache(true);
					}
				}
			}
			// Close connections, if any, left after the try block:
			for (Iterator iter = cnnClose.iterator(); iter.hasNext(); ) {
				wtc = (WTConnection)iter.next();
				try {
					wtc.clearOwners();	// Just in case...
					wtc.disconnect();
				} catch (Exception e) {
                    LOGGER.debug("POMHandler.freeConnection(): disconnect", e);
				}
			}
		}
	}

	/**
	 * Get the number of available data store connections.  This is used
	 * internally to optimize resource pool usage.
	 *
	 * @return The number of opened connections.
	 * 
	 * @see #getTotalConnections()
	 */
    public int getAvailableConnections() {
		// Size is read under the pool lock because it changes only under that lock.
		synchronized(connectionPool) {
			return connectionPool.size();
		}
	}

	/**
	 * Get the total number of opened data store connections.  This is used
	 * internally to optimize resource pool usage.
	 *
	 * @return The number of opened connections.
	 * 
	 * @see #getAvailableConnections()
	 */
    @Override
	public int getTotalConnections() {
        synchronized(connectionPool) {
			return totalConnections;
		}
	}


    /**
     * Connections last touched before this time get an isValid check when next taken or returned.
     */
    public static void notifyDbConnectionsReset() {
    	dbResetTime = System.currentTimeMillis();
    }
    
    /**
     * Reconnects the connection if it is closed, or if it was last used
     * before the most recent reset event and no longer proves valid.
     */
    private static void checkAndMakeValid(WTConnection wtc) throws SQLException, PersistenceException {
    	Connection dbCnn = wtc.getConnection();
    	boolean needsReconnect = false;
		if(dbCnn.isClosed()) {
			needsReconnect = true;
			LOGGER.warn(
				"POMHandler.checkAndMakeValid() connection is closed: " +
				wtc
			);
		} else {
			// Verify that the connection is still valid
			long lastTouched = wtc.getLastTouched();
			// Only connections idle since the last reset are probed, sparing a database round trip
			// on normal use.
			boolean check = lastTouched < dbResetTime;
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("POMHandler.checkAndMakeValid(): resetTime=" + dbResetTime + " lastTouched=" + lastTouched);
			}
			if(check) {
				LOGGER.info("POMHandler.checkAndMakeValid() checking valid");
				if(!dbCnn.isValid(IS_VALID_TIMEOUT)) {
					needsReconnect = true;
					LOGGER.warn(
						"POMHandler.checkAndMakeValid() connection is not"
						+ " valid: " + wtc
					);
				}
			}
		}
		if(needsReconnect) {
			// Reconnect this connection for use by client requests.
			LOGGER.warn("POMHandler.checkAndMakeValid() calling reconnect");
			wtc.reconnect();
			wtc.touch();	// We know it's current
		}
    }

    @Override
	public void run() {
    	// Delay before the first check
    	try {
    		// Initial delay is ten times the regular interval: CONN_MONITOR_SLEEP_INTERVAL is in
    		// seconds, so 30 gives 300000 ms first, then 30000 ms between passes.
    		Thread.sleep(DBProperties.CONN_MONITOR_SLEEP_INTERVAL * 10000);
    	} catch (Exception ex) {}

    	LOGGER.info("POMHandler connection monitor started.");
    	int sleepInterval = DBProperties.CONN_MONITOR_SLEEP_INTERVAL * 1000;
    	int actionCount;
    	while (true) {
    		// Exceptions are logged and the loop continues, so the daemon thread never stops.
    		try {
    			actionCount = 0;

    			if(DBProperties.CONN_CLOSER_IDLE_TIMEOUT > 0) {
    				int idleClosed = idleMonitor();
    				actionCount += idleClosed;
    				if (idleClosed > 0 && LOGGER.isInfoEnabled()) {
    					LOGGER.info("Processing idle connections: closed=" + idleClosed);
    				}
    			}


    			if(DBProperties.CONN_CLOSER_THRESHOLD > 0) {
    				int memoryClosed = memoryMonitor();
    				actionCount += memoryClosed;
    				if (memoryClosed > 0 && LOGGER.isInfoEnabled()) {
    					LOGGER.info("Processing connections for memory resources: closed=" + memoryClosed);
    				}
    			}

    			if(actionCount > 0) {
    				if (LOGGER.isInfoEnabled()) {
    					LOGGER.info("Current connections=" + getTotalConnections());
    				}
    			}

    			Thread.sleep(sleepInterval);

    		} catch (Exception e) {
    			LOGGER.error("Exception occurred in connection monitor", e);
    		}
    	}
    }

    public void report() {
    	// Output connection info to the log
    	if(!LOGGER.isInfoEnabled()) {
    		return;
    	}
    	if (!inited) {
    		LOGGER.info("Not initialized yet");
    		return;
    	}

    	ArrayList entries = new ArrayList();
    	long now = System.currentTimeMillis();
    	// Both counts and the entries are taken under one lock so they agree; log output happens
    	// after the lock is released.
    	synchronized(connectionPool) {
    		entries.add("Total Connections: " + getTotalConnections());
    		entries.add("Available Connections: " + getAvailableConnections());

    		WTConnection cnn;
    		long lastTouched;
    		for (int i=0, size=connectionPool.size(); i<size; ++i) {
    			cnn = connectionPool.get(i);

    			StringBuilder sb = new StringBuilder();
    			sb.append("Connection(").append(i).append(") ");
    			lastTouched = now - cnn.getLastTouched();
    			sb.append("idle=").append(lastTouched);
    			sb.append(" ").append(cnn.getInfo());
    			entries.add(sb.toString());
    		}
    	}

    	// Output goes to log file.
    	for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
    		LOGGER.info(iter.next());
    	}
    }


    private int idleMonitor() {
		// Get the timeout value.
		long timeout = DBProperties.CONN_CLOSER_IDLE_TIMEOUT * 1000;
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("idleMonitor(): timeout=" + timeout);
		}

		WTConnection cnn;
    	ArrayList cnnsToClose = new ArrayList();
    	long now = System.currentTimeMillis();

    	synchronized(connectionPool) {
    		// Scans from the oldest returned connection; poll takes from the newest end, so the
    		// head is the least recently used.
    		while (!connectionPool.isEmpty()) {
    			cnn = connectionPool.peekOldest();
    			long lastUsed = now - cnn.getLastTouched();

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(
						"idleMonitor(): lastUsed=" + lastUsed +
							" connection=" + cnn
					);
				}

    			// If we find an old one
    			if (now - cnn.getLastTouched() > timeout) {
    				// Add it to the list of connections to close
					cnnsToClose.add(cnn);
					// Remove it from the connection list immediately so we don't revisit
					connectionPool.pollOldest();
					--totalConnections;
					connectionPool.notify();
				} else {
					// The collection is ordered oldest to newest, so
					// if we aren't old enough, neither are any of the rest.
					break;
				}
			}
		}

		// Now close the old ones.
        for (Iterator iter = cnnsToClose.iterator(); iter.hasNext(); ) {
            cnn = (WTConnection)iter.next();
            try {
                cnn.disconnect();
            } catch (Exception e) {
                LOGGER.error("Exception occurred during disconnect", e);
            }
        }
		return cnnsToClose.size();
    }


    /**
     * Closes every idle pooled connection when free heap is below CONN_CLOSER_THRESHOLD bytes even
     * after a gc.
     */
    private int memoryMonitor() {
    	// Simple memory monitor to keep from running out of memory.
    	Runtime runtime = Runtime.getRuntime();
    	if (runtime.freeMemory() >= DBProperties.CONN_CLOSER_THRESHOLD) {
			return 0;
		}

    	boolean waited = false;
    	synchronized(connectionPool) {
    		// Waits with no timeout until some connection is returned to the pool.
    		while (connectionPool.isEmpty()) {
    			try {
    				waited = true;
    				connectionPool.wait();
    			} catch (InterruptedException ex) {}
				// Other waiters
				connectionPool.notify();
    		}
    	}

    	// Give waiters a chance, and return if we cleared enough.
    	if (waited && runtime.freeMemory() >=
			DBProperties.CONN_CLOSER_THRESHOLD) {
    		return 0;
    	}

    	// Still short, force a gc to see how bad it is.
    	runtime.gc();

    	if (runtime.freeMemory() >= DBProperties.CONN_CLOSER_THRESHOLD) {
			return 0;
		}

    	ArrayList cnnsToClose = new ArrayList();
    	synchronized(connectionPool) {
    		while (!connectionPool.isEmpty()) {
				cnnsToClose.add(connectionPool.pollOldest());
				--totalConnections;
				// This would be a good opportunity for someone to get woken
				connectionPool.notify();
    		}
    	}

    	for (Iterator iter = cnnsToClose.iterator(); iter.hasNext(); ) {
    		WTConnection cnn = (WTConnection)iter.next();
    		try {
    			cnn.disconnect();
    		} catch (Exception e) {
    			LOGGER.error("Exception occurred during disconnect", e);
    		}
    	}
    	return cnnsToClose.size();
    }
    
    /**
     * Lets getConnection choose a source under the pool lock and do the possibly slow connect
     * outside it.
     */
    private interface WTConnectionSource {
    	
    	public WTConnection getConnection() throws PersistenceException;
    }
    
    private final static class WTConnectionWrapper
    	implements WTConnectionSource {

    	private final WTConnection connection;
		
    	/**
    	 * Returns null for an empty poll so the caller can tell no idle connection was available.
    	 */
    	static WTConnectionWrapper wrap(WTConnection connection) {
    		return connection != null ? new WTConnectionWrapper(connection) : null;
    	}
    	
    	private WTConnectionWrapper(WTConnection connection) {
    		this.connection = connection;
    	}
    	    	
		@Override
		public WTConnection getConnection() throws PersistenceException {
			// Owner is set before validation so the reconnect runs as the new owner.
			connection.setOwner(MethodContext.getContext().getId());
			boolean valid = false;
			try {
				checkAndMakeValid(connection);
				valid = true;
			} catch (SQLException e) {
				throw new DatastoreException(e);
			} finally {
				if (!valid) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						LOGGER.debug("POMHandler.getConnection(): disconnect", e);
					}
				}
			}
			return connection;			
		}
    	
    }
    
    private final static class LazyConnectionSource
    	implements WTConnectionSource {
    	
    	private final PersistentObjectManager pom;
    	
    	LazyConnectionSource(PersistentObjectManager pom) {
    		this.pom = pom;
    	}
    	
    	@Override
    	public WTConnection getConnection() throws PersistenceException {
			// Opens a new database connection; a failure here is undone by the counter rollback in
			// getConnection.
			WTConnection c = pom.connect();
			c.setOwner(MethodContext.getContext().getId());
			return c;
		}
    }
    
    /*
     * No methods are synchronized on the connection pool.  The pool itself is
     * synchronized at critical sections in the enclosing class.
     */
    private final static class ConnectionPool {
    	
    	private final WTConnection[] connections;
    	
    	private int headIdx;
    	private int tailIdx;
    	private int size;
    	
    	ConnectionPool(int capacity) {
    		connections = new WTConnection[capacity];
    	}
    	
    	int size() {
    		return size;
    	}
    	
    	boolean isEmpty() {
    		return size == 0;
    	}
    	
    	boolean isFull() {
    		return size == connections.length;
    	}
		
    	void add(WTConnection connection) {
    		// Callers check isFull first; this throw guards the counters against drifting from the
    		// contents.
    		if(isFull()) {
    			throw new IndexOutOfBoundsException();
    		}
    		
    		connections[tailIdx] = connection;
    		tailIdx = incrementPhysicalIdx(tailIdx);
    		++size;
    	}
    	
    	WTConnection poll() {
    		if(isEmpty()) {
    			return null;
    		}
    		
    		tailIdx = decrementPhysicalIdx(tailIdx);
    		WTConnection rtnVal = connections[tailIdx];
    		connections[tailIdx] = null;	// Allow garbage collection
    		--size;
    		return rtnVal;
    	}
    	
    	WTConnection peekOldest() {
    		if(isEmpty()) {
    			return null;
    		}
    		
    		return connections[headIdx];    		
    	}
    	
    	WTConnection pollOldest() {
    		if(isEmpty()) {
    			return null;
    		}

    		WTConnection rtnVal = connections[headIdx];
    		connections[headIdx] = null;	// Allow garbage collection
    		headIdx = incrementPhysicalIdx(headIdx);
    		--size;
    		return rtnVal;
    	}
    	
    	WTConnection get(int index) {
    		int physicalIdx = getPhysicalIdx(index);
    		return connections[physicalIdx];
    	}
    	
    	private int incrementPhysicalIdx(int idx) {
    		return (idx + 1) % connections.length;
    	}
    	
    	private int decrementPhysicalIdx(int idx) {
    		// Adding the length keeps the result non-negative: index 0 with capacity 4 gives 3.
    		return (idx - 1 + connections.length) % connections.length;
    	}
    	
    	private int getPhysicalIdx(int index) {
    		// Bounds are checked against the capacity, not size, so an index past size returns
    		// null rather than throwing.
    		if(index < 0 || index >= connections.length) {
    			throw new ArrayIndexOutOfBoundsException(index);
    		}
    		
    		
    		return (headIdx + index) % connections.length;
    	}
    }
}
