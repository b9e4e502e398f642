package wt.ufid;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * An object that carries a federation identifier, so it can be known across repositories.
 */
public interface Federatable extends Persistable {

	public FederatableInfo getFederatableInfo();

	/**
	 * Implementations may refuse the new info with WTPropertyVetoException.
	 */
	public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException;
}
