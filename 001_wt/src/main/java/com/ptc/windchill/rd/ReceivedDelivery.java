package com.ptc.windchill.rd;

import wt.content.ContentHolder;

/**
 * A delivery received from another system: a zip (its primary content) to import, identified by
 * its own number and by the identifier the source gave the delivery.
 */
public interface ReceivedDelivery extends ContentHolder {

    String getNumber();

    /**
     * The identifier from the source. It is used to find an earlier delivery made from the same
     * zip.
     */
    String getDeliveryUFID();

    String getPackageName();

    ReceivedDeliveryImportState getImportStatus();
}
