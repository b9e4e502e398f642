package wt.vc;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * An object kept under version control as a series of iterations of one master. Each iteration
 * carries its IterationInfo (identifier, branch, latest flag, creator, modifier, predecessor).
 */
public interface Iterated extends Persistable {

    public Mastered getMaster();

    /**
     * Besides a veto, setting the master can fail with a WTException.
     */
    public void setMaster(Mastered master) throws WTPropertyVetoException, WTException;

    public ObjectReference getMasterReference();

    public void setMasterReference(ObjectReference masterReference) throws WTPropertyVetoException;

    public IterationInfo getIterationInfo();

    public void setIterationInfo(IterationInfo iterationInfo) throws WTPropertyVetoException;

    public ControlBranch getControlBranch();

    public void setControlBranch(ControlBranch controlBranch) throws WTPropertyVetoException;

    public IterationIdentifier getIterationIdentifier();

    public long getBranchIdentifier();

    public boolean isLatestIteration();

    public WTPrincipalReference getCreator();

    public WTPrincipalReference getModifier();

    /** The name, full name and e-mail address of the creator and of the modifier of the iteration. */
    public default String getCreatorName() {
        // Each creator and modifier accessor returns null when that principal reference is null,
        // so callers need no check first.
        return (getCreator() == null) ? null : getCreator().getName();
    }

    public default String getCreatorFullName() {
        return (getCreator() == null) ? null : getCreator().getFullName();
    }

    public default String getCreatorEMail() {
        return (getCreator() == null) ? null : getCreator().getEMail();
    }

    public default String getModifierName() {
        return (getModifier() == null) ? null : getModifier().getName();
    }

    public default String getModifierFullName() {
        return (getModifier() == null) ? null : getModifier().getFullName();
    }

    public default String getModifierEMail() {
        return (getModifier() == null) ? null : getModifier().getEMail();
    }

    public String getIterationNote();
}
