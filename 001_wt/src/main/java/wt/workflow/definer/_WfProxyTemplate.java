/*
 * Holds a reference to a process definition for a proxy template and carries it through
 * object-stream and datastore externalization. getDefinition and setDefinition wrap that
 * reference, turning a WfProcessDefinition into an ObjectReference and back; null on either side
 * means there is no definition. The stream form is a version marker, the superclass state, and
 * then the reference. Reading checks the marker in readVersion and then reads the fields in the
 * same order.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequesterActivity;
import wt.workflow.engine.WfRouterType;

/**
 * Generated base of WfProxyTemplate: it adds no fields of its own; it dispatches the stream versions.
 */
public abstract class _WfProxyTemplate extends WfTemplateObject implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    static final String CLASSNAME = WfProxyTemplate.class.getName();

    public static final String DEFINITION_REFERENCE = "definitionReference";
    /**
     * The only field of this class; in the datastore form it is stored under DEFINITION_REFERENCE,
     * and in the stream form it is written last.
     */
    ObjectReference definitionReference;

    public ObjectReference getDefinitionReference() {
        return definitionReference;
    }

    public void setDefinitionReference(ObjectReference definitionReference) throws WTPropertyVetoException {
        definitionReferenceValidate(definitionReference);
        this.definitionReference = definitionReference;
    }

    /**
     * Empty here, so setDefinitionReference accepts any reference, null included; a subclass in
     * the same package can override it to veto one.
     */
    void definitionReferenceValidate(ObjectReference definitionReference) throws WTPropertyVetoException {
    }

    /**
     * Resolves the referenced object and casts it; a null reference gives null, and an object that
     * is not a WfProcessDefinition fails the cast with ClassCastException.
     */
    public WfProcessDefinition getDefinition() {
        return (definitionReference == null) ? null : (WfProcessDefinition) definitionReference.getObject();
    }

    /**
     * Goes through setDefinitionReference so that a definition set this way also passes the
     * validate hook; null clears the reference.
     */
    public void setDefinition(WfProcessDefinition definition) throws WTPropertyVetoException, WTException {
        setDefinitionReference((definition == null) ? null : ObjectReference.newObjectReference(definition));
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 952596482894644590L;

    /**
     * The reference is written after the superclass state, and the reader takes it in that same
     * position.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(definitionReference);
    }

    protected void super_writeExternal_WfProxyTemplate(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((WfProxyTemplate) this, input, version, false, false);
    }

    protected void super_readExternal_WfProxyTemplate(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * The reference is stored through writeObject with ObjectReference.class rather than as a
     * string, unlike the plain fields.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(DEFINITION_REFERENCE, definitionReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        definitionReference = (ObjectReference) input.readObject(DEFINITION_REFERENCE, definitionReference, ObjectReference.class, true);
    }

    /**
     * When superDone is true the caller has already read the superclass part, so only the
     * reference is read; the method returns true once it is read.
     */
    boolean readVersion952596482894644590L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }
        definitionReference = (ObjectReference) input.readObject();
        return true;
    }

    protected boolean readVersion(WfProxyTemplate thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // Only the current marker is accepted; any other value throws InvalidClassException before
        // the superclass state is read.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((WfProxyTemplate) this).readVersion952596482894644590L(input, version, superDone);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    protected boolean super_readVersion_WfProxyTemplate(_WfProxyTemplate thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
