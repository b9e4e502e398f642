/*
 * A serializable holder of what a command-line client shows for one received delivery. Every field
 * is private, with a getter and a setter that store and return it unchanged and do no checks. Each
 * String field stays null and the chunk count stays 0 until its setter is called.
 */
package com.ptc.windchill.rd.cli;

import java.io.Serializable;

/**
 * What a command-line client shows of a received delivery.
 */
public class ClientReceivedDeliveryInfo implements Serializable {

    /**
     * This is the fixed version id for Java serialization. A field change that breaks reading
     * instances serialized before it needs a new value here.
     */
    static final long serialVersionUID = 1L;

    /**
     * No field has a default or a validation, so a caller must be ready for null in any String
     * field it did not set.
     */
    private String number;
    private String deliveryNumber;
    private String packageName;
    private String packageUfid;
    private String packageRevision;
    private String deliveryUfid;
    private String containerName;
    private String rdRef;
    /**
     * This is a primitive, so unlike the String fields it is never null. An unset count reads as 0
     * and cannot be told apart from a delivery of zero chunks.
     */
    private int numberOfChunks;
    private String sourceRepository;
    private String lastKnownDomain;
    private String status;
    private String applicationContext;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getDeliveryNumber() { return deliveryNumber; }
    public void setDeliveryNumber(String deliveryNumber) { this.deliveryNumber = deliveryNumber; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getPackageUfid() { return packageUfid; }
    public void setPackageUfid(String packageUfid) { this.packageUfid = packageUfid; }
    public String getPackageRevision() { return packageRevision; }
    public void setPackageRevision(String packageRevision) { this.packageRevision = packageRevision; }
    public String getDeliveryUfid() { return deliveryUfid; }
    public void setDeliveryUfid(String deliveryUfid) { this.deliveryUfid = deliveryUfid; }
    public String getContainerName() { return containerName; }
    public void setContainerName(String containerName) { this.containerName = containerName; }
    /** The delivery's reference, in string form. */
    public String getRdRef() { return rdRef; }
    /**
     * The string is stored as given; nothing here checks that it names a delivery or parses it
     * back into a reference.
     */
    public void setRdRef(String rdRef) { this.rdRef = rdRef; }
    public int getNumberOfChunks() { return numberOfChunks; }
    public void setNumberOfChunks(int numberOfChunks) { this.numberOfChunks = numberOfChunks; }
    public String getSourceRepository() { return sourceRepository; }
    public void setSourceRepository(String sourceRepository) { this.sourceRepository = sourceRepository; }
    public String getLastKnownDomain() { return lastKnownDomain; }
    public void setLastKnownDomain(String lastKnownDomain) { this.lastKnownDomain = lastKnownDomain; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getApplicationContext() { return applicationContext; }
    public void setApplicationContext(String applicationContext) { this.applicationContext = applicationContext; }
}
