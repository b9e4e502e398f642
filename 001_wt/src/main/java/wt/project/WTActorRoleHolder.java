package wt.project;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.fc.WTObject;

/**
 * The persistent base of the objects that map roles to principals and to actor roles (such as a
 * project). It keeps no state of its own in streams.
 */
public abstract class WTActorRoleHolder extends WTObject implements ActorRoleHolder {

    static final long serialVersionUID = 1L;

    /**
     * Reads the state of this level for a stream version: this level has none, so any version
     * given here is one it does not know.
     */
    protected boolean readVersion(WTActorRoleHolder thisObject, ObjectInput input, long readVersion, boolean overridden,
            boolean consume) throws IOException, ClassNotFoundException {
        return readOldVersion(input, readVersion, overridden, consume);
    }

    boolean readOldVersion(ObjectInput input, long readVersion, boolean overridden, boolean consume)
            throws IOException, ClassNotFoundException {
        throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + readVersion);
    }
}
