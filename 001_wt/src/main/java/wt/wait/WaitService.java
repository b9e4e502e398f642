package wt.wait;

import java.rmi.RemoteException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.log4j.LogR;

/**
 * Singleton class that allows threads to 'wait' on a logical key. Use this class to block a thread
 * until an operation has completed.
 * <p>
 * <CODE>WaitService</CODE> is a wait/notify primitive and <i>not</i> a monitor. The signaller is
 * created lazily on first use, so no prior setup is necessary.
 * </p>
 * <p>
 * Implementation uses JDK primitives (<CODE>Object</CODE>.<CODE>wait</CODE>,
 * <CODE>notifyAll</CODE>). A waiting thread may therefore wake up before its timeout has expired
 * and should be prepared to repeat the wait if its condition is not yet met.
 * </p>
 * */
public class WaitService {

    /**
     * This class is the signaler for the wait mechanism. It is a cache that acts as a target for
     * notifications on keys threads can wait on.
     * <p>
     * When a object is removed from the cache, all of the threads waiting on the corresponding
     * Strings are notified.
     * </p>
     */
    public static class Cache extends CacheManager implements Runnable {
        private static final long serialVersionUID = 1;

        public int getDefaultSize() {
            // A size of one keeps the cache small; entries here only serve as keys for
            // notification.
            return (1);
        }

        /**
         * The key each waiting thread is currently waiting on.
         */
        private static final Map<Thread, String> books = Collections.synchronizedMap(new HashMap<Thread, String>());

        /**
         * A thread of execution responsible for running the asynchronous notifier
         */
        private Thread notifier;

        /**
         * A queue of keys that need to be notified. Only one thread at a time can poll or insert into
         * this queue; a key is not queued twice.
         */
        private final Queue<String> notifications = new ArrayDeque<String>();

        /**
         * Constructor for the cache.
         * 
         * @throws RemoteException
         *             if this operation cannot be completed successfully because of a communications
         *             failure or some other exceptional circumstance outside the scope of the remote
         *             method's semantics.
         */
        public Cache() throws RemoteException {
            super();
        }

        /*
         * Wakes all threads waiting on the interned key.
         */
        private static void localNotify(String key) {
            // Interning makes equal key strings resolve to one shared object, so the notifier and
            // the waiters lock and signal the same monitor.
            String notificationTarget = key.intern();
            synchronized (notificationTarget) {
                notificationTarget.notifyAll();
            }
        }

        /**
         * Callers that lock on this value share a monitor with every other holder of an equal key.
         */
        public String getLockObj (String key) {
            return key.intern();
        }

        /**
         * Removes the entry and notifies the threads waiting on its key.
         */
        protected void removeEntry(Object obj) {
            super.removeEntry(obj);
            // Notification runs after the entry is gone, so a woken thread does not find the
            // removed entry still there.
            localNotify((String) obj);
        }

        /**
         * Marks the current thread as 'waiting'. The mark will be removed when the thread is notified.
         * 
         * @param key
         *            The ID to wait on.
         * @throws InterruptedException
         *             if another thread has interrupted the current thread.
         */
        public void waitOn(String key) throws InterruptedException {
            waitOn(key, 0);
        }

        /**
         * Marks the current thread as 'waiting' for the specified amount of time. The mark will be
         * removed when the thread is notified or the timeout expires.
         * 
         * @param key
         *            The ID to wait on.
         * @param timeout
         *            The maximum time to wait in milliseconds, or 0 to wait without a limit.
         * @throws InterruptedException
         *             if another thread has interrupted the current thread.
         */
        public void waitOn(String key, long timeout) throws InterruptedException {
            Thread current = Thread.currentThread();
            try {
                // The key is recorded so that reset() can wake this thread; the finally block
                // removes it even after an interrupt or a timeout.
                books.put(current, key);
                // The key is interned, so it shares a monitor with notifyOn and with every
                // other holder of an equal key.
                String notificationTarget = key.intern();
                synchronized (notificationTarget) {
                    // A timeout of 0 waits until notified. The thread can also wake early, so
                    // callers re-check their condition.
                    notificationTarget.wait(timeout);
                }
            } finally {
                books.remove(current);
            }
        }

        /**
         * Adds an object to the list of notifications. It then ensures there will be a processor for
         * this list.
         */
        private synchronized void doNotification(String key) {
            // A key already queued is not added again, so repeated notifications before processing
            // collapse into one.
            if (!notifications.contains(key)) {
                notifications.add(key);
            }
            // A notifier thread is started only if none is running. This method and run() hold the
            // same monitor, so a new key cannot be lost between run() finding the queue empty and
            // the thread ending.
            if (notifier == null || notifier.isAlive() == false) {
                notifier = new Thread(this, "WaitServiceNotifier");
                notifier.start();
            }
        }

        /**
         * Removes objects from the notification list and removes the associated keys from the map.
         */
        public void run() {
            while (true) {
                try {
                    // Poll the queue for the next key to remove.
                    String key = null;
                    synchronized (this) {
                        // poll() returns null when the queue is empty in which case we can
                        // terminate this thread.
                        key = notifications.poll();
                        if (key == null) {
                            // Clearing the field under the same lock lets the next doNotification
                            // start a new thread.
                            notifier = null;
                            return;
                        }
                    }
                    // If we have reached a point in this loop, "key" will be non-null - and will cause the
                    // key to be notified and removed from the cache.
                    remove(key);
                } catch (VirtualMachineError ve) {
                    /*
                     * If this thread has hit a VM error, things are totally hosed. Simply rethrow and let
                     * the usual mechanism deal with this.
                     */
                    throw ve;
                } catch (Throwable e) {
                    /*
                     * Catch all other exceptions/errors here so that this thread does not die and falsely
                     * advertise that we have one such thread running when in fact we do not.
                     */
                    logger.error("Error while processing notification", e);
                }
            }
        }

        public void notifyOn(String key) {
            // This only queues the key; waiters are woken later on the notifier thread, when the
            // entry is removed.
            doNotification(key);
        }

        /**
         * Wakes all threads waiting for notification.
         */
        public void reset() throws RemoteException {
            super.reset();
            Set<String> allThreads;
            synchronized (books) {
                // The keys are copied while holding the map's lock, because iterating a
                // synchronized map's views needs external locking. The notifies then run outside
                // that lock.
                allThreads = new HashSet<String>(books.values());
            }
            for (String key : allThreads) {
                String lockObj = key.intern();
                // Stored keys are interned, matching the monitor the waiters lock on.
                synchronized (lockObj) {
                    lockObj.notifyAll();
                }
            }
        }
    }
  //End class Cache

    public static volatile Cache wsSignal = null;

    /**
     * logger for WaitService
     */
    private static final Logger logger = LogR.getLogger(WaitService.class.getName());

    /**
     * Retrieves the {@link Cache} instance used as the signaling mechanism, creating it if needed.
     */
    private static Cache getSignaler() {
        // Double-checked creation: the volatile field makes a fully built Cache visible, and
        // createSignaler re-checks under the class lock so only one instance is created.
        if (wsSignal == null) {
            createSignaler();
        }
        return wsSignal;
    }
   private static synchronized void createSignaler() {
        if (wsSignal == null) {
            try {
                wsSignal = new Cache();
            } catch (RemoteException e) {
                // A construction failure is thrown as an Error, so callers see no checked
                // exception.
                throw new ExceptionInInitializerError(e);
            }
        }
    }//End createSignaler()

   public static String getLockObj(String s) {
       return getSignaler().getLockObj(s);
   }

   public static void waitOn(String s) throws InterruptedException {
       getSignaler().waitOn(s);
   }

   public static void waitOn(String s, long l) throws InterruptedException {
       getSignaler().waitOn(s, l);
   }

   public static void notifyOn(String s) {
       getSignaler().notifyOn(s);
   }
}//End wt.wait.WaitService
