package wt.ufid;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * Holds the federation identifier of a Federatable object.
 */
public class FederatableInfo implements Serializable {
	private static final long serialVersionUID = 1;

	private Ufid ufid;

	/**
	 * The repository that owns the object, once known; null when not yet looked up.
	 */
	private Repository owningRepository;

	public Ufid getUfid() {
		return ufid;
	}

	public void setUfid(Ufid ufid) throws WTPropertyVetoException {
		this.ufid = ufid;
	}

	public Repository getOwningRepository() {
		return owningRepository;
	}

	public void setOwningRepository(Repository owningRepository) throws WTPropertyVetoException {
		this.owningRepository = owningRepository;
	}
}
