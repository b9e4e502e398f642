package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The build status of a uses occurrence: whether the build has made it from its source.
 */
@GenAsEnumeratedType
public final class BuildStatus extends _BuildStatus {

	private static final long serialVersionUID = 1L;

	/**
	 * Each internal value equals the matching .value entry in BuildStatusRB, for example
	 * "NOT_BUILT".
	 */
	public static final BuildStatus BUILT = toBuildStatus("BUILT");

	public static final BuildStatus NOT_BUILT = toBuildStatus("NOT_BUILT");

	public static final BuildStatus TO_BE_BUILT = toBuildStatus("TO_BE_BUILT");
}
