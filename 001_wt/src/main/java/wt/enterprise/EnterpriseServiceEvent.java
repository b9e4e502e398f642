package wt.enterprise;

import wt.events.KeyedEvent;

/**
 * An event of the enterprise service, such as the end of a copy of several objects
 * (POST_MULTI_COPY), with the copied objects as its target.
 */
public class EnterpriseServiceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public static final String POST_MULTI_COPY = "POST_MULTI_COPY";

	public EnterpriseServiceEvent(String eventType, Object eventTarget) {
		super(eventType, eventTarget);
	}

	public static String generateEventKey(String eventType) {
		// The key joins this class's name with the event type, so the same type string used by
		// another event class gives a different key.
		return generateEventKey(EnterpriseServiceEvent.class.getName(), eventType);
	}
}
