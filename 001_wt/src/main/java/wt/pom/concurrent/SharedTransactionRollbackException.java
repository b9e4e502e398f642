package wt.pom.concurrent;

import java.util.concurrent.ExecutorService;

/**
 * SharedTransactionRollbackException implements a rollback exception
 * for shared transactions.  
 */
public class SharedTransactionRollbackException extends
        ConcurrentTransactionRollbackException {
    
    /**
     * The resource for this class.
     */
    private static final String RESOURCE = concurrentResource.class.getName();
    

	
	private SharedTransactionRollbackException() {
	    super("0");
	}
	
	private SharedTransactionRollbackException(Exception exception) {
	    super(exception, "0");
	}
	
	/**
	 * Factory method to obtain a new instance with an optional exception
	 * obtained from the ExecutorService.
	 * 
	 * @param executorService The ExecutorService.
	 */
	static SharedTransactionRollbackException newSharedTransactionRollbackException(ExecutorService executorService) {
	    // A failure raised by a task of the executor becomes the cause when one exists. Otherwise
	    // the exception has no cause.
	    Exception e = getTaskException(executorService);
	    
	    if(e == null) {
	        return new SharedTransactionRollbackException();
	    }
		return new SharedTransactionRollbackException(e);
	}
}
