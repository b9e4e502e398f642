/*
 * Message bundle of the lock service; ALREADY_LOCKED takes the object and its holder's name as
 * inserts.
 */
package wt.locks;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the lock service.
 */
@RBUUID("wt.locks.locksResource")
public class locksResource extends WTListResourceBundle {

	@RBEntry("{0} is locked by {1}.")
	public static final String ALREADY_LOCKED = "ALREADY_LOCKED";
}
