package wt.pom.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionLockMonitor;
import wt.pom.TransactionManager;
import wt.util.WTException;

/**
 * SharedTransactionMonitor defines a shared local transaction resource across connections.
 * 
 */
public class SharedTransactionMonitor extends
		AbstractMultipleManagerTransactionMonitor {

    private static final Logger LOGGER = LogR.getLogger("wt.pom.transaction");
	
	/**
	 * Communicate with inactivity.
	 * 
	 * @see #transactionIsolationMode
	 */
	private static final int INACTIVE = -1;
	

	/**
	 * The transaction isolation mode is initially inactive but established by
	 * the first transaction and reused on any subsequent transactions.
	 */
	private int transactionIsolationMode = INACTIVE;
	
	
	
	/**
	 * Set when the transactions rolls back.
	 */
	private boolean rollback = false;

	
	/**
	 * CountDownLatch for end of transaction processing.
	 */
	private CountDownLatch endLatch;
	
	
	/**
	 * CountDownLatch for finish transaction processing.
	 */
	private CountDownLatch finishLatch;
	
	/**
	 * CountDownLatch for summary event finish transaction processing.
	 */
	private CountDownLatch summaryEventFinishLatch;
	
	/**
	 * CountDownLatch for before completion transaction processing.
	 */
	private CountDownLatch beforeCompletionLatch;
	
	/**
	 * CountDownLatch for commit transaction processing.
	 */
	private CountDownLatch commitLatch;
	
	/**
	 * CountDownLatch for clean up transaction processing.
	 */
	private CountDownLatch cleanupLatch;
	
	/**
	 * Cleared on first commit.
	 */
	private boolean doCommit = true;
	
	/**
	 * Provide commit transaction synchronization.
	 */
	private Object commitLock = new Object();
	
	/**
	 * The transaction lock monitor.
	 */
	private TransactionLockMonitor lockMonitor = null;


	/**
	 * Create the SharedTransactionMonitor with a connection count.
	 * 
	 * @param nconnections Number of connections to share.
	 * @param service The ExecutorService to monitor.
	 */
	public SharedTransactionMonitor(int nconnections, ExecutorService service) {
		this(nconnections, service, null);
	}
	
	/**
	 * Create the SharedTransactionMonitor with a connection count and an initial transaction manager.
	 * 
	 * @param nconnections Number of connections to share.
	 * @param service The ExecutorService to monitor.
	 * @param manager The initial TransactionManager.
	 */
	public SharedTransactionMonitor(int nconnections, ExecutorService service, TransactionManager manager) {
		super(service, manager);
		
		// Every shared connection must count down each of these six latches exactly once, either
		// in commitBarrier or in the rollback path of startTransaction. With nconnections of 3,
		// each barrier opens only after the third thread arrives, so a count larger than the
		// number of threads that really take part leaves the commit blocked forever.
		endLatch = new CountDownLatch(nconnections);
		finishLatch = new CountDownLatch(nconnections);
		summaryEventFinishLatch = new CountDownLatch(nconnections);
		beforeCompletionLatch = new CountDownLatch(nconnections);
		commitLatch = new CountDownLatch(nconnections);
		cleanupLatch = new CountDownLatch(nconnections);
		
		if(manager != null) {
			// The seeded manager must already be in a transaction, so its isolation mode is
			// adopted at once and later top-level starts reuse it instead of setting their own.
			assert(manager.isTransactionActive());
			transactionIsolationMode = manager.getTransactionIsolationMode();
			
		}
	}
	
	/**
	 * Always false.
	 * 
	 * @return false
	 */
	public boolean isDistributed() {
		return false;
	}
	
	/**
	 * Return an instance of TranactionLockMonitor.
	 * 
	 * @return TransactionLockMonitor.
	 */
	public synchronized TransactionLockMonitor getTransactionLockMonitor() throws PersistenceException {
		// Created lazily under the instance lock, so every connection of this shared transaction
		// gets the same TransactionLockMonitor.
		if(lockMonitor == null) {
			lockMonitor = new TransactionLockMonitor();
		}
		return lockMonitor;
	}
	
	/**
	 * Start a transaction.
	 * 
	 * @param transaction
	 * @return
	 * @throws WTException
	 */
	public int startTransaction(Transaction transaction) throws WTException {
	    LOGGER.debug("SharedTransactionMonitor.startTransaction()");
	    // doCommit is cleared only inside the single commit block, so reaching this point means a
	    // start arrived after the shared commit ran.
	    if (! doCommit) {
	        // If this commit has entered the commit phase, then we throw 
	        // a PersistenceException.  This should not happen, but if it does
	        // we don't want to throw the ConcurrentTxRollbackException 
	        // exception, which should only be thrown for a transaction
	        // rollback.
	        throw new PersistenceException (
	                RESOURCE, Integer.toString(3), null);
	    }
	    
	    // Counting down every latch here stands in for this thread's commit arrival. Without it,
	    // the threads already waiting in commitBarrier or releaseBarrier could never reach a zero
	    // count.
	    if (rollback) {
	        // We just return complete if set.  Because we are throwing an
	        // exception, we need to take this thread out of the latches
	        // so the rollback thread can continue.
	        endLatch.countDown();
	        finishLatch.countDown();
	        summaryEventFinishLatch.countDown();
	        beforeCompletionLatch.countDown();
	        commitLatch.countDown();
	        cleanupLatch.countDown();
	        throw SharedTransactionRollbackException.newSharedTransactionRollbackException(getExecutorService());
	    }
	    
	    TransactionManager manager = getTransactionManager();
	    int retval;
	    
		
		// Only a top-level start touches the shared isolation mode. The lock makes exactly one
		// thread fix the mode while the others wait and then copy it.
		if(manager.getTransactionLevel() < 1) {
		    // Outside of a transaction
		    synchronized (this) {
		        if (transactionIsolationMode == INACTIVE) {
		            LOGGER.debug("SharedTransactionMonitor.startTransaction() first top level");
		            // This is the first transaction to start, we'll use whatever isolation mode
		            // and release it for the other transactions
		            retval = manager.startTransaction(transaction);
		            // Define the transaction isolation mode for the other transactions
		            transactionIsolationMode = manager.getTransactionIsolationMode();
                    
		        } else {
		            // We'll use the established transaction isolation mode
		            LOGGER.debug("SharedTransactionMonitor.startTransaction() top level");
		            // Applied before starting, so every connection runs at the isolation mode
		            // chosen by the first one.
		            manager.setTransactionIsolationMode(transactionIsolationMode);
		            retval = manager.startTransaction(transaction);
		        }
		    }
		} else {
		    // A nested transaction, just do the transaction.
	        LOGGER.debug("SharedTransactionMonitor.startTransaction() nested level");
		    retval = manager.startTransaction(transaction);
		}
		
	    return retval;
	}
	
	/**
	 * Commit the shared transaction.
	 * 
	 * @param options Commit options.
	 * @throws WTException
	 */
	public void commitTransaction(int options) throws WTException {
	    LOGGER.debug("SharedTransactionMonitor.commitTransaction()");
	    if(rollback) {
	        throw SharedTransactionRollbackException.newSharedTransactionRollbackException(getExecutorService());
	    }
	    
	    TransactionManager manager = getTransactionManager();
	    
	    // Only the outermost commit joins the barriers. Nested commits go straight to the manager
	    // and never count down a latch.
	    if(manager.getTransactionLevel() == 1) {
            // Top level commit, synchronized across all connections
	        LOGGER.debug("SharedTransactionMonitor.commitTransaction() top level");
	        // Each phase runs only after every connection has reached it. For example, no manager
	        // calls finishTransaction until all have passed validateCommit, and a rollback seen at
	        // any barrier stops the sequence.
	        commitBarrier(endLatch);
	        manager.validateCommit(options);
	        LOGGER.debug("SharedTransactionMonitor.commitTransaction() wait for finish");
	        commitBarrier(finishLatch);
	        manager.finishTransaction();
	        LOGGER.debug("SharedTransactionMonitor.commitTransaction() wait for summary event finish");
	        commitBarrier(summaryEventFinishLatch);
	        manager.summaryEventFinishTransaction();
	        LOGGER.debug("SharedTransactionMonitor.commitTransaction() wait for beforeCompletion");
	        commitBarrier(beforeCompletionLatch);
	        manager.beforeCompletion();
	        LOGGER.debug("SharedTransactionMonitor.commitTransaction() wait for commit");
	        commitBarrier(commitLatch);
	        manager.setCommitPhase();
	        
            // This is double-checked under commitLock. The first thread through clears doCommit
            // and issues the one executeCommit, and the others skip it.
            if (doCommit) {
                // Only one connection will execuite this block
                synchronized (commitLock) {
                    if (doCommit) {
                        LOGGER.debug("SharedTransactionMonitor.commitTransaction() execute commit");
                        doCommit = false;
    			        // This will commit the aggregated SQL commands to the database
    	                TransactionManager.executeCommit();
                    }
                }
            }
	        
	        // By this time the commit is complete
	        LOGGER.debug("SharedTransactionMonitor.commitTransaction() wait for cleanup");
            // This keeps any thread from freeing its connection or restoring its handler until the
            // single commit has finished.
            commitBarrier(cleanupLatch);
            
            // Now that we're no longer concurrent, the connections all need to be freed
            LOGGER.debug("SharedTransactionMonitor.commitTransaction() freeing connection");
            MethodContext methodContext = MethodContext.getContext();
            methodContext.freeConnection();
            LOGGER.debug("SharedTransactionMonitor.commitTransaction() restoring existing POM Handler");
            SharedConnectionPOMHandler.restoreMethodContextPomHandler();
            
	        LOGGER.debug("SharedTransactionMonitor.commitTransaction() cleanup");
	        manager.commitCleanup(true);
	        
	        // Resetting the mode and clearing the map lets this monitor serve the next top-level
	        // transaction from a clean state.
	        this.transactionIsolationMode = INACTIVE;
	        getMap().clear();
	        
	    } else {
            LOGGER.debug("SharedTransactionMonitor.commitTransaction() nested level");
	        manager.commitTransaction(options);
	    }
	}

    public void rollbackTransaction(int savepoint) throws WTException {
        // The int is boxed so that null can mean a full rollback and any value means a savepoint
        // rollback.
        rollbackTransaction(new Integer (savepoint));
    }

    public void rollbackTransaction() throws WTException {
        rollbackTransaction (null);
    }
    
    private void rollbackTransaction(Integer savepoint)
            throws WTException {
        LOGGER.debug("SharedTransactionMonitor.rollbackTransaction()");
        // This is set first so that other threads see it at their next barrier or start and
        // abandon the commit.
        rollback = true;
	    TransactionManager manager = getTransactionManager();
	    if (manager.hasSavepoint()) {
            // With a savepoint, the barriers are left armed, and this exception is always thrown
            // from the finally block. A WTException from the rollback becomes its cause, and the
            // rest of the shared transaction keeps waiting for the other threads.
            SharedTransactionSavepointRollbackException ste = 
                    new SharedTransactionSavepointRollbackException();
            try {
                doRollbackTransaction (manager, savepoint);
            } catch (WTException we) {
                ste = new SharedTransactionSavepointRollbackException(we);
            } finally {
                // Force the transaction manager to recognize that this transaction
                // has rolled back.
                throw ste;
            }
	        
	    } else {

	        // On non-savepoint rollback, we release the barriers
	        // without doing the commit.
	        try {
	            // Tasks still queued are stopped, and every latch is driven to zero, so threads
	            // blocked in commitBarrier wake, see rollback and throw.
	            getExecutorService().shutdownNow();
                releaseBarrier(endLatch);
                releaseBarrier(finishLatch);
                releaseBarrier(summaryEventFinishLatch);
                releaseBarrier(beforeCompletionLatch);
                releaseBarrier(commitLatch);
                releaseBarrier(cleanupLatch);                
	        } finally {
                // Finally, we can do the rollback.
                doRollbackTransaction (manager, savepoint);
                // The finally block makes sure the local rollback and state reset happen even if
                // releasing the barriers throws.
                this.transactionIsolationMode = INACTIVE;
                getMap().clear();
	        }
	    }
	}
	
	
    private void doRollbackTransaction(TransactionManager manager, Integer savepoint) throws WTException{
        LOGGER.debug("SharedTransactionMonitor.doRollbackTransaction()");
        if (savepoint == null) {
            manager.rollbackTransaction();
        } else {
            manager.rollbackTransaction(savepoint.intValue());
        }
    }
	
	/**
	 * Commit barrier method.
	 * 
	 * @param latch CountDownLatch for this phase of the commit.
	 * @throws WTException
	 */
	private void commitBarrier(CountDownLatch latch) throws WTException {
        LOGGER.debug("SharedTransactionMonitor.commitBarrier(): latch=" + latch);
        // An interrupt is kept until after the rollback check, so a concurrent rollback is
        // reported in preference to the interruption.
        InterruptedException ie = null;
        
	    try {
			// Wait until all other commit threads catch up
			latch.countDown();
			latch.await();
		} catch (InterruptedException caughtException) {
		    ie = caughtException;
		}
		
		if(rollback) {
			// It rolled back on one or more connections
			throw SharedTransactionRollbackException.newSharedTransactionRollbackException(getExecutorService());
		}

		if (ie != null) {
            throw new PersistenceException(ie);            
		}
    }
	
	/**
	 * This barrier doesn't actually wait, it just releases a latch.
	 * @param latch
	 * @throws WTException
	 */
	private void releaseBarrier(CountDownLatch latch) throws WTException{
        LOGGER.debug("SharedTransactionMonitor.releaseBarrier(): latch=" + latch);
        // Counting down repeatedly to zero opens the latch for every waiter, whatever number of
        // threads have already arrived.
        while (latch.getCount() > 0) {
            latch.countDown();
        }
    }



}
