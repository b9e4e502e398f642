/*
 * Records a received delivery as a mutable bean. Manifest details, source, chunk count, target
 * container and import progress are set one by one through setters. importStatus starts at
 * INITIAL. getCollaborationSourceInfo builds a fresh pair from sourceRepository and
 * lastKnownDomain on each call. The stream form packs all fourteen fields into one Object array,
 * in fixed index order. The persistent-store form uses literal column names. Both forms store
 * importStatus as its enum name and rebuild it with valueOf.
 */
package com.ptc.windchill.bac.delivery;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

import com.ptc.windchill.rd.ReceivedDelivery;
import com.ptc.windchill.rd.ReceivedDeliveryImportState;

import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * A BAC delivery received from a source system: the zip (its primary content) of a package
 * iteration exported there, what its manifest says of it, and how far its import got. Reports
 * and files given for the import are kept as its secondary content.
 */
public class BACReceivedDelivery extends WTObject implements ReceivedDelivery {

    static final long serialVersionUID = 1L;

    private String number;
    private String packageName;
    private String packageUfid;
    private String packageRevision;
    private String deliveryNumber;
    private String deliveryUFID;
    private String sourceRepository;
    private String lastKnownDomain;
    /**
     * numberOfChunks stays 0 until setNumberOfChunks is called.
     */
    private int numberOfChunks;
    private Timestamp zipCreationTime;
    private WTContainerRef containerReference;
    private String containerName;
    private String applicationContext;
    /**
     * importStatus must stay non-null. Both writeExternal methods call importStatus.name(), so
     * after setImportStatus(null) either write throws NullPointerException.
     */
    private ReceivedDeliveryImportState importStatus = ReceivedDeliveryImportState.INITIAL;

    /** Where the delivery comes from. */
    public static class CollaborationSourceInfo implements Serializable {
        static final long serialVersionUID = 1L;
        private final String repository;
        private final String lastKnownDomain;

        CollaborationSourceInfo(String repository, String lastKnownDomain) {
            this.repository = repository;
            this.lastKnownDomain = lastKnownDomain;
        }

        public String getRepository() {
            return repository;
        }

        public String getRepoLastKnownDomain() {
            return lastKnownDomain;
        }
    }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getPackageUfid() { return packageUfid; }
    public void setPackageUfid(String packageUfid) { this.packageUfid = packageUfid; }
    public String getPackageRevision() { return packageRevision; }
    public void setPackageRevision(String packageRevision) { this.packageRevision = packageRevision; }
    public String getDeliveryNumber() { return deliveryNumber; }
    public void setDeliveryNumber(String deliveryNumber) { this.deliveryNumber = deliveryNumber; }
    public String getDeliveryUFID() { return deliveryUFID; }
    public void setDeliveryUFID(String deliveryUFID) { this.deliveryUFID = deliveryUFID; }
    /** The repository (guid) of the source system. */
    public String getSourceRepository() { return sourceRepository; }
    public void setSourceRepository(String sourceRepository) { this.sourceRepository = sourceRepository; }
    public void setLastKnownDomain(String lastKnownDomain) { this.lastKnownDomain = lastKnownDomain; }
    /**
     * A new object is built on each call, so setter calls made later do not change a pair already
     * returned.
     */
    public CollaborationSourceInfo getCollaborationSourceInfo() { return new CollaborationSourceInfo(sourceRepository, lastKnownDomain); }
    public int getNumberOfChunks() { return numberOfChunks; }
    public void setNumberOfChunks(int numberOfChunks) { this.numberOfChunks = numberOfChunks; }
    /** When the source made the zip: deliveries from one source are imported oldest first. */
    public Timestamp getZipCreationTime() { return zipCreationTime; }
    public void setZipCreationTime(Timestamp zipCreationTime) { this.zipCreationTime = zipCreationTime; }
    public WTContainerRef getContainerReference() { return containerReference; }
    public void setContainerReference(WTContainerRef containerReference) { this.containerReference = containerReference; }
    public String getContainerName() { return containerName; }
    public void setContainerName(String containerName) { this.containerName = containerName; }
    /** The path of the container the delivery is imported into. */
    public String getApplicationContext() { return applicationContext; }
    public void setApplicationContext(String applicationContext) { this.applicationContext = applicationContext; }
    public ReceivedDeliveryImportState getImportStatus() { return importStatus; }
    public void setImportStatus(ReceivedDeliveryImportState importStatus) { this.importStatus = importStatus; }

    /**
     * The array index order is the contract with readExternal: 0 number, 1 packageName, and so on,
     * with 8 the boxed numberOfChunks and 13 the importStatus name. No version id is written. If a
     * fifteenth field is appended, reading an old fourteen-element array at index 14 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(new Object[] { number, packageName, packageUfid, packageRevision, deliveryNumber, deliveryUFID, sourceRepository,
                lastKnownDomain, Integer.valueOf(numberOfChunks), zipCreationTime, containerReference, containerName, applicationContext,
                importStatus.name() });
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        // If the stream does not hold an Object array at this point, the cast throws
        // ClassCastException.
        Object[] v = (Object[]) input.readObject();
        number = (String) v[0];
        packageName = (String) v[1];
        packageUfid = (String) v[2];
        packageRevision = (String) v[3];
        deliveryNumber = (String) v[4];
        deliveryUFID = (String) v[5];
        sourceRepository = (String) v[6];
        lastKnownDomain = (String) v[7];
        // The value is unboxed here. writeExternal always stores a non-null Integer, so this does
        // not fail on arrays it wrote.
        numberOfChunks = ((Integer) v[8]).intValue();
        zipCreationTime = (Timestamp) v[9];
        containerReference = (WTContainerRef) v[10];
        containerName = (String) v[11];
        applicationContext = (String) v[12];
        // valueOf throws IllegalArgumentException for a name the enum no longer has. Renaming a
        // ReceivedDeliveryImportState constant therefore breaks reading records stored under the
        // old name.
        importStatus = ReceivedDeliveryImportState.valueOf((String) v[13]);
    }

    /**
     * The column names here are literals and must match those in the persistent readExternal
     * character for character.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("number", number);
        output.setString("packageName", packageName);
        output.setString("packageUfid", packageUfid);
        output.setString("packageRevision", packageRevision);
        output.setString("deliveryNumber", deliveryNumber);
        output.setString("deliveryUFID", deliveryUFID);
        output.setString("sourceRepository", sourceRepository);
        output.setString("lastKnownDomain", lastKnownDomain);
        output.setInt("numberOfChunks", numberOfChunks);
        output.setTimestamp("zipCreationTime", zipCreationTime);
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        output.setString("containerName", containerName);
        output.setString("applicationContext", applicationContext);
        output.setString("importStatus", importStatus.name());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        number = input.getString("number");
        packageName = input.getString("packageName");
        packageUfid = input.getString("packageUfid");
        packageRevision = input.getString("packageRevision");
        deliveryNumber = input.getString("deliveryNumber");
        deliveryUFID = input.getString("deliveryUFID");
        sourceRepository = input.getString("sourceRepository");
        lastKnownDomain = input.getString("lastKnownDomain");
        numberOfChunks = input.getInt("numberOfChunks");
        zipCreationTime = input.getTimestamp("zipCreationTime");
        containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
        containerName = input.getString("containerName");
        applicationContext = input.getString("applicationContext");
        // A null stored importStatus makes valueOf throw NullPointerException, and a name the enum
        // lacks makes it throw IllegalArgumentException.
        importStatus = ReceivedDeliveryImportState.valueOf(input.getString("importStatus"));
    }
}
