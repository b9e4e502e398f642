package wt.ufid;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * Holds the federation identifier of a Federatable object.
 */
public class FederatableInfo implements Serializable {
	private static final long serialVersionUID = 1;

	/**
	 * Null until set; it is not derived from either repository field.
	 */
	private Ufid ufid;

	/**
	 * The repository that owns the object, once known; null when not yet looked up.
	 */
	private Repository owningRepository;

	/**
	 * The repository the object was last known in.
	 */
	private Repository lastKnownRepository;

	public Ufid getUfid() {
		return ufid;
	}

	/**
	 * The setters store the value as given, null included; the declared veto exception is never
	 * thrown here.
	 */
	public void setUfid(Ufid ufid) throws WTPropertyVetoException {
		this.ufid = ufid;
	}

	public Repository getOwningRepository() {
		return owningRepository;
	}

	public void setOwningRepository(Repository owningRepository) throws WTPropertyVetoException {
		this.owningRepository = owningRepository;
	}

	public Repository getLastKnownRepository() {
		return lastKnownRepository;
	}

	public void setLastKnownRepository(Repository lastKnownRepository) throws WTPropertyVetoException {
		this.lastKnownRepository = lastKnownRepository;
	}
}
