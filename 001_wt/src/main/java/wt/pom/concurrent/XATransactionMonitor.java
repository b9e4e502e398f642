package wt.pom.concurrent;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionLockMonitor;
import wt.pom.TransactionManager;
import wt.pom.WTConnection;
import wt.util.WTException;

/**
 * XATransactionMonitor defines a global transaction for distributed local
 * transactions using XA.
 * 
 */
public class XATransactionMonitor extends
		AbstractMultipleManagerTransactionMonitor {

    private static final Logger LOGGER = LogR.getLogger("wt.pom.transaction");


    private int globalTransactionSequenceId;
    private ConcurrentHashMap<Xid,XAResource> resourceMap = new ConcurrentHashMap<Xid,XAResource>();

    private AtomicInteger branchTransactionSequence = new AtomicInteger(0);
    
    /**
     * Set when the transactions rolls back.
     */
    private boolean rollback = false;
    
    /**
     * CountDownLatch for end of transaction processing.
     */
    private CountDownLatch endLatch;
    
    /**
     * Cleared on first commit or rollback.
     */
    private boolean doComplete = true;
    
    /**
     * Provide complete transaction synchronization.
     */
    private Object completeLock = new Object();
    
    /**
     * TransactionLockMonitor unique to each thread.
     */
    private static ThreadLocal<TransactionLockMonitor> lockMonitors = new ThreadLocal<TransactionLockMonitor>() {
		// ThreadLocal gives each worker thread its own lock monitor, unlike the single shared one
		// used by the shared-connection monitor.
		protected synchronized TransactionLockMonitor initialValue() {
			return new TransactionLockMonitor();
		}
	};
	
    
    /**
     * Sequence ID for global transactions.  Used locally to associate 
     * branches in the global Xid.
     */
    private static AtomicInteger globalTransactionSequence = new AtomicInteger(0);
	

	/**
	 * Create the XATransactionMonitor with a connection count.
	 * 
	 * @param nconnections Number of threads.
	 * @param executor The ExecutorService to monitor.
	 * @param transactionManager The initial TransactionManager.
	 */
	public XATransactionMonitor(int nconnections, ExecutorService executor, TransactionManager transactionManager) {
		super(executor, transactionManager);
		
		// Each monitor takes the next process-wide sequence number as its global transaction id.
		// All branches created by addResource share that id.
		globalTransactionSequenceId = globalTransactionSequence.getAndIncrement();
		endLatch = new CountDownLatch(nconnections);
	}	
	
	
	/**
	 * Return an instance of TranactionLockMonitor unique for this thread.
	 * 
	 * @return TransactionLockMonitor.
	 */
	public  TransactionLockMonitor getTransactionLockMonitor() throws PersistenceException {
		return lockMonitors.get();
	}
	
	/**
	 * Always true.
	 * 
	 * @return true
	 */
	public boolean isDistributed() {
		return true;
	}
	
	
	/**
	 * Start a transaction.
	 * 
	 * @param transaction Transaction.
	 * @return The transaction level.
	 * @throws WTException
	 */
	public int startTransaction(Transaction transaction) throws WTException {
	    LOGGER.debug("XATransactionMonitor.startTransaction()");
	    
        if (! doComplete) {
            // If this commit has entered the commit phase, then we throw 
            // a PersistenceException.  This should not happen, but if it does
            // we don't want to throw the ConcurrentTxRollbackException 
            // exception, which should only be thrown for a transaction
            // rollback.
            throw new PersistenceException (
                    RESOURCE, Integer.toString(5), null);
        }
        
	    // A start after a rollback counts this thread down on endLatch in place of its
	    // executeComplete call, so the completing thread is not left waiting.
	    if(rollback) {
	    	// We just return complete if set.  Because we are throwing an
	    	// exception, we need to take this thread out of the latches
	    	// so the rollback thread can continue.
	    	endLatch.countDown();
	    	throw ConcurrentTransactionRollbackException.newException("4", getExecutorService());
	    }
	    
	    return getTransactionManager().startTransaction(transaction);



	}

	/**
	 * Rollback the transaction.
	 * 
	 * @throws WTException
	 */
	public void rollbackTransaction() throws WTException {
        LOGGER.debug("XATransactionMonitor.rollbackTransaction()");
	    try {
		    getTransactionManager().rollbackTransaction();
	    } finally {
	    	// rollback is set in the finally block, so even if the local rollback throws, this
	    	// thread still joins completion and the whole global transaction rolls back.
	    	rollback = true;
	        executeComplete();
	    }
	}
	
	
	/**
	 * Rollback the transaction.
	 * 
	 * @param savepoint The savepoint to roll back.
	 * @throws WTException
	 */
	public void rollbackTransaction(int savepoint) throws WTException {
        LOGGER.debug("XATransactionMonitor.rollbackTransaction()");
	    try {
	        getTransactionManager().rollbackTransaction(savepoint);
	    } finally {
	    	rollback = true;
	        executeComplete();
	    }
	}
	

	/**
	 * Commit the shared transaction.
	 * 
	 * @param options Commit options.
	 * @throws WTException
	 */
	public void commitTransaction(int options) throws WTException {
	    LOGGER.debug("XATransactionMonitor.commitTransaction()");
	    if(rollback) {
	        throw ConcurrentTransactionRollbackException.newException("4", getExecutorService());
	    }
	    
	    TransactionManager manager = getTransactionManager();
	    boolean lastTransaction = manager.getTransactionLevel() == 1 ? true : false;
	    
	    if(lastTransaction) {
	    	
	        // There are no barriers between phases here. Each thread works through its own phases
	        // independently, and threads meet only in executeComplete before the single two-phase
	        // commit.
	        manager.validateCommit(options);
	        manager.finishTransaction();      
	        manager.summaryEventFinishTransaction();
	        manager.beforeCompletion();
	        manager.setCommitPhase();
	        // TransactionManager.executeCommit runs before the XA branches complete in
	        // executeComplete.
	        TransactionManager.executeCommit();
	        executeComplete();
	        
            MethodContext methodContext = MethodContext.getContext();
            
            try {
				((WTConnection)methodContext.getConnection()).completeTransaction();
			} catch (Exception e) {
				throw new PersistenceException(e);
			}
            
            methodContext.freeConnection();
            methodContext.setLocalPomHandler(null);
	            
	        manager.commitCleanup(true);
	        getMap().clear();	        
	    } else {

	        manager.commitTransaction(options);
	    }
	}
	
	/**
	 * Add a resource.
	 * 
	 * @param resource The XAResource.
	 * @return The Xid used for the resource.
	 * @throws WTException
	 */
	public Xid addResource(XAResource resource) throws WTException {
		// The global part comes from this monitor and the branch part from a per-monitor counter.
		// For example, the third resource of monitor 7 gets global 7 and branch 2, which keeps
		// each Xid unique within the map.
		Xid xid = new WTXid(globalTransactionSequenceId,branchTransactionSequence.getAndIncrement());
		
		resourceMap.put(xid, resource);
		
		return xid;
	}

	/**
	 * Execute the complete phase for the transaction.  If commit then do
	 * two phase commit.  If rollback, then rollback all
	 * local transactions.
	 */
	private void executeComplete () throws WTException{
	    
		// An interrupt marks the transaction for rollback and keeps the thread's interrupt status.
		try {
			endLatch.countDown();
			endLatch.await();
		} catch (InterruptedException e) {
			rollback = true;
			Thread.currentThread().interrupt();
		}
		
	    // This is double-checked under completeLock. Only the first thread to arrive prepares and
	    // commits, or rolls back, every registered branch.
	    if (doComplete) {
	        // Clearing doComplete ensures that the completion only
	        // occurs once, on the first thread to get the lock.
	        synchronized (completeLock) {
	            if (doComplete) {
                    if(LOGGER.isInfoEnabled()) {
                        LOGGER.info("XATransactionMonitor.executeComplete() rollback=" + rollback);
                    }
	                doComplete = false;
	                if(rollback) {
	                	executeRollback();
	                } else {
	                	executeTwoPhaseCommit();
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Prepare and commit all local transactions, rolling them back
	 * if the commit does not complete.
	 */
	private void executeTwoPhaseCommit() throws WTException {
		boolean committed = false;
		Exception commitException = null;
		
		try {
			ArrayList<Map.Entry<Xid,XAResource>> resources = new ArrayList<Map.Entry<Xid,XAResource>>();
			
			// If a branch answers with neither XA_OK nor XA_RDONLY, the loop stops before any
			// commit, and the finally block rolls back every branch.
			for(Iterator<Map.Entry<Xid,XAResource>> i = resourceMap.entrySet().iterator(); i.hasNext();) {
				Map.Entry<Xid, XAResource> entry = i.next();
				Xid xid = entry.getKey();
				XAResource xaResource = entry.getValue();
				
				int prepare = xaResource.prepare(xid);
				
				if(LOGGER.isInfoEnabled()) {
					LOGGER.info("executeTwoPhaseCommit(): xid="+xid+" status="+prepare);
				}
				
				// Read-only branches are left out of the commit list, since a branch that votes
				// XA_RDONLY takes no second phase.
				if(prepare == XAResource.XA_OK) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("executeTwoPhaseCommit() prepare OK: xid="+xid);
					}
					
					resources.add(entry);
				} else if(prepare == XAResource.XA_RDONLY) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("executeTwoPhaseCommit() prepare read only: xid="+xid);
					}					
				} else {
					if(LOGGER.isInfoEnabled()) {
						LOGGER.info("executeTwoPhaseCommit() prepare will roll back: xid="+xid);
					}
					// A single failing vote ends preparation. Branches not yet prepared are then
					// handled only by the rollback.
					throw new XAException(XAException.XA_RBROLLBACK);
				}
			}
			
			LOGGER.info("executeTwoPhaseCommit() committing");
			
			for(Map.Entry<Xid,XAResource> entry : resources) {
				Xid xid = entry.getKey();
				XAResource xaResource = entry.getValue();
				
				if(LOGGER.isInfoEnabled()) {
					LOGGER.info("executeTwoPhaseCommit() committing: xid="+xid);
				}						
				
				xaResource.commit(xid, false);
			}
			
			committed = true;
		} catch(Exception e) {
			commitException = e;
			throw new PersistenceException(e);
		} finally {
			if(!committed) {
				LOGGER.info("executeTwoPhaseCommit() rolling back");

				try {
					executeRollback();
				} catch (WTException e) {
					if(commitException != null) {
						commitException = e;
					}
				}
			}
		}
		
		if(commitException != null) {
			throw commitException instanceof WTException ? (WTException)commitException : new PersistenceException(commitException);
		}
	}
	
	/**
	 * Rollback all local transactions.
	 * 
	 * @throws WTException
	 */
	private void executeRollback() throws WTException {
		XAException rollbackException = null;
		
		// The rollback is attempted on every registered branch, including ones already prepared,
		// and a failure on one branch does not stop the others.
		for(Iterator<Map.Entry<Xid,XAResource>> i = resourceMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Xid, XAResource> entry = i.next();
			Xid xid = entry.getKey();
			XAResource xaResource = entry.getValue();
			
			try {
				if(LOGGER.isInfoEnabled()) {
					LOGGER.info("executeRollback() rolling back: xid="+xid);
				}						
				xaResource.rollback(xid);
			} catch (XAException e) {
				LOGGER.info("executeRollback() XA exception rolling back", e);
				if(rollbackException == null) {
					rollbackException = e;
				}
			}
		}
		
		if(rollbackException != null) {
			throw new PersistenceException(rollbackException);
		}
	}
	
	
	private static class WTXid implements Xid {
		private static final int FORMAT_ID = 1234;
		private static final byte[] PROCESS_ID = new byte[8];
		
		static {
			try {
				String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
				
				if(LOGGER.isInfoEnabled()) {
					LOGGER.info("Obtaining process ID: name="+runtimeName);
				}
				
				// This relies on the RuntimeMXBean name having the form pid@host. Any parse
				// failure falls back to a fixed byte pattern instead.
				long pid = Long.parseLong(runtimeName.split("@")[0]);
				
				for(int i=0;i<4;i++) {
					// The low four bytes of the pid are stored least significant first. For
					// example, pid 0x1234 gives bytes 34 12 00 00.
					PROCESS_ID[i] = (byte)(pid%256L);
					pid >>= 8;
				}

			} catch (Exception e) {
				LOGGER.info("Exception obtaining process ID", e);
				for(int i=0;i<8;i++) {
					PROCESS_ID[i] = (byte)i;
				}
			}
		}
		
		private byte[] globalId =  new byte[64];
		private byte[] branchId = new byte[64];
		
		/**
		 * Bytes 0 to 3 hold the id least significant first, and bytes 4 to 11 hold the process
		 * bytes, so two processes using the same sequence numbers still get different global ids.
		 */
		WTXid(int globalId, int branchId) {
			
			for(int i=0;i<4;i++) {
				this.branchId[i] = (byte)(branchId%256);
				branchId = branchId >>= 8;
				
				this.globalId[i] = (byte)(globalId%256);
				globalId = globalId >>= 8;
			}
			
			System.arraycopy(PROCESS_ID, 0, this.globalId, 4, PROCESS_ID.length);
		}
		
		public int getFormatId() {
			return FORMAT_ID;
		}

		public byte[] getGlobalTransactionId() {

			return globalId;
		}

		public byte[] getBranchQualifier() {

			return branchId;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();	
			sb.append(getClass().getName()).append("{");
			sb.append("globalId=");
			// The bytes are printed from the highest index down, so each number appears most
			// significant byte first. Only the 12 used bytes of globalId and the 4 used bytes of
			// branchId are shown.
			for(int i=11;i>=0;i--) {
				sb.append(Integer.toHexString(globalId[i])).append(' ');
			}
			sb.append("branchId=");
			for(int i=3;i>=0;i--) {
				sb.append(Integer.toHexString(branchId[i])).append(' ');
			}			
			sb.append("}");
			return sb.toString();
		}

	}
}
