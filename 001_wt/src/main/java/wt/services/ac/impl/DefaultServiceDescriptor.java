/*
 * Holds one service entry as plain mutable properties and rebuilds the entry's text in toString. A
 * new descriptor is a duplicate-cardinality service entry with priority 0, and its selector and
 * requestor are both the text "null". The context name, which the ServiceDescriptor interface does
 * not expose, is kept here and shown in toString.
 */
package wt.services.ac.impl;

import wt.services.ac.ServiceDescriptor;

/**
 * A service entry as read from a service properties file by DefaultServiceLoader. A selector or
 * requestor that the entry leaves open is "null", as the file writes it.
 */
public class DefaultServiceDescriptor implements ServiceDescriptor {

    static final String NULL = "null";

    private String contextName;
    private String serviceName;
    private Object selector = NULL;
    private String requestorName = NULL;
    private int priority;
    /**
     * Stays null until set; toString then prints "null" after the "=".
     */
    private Object implementation;
    private int entryType = SERVICE_ENTRY;
    private int cardinality = DUPLICATE_CARDINALITY;
    private String fileName;

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Object getSelector() {
        return selector;
    }

    public void setSelector(Object selector) {
        this.selector = selector;
    }

    public String getRequestorName() {
        return requestorName;
    }

    public void setRequestorName(String requestorName) {
        this.requestorName = requestorName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Object getImplementation() {
        return implementation;
    }

    public void setImplementation(Object implementation) {
        this.implementation = implementation;
    }

    public int getEntryType() {
        return entryType;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }

    public int getCardinality() {
        return cardinality;
    }

    public void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isServiceEntry() {
        // Only type 0 counts as a service entry; any other value prints as "rsc" in toString.
        return entryType == SERVICE_ENTRY;
    }

    public boolean isSingletonCardinality() {
        // Any cardinality other than 0 counts as singleton, not only 1.
        return cardinality != DUPLICATE_CARDINALITY;
    }

    public String toString() {
        // Example: context default, service S, priority 0, implementation Impl and cardinality 1,
        // with the other fields at their defaults, give
        // "wt.services/svc/default/S/null/null/0=Impl/singleton". Duplicate cardinality adds no
        // suffix.
        return "wt.services/" + (isServiceEntry() ? "svc" : "rsc") + "/" + contextName + "/" + serviceName + "/" + selector + "/"
                + requestorName + "/" + priority + "=" + implementation + (isSingletonCardinality() ? "/singleton" : "");
    }
}
