package com.infoengine.exception;

import com.infoengine.object.IeCollection;
import com.infoengine.util.IEException;

/**
 * Thrown when a task gets only part of its results (for example when a directory search hits
 * the server's size limit); it carries the groups read up to that point.
 */
public class IEPartialResultsException extends IEException {

    static final long serialVersionUID = 1L;

    /**
     * Transient: a serialized copy of the exception carries no collection, so getCollection then
     * returns null.
     */
    private final transient IeCollection collection;

    public IEPartialResultsException(String message, IeCollection collection, Throwable cause) {
        super(message, cause);
        this.collection = collection;
    }

    public IeCollection getCollection() {
        return collection;
    }
}
