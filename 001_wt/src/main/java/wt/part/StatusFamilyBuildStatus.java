package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The build status of a family of statuses.
 */
@GenAsEnumeratedType
public final class StatusFamilyBuildStatus extends _StatusFamilyBuildStatus {

	/**
	 * Kept fixed so serialized values stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;


}
