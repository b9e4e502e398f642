package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * Whether a part usage is in step with the CAD structure it was built from.
 */
@GenAsEnumeratedType
public final class SyncedWithCADStatus extends _SyncedWithCADStatus {

	private static final long serialVersionUID = 1L;

	/**
	 * Each key passed here must equal the matching _VALUE entry in SyncedWithCADStatusRB.
	 */
	public static final SyncedWithCADStatus YES = toSyncedWithCADStatus("yes");

	public static final SyncedWithCADStatus NO = toSyncedWithCADStatus("no");

	public static final SyncedWithCADStatus PENDING = toSyncedWithCADStatus("pending");

	/**
	 * A value of its own, kept apart from both PENDING and YES.
	 */
	public static final SyncedWithCADStatus SYNCED_PENDING = toSyncedWithCADStatus("synced_pending");
}
