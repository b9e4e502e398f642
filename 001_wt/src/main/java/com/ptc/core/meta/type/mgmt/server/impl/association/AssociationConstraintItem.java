/*
 * Builds and stores one association constraint as four type strings plus an implied flag. The
 * factory turns TypeIdentifiers into their external forms and derives the base link type once. The
 * getters turn the strings back into TypeIdentifiers, except getLink_baseType, which returns the
 * stored string. Both serialization pairs write and read the fields in the same order or under the
 * same column names, and the service queries by those column names.
 */
package com.ptc.core.meta.type.mgmt.server.impl.association;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypedUtility;

/**
 * An association constraint: links of the type linkType (whose base link type is link_baseType)
 * may join objects of roleAType to objects of roleBType. Types are kept in their external form
 * ("WCTYPE|class"). An implied constraint is one the system assumes rather than one defined.
 */
@GenAsPersistable
public class AssociationConstraintItem extends WTObject {
    static final long serialVersionUID = 1;

    private String link_baseType;
    private String linkType;
    private String roleAType;
    private String roleBType;
    /**
     * Stays false unless the factory sets it.
     */
    private boolean implied;

    /**
     * All three identifiers must be non-null, because toExternalForm is called on each of them.
     */
    public static AssociationConstraintItem newAssociationConstraintItem(TypeIdentifier roleAType, TypeIdentifier linkType,
            TypeIdentifier roleBType, boolean implied) {
        AssociationConstraintItem item = new AssociationConstraintItem();
        item.roleAType = roleAType.toExternalForm();
        item.linkType = linkType.toExternalForm();
        item.roleBType = roleBType.toExternalForm();
        // The base link type is computed here and stored, so the service can match on the
        // link_baseType column without a type lookup. It is never recomputed, since the class has
        // no setter for it.
        item.link_baseType = AssociationConstraintHelper.getBaseTypeIdentifier(linkType).toExternalForm();
        item.implied = implied;
        return item;
    }

    /**
     * Unlike the other getters, this one returns the raw external string rather than a
     * TypeIdentifier.
     */
    public String getLink_baseType() {
        return link_baseType;
    }

    public TypeIdentifier getLinkTypeIdentifier() {
        return toTypeIdentifier(linkType);
    }

    public TypeIdentifier getRoleATypeIdentifier() {
        return toTypeIdentifier(roleAType);
    }

    public TypeIdentifier getRoleBTypeIdentifier() {
        return toTypeIdentifier(roleBType);
    }

    public boolean isImplied() {
        return implied;
    }

    /**
     * Keeps only the text after the last '|'. For example, "WCTYPE|x.Y" gives i = 6, so "x.Y" is
     * passed to getTypeIdentifier. A string with no '|' gives i = -1, so the whole string is
     * passed. A null string returns null.
     */
    static TypeIdentifier toTypeIdentifier(String externalForm) {
        if (externalForm == null)
            return null;
        int i = externalForm.lastIndexOf('|');
        return TypedUtility.getTypeIdentifier(externalForm.substring(i + 1));
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(link_baseType);
        output.writeObject(linkType);
        output.writeObject(roleAType);
        output.writeObject(roleBType);
        // The boolean comes last, and readExternal reads it last; the four strings must keep the
        // same order in both methods.
        output.writeBoolean(implied);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        link_baseType = (String) input.readObject();
        linkType = (String) input.readObject();
        roleAType = (String) input.readObject();
        roleBType = (String) input.readObject();
        implied = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // These column names must match readExternal and the "linkType" and "link_baseType"
        // columns that the service's find queries.
        output.setString("link_baseType", link_baseType);
        output.setString("linkType", linkType);
        output.setString("roleAType", roleAType);
        output.setString("roleBType", roleBType);
        output.setBoolean("implied", implied);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        link_baseType = input.getString("link_baseType");
        linkType = input.getString("linkType");
        roleAType = input.getString("roleAType");
        roleBType = input.getString("roleBType");
        implied = input.getBoolean("implied");
    }
}
