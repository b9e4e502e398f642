package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Link whose role A is a WTChangeOrder2Master and whose role B is a WTChangeOrder2 iteration; it is stored in the
 * iteration's row (its master reference) and has no fields of its own.
 */
public abstract class _WTChangeOrder2MasterIteration extends ForeignKeyLink implements Externalizable {
    static final long serialVersionUID = 1;
    static final String CLASSNAME = WTChangeOrder2MasterIteration.class.getName();

    public static final String MASTER_ROLE = "master";
    public static final String ITERATION_ROLE = "iteration";

    public WTChangeOrder2Master getMaster() {
        return (WTChangeOrder2Master) getRoleAObject();
    }

    public void setMaster(WTChangeOrder2Master master) throws WTPropertyVetoException {
        setRoleAObject(master);
    }

    public WTChangeOrder2 getIteration() {
        return (WTChangeOrder2) getRoleBObject();
    }

    protected void setIteration(WTChangeOrder2 iteration) throws WTPropertyVetoException {
        setRoleBObject(iteration);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException wte) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((WTChangeOrder2MasterIteration) this, input, version, false, false);
    }

    protected boolean readVersion(WTChangeOrder2MasterIteration thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            if (!superDone) {
                super.readExternal(input);
            }
            return true;
        }
        boolean result = readOldVersion(input, version, passThrough, superDone);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
