/*
 * Serializable bean for one package iteration. It has plain setters for the scalar fields. There
 * is no setter for the delivery map, so deliveries are added through the map returned by
 * getDeliveryNumberInfoMap.
 */
package com.ptc.windchill.bac.jaxb;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An iteration of a BAC package: its name, number, description, spec (criteria), version and
 * iteration, and its deliveries by delivery number.
 */
public class PackageInfo implements Serializable {

    static final long serialVersionUID = 1;

    protected String packageName;
    protected String packageNumber;
    protected String description;
    protected String bacSpec;
    protected String version;
    protected String iteration;
    /**
     * A LinkedHashMap iterates in insertion order. Putting a delivery number that is already
     * present replaces its DeliveryInfo but keeps its original position.
     */
    protected Map<String, DeliveryInfo> deliveryNumberInfoMap = new LinkedHashMap<String, DeliveryInfo>();

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String value) {
        this.packageName = value;
    }

    public String getPackageNumber() {
        return packageNumber;
    }

    public void setPackageNumber(String value) {
        this.packageNumber = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getBacSpec() {
        return bacSpec;
    }

    public void setBacSpec(String value) {
        this.bacSpec = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getIteration() {
        return iteration;
    }

    public void setIteration(String value) {
        this.iteration = value;
    }

    /** The deliveries, by delivery number; callers add to it. */
    public Map<String, DeliveryInfo> getDeliveryNumberInfoMap() {
        return deliveryNumberInfoMap;
    }
}
