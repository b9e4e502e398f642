package wt.part;

/**
 * The ids of a stored part path occurrence as a query returns them: the path, the path it
 * continues (0 for a top-level path) and its uses occurrence.
 */
public class PathOccurrenceInfo {

	private final long pathId;
	private final long subPathId;
	private final long usesId;

	/**
	 * The arguments run path, sub-path, uses, while PartPathOccurrenceKey runs root, uses,
	 * sub-path. Swapped longs still compile.
	 */
	public PathOccurrenceInfo(long pathId, long subPathId, long usesId) {
		this.pathId = pathId;
		this.subPathId = subPathId;
		this.usesId = usesId;
	}

	public long getPathId() {
		return pathId;
	}

	public long getSubPathId() {
		return subPathId;
	}

	public long getUsesId() {
		return usesId;
	}
}
