/*
 * Persistent link between a Baseline at role A and a Baselineable at role B, with typed getters
 * and setters that cast or pass through the generic role objects of ObjectToObjectLink.
 * Externalization writes a version number ahead of the inherited link state. Reading checks that
 * number, accepts only the one this class writes, and then reads the inherited state.
 */
package wt.vc.baseline;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Generated base of BaselineMember: the Baseline of role A and the Baselineable of role B. The
 * link adds no fields of its own.
 */
public abstract class _BaselineMember extends ObjectToObjectLink implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.baseline.baselineResource";
    static final String CLASSNAME = BaselineMember.class.getName();

    public static final String THE_BASELINE_ROLE = "theBaseline";

    public static final String THE_BASELINEABLE_ROLE = "theBaselineable";

    public Baseline getTheBaseline() {
        return (Baseline) getRoleAObject();
    }

    public void setTheBaseline(Baseline theBaseline) throws WTPropertyVetoException {
        setRoleAObject(theBaseline);
    }

    public Baselineable getTheBaselineable() {
        return (Baselineable) getRoleBObject();
    }

    public void setTheBaselineable(Baselineable theBaselineable) throws WTPropertyVetoException {
        setRoleBObject(theBaselineable);
    }

    protected void initialize(Baseline theBaseline, Baselineable theBaselineable) throws WTException {
        super.initialize(theBaseline, theBaselineable);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Written first by writeExternal and compared by readVersion; a stream whose leading long
     * differs is refused, so changing this value makes streams written before the change
     * unreadable.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2538346186404157511L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Lets a subclass write the inherited ObjectToObjectLink state directly, without the version
     * prefix that writeExternal adds.
     */
    protected void super_writeExternal_BaselineMember(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // skipSuper is passed as false, so the matching version reader also reads the inherited
        // link state after the version check.
        readVersion((BaselineMember) this, input, version, false, false);
    }

    protected void super_readExternal_BaselineMember(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Reader for the one known version: the link has nothing of its own to read, so it only reads
     * the inherited state unless skipSuper is set, and then reports success.
     */
    boolean readVersion2538346186404157511L(ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException {
        if (!skipSuper) {
            super.readExternal(input);
        }
        return true;
    }

    /**
     * Dispatches on the version read from the stream; it casts this to BaselineMember, so it works
     * only on instances of that subclass, and any other version raises InvalidClassException
     * naming both values.
     */
    protected boolean readVersion(BaselineMember thisObject, ObjectInput input, long version, boolean skipSuper, boolean inPlace)
        throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((BaselineMember) this).readVersion2538346186404157511L(input, version, skipSuper);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
