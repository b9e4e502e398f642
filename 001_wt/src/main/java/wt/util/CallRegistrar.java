package wt.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

/**
 * Provides tracking services for reporting on number of calls and elapsed times spent performing these calls.
 * Currently this class supports tracking method calls through the Java Thread model.
 * <p>
 * The API supports tracking calls that occur during a Thread but are performed by another
 * thread.  Using the {@link #endCallNanos(long) endCallNanos } method whose signature takes the startTime from another thread.
 *
 * <pre>
 *         CallRegistrar callRegistrar = new CallRegistrar();
 *         long cursor;
 *
 *         {
 *             //Tracking calls and times on the current thread only
 *             cursor=callRegistrar.startCallNanos();
 *             >>>>>>>>>>>>>>>>>> Execute.api()
 *             callRegistrar.endCallNanos(cursor);
 *         }
 *
 *         {
 *              //Tracking calls and times on a thread different from where invoked
 *             cursor=callRegistrar.startCallNanos();
 *             >>>>>>>>>>>>>>>>>> thread.run[executeApi()]; notify thread to execute the thread.
 *             callRegistrar.endCallNanos(cursor);
 *         }
 *
 *
 * </pre>
 *
 *
 * </p>
 *
 *
 */
public final class CallRegistrar {


    /**
     * Per-thread call statistics.
     */

    static final class CallDataForThread {
        /**
         * Zero means no active call; getElapsedNanos and isInCall both rely on that, so a nanoTime
         * reading of exactly zero would look like no call.
         */
        volatile long activeCallStartNanos;//Start time of the active calls for this thread
        /**
         * Counts calls started on this thread, including ones not yet ended.
         */
        volatile long calls;//Number of calls performed on this thread.
        volatile long elapsedNanos;//Cumulative elapsed time spent servicing the calls.
    }


    /**
     * 1,000,000 ns per ms; adding half before dividing rounds to nearest, e.g. 1,499,999 ns gives
     * 1 ms and 1,500,000 ns gives 2 ms.
     */
    private static final long NANOS_PER_MILLI = 1000000;
    private static final long NANOS_PER_MILLI_DIV_2 = NANOS_PER_MILLI / 2;//For rounding nanosecond elapsed times to millis
    private static final long NANOS_PER_MICRO = 1000;
    private static final long NANOS_PER_MICRO_DIV_2 = NANOS_PER_MICRO / 2;//For rounding nanosecond elapsed times to micros

    /**
     * Each thread writes only its own entry, so the plain increments on the volatile fields are
     * not racing writers; other threads only read them.
     */
    private final ThreadedData<CallDataForThread> callDataForThreads = new ThreadedData<>();
    private final LongAdder activeCalls = new LongAdder();
    private final LongAdder totalCalls = new LongAdder();
    private final LongAdder totalElapsedNanos = new LongAdder();


    /**
     * Determines whether or not the current thread a in call, started but not ended.
     */
    public boolean isInCall() {

        return isInCall(null);
    }


    /**
     * Determines whether or not the given thread is in a call, started but not ended.
     */
    public boolean isInCall(Thread thread) {

        final CallDataForThread callData = thread != null ? callDataForThreads.get(thread) : callDataForThreads.get();

        // A thread that never started a call has no entry and reports false.
        return callData != null ? (callData.activeCallStartNanos != 0) : false;
    }


    /**
     * Returns the current number calls in progress.
     */
    public int getActiveCalls() {

        // Narrowed to int; the sum can dip below zero if an end call runs without a matching
        // start.
        return activeCalls.intValue();
    }


    /**
     * Return the total number of calls that have been completed.
     */
    public long getTotalCalls() {

        return totalCalls.longValue();
    }


    /**
     * Return the number of calls that have been initiated on the current thread.
     */
    public long getCallsForThread() {

        return getCallsForThread(null);
    }


    /**
     * Return the number of calls that have been initiated on the given thread.
     */
    public long getCallsForThread(Thread thread) {

        final CallDataForThread callData = thread != null ? callDataForThreads.get(thread) : callDataForThreads.get();

        return callData != null ? callData.calls : 0;
    }


    /**
     * Return the total elapsed time for all calls in milliseconds.
     * This method has been deprecated in favor of one that explicitly
     * makes millisecond granularity clear.
     *
     * @deprecated use {@link #getTotalElapsedMillis()}
     */
    @Deprecated
    public long getTotalElapsedTime() {

        return getTotalElapsedMillis();
    }


    /**
     * Return the total elapsed time for all calls in milliseconds.
     *
     * @return the total elapsed time for all calls in milliseconds.
     */
    public long getTotalElapsedMillis() {

        return roundNanosToNearestMilli(totalElapsedNanos.longValue());
    }


    /**
     * Return the total elapsed time for all calls in microseconds.
     *
     * @return the total elapsed time for all calls in microseconds.
     */
    public long getTotalElapsedMicros() {

        return roundNanosToNearestMicro(totalElapsedNanos.longValue());
    }

    /**
     * Return the total elapsed time for all calls in nanoseconds.
     *
     * @return the total elapsed time for all calls in nanoseconds.
     */
    public long getTotalElapsedNanos() {

        return totalElapsedNanos.longValue();
    }

    /**
     * Return the total elapsed time spent servicing calls from the current thread in milliseconds.
     * This method has been deprecated in favor of one that explicitly
     * makes millisecond granularity clear.
     *
     * @deprecated use {@link #getElapsedMillisForThread()}
     */
    @Deprecated
    public long getElapsedTimeForThread() {

        return getElapsedMillisForThread(null);
    }


    /**
     * Return the total elapsed time spent servicing calls from the given thread in milliseconds.
     * This method has been deprecated in favor of one that explicitly
     * makes millisecond granularity clear.
     *
     * @deprecated use {@link #getElapsedMillisForThread(Thread)}
     */
    @Deprecated
    public long getElapsedTimeForThread(Thread thread) {

        return getElapsedMillisForThread(thread);
    }


    /**
     * Return the total elapsed time spent servicing calls from the current thread in milliseconds.
     *
     * @return the total elapsed time spent servicing calls from the current thread in milliseconds.
     */
    public long getElapsedMillisForThread() {

        return getElapsedMillisForThread(null);
    }


    /**
     * Return the total elapsed time spent servicing calls from the given thread in milliseconds.
     *
     * @return the total elapsed time spent servicing calls from the given thread in milliseconds.
     */
    public long getElapsedMillisForThread(Thread thread) {

        final CallDataForThread callData = thread != null ? callDataForThreads.get(thread) : callDataForThreads.get();

        return getElapsedMillis(callData);
    }


    /**
     * Return the total elapsed time spent servicing calls from the current thread in nanoseconds.
     *
     * @return the total elapsed time spent servicing calls from the current thread in nanoseconds.
     */
    public long getElapsedNanosForThread() {

        return getElapsedNanosForThread(null);
    }


    /**
     * Return the total elapsed time spent servicing calls from the given thread in nanoseconds.
     *
     * @return the total elapsed time spent servicing calls from the given thread in nanoseconds.
     */
    public long getElapsedNanosForThread(Thread thread) {

        final CallDataForThread callData = thread != null ? callDataForThreads.get(thread) : callDataForThreads.get();

        return getElapsedNanos(callData);
    }


    /**
     * Gets a snapshot stats for per-thread call times as a Map keyed by
     * Threads.  The load factor provided to the Map ensures that the
     * map will not rehash if you process the values directly.
     *
     * @return a map of thread/stats pairs keyed by Threads with values being long arrays
     * consisting of [0] = number of calls for that thread and [1] = service time for that thread.
     * These stats return times in milliseconds.
     *
     * @deprecated use {@link #getThreadCallsAndMilliTimes()}
     */
    @Deprecated
    public Map<Thread, long[]> getThreadCallsAndTimes() {

        return getThreadCallsAndMilliTimes();
    }


    /**
     * Gets a snapshot stats for per-thread call times as a Map keyed by
     * Threads.  The load factor provided to the Map ensures that the
     * map will not rehash if you process the values directly.
     *
     * @return a map of thread/stats pairs keyed by Threads with values being long arrays
     * consisting of [0] = number of calls for that thread and [1] = service time for that thread.
     * These stats return times in milliseconds.
     */
    public Map<Thread, long[]> getThreadCallsAndMilliTimes() {

        return getThreadCallsAndTimes(true);
    }


    /**
     * Gets a snapshot stats for per-thread call times as a Map keyed by
     * Threads.  The load factor provided to the Map ensures that the
     * map will not rehash if you process the values directly.
     *
     * @return a map of thread/stats pairs keyed by Threads with values being long arrays
     * consisting of [0] = number of calls for that thread and [1] = service time for that thread.
     * These stats return times in nanoseconds.
     */
    public Map<Thread, long[]> getThreadCallsAndNanoTimes() {

        return getThreadCallsAndTimes(false);
    }


    /**
     * Gets a snapshot stats for per-thread call times as a Map keyed by
     * Threads.  The load factor provided to the Map ensures that the
     * map will not rehash if you process the values directly.
     *
     * @return a map of thread/stats pairs keyed by Threads with values being long arrays
     * consisting of [0] = number of calls for that thread and [1] = service time for that thread.
     * These stats are times in the units indicated by the caller.
     */
    private Map<Thread, long[]> getThreadCallsAndTimes(final boolean millis) {

        // Values are copied into long arrays so callers never hold the live per-thread objects.
        final Map<Thread, CallDataForThread> map = callDataForThreads.getThreadDataMap();

        //Cant leak this map stats
        final Map<Thread, long[]> returnMap = newHashMap(map.size(), 0.75f);

        map.forEach((k, v) -> {

            returnMap.put(k, new long[]{v.calls, millis ? getElapsedMillis(v) : getElapsedNanos(v)});
        });

        return returnMap;
    }


    private static <K, V> HashMap<K, V> newHashMap(int nbrOfElements, float loadFactor) {

        return new HashMap<K, V>(getInitialHashCapacity(nbrOfElements, loadFactor), loadFactor);
    }


    private static int getInitialHashCapacity(int nbrOfElements, float loadFactor) {

        // Sizes the map so n entries stay under the load-factor threshold, e.g. 6 entries at 0.75
        // gives capacity 9, and 6 is below 9 x 0.75 = 6.75, so no rehash.
        return (int) (nbrOfElements / loadFactor) + 1;
    }


    /**
     * Call to register a new method call. Call on the same thread
     * that you will call endCall().
     *
     * @return the time that the call was started.
     *
     * @deprecated use {@link #startCallNanos()}
     */
    @Deprecated
    public long startCall() {
        // Returns wall-clock millis for the caller, while the stats themselves are still kept from
        // the nanoTime start.
        final long mil = System.currentTimeMillis();
        this.startCallNanos();

        return mil;

    }

    /**
     * Stopwatch using the System.nanoTime method.
     * Call to register a new method call. Call on the same thread
     * that you will call endCallNanos().
     *
     * @return the time that the call was started.
     */
    public long startCallNanos() {

        // Counted before the per-thread entry exists so active calls include ones still being set
        // up.
        activeCalls.increment();

        CallDataForThread callDataForCurrThread = callDataForThreads.get();

        if (callDataForCurrThread == null) {

            callDataForCurrThread = new CallDataForThread();
            callDataForThreads.set(callDataForCurrThread);
        }

        // The thread's call count grows at start, whereas totalCalls grows only at end.
        ++callDataForCurrThread.calls;

        final long startNanos = System.nanoTime();

        // Only one start time is kept per thread; a nested start overwrites the outer one, and the
        // first end clears it.
        callDataForCurrThread.activeCallStartNanos = startNanos;

        return startNanos;

    }


    /**
     * Register that a method call has finished.
     *
     * @param startTime the time that the call started.
     *
     * @return the elapsed time of the call.
     *
     * @deprecated use {@link #endCallNanos(long) endCallNanos }
     */
    @Deprecated
    public long endCall(long startTime) {

        // The startTime argument is ignored; elapsed time comes from the start stored on this
        // thread, so this must run on the thread that started the call.
        final long stopTimeNanos = System.nanoTime();
        final CallDataForThread callDataForCurrThread = callDataForThreads.get();
        // Throws NullPointerException if this thread never started a call.
        final long elapsedNanos = stopTimeNanos - callDataForCurrThread.activeCallStartNanos;

        updateStatsOnEndCall(elapsedNanos, callDataForCurrThread);

        return roundNanosToNearestMilli(elapsedNanos);

    }


    /**
     * Register that a method call has finished.
     * Note: the startTime may come from another thread.
     *
     * @param startTimeNanos the time the call started with the System.nanoTime() method.
     *
     * @return the elapsed time of the call in nanoseconds
     */
    public long endCallNanos(long startTimeNanos) {

        final long stopTimeNanos = System.nanoTime();
        // The start may come from another thread, but stats are charged to the thread that ends
        // the call, which must already have an entry or the update throws.
        final long elapsedNanos = stopTimeNanos - startTimeNanos;

        updateStatsOnEndCall(elapsedNanos, callDataForThreads.get());

        return elapsedNanos;
    }


    private void updateStatsOnEndCall(final long elapsedNanos, final CallDataForThread callDataForCurrThread) {

        // Clears the active start first so readers stop adding in-flight time; a brief read
        // between this and the next line can undercount once.
        callDataForCurrThread.activeCallStartNanos = 0;
        callDataForCurrThread.elapsedNanos = callDataForCurrThread.elapsedNanos + elapsedNanos;

        activeCalls.decrement();
        totalCalls.increment();

        totalElapsedNanos.add(elapsedNanos);
    }


    public static long roundNanosToNearestMilli(final long nanos) {

        // Rounds half up for non-negative values; negative nanos truncate toward zero after the
        // offset.
        return (nanos + NANOS_PER_MILLI_DIV_2) / NANOS_PER_MILLI;
    }


    public static long roundNanosToNearestMicro(final long nanos) {

        return (nanos + NANOS_PER_MICRO_DIV_2) / NANOS_PER_MICRO;
    }


    private static long getElapsedMillis(final CallDataForThread callDataForThread) {

        return roundNanosToNearestMilli(getElapsedNanos(callDataForThread));
    }


    private static long getElapsedNanos(final CallDataForThread callDataForThread) {

        long nanos = 0;

        if (callDataForThread == null) {
            return 0;
        }

        nanos = callDataForThread.elapsedNanos;

        final long threadActiveCallStartNanos = callDataForThread.activeCallStartNanos;

        // Include the time spent so far in a call that is still active
        if (threadActiveCallStartNanos != 0) {
            // A live call contributes time so far, so repeated reads of a busy thread grow without
            // any call ending.
            nanos += System.nanoTime() - threadActiveCallStartNanos;
        }

        return nanos;
    }


}
