package wt.queue;

import java.io.Serializable;

/**
 * A snapshot of a queue entry that can be passed to clients: its number, status code and the
 * method it runs.
 */
public class QueueEntryInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String entryNumber;
	private final String code;
	private final String targetClass;
	private final String targetMethod;

	public QueueEntryInfo(WtQueueEntry entry) {
		// Values are copied into strings here, so the snapshot keeps them when the entry later
		// changes.
		this.entryNumber = (entry.getEntryNumber() == null) ? null : entry.getEntryNumber().toString();
		// A missing number or status gives a null field, which toString prints as "null".
		this.code = (entry.getStatusInfo() == null) ? null : entry.getStatusInfo().getCode();
		this.targetClass = entry.getTargetClass();
		this.targetMethod = entry.getTargetMethod();
	}

	public String getEntryNumber() {
		return entryNumber;
	}

	public String getCode() {
		return code;
	}

	public String getTargetClass() {
		return targetClass;
	}

	public String getTargetMethod() {
		return targetMethod;
	}

	public String toString() {
		return "entry " + entryNumber + " " + targetClass + "." + targetMethod + " (" + code + ")";
	}
}
