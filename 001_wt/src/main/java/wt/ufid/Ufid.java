package wt.ufid;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A federation identifier: the id an object has in the repository it was born in, with the guid
 * of that repository and the domain of the repository it was last known in.
 */
public class Ufid implements Serializable {
	private static final long serialVersionUID = 1;

	private String objectId;
	private String guid;
	private String domain;
	private RemoteObjectInfo remoteInfo;

	public Ufid() {
	}

	public Ufid(String objectId, Repository repository) {
		// An object born where it was last known uses the same repository for both.
		this(objectId, repository, repository);
	}

	public Ufid(String objectId, Repository birthRepository, Repository lastKnownRepository) {
		set(objectId, birthRepository, lastKnownRepository);
	}

	/**
	 * The identifier of a local object: its own object identifier in the local repository.
	 */
	public Ufid(Federatable federatable) throws UfidException {
		// The local repository is both birth and last known repository, and the id is the object's
		// own identifier string.
		Repository local = FederatableServerHelper.getLocalRepository();
		set(PersistenceHelper.getObjectIdentifier(federatable).getStringValue(), local, local);
	}

	private void set(String objectId, Repository birthRepository, Repository lastKnownRepository) {
		this.objectId = objectId;
		// A null repository leaves guid or domain null, which toString writes as the text "null".
		this.guid = birthRepository == null ? null : birthRepository.getGuid();
		this.domain = lastKnownRepository == null ? null : lastKnownRepository.getLastKnownDomain();
		// setRemoteInfo assigns remoteInfo before calling set, so this block leaves a given info
		// in place and only fills one in when none is held.
		if (remoteInfo == null) {
			// the id and repositories as the federation services read them (no remote object id)
			remoteInfo = new RemoteObjectInfo();
			try {
				remoteInfo.setObjectId(objectId);
				if (birthRepository != null)
					remoteInfo.setBirthRepository(birthRepository);
				if (lastKnownRepository != null)
					remoteInfo.setLastKnownRepository(lastKnownRepository);
			} catch (WTPropertyVetoException | UfidException e) {
				// Unchecked, because the two- and three-argument constructors declare no checked
				// exception.
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Takes the remote id and the repositories recorded for a remote object.
	 */
	public void setRemoteInfo(RemoteObjectInfo remoteInfo) throws UfidException, WTPropertyVetoException {
		// From here on, objectId is the remote object id rather than a local id.
		this.remoteInfo = remoteInfo;
		try {
			set(remoteInfo.getRemoteObjectId(), remoteInfo.getBirthRepository(), remoteInfo.getLastKnownRepository());
		} catch (WTException e) {
			throw new UfidException(e);
		}
	}

	/**
	 * The remote object info of this identifier: the one set, else its id and repositories.
	 */
	public RemoteObjectInfo getRemoteInfo() {
		return remoteInfo;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getGuid() {
		return guid;
	}

	public String getDomain() {
		return domain;
	}

	public ObjectIdentifier asObjectIdentifier() throws UfidException {
		try {
			return ObjectIdentifier.newObjectIdentifier(objectId);
		} catch (WTException e) {
			throw new UfidException(e);
		}
	}

	/**
	 * For example, objectId 42, guid g1 and a null domain give "42|g1|null".
	 */
	@Override
	public String toString() {
		// the form the replication receiver reads back: "objectId|guid|domain"
		return objectId + "|" + guid + "|" + domain;
	}

	@Override
	public boolean equals(Object other) {
		// Only objectId, guid and domain take part; remoteInfo is ignored.
		return (other instanceof Ufid) && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since both are based on toString.
		return toString().hashCode();
	}
}
