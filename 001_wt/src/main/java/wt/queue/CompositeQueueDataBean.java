/*
 * Publishes queue execution statistics as a JMX open-type table with one row per queue.
 * getCompositeQueueData walks the stats tables of PQStats and then SQStats. For each entry,
 * getCompositeStats builds a row of name, entries executed and execution time, reading fresh
 * values inside a locked transaction that is then rolled back. The static initializer builds the
 * row and table types, and createMBeanInfo publishes the table type as the attribute's open type
 * so JMX clients can interpret the returned data.
 */
package wt.queue;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.util.WTException;

public final class CompositeQueueDataBean extends SelfAwareMBean implements CompositeQueueDataMBean
{
    private static final String CLASSNAME = CompositeQueueDataBean.class.getName();
    private static final ResourceBundle RB = ResourceBundle.getBundle(qcompositeResource.class.getName());

    public CompositeQueueDataBean() throws NotCompliantMBeanException
    {
        super(CompositeQueueDataMBean.class);
        // The bean registers itself as soon as it is constructed.
        register();
    }

    private static final String OBJECT_NAME_POSTFIX[][] =
    {
        { "wt.subsystem", "Monitors" },
        { "wt.monitorType", "Queues" },
        { "monitorName", "CompositeQueueDataBean" }
    };
    
    /**
     * Gets the objectname attributes for the bean, this is not a standard part of MBeans.
     * 
     *  @return the standard wt objectname attributes
     */
    public String[][] getObjectNameSuffix()
    {
        return OBJECT_NAME_POSTFIX;
    }

    private final static String QUEUE_DATA_ITEM = "queue";
    
    /* (non-Javadoc)
     * @see wt.jmx.core.SelfAwareMBean#createMBeanInfo(javax.management.MBeanInfo)
     */
    protected MBeanInfo createMBeanInfo(MBeanInfo base)
    {
        // The key matches the attribute name that standard MBean naming derives from
        // getCompositeQueueData.
        Map<String, OpenType> openTypeForAttribute = Collections.<String, OpenType>singletonMap("CompositeQueueData",
                QUEUE_TABULAR_DATA_TYPE);
        return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(base), openTypeForAttribute);
    }

    /* (non-Javadoc)
     * @see wt.queue.CompositeQueueDataMBean#getCompositeQueueData()
     */
    public TabularData getCompositeQueueData() throws OpenDataException, WTException
    {
        TabularDataSupport data = new TabularDataSupport(QUEUE_TABULAR_DATA_TYPE);
        Enumeration<WtQueueStats> e = WtQueueStats.getStatsTable(PQStats.class);
        while(e.hasMoreElements())
        {
            // Rows are indexed by queue name. TabularDataSupport.put therefore throws
            // KeyAlreadyExistsException if two entries share a name, including one entry from each
            // table.
            data.put(getCompositeStats(e.nextElement()));
        }
        e = WtQueueStats.getStatsTable(SQStats.class);
        while(e.hasMoreElements())
        {
            data.put(getCompositeStats(e.nextElement()));
        }
        return data;
    }
    
    private CompositeData getCompositeStats(WtQueueStats stats) throws OpenDataException, WTException  {
        Transaction txn = null;
        CompositeDataSupport data = null;
        boolean pushedContext = false;
        MethodContext context = MethodContext.getContext(Thread.currentThread());
        // When this thread has no method context, a temporary one is created and flagged. The
        // finally block then unregisters only a context that this method created.
        if (context == null) {
            context = new MethodContext(new wt.queue.QueuePseudoMethodArgs(CLASSNAME, "getCompositeStats"));
            pushedContext = true;
        }
        try {
            txn = new Transaction();
            txn.start();
            // The row is built from the object returned by refresh after the lock is taken, not
            // from the object handed over by the enumeration.
            wt.fc.PersistenceServerHelper.manager.lock(stats, true);
            stats = stats.refresh();
            data = new CompositeDataSupport(QUEUE_DATA_TYPE, QUEUE_DATA_ITEMS, new Object[] {
                    stats.getName(),
                    Long.valueOf(stats.getTotalEntriesExecuted()),
                    Long.valueOf(stats.getTotalExecutionTime()),
                }
            );
            // Nothing is written, so the transaction is rolled back. Setting txn to null stops the
            // finally block from rolling back a second time. If an exception is thrown before this
            // point, txn stays set and the finally block rolls it back.
            txn.rollback();
            txn = null;
        } finally {
            if (txn != null)
                txn.rollback();
            if (pushedContext) {
                context.unregister();
            }
        }
        return data;
    }

    static final CompositeType QUEUE_DATA_TYPE;
    /**
     * The item names pair by position with the descriptions and open types in the static
     * initializer. "queue" also serves as the table's index column.
     */
    private final static String[] QUEUE_DATA_ITEMS = {
        "queue",
        "entriesExecuted",
        "executionTime"
    };
    static final TabularType QUEUE_TABULAR_DATA_TYPE;
    static {
        try {
            QUEUE_DATA_TYPE = new CompositeType(
                    CLASSNAME + ".statsForQueue",
                    RB.getString("2"),
                    QUEUE_DATA_ITEMS,
                    new String[] {
                            RB.getString("5"),
                            RB.getString("0"),
                            RB.getString("1"),
                    },
                    new OpenType[] {
                        SimpleType.STRING,
                        SimpleType.LONG,
                        SimpleType.LONG,
                    }
               );
        } catch (OpenDataException e) {
            // A static initializer cannot throw the checked OpenDataException, so it is wrapped,
            // and the class then fails to initialize.
            throw new ExceptionInInitializerError(e);
        }
        try {
            QUEUE_TABULAR_DATA_TYPE = new TabularType(
                    CLASSNAME + ".statsForQueues",
                    RB.getString("6"),
                    QUEUE_DATA_TYPE,
                    new String[] { QUEUE_DATA_ITEM });
        } catch (OpenDataException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
