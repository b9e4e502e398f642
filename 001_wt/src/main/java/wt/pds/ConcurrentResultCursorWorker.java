package wt.pds;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Represents a reusable worker which feeds rows into a queue.
 */
public class ConcurrentResultCursorWorker implements Runnable {

    protected static final Logger LOGGER = LogR.getLogger("wt.pds.concurrent");

    private ResultCursorProcessor processor;
    protected BlockingQueue<ResultSetThreadPoolManager.RowInfo> queue;
    protected volatile WTException workerException = null;

    protected static final long WORKER_QUEUE_POLL_TIMEOUT = 500L;
    /**
     * Matched by identity, so no real row can be taken for the end marker.
     */
    private static final ResultSetThreadPoolManager.RowInfo END_OF_WORK = new ResultSetThreadPoolManager.RowInfo();

    public ConcurrentResultCursorWorker(ResultCursorProcessor processor, BlockingQueue<ResultSetThreadPoolManager.RowInfo> queue) {
        this.processor = processor;
        this.queue = queue;
	}

    /**
     * Takes the next row from the queue.
     *
     * @return the next row, or null when there are no more rows
     * @throws WTException if the worker failed or the wait was interrupted
     */
    public ResultSetThreadPoolManager.RowInfo getNextRow() throws WTException {
        ResultSetThreadPoolManager.RowInfo row = null;
        do {
            try {
                // Polls with a timeout rather than blocking on take. A failed worker never queues
                // the end marker, so the recorded exception can only be noticed between polls.
                row = queue.poll(WORKER_QUEUE_POLL_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                throw new WTException(e);
            }

            if (row == null) {
                LOGGER.debug("getNextRow(): queue is empty");
                // Checked only while the queue is empty, so rows queued before a failure are still
                // handed out first.
                if (workerException != null) {
                    // Worker has experienced exception on a different thread
                    throw workerException;
                }
            }
        } while (row == null);  
        
		// END_OF_WORK marks that no more rows will follow.
        if (row == END_OF_WORK) {
            row = null;
        }
        return row;
    }

	/**
	 * Producer loop. put blocks while the queue is full, which paces the worker to the consumer.
	 * On success the end marker is queued. On failure or interrupt only the exception is recorded,
	 * and getNextRow rethrows it.
	 */
	public void run() {
        while (true) {
            if (Thread.interrupted()) {
                // Interrupted: record a failure and stop.
                workerException = new WTException();
                break;
            }
            try {
                ResultSetThreadPoolManager.RowInfo row = getRow();
                if (row != null) {
                    queue.put(row);
                }
                else {
                    // No more rows, signal the other end.
                    queue.put(END_OF_WORK);
                    break;
                }
            }
            catch (WTException we) {
                // Record the failure for the consuming thread.
                workerException = we;
                break;
            }
            catch (Exception e) {
                // Record the failure for the consuming thread.
                workerException = new WTException(e);
                break;
            }
        }
	}

    protected ResultSetThreadPoolManager.RowInfo getRow() throws WTException {
        return processor.getRow();
    }

    public interface ResultCursorProcessor {
        public ResultSetThreadPoolManager.RowInfo getRow() throws WTException;
    }
}
