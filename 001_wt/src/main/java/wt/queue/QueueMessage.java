/*
 * Static routines that each take a String and exercise a calling thread: printing to the console,
 * sleeping, blocking or reporting an outcome. postNsleep and sleepForever hold the System.out lock
 * while printing so their two lines stay together, and sleepForever parks on the
 * QueueMessage.class monitor. sleep30 and sleep60 log the QUEUE_ENTRY_NUM value from the current
 * thread's MethodContext. stopResetReady and stopDeleteRestart poll WtQueueEntry.doExit every five
 * seconds and then end in an exception. repostMessage returns a StatusInfo, and severeStatus
 * reports failure by throwing.
 */
package wt.queue;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;

import wt.method.MethodContext;
import wt.util.WTException;

public class QueueMessage {

    /**
     * Print msg to server console and sleep half a second.
     */
    public static void postNsleep (String msg) {
        synchronized (System.out) {
            System.out.println(msg);
            System.out.println(">> QueueMessage.postMessage called at " +
                new Timestamp(System.currentTimeMillis()) + " <<<");
        }
        try {
            // The half-second pause happens after the lock on System.out is released, so other
            // printers are not held up.
            Thread.sleep(500l);
        } catch (Exception e) {
        }
    }
    
    /**
     * Print msg to server console and wait on this class.
     */
    public static void sleepForever (String msg) {
        synchronized (System.out) {
            System.out.println(msg);
            System.out.println(">> QueueMessage.postMessage called at " +
                new Timestamp(System.currentTimeMillis()) + " <<<");
        }
        try {
            synchronized (QueueMessage.class) {
                // Returns only on a notify on QueueMessage.class or an interrupt; either way the
                // swallowed exception lets the method return quietly.
                QueueMessage.class.wait();
            }
        } catch (Exception e) { }
    }
    
    public static void timedSleep (String sec) {
        try {
            // A seconds string such as "5" becomes 5000 ms; non-numeric input throws
            // NumberFormatException, which the outer catch prints.
            long n = Long.parseLong(sec) * 1000;
            long sleepUntilTime = System.currentTimeMillis() + n;
            System.out.println(">> QueueMessage.timedSleep sleep for " + sec + " seconds");
            // An interrupt ends only the current sleep; the loop then sleeps again for whatever
            // remains of the deadline.
            while(System.currentTimeMillis() < sleepUntilTime) {
                long h = sleepUntilTime - System.currentTimeMillis();
                if(h < 0) {
                    h = 5;
                }
                try {
                    Thread.sleep(h);
                } catch (InterruptedException ie) { /* ignore */ }
            }
            System.out.println(">> QueueMessage.timedSleep returning");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void sleep30 (String msg) throws WTException {
        // A missing entry number prints as an empty string in the messages below.
        Long l = (Long)MethodContext.getContext(Thread.currentThread()).get("QUEUE_ENTRY_NUM");
        try {
            System.out.println(">> QueueMessage.sleep30 (" + ((l == null) ? "" : l) + ") sleep");
            Thread.sleep(30000l);
            System.out.println(">> QueueMessage.sleep30 (" + ((l == null) ? "" : l) + ") done");
        } catch (Exception e) {
            System.out.println(">> * QueueMessage.sleep30 (" + ((l == null) ? "" : l) + ") thread interrupted");
            // An interrupt or other failure during the sleep is rethrown wrapped in a WTException.
            throw new WTException(e);
        }
    }

    public static void sleep60 (String msg) throws WTException {
        Long l = (Long)MethodContext.getContext(Thread.currentThread()).get("QUEUE_ENTRY_NUM");
        try {
            System.out.println(">> QueueMessage.sleep60 (" + ((l == null) ? "" : l) + ") sleep");
            Thread.sleep(60000l);
            System.out.println(">> QueueMessage.sleep60 (" + ((l == null) ? "" : l) + ") done");
        } catch (Exception e) {
            System.out.println(">> * QueueMessage.sleep60 (" + ((l == null) ? "" : l) + ") thread interrupted");
            throw new WTException(e);
        }
    }

    public static void blockedIO (String msg) {
        PipedOutputStream out = new PipedOutputStream();
        try {
            PipedInputStream in = new PipedInputStream(out);
            // Nothing is ever written to the connected output stream, so this read waits
            // indefinitely.
            in.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static void postMessage (String msg) {
        System.out.println(msg);
        System.out.println(">> QueueMessage.postMessage called at " +
            new Timestamp(System.currentTimeMillis()) + " <<<");
    }
    
    public static StatusInfo repostMessage (String msg) throws WTException {
        System.out.println(msg);
        StatusInfo status = StatusInfo.newStatusInfo("RESCHEDULE");
        try {
            // The parity of the target time picks the outcome: with a clock of 1000 the target is
            // 6005, which is odd, so COMPLETED is returned; with 1001 it is 6006, which is even,
            // so the entry is rescheduled for 6006.
            long rescheduleTime = System.currentTimeMillis() + 5005l;
            if (rescheduleTime%2l == 0l){
                status.setRescheduleTime(new Timestamp(rescheduleTime));
            } else {
                status = StatusInfo.newStatusInfo("COMPLETED");
            }
            System.out.println(">> QueueMessage.repostMessage called and rescheduled itself (" +
                rescheduleTime + ") seconds from now <<<");
        } catch (Exception e) { }
        return status;
    }
    
    public static void severeStatus (String msg) throws java.lang.reflect.InvocationTargetException {
        System.out.println(">> QueueMessage.severeStatus called at " +
            new Timestamp(System.currentTimeMillis()) + " throwing a InvocationTargetException next <<<");
        // The WTException is wrapped so callers receive it as the target of an
        // InvocationTargetException.
        throw new java.lang.reflect.InvocationTargetException(new WTException());
    }

    public static void noOp (String msg) {
        // did nothing as requested
    }

    public static void stopResetReady (String msg) throws Exception {
        do {
            try {
                Thread.sleep(5000L);
            } catch(InterruptedException e) { /* ignore */ }
        } while (!WtQueueEntry.doExit());
        throw new ResetReadyException();
    }

    public static void stopDeleteRestart (String msg) throws Exception {
        do {
            try {
                Thread.sleep(5000L);
            } catch(InterruptedException e) { /* ignore */ }
        } while (!WtQueueEntry.doExit());
        System.out.println(">> Stop request pending");
        // When no stop-delete is pending, the method returns normally after the exit request.
        if (WtQueueEntry.isStopDeletePending()) {
            throw new java.lang.reflect.InvocationTargetException(new WTException());
        }
    }
}
