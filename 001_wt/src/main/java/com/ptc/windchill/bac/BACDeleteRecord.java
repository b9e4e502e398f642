/*
 * An abstract persistent record of a deleted object. initialize sets the object reference, the
 * collection category and the delete info, and it adds the object's localized identity; setters
 * add the container path and the domain. There are two storage paths. The ObjectOutput pair is for
 * streams and starts with a version long that readVersion checks. The PersistentStoreIfc pair is
 * for datastore columns named by the string constants. Both write the same five fields in the same
 * order after the WTObject part.
 */
package com.ptc.windchill.bac;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.identity.IdentityFactory;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Record of a deleted administrative object, kept so that a BAC export can carry the deletion to
 * another system. Subclasses add the attributes that identify the object there (see
 * {@link com.ptc.windchill.bac.annotation.Identity}).
 */
public abstract class BACDeleteRecord extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = BACDeleteRecord.class.getName();

    public static final String OBJECT_REF = "objectRef";
    public static final String COLLECTION_CATEGORY = "collectionCategory";
    public static final String BAC_DELETE_INFO = "bacDeleteInfo";
    public static final String CONTAINER_PATH = "containerPath";
    public static final String DOMAIN_REF = "domainRef";

    /**
     * readVersion rejects any stream whose leading long differs from this value, so the writes in
     * writeExternal and the reads in readVersion must stay in step.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2954212851320614573L;

    ObjectReference objectRef;
    CollectionCategory collectionCategory;
    BACDeleteInfo bacDeleteInfo;
    String containerPath;
    AdminDomainRef domainRef;

    /**
     * Sets the reference of the deleted object, its category and delete info; the identity of the
     * object (still there while its deletion is being tracked) is kept in the delete info.
     */
    protected void initialize(ObjectReference objRef, CollectionCategory category, BACDeleteInfo deleteInfo) throws WTException {
        super.initialize();
        objectRef = objRef;
        collectionCategory = category;
        bacDeleteInfo = deleteInfo;
        // The identity is worked out only when the info has none and a reference is given. If the
        // reference resolves to null, the identity stays null.
        if (deleteInfo != null && deleteInfo.getObjectIdentity() == null && objRef != null) {
            Persistable obj = objRef.getObject();
            // The display type and identifier are localized with the session locale when the
            // record is created. The message therefore holds text in that locale, not the object
            // itself.
            if (obj != null)
                deleteInfo.setObjectIdentity(new WTMessage(BACResource.class.getName(), BACResource.OBJECT_IDENTITY,
                        new Object[] { IdentityFactory.getDisplayIdentity(obj).getDisplayType().getLocalizedMessage(SessionHelper.getLocale()),
                                IdentityFactory.getDisplayIdentifier(obj).getLocalizedMessage(SessionHelper.getLocale()) }));
        }
    }

    public ObjectReference getObjectRef() {
        return objectRef;
    }

    public void setObjectRef(ObjectReference objectRef) {
        this.objectRef = objectRef;
    }

    public CollectionCategory getCollectionCategory() {
        return collectionCategory;
    }

    public void setCollectionCategory(CollectionCategory collectionCategory) {
        this.collectionCategory = collectionCategory;
    }

    public BACDeleteInfo getBacDeleteInfo() {
        return bacDeleteInfo;
    }

    public void setBacDeleteInfo(BACDeleteInfo bacDeleteInfo) {
        this.bacDeleteInfo = bacDeleteInfo;
    }

    public String getContainerPath() {
        return containerPath;
    }

    public void setContainerPath(String containerPath) throws WTPropertyVetoException {
        this.containerPath = containerPath;
    }

    /** The administrative domain the deleted object was in. */
    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) {
        this.domainRef = domainRef;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version comes before the WTObject part, because readExternal reads it first and
        // passes it to readVersion.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(objectRef);
        // The category is stored as its string form and restored with toCollectionCategory; null
        // stays null in both directions.
        output.writeObject(collectionCategory == null ? null : collectionCategory.toString());
        output.writeObject(bacDeleteInfo);
        output.writeObject(containerPath);
        output.writeObject(domainRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // superRead=false makes readVersion read the WTObject part as well.
        readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(BACDeleteRecord thisObject, ObjectInput input, long version, boolean superRead, boolean inPlace)
            throws IOException, ClassNotFoundException {
        // For example, a stream that starts with 1 fails here with an InvalidClassException that
        // names both values, before any field is read.
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        // A caller that has already read the WTObject part passes true, so that part is not read
        // twice.
        if (!superRead)
            super.readExternal(input);
        objectRef = (ObjectReference) input.readObject();
        String category = (String) input.readObject();
        collectionCategory = category == null ? null : CollectionCategory.toCollectionCategory(category);
        bacDeleteInfo = (BACDeleteInfo) input.readObject();
        containerPath = (String) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        return true;
    }

    /**
     * This datastore path writes no version long. Each field goes to the column named by its
     * constant.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(OBJECT_REF, objectRef, ObjectReference.class, true);
        output.setString(COLLECTION_CATEGORY, collectionCategory == null ? null : collectionCategory.toString());
        output.writeObject(BAC_DELETE_INFO, bacDeleteInfo, BACDeleteInfo.class, true);
        output.setString(CONTAINER_PATH, containerPath);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        objectRef = (ObjectReference) input.readObject(OBJECT_REF, objectRef, ObjectReference.class, true);
        String category = input.getString(COLLECTION_CATEGORY);
        // A stored category string that toCollectionCategory rejects with
        // WTInvalidParameterException is rethrown as DatastoreException, which this method
        // declares.
        try {
            collectionCategory = category == null ? null : CollectionCategory.toCollectionCategory(category);
        }
        catch (wt.util.WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        bacDeleteInfo = (BACDeleteInfo) input.readObject(BAC_DELETE_INFO, bacDeleteInfo, BACDeleteInfo.class, true);
        containerPath = input.getString(CONTAINER_PATH);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
    }
}
