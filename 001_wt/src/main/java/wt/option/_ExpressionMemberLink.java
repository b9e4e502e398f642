/*
 * Holds the generated state of an expression-to-member link: the two role objects kept by
 * ObjectToObjectLink, plus a memberId string that cannot be set to null. It serializes two ways:
 * Java externalization, led by a version number, and the persistent store, by column name. In
 * both, the superclass state comes before memberId, so reads must follow the same order as writes.
 */
package wt.option;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * The generated base of ExpressionMemberLink: role A the expression, role B the member, and the
 * memberId under which the expression string names the member.
 */
public abstract class _ExpressionMemberLink extends ObjectToObjectLink implements Externalizable {

    static final long serialVersionUID = 1;

    /**
     * Names the concrete ExpressionMemberLink, not this abstract base; it is used in veto messages
     * and returned as the conceptual class name.
     */
    static final String CLASSNAME = ExpressionMemberLink.class.getName();

    public static final String MEMBER_ID = "memberId";

    public static final String EXPRESSION_ROLE = "expression";

    public static final String EXPRESSION_MEMBER_ROLE = "expressionMember";

    /**
     * Written first by writeExternal; readExternal rejects any other value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    String memberId;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) throws WTPropertyVetoException {
        // A null id is vetoed with a message naming the property and an event carrying the old and
        // proposed values; the field keeps its old value.
        if (memberId == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, MEMBER_ID) }, new java.beans.PropertyChangeEvent(this, MEMBER_ID, this.memberId, memberId));
        this.memberId = memberId;
    }

    public Expressionable getExpression() {
        // Casts whatever role A holds, so a role A object that is not Expressionable fails here
        // with ClassCastException.
        return (Expressionable) getRoleAObject();
    }

    public void setExpression(Expressionable expression) throws WTPropertyVetoException {
        setRoleAObject(expression);
    }

    public ExpressionMember getExpressionMember() {
        return (ExpressionMember) getRoleBObject();
    }

    public void setExpressionMember(ExpressionMember expressionMember) throws WTPropertyVetoException {
        setRoleBObject(expressionMember);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(memberId);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        // Assigned directly, so the setter's null veto is not applied when reading.
        memberId = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(MEMBER_ID, memberId);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        memberId = input.getString(MEMBER_ID);
    }
}
