/*
 * Decides per query whether result-set rows are read concurrently on a shared fixed thread pool,
 * and hands out single-use executors for that. buildConcurrencyInfo scores the query and, if a
 * slot is free, pairs a ConcurrentResultSetResultCursor with an ExecutorProxy. The static
 * activeThreads counter, guarded by the class monitor, caps handed-out proxies at the pool size. A
 * slot is returned either by RunnableProxy when its task ends or by freeExecutor when the proxy
 * never ran a task. Each non-null ConcurrencyInfo therefore needs one call to
 * releaseConcurrencyResources, and buildQueue supplies the row queue, bounded or unbounded.
 */
package wt.pds;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

import wt.fc.ObjectVectorIfc;
import wt.fc.ResultProcessor;
import wt.log4j.LogR;
import wt.pom.DBProperties;

public class ResultSetThreadPoolManager
{
    private static final Logger LOGGER = LogR.getLogger("wt.pds.concurrent");

    private static final Logger STATS_LOGGER = LogR.getLogger("wt.pds.concurrent.statistics");

    /**
     * Read once at class load; serves both as the pool size and as the cap on proxies handed out.
     */
    private static final int THREAD_POOL_SIZE = DBProperties.RESULT_SET_THREAD_POOL_SIZE;

    private static final ExecutorService pool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    /**
     * Number of proxies handed out whose slot has not been returned; every change happens under
     * the ResultSetThreadPoolManager.class monitor.
     */
    private static int activeThreads = 0;

    private static final Object STATISTICS_LOCK = new Object();
    /**
     * Updated only inside STATISTICS_LOCK; volatile so the unlocked reads used for logging see
     * recent values.
     */
    private static volatile long total = 0;
    private static volatile long eligible = 0;
    private static volatile long concurrent = 0;

    /**
     * Keeps the proxy beside its cursor so releaseConcurrencyResources can find the proxy to free.
     */
    static class ConcurrencyInfo
    {
        private ResultCursor resultCursor;
        private ExecutorProxy executorProxy;

        private ConcurrencyInfo(ResultCursor resultCursor, ExecutorProxy executorProxy)
        {
            this.resultCursor = resultCursor;
            this.executorProxy = executorProxy;
        }

        ResultCursor getResultCursor()
        {
            return resultCursor;
        }

        private ExecutorProxy getExecutorProxy()
        {
            return executorProxy;
        }
    }

    /**
     * One row of raw data together with the item builders that will turn it into results.
     */
    static class RowInfo
    {
        private Object[] data;
        private List<ItemBuilder> accessControlItemBuilders;
        private List<ItemBuilder> itemBuilders;
        private boolean allPersistable;

        public RowInfo()
        {
        }

        public RowInfo(Object[] data, List<ItemBuilder> accessControlItemBuilders, List<ItemBuilder> itemBuilders,
                       boolean allPersistable)
        {
            this.data = data;
            this.accessControlItemBuilders = accessControlItemBuilders;
            this.itemBuilders = itemBuilders;
            this.allPersistable = allPersistable;
        }

        public Object[] getData()
        {
            return this.data;
        }

        public List<ItemBuilder> getAccessControlItemBuilders()
        {
            return this.accessControlItemBuilders;
        }

        public List<ItemBuilder> getItemBuilders()
        {
            return this.itemBuilders;
        }

        public boolean isAllPersistable()
        {
            return this.allPersistable;
        }

        /**
         * Adds the item counts of both builder lists, treating a null list as empty; builders with
         * counts 1 and 2 in the access-control list plus one builder with count 3 give 6.
         */
        public int getItemCount()
        {
            int itemCount = 0;

            int size = accessControlItemBuilders == null ? 0 : accessControlItemBuilders.size();
            for (int i = 0; i < size; i++)
            {
                itemCount += accessControlItemBuilders.get(i).getItemCount();
            }

            size = itemBuilders == null ? 0 : itemBuilders.size();
            for (int i = 0; i < size; i++)
            {
                itemCount += itemBuilders.get(i).getItemCount();
            }

            return itemCount;
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("{data=").append(Arrays.toString(data));
            builder.append(",accessControlItemBuilders=");
            builder.append(accessControlItemBuilders);
            builder.append(",itemBuilders=").append(itemBuilders).append("}");
            return builder.toString();
        }
    }

    /**
     * Returns null when the pool size is zero or less, when the query scores zero, or when no slot
     * is free.
     */
    public static ConcurrencyInfo buildConcurrencyInfo(StatementSpec statementSpec, AccessController controller,
                                                       ResultProcessor processor)
    {
        ConcurrencyInfo concurrencyInfo = null;
        if (DBProperties.RESULT_SET_THREAD_POOL_SIZE > 0)
        {
            int priority = 0;
            // Implicit scoring adds one for a SurrogateAccessController and one for a processor
            // that is not an ObjectVectorIfc; an explicit concurrent flag on the spec adds one
            // either way. With implicit scoring on, a surrogate controller and an ObjectVectorIfc
            // processor, priority is 1 and the query is eligible.
            if (DBProperties.RESULT_SET_THREAD_POOL_IMPLICIT_ENABLED)
            {
                if (controller instanceof SurrogateAccessController)
                {
                    priority++;
                }
                if (!(processor instanceof ObjectVectorIfc))
                {
                    priority++;
                }
            }
            if (statementSpec.isConcurrentEnabled())
            {
                priority++;
            }

            // Only create concurrency info if the priority is greater than zero.
            if (priority > 0)
            {
                // Null here means every slot is taken, so the query is counted as eligible but not
                // concurrent.
                ExecutorProxy executorProxy = getExecutor();
                if (executorProxy != null)
                {
                    ConcurrentResultSetResultCursor resultCursor = new ConcurrentResultSetResultCursor(executorProxy);
                    // Passes the spec's query limit on to the cursor that will read the rows.
                    resultCursor.setQueryLimit(statementSpec.getQueryLimit());
                    concurrencyInfo = new ConcurrencyInfo(resultCursor, executorProxy);
                }
            }

            // Do statistics.
            synchronized (STATISTICS_LOCK)
            {
                total++;
                if (priority > 0)
                {
                    eligible++;
                }
                if (concurrencyInfo != null)
                {
                    concurrent++;
                }
            }

            if (STATS_LOGGER.isInfoEnabled())
            {
                // Trace logs every call, debug every 100th and info every 1000th; at total=2000
                // with eligible=500 the eligible share prints as 25%.
                if (STATS_LOGGER.isTraceEnabled() ||
                    (STATS_LOGGER.isDebugEnabled() && (total % 100) == 0) ||
                    (STATS_LOGGER.isInfoEnabled() && (total % 1000) == 0))
                {
                    double eligibleDouble = (double) eligible;
                    double concurrentDouble = (double) concurrent;
                    double totalDouble = (double) total;

                    double eligiblePercentage = (eligibleDouble / totalDouble) * 100.0;
                    double concurrentPercentage = (concurrentDouble / totalDouble) * 100.0;

                    NumberFormat format = NumberFormat.getNumberInstance();
                    format.setMaximumFractionDigits(2);

                    StringBuilder stats = new StringBuilder();
                    stats.append("Result Set Thread Pool Statistics: ");
                    stats.append("total=").append(total);
                    stats.append(" eligible=").append(eligibleDouble);
                    stats.append("(").append(format.format(eligiblePercentage)).append("%)");
                    stats.append(" concurrent=").append(concurrentDouble);
                    stats.append("(").append(format.format(concurrentPercentage)).append("%)");

                    STATS_LOGGER.info(stats.toString());
                }
            }

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("buildConcurrencyInfo(): priority=" + priority + " info=" + concurrencyInfo);
            }
        }

        return concurrencyInfo;
    }

    /**
     * Accepts null, so callers can pass whatever buildConcurrencyInfo returned.
     */
    public static void releaseConcurrencyResources(ConcurrencyInfo concurrencyInfo)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("releaseConcurrencyResources(): info=" + concurrencyInfo);
        }
        if (concurrencyInfo != null)
        {
            freeExecutor(concurrencyInfo.getExecutorProxy());
        }
    }

    /**
     * The check and the increment share one lock so two callers cannot both take the last slot.
     */
    private static ExecutorProxy getExecutor()
    {
        ExecutorProxy executorProxy = null;

        synchronized (ResultSetThreadPoolManager.class)
        {
            if (activeThreads < THREAD_POOL_SIZE)
            {
                executorProxy = new ExecutorProxy(new ExecutorStatus());
                activeThreads++;
            }
        }

        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("getExecutor(): active=" + activeThreads + " executor=" + executorProxy);
        }

        return executorProxy;
    }

    /**
     * A proxy that started a task has its slot returned by RunnableProxy when that task ends;
     * otherwise it is returned here, so calling this once per proxy keeps the counter balanced.
     */
    private static void freeExecutor(ExecutorProxy executorProxy)
    {
        if (!executorProxy.status.started)
        {
            // The executor never started a task, so its slot is released here.
            synchronized (ResultSetThreadPoolManager.class)
            {
                activeThreads--;
            }
        }

        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("freeExecutor(): active=" + activeThreads + " executor=" + executorProxy);
        }
    }

    /**
     * A configured size of zero or less gives an unbounded queue; a positive size gives a
     * fixed-capacity ArrayBlockingQueue.
     */
    public static BlockingQueue<RowInfo> buildQueue()
    {
        return DBProperties.RESULT_SET_THREAD_POOL_QUEUE_SIZE <= 0 ?
               new LinkedBlockingQueue<RowInfo>() :
               new ArrayBlockingQueue<RowInfo>(DBProperties.RESULT_SET_THREAD_POOL_QUEUE_SIZE);
    }

    /**
     * Shared by one ExecutorProxy and its RunnableProxy; started turns true when the proxy submits
     * its task.
     */
    private static class ExecutorStatus
    {
        private boolean started = false;
    }

    private static class RunnableProxy implements Runnable
    {
        private Runnable command;
        private ExecutorStatus status;

        RunnableProxy(Runnable command, ExecutorStatus status)
        {
            this.command = command;
            this.status=status;
        }

        /**
         * The finally block returns the slot even when the command throws.
         */
        @Override
        public void run()
        {
            // Release the slot only after the command has finished.
            try
            {
                command.run();
            }
            finally
            {
                synchronized (ResultSetThreadPoolManager.class)
                {
                    activeThreads--;
                }
            }
        }
    }

    private static class ExecutorProxy implements Executor
    {
        private ExecutorStatus status;

        ExecutorProxy(ExecutorStatus status)
        {
            this.status = status;
        }

        @Override
        public void execute(Runnable command)
        {
            // Single use: a second execute on the same proxy is rejected, so one proxy holds at
            // most one pool thread.
            if (status.started)
            {
                throw new RejectedExecutionException();
            }

            // Set before submitting so freeExecutor leaves the decrement to RunnableProxy.
            status.started = true;
            pool.execute(new RunnableProxy(command, status));
        }
    }
}
