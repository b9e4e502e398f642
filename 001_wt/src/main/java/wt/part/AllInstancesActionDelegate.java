/*
 * Enables the All Instances action only when the object resolves to a serial numbered configured
 * master. It holds no state and writes one long version number; on read, any stream written with
 * another number is rejected.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.configuration.SerialNumberedConfiguredMaster;
import wt.enterprise.ActionDelegate;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.Versioned;

/**
 * Enables the All Instances action for a part (master or version) whose serial numbered
 * instances can be built. It holds no state, so its stream form is only its version.
 */
public class AllInstancesActionDelegate implements ActionDelegate, Externalizable {

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	public Boolean enableable(Object object) throws WTException {
		// A version resolves to its master and a master is used as is; anything else, null
		// included, gives a null master, which fails the instanceof test and yields false.
		Mastered master = (object instanceof Versioned) ? ((Versioned) object).getMaster() : (object instanceof Mastered) ? (Mastered) object : null;
		return Boolean.valueOf(master instanceof SerialNumberedConfiguredMaster);
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads the long that writeExternal wrote first and passes it to readVersion to check.
		readVersion(this, input, input.readLong(), false, false);
	}

	protected boolean readVersion(AllInstancesActionDelegate delegate, ObjectInput input, long version, boolean superDone, boolean strict)
			throws IOException, ClassNotFoundException {
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(AllInstancesActionDelegate.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		return true;
	}
}
