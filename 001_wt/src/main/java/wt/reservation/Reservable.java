package wt.reservation;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

/**
 * <code>Reservable</code> represents an object that can be reserved.
 *
 * @see Reservation
 */
@GenAsPersistable
public interface Reservable extends _Reservable {
	/**
	 * Serialization version for the interface; keep it fixed so stored and remote instances stay
	 * compatible.
	 */
	static final long serialVersionUID = 1;
}
