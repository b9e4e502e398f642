package com.ptc.windchill.bac.jaxb;

import java.io.Serializable;

/**
 * A delivery of a BAC package iteration to a target: its number, target, status, filter and the
 * URL its zip is downloaded from.
 */
public class DeliveryInfo implements Serializable {

    /**
     * The version of the serialized form; change it only when older serialized deliveries should
     * no longer be read back.
     */
    static final long serialVersionUID = 1;

    protected String deliveryNumber;
    protected String target;
    protected String status;
    protected String filter;
    /**
     * The delivery number is the key under which PackageInfo keeps this delivery.
     */
    protected String downloadURL;

    public String getDeliveryNumber() {
        return deliveryNumber;
    }

    public void setDeliveryNumber(String value) {
        this.deliveryNumber = value;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String value) {
        this.target = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String value) {
        this.filter = value;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String value) {
        this.downloadURL = value;
    }
}
