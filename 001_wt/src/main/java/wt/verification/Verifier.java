package wt.verification;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Verifies objects (VerificationHelper finds the verifier of an object's class as a service).
 */
public interface Verifier
{
	/** @return true if the object verifies */
	boolean verify(Persistable object) throws WTException;

	/** @return true if all the objects of the collection verify */
	boolean verify(WTCollection objects) throws WTException;
}
