/*
 * Sends JMX notifications about queue entries, rate-limited per thread. One instance is created
 * and registered when the class initializes and is obtained through getNotifier, while listener
 * handling is delegated to a NotificationBroadcasterSupport. sendNotification builds a localized
 * message that includes the given type and attaches the entry number as user data. It skips the
 * send if the calling thread already sent one within the last notificationLimit minutes.
 */
package wt.queue;

import java.util.ResourceBundle;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.util.WTException;

class Notifier extends SelfAwareMBean implements NotifierMBean, NotificationEmitter {

    public static final ResourceBundle RESOURCE = ResourceBundle.getBundle(queueJmxResource.class.getName());
    private NotificationBroadcasterSupport notificationEmitter = null;

    // The single instance, created in the static initializer
    private static Notifier notifier = null;
    /**
     * Minimum number of minutes between notifications from the same thread. The setter accepts
     * only values above zero.
     */
    private int notificationLimit = 30;
    
    static Notifier getNotifier() {
        return notifier;
    }
    
    String OBJECT_NAME_POSTFIX[][] = { { "wt.subsystem", "Monitors" }, { "wt.monitorType", "Queues" }, { "Name", "StandardQueueService" }, { "Emitter", "GenericExecEntryNotifier" }, };

    static {
        try {
            notifier = new Notifier();
        } catch (Throwable e) {
            // A failure to construct or register the instance fails class initialization. Once the
            // class has loaded, getNotifier therefore returns the instance created here.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Kept per thread, so each thread has its own window and a send from one thread does not hold
     * back another. A value of 0 means this thread has not sent yet.
     */
    private static final ThreadLocal<Long> lastNotificationTime = new ThreadLocal<Long>() {

        @Override
        protected Long initialValue() {
            return 0L;
        }
    };

    Notifier() throws NotCompliantMBeanException {
        super(NotifierMBean.class);
        this.notificationEmitter = new NotificationBroadcasterSupport();
        register();
    }
    
    public String[][] getObjectNameSuffix()
    {
        return OBJECT_NAME_POSTFIX;
    }
    
    void sendNotification(String type, WtQueueEntry entry) {
        // The first call on a thread records the time and sends. After that, a call sends only
        // once the window has passed: with the default of 30, the window is 30 * 60 * 1000 =
        // 1,800,000 ms. A call 10 minutes after the last send returns silently; a call 31 minutes
        // after sends and restarts the window.
        if (lastNotificationTime.get().longValue() == 0l) {
            lastNotificationTime.set(System.currentTimeMillis());
        } else if (lastNotificationTime.get() + (notificationLimit * 60L * 1000L) > System.currentTimeMillis()) {
            return;
        } else {
            lastNotificationTime.set(System.currentTimeMillis());
        }
        String message = new StringBuilder(100).append(RESOURCE.getString("6")).append(" ").append(type).append(" ").append(RESOURCE.getString("7")).toString();
        Notification notification = new Notification(NotifierMBean.QUEUE_ENTRY_EXEC_NOTIFY_TYPE, getObjectName(), MBeanUtilities.getNotificationSequenceNumber(), message);
        // A null entry throws NullPointerException here, after the thread's time has already been
        // updated.
        notification.setUserData(entry.getEntryNumber());
        notificationEmitter.sendNotification(notification);
    }
    
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws java.lang.IllegalArgumentException {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    /**
     * @see javax.management.NotificationBroadcaster#removeNotificationListener(javax.management.NotificationListener)
     */
    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener);
    }

    /**
     * @see javax.management.NotificationEmitter#removeNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
     */
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener, filter, handback);
    }

    /**
     * @see javax.management.NotificationBroadcaster#getNotificationInfo()
     */
    public MBeanNotificationInfo[] getNotificationInfo() throws java.lang.IllegalArgumentException {

        return new MBeanNotificationInfo[] { new MBeanNotificationInfo(new String[] { NotifierMBean.QUEUE_ENTRY_EXEC_NOTIFY_TYPE }, Notification.class.getName(), RESOURCE.getString("8")) };
    }

    @Override
    public void setMinMinutesBetweenNotifications(int limit) throws WTException {
        // Zero or negative values are rejected and the current limit is kept.
        if (limit <= 0) {
            throw new WTException("Invalid wait time value, value must be > 0");
        }
        notificationLimit = limit;
    }

    @Override
    public int getMinMinutesBetweenNotifications() {
        return notificationLimit;
    }
}
