/*
 * Gives WfBlock its introspection name and its stream versioning. writeExternal writes this
 * class's version number ahead of the WfContainer data. readExternal reads that number back and
 * passes it to readVersion, which accepts only the same value before it reads the WfContainer
 * data. The class has no state of its own, so the database read and write pass straight to
 * WfContainer, and the super_ methods let code below reach the WfContainer versions directly.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import org.apache.log4j.Logger;
import wt.access.AccessControlHelper;
import wt.fc.CachedObjectReference;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfTemplateObject;

/**
 * Generated base of WfBlock: it adds no fields of its own; it dispatches the stream versions.
 */
public abstract class _WfBlock extends WfContainer implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.engine.engineResource";
    static final String CLASSNAME = WfBlock.class.getName();

    /**
     * Returns the WfBlock name, not _WfBlock, so getClassInfo describes the concrete class; a
     * subclass that overrides this changes what getClassInfo looks up.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 7530660080424764217L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version must come before the inherited data because readExternal reads it first to
        // choose a reader; reversing the order would make the reader take the start of
        // WfContainer's data as the version.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_WfBlock(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((WfBlock) this, input, version, false, false);
    }

    protected void super_readExternal_WfBlock(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    /**
     * With superDone false the WfContainer fields are read here; a caller that has already read
     * them passes true so they are not read twice. There is nothing else to read, so this returns
     * true.
     */
    boolean readVersion7530660080424764217L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(WfBlock thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // Only an exact match selects the reader, and thisObject and inPlace are not consulted. A
        // stream written with any other number, say 5, fails here with both numbers in the
        // message, and nothing after the version is read.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((WfBlock) this).readVersion7530660080424764217L(input, version, superDone);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    protected boolean super_readVersion_WfBlock(_WfBlock thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
