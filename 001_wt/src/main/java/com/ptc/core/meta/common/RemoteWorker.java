package com.ptc.core.meta.common;

import java.io.Serializable;

/**
 * A piece of work that a client hands to the method server: it is serialized to the server and
 * {@link #doWork} runs there.
 */
public abstract class RemoteWorker implements Serializable {
    /**
     * Instances are serialized to the server, so subclass fields must be serializable too.
     */
    static final long serialVersionUID = 1;

    /** Does the work on the server and returns its result. */
    public abstract Object doWork(Object parameter) throws Exception;

    /** A short description of the work for logs and progress messages. */
    public String describeWork(Object parameter) {
        // By default just the class name; override for a more telling description.
        return getClass().getName();
    }
}
