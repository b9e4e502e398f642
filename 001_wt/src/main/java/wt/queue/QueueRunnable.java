package wt.queue;

import org.apache.log4j.Logger;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceServerHelper;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.wait.WaitService;

/**
 * Runs one queue entry on a pool thread and always notifies waiters on capacity when it finishes.
 */
public class QueueRunnable implements Runnable{

    private static final String CLASSNAME= QueueRunnable.class.getName();

    private WtQueue queue;
    private WtQueueEntry entry;
    private org.apache.log4j.Logger logger;
    private static final String RESOURCE = "wt.queue.queueResource";
    private Object capacity;

    public QueueRunnable(WtQueue queue, WtQueueEntry entry, Object capacity){
        // Only processing queues are accepted; the run logic casts to ProcessingQueue when
        // handling SEVERE.
        if(!(queue instanceof ProcessingQueue)){
            throw new IllegalArgumentException("None process queues not supported at this time");
        }
        this.queue = queue;
        this.entry = entry;
        this.capacity = capacity;
    }

    void setLogger(org.apache.log4j.Logger logger){
        this.logger = logger;
    }

    private void recordStats(long start, long stop) throws WTException{
        // no recording for invalid timings or a missing queue
        if(start <= 0l || stop <= 0l || start > stop || queue == null){
            return;
        }
        try{
            queue.recordStats(start, stop);
        }catch(WTException e){
            e.printStackTrace();
        }
    }
    /**
     *  Sets the entry back to READY status and notifies waiters on the queue's lock.
     *
     * @param    entry the entry to reset
     * @return   the reset entry
     * @exception   WTException
     */
    WtQueueEntry resetReady(WtQueueEntry entry) throws WTException{

        entry.setStatusInfo(StatusInfo.newStatusInfo("READY"));
        entry.setStartExec(null);
        entry.update();
        // logger must be set with setLogger before run; it is dereferenced without a null check.
        if(logger.isTraceEnabled()){
            logger.trace("*TRACE* QueueEntry # "+ entry.getEntryNumber() + " has been reset to READY");
        }
        // The lock key must match the string that queue processors wait on; the String returned by
        // getLockObj is used as the monitor.
        String lock = WaitService.getLockObj("\"process" + this.queue.getName() + "\"");
        synchronized(lock) {
            WaitService.notifyOn(lock);
        }
        return entry;
    }//end resetReady

    private boolean suspended() throws WTException{
        // Reloads the queue each time so that suspension set elsewhere is seen. A null result
        // would throw here.
        this.queue = QueueMonitorHelper.getWtQueue(this.queue);
        return queue.queueSuspended();

    }
    public void run() {
        //reload the queue every time
        boolean suspend = false;// flag used when a queue is suspended.
        long sTime = 0l;
        long eTime = 0l;
        MethodContext methodCntxt = null;
        StatusInfo status;
        boolean bool = false;
        long retryCount = 0;
        try {
            if(this.entry != null){
                // The failure count is read before execution so that SEVERE handling can pass
                // count + 1.
                retryCount = this.queue.establishFailureCount(this.entry);
            }else{
                return;
            }
            methodCntxt = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME + "-" + queue.getName(), "run"));
            methodCntxt.put("QUEUE_NAME", this.queue.getName());
            methodCntxt.put("QUEUE_ENTRY_NUM", this.entry.getEntryNumber());
            //start a new session context
            SessionContext.newContext();
            //set admin context;
            SessionHelper.manager.setAdministrator();

            if(suspended()){// check the queue every time
               suspend = true;//queue suspended
            }
			if(!suspend){// queue is not suspended now so proceed execution
                if(logger.isDebugEnabled()){
                    logger.debug(">> QueueRunnable entry (" + this.entry.getEntryNumber() + ") executing");
                }
                try{
                    //refresh the object of the entry, any update on the object should be reflected on the db
                    this.entry = (WtQueueEntry)PersistenceServerHelper.manager.restore(this.entry);
                }catch(ObjectNoLongerExistsException e){
                    return;
                }
                // Entries marked for deletion are treated as completed without running them; bool
                // then suppresses stats.
                if(this.entry.getPersistInfo().getMarkForDelete() == 1){
                    status = StatusInfo.newStatusInfo("COMPLETED");
                    this.entry.setStatusInfo(status);
                    bool = true;
                }else{
                    sTime = System.currentTimeMillis();
                    status = entry.execute();
                    eTime = System.currentTimeMillis();
                    if(logger.isDebugEnabled()){
                        logger.debug(">> QueueRunnable entry (" + this.entry.getEntryNumber() + ") execution complete - status: " + status.getCode());
                    }
                }
                this.queue = QueueMonitorHelper.getWtQueue(this.queue);
                // results are only processed while the queue exists and is not being deleted
                if(this.queue != null && !this.queue.getQueueState().equals("DELETING")){
                    if(status.getCode().equals("COMPLETED")){
                        this.entry = queue.processCompletedEntry(this.entry, status);
                    }
                    if(status.getCode().equals("SEVERE")){
                        this.entry = ((ProcessingQueue)this.queue).processSevere((QueueEntry)this.entry, status, (retryCount + 1));
                    }
                    if(status.getCode().equals("FAILED")){
                        this.entry = queue.processFailed(this.entry, status);
                    }
                    // A true result asks for the queue to be suspended, which sends the entry back
                    // to READY below.
                    if(this.queue.processResultStatus(this.entry)){
                         suspend = true;
                    }
                }
            }
            if(suspend){// resetReady is indicated at least because the queue was suspended
                this.entry = resetReady(this.entry);
            }
            //if the entry was not marked for delete then record stats
            if(!bool){
                recordStats(sTime, eTime);
            }
        }catch(Exception e){
            // If entry has been reassigned to null by a processing method, this log call itself
            // throws.
            logger.error("Queue Entry " + this.entry.getEntryNumber() + ": Exception occured ", e);
        }finally{
            // The context is unregistered even on failure, so the per-thread method context does
            // not leak.
            if(methodCntxt != null){
               methodCntxt.unregister();
            }
            try{
                // Wakes the dispatcher waiting for a free thread slot. This must run in every
                // case, or the capacity would never recover.
                synchronized(this.capacity){
                    if(logger.isTraceEnabled()){
                         logger.trace(">> QueueRunnable, work completed signaling via notifyAll()");
                    }
                    this.capacity.notifyAll();
                }
            }catch(Exception e){
                if(logger.isTraceEnabled()){
                     logger.trace("Exception occured ", e);
                }
            }
       }
    }
}
