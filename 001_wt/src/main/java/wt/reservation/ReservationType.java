package wt.reservation;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * Enumeration of reservation types.
 * 
 */
@GenAsEnumeratedType
public final class ReservationType extends _ReservationType {

	private static final long serialVersionUID = 1L;

	/**
	 * The public default type. getReservationTypes returns it while leaving out INTERNAL.
	 */
	public static final ReservationType MODIFY = toReservationType("modify");
	
	/**
	 * Internal type, excluded from {@link ReservationHelper#getReservationTypes()}.
	 * Use {@link #MODIFY} as your default instead.
	 */
	static final ReservationType INTERNAL = toReservationType("internal");
}
