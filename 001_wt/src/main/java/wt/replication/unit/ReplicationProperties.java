package wt.replication.unit;

import java.io.IOException;

import wt.util.WTProperties;

/**
 * Settings of the replication services, read once from wt.properties.
 */
public class ReplicationProperties {

    /** wt.replication.oneQueue: all replication operations run on one schedule queue. */
    public static final boolean ONE_QUEUE_FOR_REPL;

    static {
        // Defaults to false when the property is absent or the file cannot be read. It is read
        // once, so a change needs a restart.
        boolean oneQueue = false;
        try {
            oneQueue = WTProperties.getLocalProperties().getProperty("wt.replication.oneQueue", false);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        ONE_QUEUE_FOR_REPL = oneQueue;
    }
}
