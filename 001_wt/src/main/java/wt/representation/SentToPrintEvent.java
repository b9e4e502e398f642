package wt.representation;

import java.util.List;

import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.collections.WTKeyedMap;

/**
 * Emitted when an object is sent to print (type SENT_TO_PRINT): either one object with its print
 * job's parameters (name and value pairs), or a map of objects to their parameters.
 */
public class SentToPrintEvent extends KeyedEvent {

	static final long serialVersionUID = 1;
	public static final String SENT_TO_PRINT = "SENT_TO_PRINT";

	/**
	 * Null when the event is built from a map. Each entry holds a name and value pair.
	 */
	private List<String[]> jobInfo;

	public SentToPrintEvent(Persistable target, List<String[]> jobInfo) {
		super(SENT_TO_PRINT, target);
		this.jobInfo = jobInfo;
	}

	public SentToPrintEvent(WTKeyedMap targets) {
		// Here the parameters travel in the target map, so getJobInfo returns null.
		super(SENT_TO_PRINT, targets);
	}

	public List<String[]> getJobInfo() {
		return jobInfo;
	}

	public static String generateEventKey(String eventType) {
		return KeyedEvent.generateEventKey(SentToPrintEvent.class, eventType);
	}
}
