package wt.build;

import wt.events.KeyedEvent;

/**
 * An event of the build service, emitted around a build (PRE_BUILD, POST_BUILD) with the
 * collection of the built targets as its target.
 */
public class BuildServiceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public static final String PRE_BUILD = "PRE_BUILD";
	public static final String POST_BUILD = "POST_BUILD";

	public BuildServiceEvent(String eventType, Object eventTarget) {
		super(eventType, eventTarget);
	}

	public static String generateEventKey(String eventType) {
		// Keys join this class name with the type; listeners register with
		// generateEventKey(PRE_BUILD) or generateEventKey(POST_BUILD).
		return generateEventKey(BuildServiceEvent.class.getName(), eventType);
	}
}
