/*
 * Holds one entry of a recently visited list: an object's oid string, its display name and an icon
 * reference, with Externalizable support. writeExternal writes the current version number and then
 * icon, name and oid. readExternal reads that number, and readVersion hands off to a reader for
 * either the current or the older format; both readers read the same three strings in the same
 * order. Equality and hashing use the oid alone, so lists of these entries can find, replace and
 * remove an entry by oid whatever its name or icon. getIcon fills in a missing icon lazily from
 * the oid.
 */
package wt.recent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.clients.util.IconCache;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.pds.PDSObjectInput;
import wt.util.WTException;

/**
 * The Entry in Recently Visited Cache.
 */
public class ObjectVisitedInfo implements Externalizable, Cloneable {

	private final static String CLASSNAME = ObjectVisitedInfo.class.getName();

	private String name;
	private String oid;
	private String icon;

	static final long serialVersionUID = 1;

	/**
	 * Version written by writeExternal.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 1324995156074547835L;

	/**
	 * Older externalization version that can still be read.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 7649891522793540314L;

	/**
	 * Shared by all instances; getIcon uses it to turn the oid string into a reference for the
	 * icon lookup.
	 */
	private static final ReferenceFactory rf = new ReferenceFactory();

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version number must come first because readExternal reads it before any field to
		// pick the matching reader, and the strings must keep the order icon, name, oid.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(icon);
		output.writeObject(name);
		output.writeObject(oid);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Passes false for both flags, and the returned rewrite flag is not used here.
		readVersion(this, input, input.readLong(), false, false);
	}

	protected boolean readVersion(ObjectVisitedInfo ovi, ObjectInput input, long anSUID, boolean magicBoolean,
			boolean anotherBoolean) throws IOException, ClassNotFoundException {
		boolean mustRewriteEvolvedBlobbedObject = true;

		if (anSUID == EXTERNALIZATION_VERSION_UID) {
			mustRewriteEvolvedBlobbedObject = readVersion1324995156074547835L(input, anSUID, anotherBoolean);
		}
		else {
			// Any number other than the current one goes to readOldVersion, which accepts only
			// OLD_FORMAT_VERSION_UID and throws InvalidClassException for anything else.
			mustRewriteEvolvedBlobbedObject = readOldVersion(input, anSUID, magicBoolean, anotherBoolean);

			// Old formats read from PDS input are rewritten in the current format
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return mustRewriteEvolvedBlobbedObject;
	}

	private boolean readOldVersion(ObjectInput input, long anSUID, boolean magicBoolean, boolean anotherBoolean)
			throws IOException, ClassNotFoundException {
		boolean mustRewriteEvolvedBlobbedObject = true;

		if (anSUID == OLD_FORMAT_VERSION_UID) {
			this.icon = (String) input.readObject();
			this.name = (String) input.readObject();
			this.oid = (String) input.readObject();

			mustRewriteEvolvedBlobbedObject = true;
		}
		else {
			throw new InvalidClassException(CLASSNAME,
					"Local class not compatible: stream classdesc " + "externalizationVersionUID=" + anSUID + " local class "
							+ "externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}

		return mustRewriteEvolvedBlobbedObject;
	}

	public String getIcon() {
		// A null, empty or whitespace-only icon triggers a lookup. A successful result is stored,
		// so later calls return it without another lookup; with a null oid or a failed lookup, the
		// existing null or blank value is returned.
		if (icon == null || icon.trim().isEmpty()) {
			final String localOID = this.getOID();
			if (localOID != null) {
				try {
					this.icon = IconCache.getStandardIconHREF(rf.getReference(localOID), false);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				catch (java.lang.Error e) {
					e.printStackTrace();
				}
			}
		}
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public String getOID() {
		return oid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOID(String oid) {
		this.oid = oid;
	}

	public ObjectVisitedInfo() {
		name = null;
		oid = null;
	}

	public ObjectVisitedInfo(String oid, String name) {
		this.oid = oid;
		// A null name is stored as an empty string.
		this.name = (name != null) ? name : "";
	}

	/**
	 * Takes the update's business object reference as the oid; the icon stays null until getIcon
	 * derives it.
	 */
	public ObjectVisitedInfo(RecentUpdate recentUpdate) throws WTException {
		this.oid = recentUpdate.getBusinessObjectRef();
		this.name = (recentUpdate.getName() != null) ? recentUpdate.getName() : "";
	}

	private boolean readVersion1324995156074547835L(ObjectInput input, long anSUID, boolean anotherBoolean)
			throws IOException, ClassNotFoundException {
		boolean mustRewriteEvolvedBlobbedObject = true;

		this.icon = (String) input.readObject();
		this.name = (String) input.readObject();
		this.oid = (String) input.readObject();

		return mustRewriteEvolvedBlobbedObject;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares by oid only; when this entry's oid is null the result is false for any
		// argument.
		if (obj instanceof ObjectVisitedInfo && this.oid != null) {
			return this.oid.equals(((ObjectVisitedInfo) obj).getOID());
		}
		return false;
	}

	public Persistable getPersistableFromOid() throws WTException {
		// Builds an identifier from the oid string and loads the current persisted object through
		// the persistence manager; a WTException from either step propagates.
		ObjectIdentifier ersysOid = ObjectIdentifier.newObjectIdentifier(this.oid);
		return PersistenceHelper.manager.refresh(ersysOid);
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();

		s.append("\n\t" + "ObjectVisitedInfo[\n\t name <" + this.name + ">" + "\n\t oid <" + this.oid + ">"
				+ "\n\t]");

		return s.toString();
	}

	@Override
	public int hashCode() {
		// Agrees with equals, so entries with the same oid hash alike; a null oid hashes to a
		// constant.
		return this.oid != null ? this.oid.hashCode() : 37;
	}

	@Override
	public Object clone() {
		// The copy keeps oid and name but not icon, which getIcon derives again on demand.
		return new ObjectVisitedInfo(new String(this.oid), new String(this.name));
	}
}
