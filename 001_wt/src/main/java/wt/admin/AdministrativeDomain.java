/*
 * Holds one node of the domain tree: a name, a description, a reference to the parent domain and a
 * reference to the owning container. The static factory builds it and the setters change it.
 * getContainer and getContainerName resolve the container through containerReference only when
 * called. The object is written in two ways. The ObjectOutput/ObjectInput pair puts a version
 * number ahead of the fields, and readExternal checks it before reading anything. The
 * PersistentStoreIfc pair maps the same four fields to named columns. Each pair reads the
 * superclass's fields first, then its own in the order it wrote them.
 */
package wt.admin;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * An administrative domain: a node of the domain hierarchy that holds access, notification and
 * indexing policies, within a container. A top domain has no parent domain.
 */
@GenAsPersistable
public class AdministrativeDomain extends wt.fc.WTObject implements WTContained {
    static final long serialVersionUID = 1;

    String name;
    String description;
    AdminDomainRef parentDomainRef;
    WTContainerRef containerReference;

    /**
     * Assigns the fields directly rather than through the setters and leaves description null. A
     * null parent makes a top domain.
     */
    public static AdministrativeDomain newAdministrativeDomain(String name, AdminDomainRef parent, WTContainerRef container)
            throws WTException {
        AdministrativeDomain domain = new AdministrativeDomain();
        domain.name = name;
        domain.parentDomainRef = parent;
        domain.containerReference = container;
        return domain;
    }

    /** The name of the domain, unique among the domains of its parent. */
    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    /** The domain above this one; null for a top domain. */
    public AdminDomainRef getParentDomainRef() {
        return parentDomainRef;
    }

    public void setParentDomainRef(AdminDomainRef parentDomainRef) throws WTPropertyVetoException {
        this.parentDomainRef = parentDomainRef;
    }

    /**
     * The identity is the bare name, not the path, so same-named domains under different parents
     * have the same identity.
     */
    public String getIdentity() {
        return name;
    }

    public String getContainerName() {
        WTContainer container = getContainer();
        // Returns null both when no container reference is set and when the reference resolves to
        // no container.
        return (container == null) ? null : container.getName();
    }

    public WTContainer getContainer() {
        return (containerReference == null) ? null : containerReference.getContainer();
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
        // A null container clears the reference; otherwise a new reference is built from the
        // container, and building it may throw WTException.
        this.containerReference = (container == null) ? null : WTContainerRef.newWTContainerRef(container);
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    /**
     * writeExternal(ObjectOutput) writes this first and readExternal compares it. If the written
     * fields or their order change while this value stays the same, old streams are read into the
     * wrong fields.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2603317790461250186L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeObject(parentDomainRef);
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream written with any other value is rejected before any field is read, and the
        // message gives both values.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        // Reads the superclass fields next, then the four fields in exactly the order
        // writeExternal(ObjectOutput) wrote them.
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        parentDomainRef = (AdminDomainRef) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // These column names must match the ones readExternal(PersistentRetrieveIfc) reads.
        output.setString("name", name);
        output.setString("description", description);
        output.writeObject("parentDomainRef", parentDomainRef, AdminDomainRef.class, true);
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString("name");
        description = input.getString("description");
        // Passes the current field value in along with the column name and class; the returned
        // object replaces the field.
        parentDomainRef = (AdminDomainRef) input.readObject("parentDomainRef", parentDomainRef, AdminDomainRef.class, true);
        containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
    }
}
