package wt.fc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;

/**
 * The shared read-only copies of objects of this VM, by object identifier. A service that has
 * built a newer read-only copy (with its derived data loaded) installs it here in place of the
 * older one; references re-read it on reset.
 */
public class ReferenceCache
{
	private static final ReferenceCache INSTANCE = new ReferenceCache();

	/**
	 * Shared by all threads of this VM. ConcurrentHashMap takes no null keys or values, hence the
	 * null checks on oid.
	 */
	private final Map<ObjectIdentifier, Persistable> copies = new ConcurrentHashMap<ObjectIdentifier, Persistable>();

	public static ReferenceCache getInstance()
	{
		return INSTANCE;
	}

	/** The read-only copy of the object, or null if none is cached. */
	public Persistable get(ObjectIdentifier oid)
	{
		return (oid == null) ? null : copies.get(oid);
	}

	/** Installs the new copy in place of the old one (or of whatever copy is cached). */
	public void update(Persistable newCopy, Persistable oldCopy)
	{
		// By default the new copy replaces whatever is cached.
		update(newCopy, oldCopy, true);
	}

	/**
	 * Installs the new copy. When replaceAny is false, it is installed only if the cached copy
	 * is still the old one, or there is none.
	 */
	public void update(Persistable newCopy, Persistable oldCopy, boolean replaceAny)
	{
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(newCopy);
		// An object with no identifier is never cached.
		if (oid == null)
			return;
		if (replaceAny)
			copies.put(oid, newCopy);
		else
		{
			Persistable cached = copies.get(oid);
			// This compares identity, not equals: only the exact instance the caller means to
			// replace is overwritten.
			if (cached == null || cached == oldCopy)
				copies.put(oid, newCopy);
		}
	}

	/** Drops the cached copy of the object. */
	public void remove(ObjectIdentifier oid)
	{
		if (oid != null)
			copies.remove(oid);
	}
}
