/*
 * Defines the persistent link from a proxy template (role A) to the process definition it stands
 * for (role B), exposing typed getters and setters over the generic role objects. Stream
 * externalization puts a long version marker before the superclass state, and reading checks that
 * marker first. A match reads the superclass state, and anything else ends in
 * InvalidClassException from readOldVersion. The datastore read and write delegate wholly to the
 * superclass, since the link stores no fields of its own.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ProxyProcessDefinitionLink extends ForeignKeyLink implements Externalizable {
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    static final String CLASSNAME = ProxyProcessDefinitionLink.class.getName();
    public static final String PROXY_ROLE = "proxy";
    public static final String DEFINITION_ROLE = "definition";
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    /**
     * Casts the role A object, so it throws ClassCastException if role A holds another type.
     */
    public WfProxyTemplate getProxy() {
        return (WfProxyTemplate) getRoleAObject();
    }

    public void setProxy(WfProxyTemplate proxy) throws WTPropertyVetoException {
        setRoleAObject(proxy);
    }

    /**
     * Casts the role B object in the same way.
     */
    public WfProcessDefinition getDefinition() {
        return (WfProcessDefinition) getRoleBObject();
    }

    public void setDefinition(WfProcessDefinition definition) throws WTPropertyVetoException {
        setRoleBObject(definition);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspected display name. If introspection fails, it falls back to
     * WTStringUtilities.tail of the conceptual class name with '.' as the separator.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            String classname = getConceptualClassname();
            return WTStringUtilities.tail(classname, '.');
        }
    }

    /**
     * The marker must be written before super.writeExternal, because readExternal reads it first
     * to choose the decoding path.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(2454203546147727912L);
        super.writeExternal(output);
    }

    protected void super_writeExternal_ProxyProcessDefinitionLink(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Both flags are false, so the current-version path reads the superclass state itself.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long ___version = input.readLong();
        readVersion((ProxyProcessDefinitionLink) this, input, ___version, false, false);
    }

    protected void super_readExternal_ProxyProcessDefinitionLink(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc input) throws SQLException, DatastoreException {
        super.writeExternal(input);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    /**
     * Reads nothing beyond the superclass state, and skips even that when ___skipSuper is true.
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long ___externalizationVersion, boolean ___skipSuper) throws IOException, ClassNotFoundException {
        if (!___skipSuper)
            super.readExternal(input);
        return true;
    }

    /**
     * Any marker other than the current one goes to readOldVersion. Only if that returns rather
     * than throwing, and the input is a PDSObjectInput, is a rewrite of the stored blob requested.
     */
    protected boolean readVersion(ProxyProcessDefinitionLink ___myThis, ObjectInput input, long ___externalizationVersion, boolean ___superAlreadyRetrieved, boolean ___passedZeroVersion) throws IOException, ClassNotFoundException {
        int internalVersionCount = 1;
        if (___externalizationVersion == 2454203546147727912L)
            return readVersion2454203546147727912L(input, ___externalizationVersion, ___passedZeroVersion);
        boolean result = readOldVersion(input, ___externalizationVersion, ___superAlreadyRetrieved, ___passedZeroVersion);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    protected boolean super_readVersion_ProxyProcessDefinitionLink(_ProxyProcessDefinitionLink ___myThis, ObjectInput input, long ___externalizationVersion, boolean ___superAlreadyRetrieved, boolean ___passedZeroVersion) throws IOException, ClassNotFoundException {
        return super.readVersion(___myThis, input, ___externalizationVersion, ___superAlreadyRetrieved, ___passedZeroVersion);
    }

    /**
     * The message reports both the stream's marker and this class's marker.
     */
    boolean readOldVersion(ObjectInput input, long ___externalizationVersion, boolean ___superAlreadyRetrieved, boolean ___passedZeroVersion) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(___externalizationVersion).append(" local class externalizationVersionUID=").append(2454203546147727912L).toString());
    }
}
