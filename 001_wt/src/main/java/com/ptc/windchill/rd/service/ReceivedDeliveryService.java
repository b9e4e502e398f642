package com.ptc.windchill.rd.service;

import com.ptc.windchill.rd.Inbox;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The received delivery service: the inboxes that uploaded delivery files land in.
 */
@RemoteInterface
public interface ReceivedDeliveryService {

    /** The inbox of the container, made on first use. */
    Inbox getInbox(WTContainerRef container) throws WTException;
}
