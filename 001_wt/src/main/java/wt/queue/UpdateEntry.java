package wt.queue;

import java.io.Serializable;

/**
 * A change of a queue entry asked for from the queue manager: the name of the queue, the entry
 * number, the new status, and the type of the queue ("process" or "schedule").
 */
public class UpdateEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String number;
	private final String status;
	private final String type;

	/**
	 * Nothing is checked or parsed here. The number stays a string, and the type is meant as
	 * QueueInfo.PROCESS or QueueInfo.SCHEDULE.
	 */
	public UpdateEntry(String name, String number, String status, String type) {
		this.name = name;
		this.number = number;
		this.status = status;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}
}
