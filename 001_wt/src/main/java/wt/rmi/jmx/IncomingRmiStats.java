package wt.rmi.jmx;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Collects per-method histogram data and running totals for completed incoming RMI calls; all
 * members are static and shared by every caller.
 */
final class IncomingRmiStats {

    /**
     * Holds the histogram data together with its creation time so that a reset can swap both with a single volatile write.
     */
    static final class Data {

        /**
         * Start time of this data set, taken when the holder is built, so a reader can tell how
         * long the returned histogram covers.
         */
        final long nanoTime = System.nanoTime();
        /**
         * Keyed by the bucket's "class.method" text, so two buckets with equal names share one
         * entry.
         */
        final ConcurrentHashMap<HistoBucket, BucketData> histoData = new ConcurrentHashMap<>(256, 0.5f);

        Data() {}
    }

    static class HistoBucket implements Comparable<HistoBucket> {

        final String targetClass;
        final String targetMethod;
        // "class.method", or "" when no target class is known; computed once per bucket
        private final String stringRep;

        HistoBucket(String targetClass, String targetMethod) {
            this.targetClass = targetClass;
            this.targetMethod = targetMethod;
            // Every bucket without a target class maps to the same empty name and is counted
            // together, whatever its method.
            this.stringRep = (targetClass == null) ? "" : (targetClass + '.' + targetMethod);
        }

        HistoBucket(HistoBucket original) {
            this.targetClass = original.targetClass;
            this.targetMethod = original.targetMethod;
            this.stringRep = original.stringRep;
        }

        @Override
        public boolean equals(Object object) {
            if( object == this ) {
                return true;
            }
            if( !(object instanceof HistoBucket) ) {
                return false;
            }
            HistoBucket other = (HistoBucket) object;
            // Equality, hashing and ordering all use only the formatted name, keeping them
            // consistent as map keys and when sorted.
            return this.stringRep.equals(other.stringRep);
        }

        @Override
        public int hashCode() {
            return this.stringRep.hashCode();
        }

        /**
         * Returns the bucket's formatted name.
         * @return the bucket's name as "class.method", or an empty string
         */
        @Override
        public String toString() {
            return this.stringRep;
        }

        /**
         * Compares histobuckets' names for sorting. Does not take CPU/elapsed time
         * into account for the comparison.
         */
        @Override
        public int compareTo(HistoBucket otherBucket) {
            return this.stringRep.compareTo(otherBucket.stringRep);
        }
    }

    /**
     * Field updates through addDataFrom are synchronized on the instance; fields set by the
     * constructors are not.
     */
    static class BucketData {

        long completedCalls;
        long cpuNanos;
        long userNanos;
        long blockedMillis;
        long waitedMillis;
        long callNanos;
        long maxCallNanos;

        BucketData() {}

        /**
         * Describes one finished call: the count is 1 and the maximum equals that call's elapsed
         * time.
         */
        BucketData(long cpuNanos, long userNanos, long blockedMillis, long waitedMillis, long callNanos) {
            this.completedCalls = 1;
            this.cpuNanos = cpuNanos;
            this.userNanos = userNanos;
            this.blockedMillis = blockedMillis;
            this.waitedMillis = waitedMillis;
            this.callNanos = callNanos;
            this.maxCallNanos = callNanos;
        }

        /**
         * The other instance is only read, so merging a one-call value with callNanos 5 into a
         * bucket with max 3 raises the max to 5 and the count by 1.
         */
        final synchronized void addDataFrom(BucketData otherData) {
            this.completedCalls += otherData.completedCalls;
            this.cpuNanos += otherData.cpuNanos;
            this.userNanos += otherData.userNanos;
            this.blockedMillis += otherData.blockedMillis;
            this.waitedMillis += otherData.waitedMillis;
            this.callNanos += otherData.callNanos;
            long otherMax = otherData.maxCallNanos;
            if( otherMax > this.maxCallNanos ) {
                this.maxCallNanos = otherMax;
            }
        }
    }

    /**
     * The read lock lets many updates run at once; the write lock makes a reset wait until no
     * update is between fetching the map and merging into it, so none lands in a set already
     * handed back.
     */
    private static final ReentrantReadWriteLock masterDataReadWriteLock = new ReentrantReadWriteLock();
    private static final Lock masterDataUpdateLock = masterDataReadWriteLock.readLock();
    private static final Lock masterDataResetLock = masterDataReadWriteLock.writeLock();
    private static volatile Data data = new Data();
    // a lock for the _raw_stats_ members - some values are updated within the same synchronized block
    static final Object rawStatsLock = new Object();
    static long rawTotalCalls;
    static long rawTotalCpuNanos;
    static long rawTotalUserNanos;
    static long rawTotalBlockedMillis;
    static long rawTotalWaitedMillis;
    static long rawTotalCallNanos;

    static Data getHistogramData() {
        return data;
    }

    static void callCompleted(String targetClass, String targetMethod, long elapsedCpuNanos, long elapsedUserNanos, long blockedMillis, long waitedMillis, long totalNanos) {
        // create the key
        HistoBucket bucketName = new HistoBucket(targetClass, targetMethod);
        // create the value
        BucketData newBucket = new BucketData(elapsedCpuNanos, elapsedUserNanos, blockedMillis, waitedMillis, totalNanos);
        // merge the data
        // - updates share the read lock so they run concurrently; a reset takes the write lock
        masterDataUpdateLock.lock();
        try {
            // Read inside the lock so the update goes to the set current while the lock is held.
            Data dataHolder = getHistogramData();
            ConcurrentHashMap<HistoBucket, BucketData> histoDataToUse = dataHolder.histoData;
            BucketData currentBucket = histoDataToUse.get(bucketName);
            if( currentBucket == null ) {
                // this might be a newly created bucket name so add it to the map first...
                currentBucket = histoDataToUse.putIfAbsent(bucketName, newBucket);
            }
            // Merging happens only for an existing bucket; merging into a just-stored value would
            // count the call twice.
            if( currentBucket != null ) {
                // now merge both BucketData instances' data
                currentBucket.addDataFrom(newBucket);
            }
        } finally {
            masterDataUpdateLock.unlock();
        }
        // finally update the raw stats...
        synchronized( rawStatsLock ) {
            rawTotalCalls++;
            rawTotalCpuNanos += elapsedCpuNanos;
            rawTotalUserNanos += elapsedUserNanos;
            rawTotalBlockedMillis += blockedMillis;
            rawTotalWaitedMillis += waitedMillis;
            rawTotalCallNanos += totalNanos;
        }
    }

    /**
     * Swaps in an empty set and returns the old one; the caller gets the old set's start time from
     * its nanoTime.
     */
    static Data resetHistogramData(long[] oldTimeHolder) {
        masterDataResetLock.lock();
        try {
            Data currentData = getHistogramData();
            Data newData = new Data();
            data = newData;
            // report the start time of the new data set
            if( oldTimeHolder != null ) {
                // Slot 0 receives the new set's start time; a null array skips this.
                oldTimeHolder[0] = newData.nanoTime;
            }
            return currentData;
        } finally {
            masterDataResetLock.unlock();
        }
    }
}
