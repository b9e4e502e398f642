package com.ptc.windchill.rd.exception;

import wt.util.WTException;

/**
 * A received delivery cannot be made or imported.
 */
public class ReceivedDeliveryException extends WTException {

    static final long serialVersionUID = 1L;

    /**
     * Being a WTException, it passes through call() unwrapped to the client.
     */
    public ReceivedDeliveryException(String message) {
        super(message);
    }

    public ReceivedDeliveryException(Throwable cause) {
        super(cause);
    }
}
