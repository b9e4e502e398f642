/*
 * An immutable value key for a part path occurrence, made of three ids: root, uses occurrence and
 * sub-path. equals and hashCode cover all three ids, so two keys built the same way find each
 * other in a hash map whether or not the path is stored. It is built either from raw ids or from a
 * path occurrence, whose references supply the ids.
 */
package wt.part;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.occurrence.UsesOccurrenceForeignKey;

/**
 * Identifies a part path occurrence, stored or not, by its root, its uses occurrence and the path
 * it continues (0 for a top-level path), for use as a map key.
 */
public final class PartPathOccurrenceKey {

	private final long rootId;
	private final long usesId;
	private final long subPathId;

	private PartPathOccurrenceKey(long rootId, long usesId, long subPathId) {
		this.rootId = rootId;
		this.usesId = usesId;
		this.subPathId = subPathId;
	}

	public static PartPathOccurrenceKey newPartPathOccurrenceKey(long rootId, long usesId, long subPathId) {
		return new PartPathOccurrenceKey(rootId, usesId, subPathId);
	}

	public static PartPathOccurrenceKey newPartPathOccurrenceKey(PartPathOccurrence path) {
		// Assumes the uses reference's key is a UsesOccurrenceForeignKey; any other key type
		// throws ClassCastException.
		long usesId = ((UsesOccurrenceForeignKey) path.getUsesReference().getKey()).getUsesId();
		return new PartPathOccurrenceKey(idOf(path.getContextReference()), usesId, idOf(path.getSubPathReference()));
	}

	private static long idOf(ObjectReference reference) {
		// A missing reference or key becomes 0, so a top-level path without a sub-path gets
		// subPathId 0.
		return reference == null || reference.getKey() == null ? 0L : ((ObjectIdentifier) reference.getKey()).getId();
	}

	@Override
	public boolean equals(Object other) {
		// Also false for null, since instanceof fails.
		if (!(other instanceof PartPathOccurrenceKey))
			return false;
		PartPathOccurrenceKey key = (PartPathOccurrenceKey) other;
		return rootId == key.rootId && usesId == key.usesId && subPathId == key.subPathId;
	}

	@Override
	public int hashCode() {
		// Combines the three hashes with powers of 31: ids 1, 2, 3 give 1*961 + 2*31 + 3 = 1026.
		return Long.hashCode(rootId) * 31 * 31 + Long.hashCode(usesId) * 31 + Long.hashCode(subPathId);
	}
}
