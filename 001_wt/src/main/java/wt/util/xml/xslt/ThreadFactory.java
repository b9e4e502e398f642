package wt.util.xml.xslt;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import wt.util.ThrowableUtils;

class ThreadFactory {

    /**
     * Builds a thread of the SessionThread class when it can be loaded, else a plain Thread. The
     * thread name shows which kind was made: ".sessionThread" or ".thread".
     */
    static Thread newThread(Runnable runnable) {
        //Try to get a SessionThread instead of a Thread.
        //But if we can't, just return a plain Thread
        try {
            Class<?> clazz = getThreadClass();
            Constructor<?> constructor = clazz.getConstructor(new Class[]{Runnable.class});
            Thread thread = (Thread) constructor.newInstance(new Object[]{runnable});
            thread.setName(ThreadFactory.class.getName() + ".sessionThread");
            return thread;
        } catch (NoSuchMethodException | IllegalAccessException | 
                InstantiationException | InvocationTargetException ex) {
            // Virtual machine errors wrapped in the reflective exception are thrown again; every
            // other failure falls back to a plain Thread.
            ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(ex);
            Thread thread = new Thread(runnable);
            thread.setName(ThreadFactory.class.getName() + ".thread");
            return thread;
        }
    }
    
    /**
     * Resolves the class once and caches it under the lock. A missing SessionThread is cached as
     * Thread.class, so the lookup is never retried.
     */
    private static Class<?> getThreadClass() {
        synchronized(lock) { 
            if (threadClass != null) { 
                return threadClass;
            } 
            try { 
                //Is the SessionThread class available?
                threadClass = Class.forName("wt.session.SessionThread");
            } catch (ClassNotFoundException e) { 
                //If the SessionThread class is not available, use the regular Thread class
                threadClass = Thread.class; 
            } 
            return threadClass; 
        } 
    } 
    
    private static final Object lock = new Object();
    private static Class threadClass;
}
