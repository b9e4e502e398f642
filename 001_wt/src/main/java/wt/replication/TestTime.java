package wt.replication;

/**
 * A stopwatch for the performance traces of the replication services: elapsed time between
 * start and stop, and the memory of the VM.
 */
public class TestTime {
    private long startTime;
    private long stopTime;

    public void start() {
        startTime = System.currentTimeMillis();
        // A zero stop time marks the watch as running.
        stopTime = 0;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    /** Milliseconds from start to stop (to now while running). */
    public long getElapsedTime() {
        // Example: started at 1000, read at 1500 before stop, gives 500.
        return ((stopTime == 0) ? System.currentTimeMillis() : stopTime) - startTime;
    }

    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }
}
