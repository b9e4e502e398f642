/*
 * Carries three attributes of another object (its class name, type reference and domain) as a
 * stored object of its own, with plain getters and setters and no rules on the values. The Java
 * stream pair and the datastore pair of externalization methods both write and read the same three
 * fields after the base object's fields. Each pair must keep the same order or column names on
 * both sides.
 */
package wt.access;

import wt.pom.DatastoreException;
import wt.pds.PersistentStoreIfc;
import wt.pds.PersistentRetrieveIfc;
import java.sql.SQLException;
import java.io.ObjectOutput;
import java.io.ObjectInput;
import java.io.IOException;
import wt.admin.AdminDomainRef;
import wt.type.TypeDefinitionReference;

/**
 * Stands in for an access-controlled object in a query: it carries the attributes the access
 * check reads (the object's class, type and domain; see AccessControlManager.getSurrogateAttributes).
 */
public class AccessControlSurrogate extends wt.fc.WTObject {

    static final long serialVersionUID = 1L;

    private String targetClassName;
    private TypeDefinitionReference typeDefinitionReference;
    private AdminDomainRef domainRef;

    /** The class of the object stood in for. */
    public String getTargetClassName() {
        return targetClassName;
    }

    public void setTargetClassName(String targetClassName) {
        this.targetClassName = targetClassName;
    }

    /** The type of the object stood in for. */
    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) {
        this.typeDefinitionReference = typeDefinitionReference;
    }

    /** The domain of the object stood in for. */
    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) {
        this.domainRef = domainRef;
    }

    /**
     * The base class writes first so that readExternal can read its part before these three
     * values. The three writes must match the reads in readExternal(ObjectInput) one for one.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(targetClassName);
        output.writeObject(typeDefinitionReference);
        output.writeObject(domainRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        targetClassName = (String) input.readObject();
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
    }

    /**
     * The class name is a plain string column, while the type and domain references go through
     * writeObject with their class. readExternal(PersistentRetrieveIfc) reads the same names, so a
     * renamed column must change in both.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("targetClassName", targetClassName);
        output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        targetClassName = input.getString("targetClassName");
        typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        domainRef = (AdminDomainRef) input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
    }
}
