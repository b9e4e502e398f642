package wt.reservation;

import java.io.Serializable;

import wt.util.WTException;
import wt.util.WTMessage;

/**
 * <code>ReservationException</code> is thrown when an error has occurred in a Reservation method.  
 */
public final class ReservationException extends WTException implements Serializable {
	/**
	 * Serialization version; keep fixed so serialized exceptions stay compatible.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Constructs a <code>ReservationException</code> with no text description.
	 */
	public ReservationException() {
	}

	/**
	 * Constructs a <code>ReservationException</code> with a text description.
	 *
	 * @param s A text description of the exception.
	 */
	public ReservationException(final String s) {
		super(s);
	}

	/**
	 * Constructs a <code>ReservationException</code> with a text description.
	 *
	 * @param m A localizable text description of the exception.
	 */
	public ReservationException(final WTMessage m) {
		super(m);
	}

	/**
	 * Constructs a <code>ReservationException</code> with a text description.
	 * Instances of this class are thrown by the Reservation API.
	 *
	 * @param rclass Resource class
	 * @param key    Resource bundle key
	 * @param args   Parameters
	 */
	public ReservationException(final String rclass, final String key, final Object[] args) {
		// The message is looked up from the resource bundle by key, with args filled into it; null
		// args means no parameters.
		super(rclass, key, args);
	}
}
