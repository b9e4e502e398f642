package wt.representation;

import java.util.Vector;

import wt.events.KeyedEvent;
import wt.vc.config.ConfigSpec;

/**
 * An event of the representation service: READY_TO_PUBLISH (target: an object, or a collection of
 * objects) and MULTI_READY_TO_PUBLISH (target: a vector of objects, with the configuration
 * specification to publish them by and the source of the publishing job).
 */
public class RepresentationServiceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	/**
	 * Null for events made by the two-argument constructor.
	 */
	private ConfigSpec configSpec;
	/**
	 * Zero unless the four-argument constructor set it.
	 */
	private int jobSource;

	public RepresentationServiceEvent(String eventType, Object target) {
		super(eventType, target);
	}

	public RepresentationServiceEvent(String eventType, Vector targets, ConfigSpec configSpec) {
		super(eventType, targets);
		this.configSpec = configSpec;
	}

	public RepresentationServiceEvent(String eventType, Vector targets, ConfigSpec configSpec, int jobSource) {
		this(eventType, targets, configSpec);
		this.jobSource = jobSource;
	}

	public ConfigSpec getConfigSpec() {
		return configSpec;
	}

	public int getJobSource() {
		return jobSource;
	}

	/**
	 * The key combines this class with the event type, and listeners register under the same key.
	 */
	public static String generateEventKey(String eventType) {
		return KeyedEvent.generateEventKey(RepresentationServiceEvent.class, eventType);
	}
}
