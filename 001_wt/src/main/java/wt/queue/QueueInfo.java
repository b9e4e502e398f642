package wt.queue;

import java.io.Serializable;

/**
 * A snapshot of a queue that can be passed to clients: its name, type ("process" for a
 * processing queue, "schedule" for a schedule queue), state and execution host.
 */
public class QueueInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String PROCESS = "process";
	public static final String SCHEDULE = "schedule";

	private final String name;
	private final String type;
	private final String state;
	private final String executionHost;
	private final boolean enabled;

	/**
	 * All values are read once here, so the snapshot does not follow later changes to the queue.
	 */
	public QueueInfo(WtQueue queue) {
		this.name = queue.getName();
		// Any queue that is not a ScheduleQueue counts as processing, so the type is never null.
		this.type = (queue instanceof ScheduleQueue) ? SCHEDULE : PROCESS;
		this.state = queue.getQueueState();
		this.executionHost = queue.getExecutionHost();
		this.enabled = queue.isEnabled();
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getState() {
		return state;
	}

	public String getExecutionHost() {
		return executionHost;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String toString() {
		return type + " queue " + name + " (" + state + ")";
	}
}
