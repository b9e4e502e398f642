/*
 * Carries one login or logout audit record for a session user as a keyed event. It holds the user
 * reference, a time value and a concurrency count, all fixed at construction. Listeners match it
 * through generateEventKey.
 */
package wt.session;

import java.io.Serializable;

import wt.events.KeyedEvent;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipalReference;

public class SessionUserAuditEvent extends KeyedEvent implements Serializable {

	private static final long serialVersionUID = 7001067642369462234L;

	private final WTPrincipalReference user;

	private final String event;

	private final long time;
	
	private final int concurrency;

	public static final String LOGIN = "login";

	public static final String LOGOUT = "logout";

	public static final String CLASSNAME = SessionUserAuditEvent.class.getName();

	/**
	 * The event string goes to KeyedEvent and is also kept here, so one value serves as both key
	 * part and reported type.
	 */
	public SessionUserAuditEvent(String event, WTPrincipalReference user, long time, int concurrency) {
		super(event);
		this.event = event;
		this.user = user;
		this.time = time;
		this.concurrency = concurrency;
	}

	public WTPrincipalReference getPrincipalReference() {
		return user;
	}

	public String getEvent() {
		return event;
	}

	public long getTime() {
		return time;
	}
	
	public int getConcurrency(){
		return this.concurrency;
	}

	/**
	 * The key pairs CLASSNAME with the event name, so LOGIN and LOGOUT give two distinct keys.
	 */
	public static String generateEventKey(String event) {
		return KeyedEvent.generateEventKey(CLASSNAME, event);
	}

	public String toString() {
		StringBuilder returnBuffer = new StringBuilder();
		returnBuffer.append("[type = " + event);
		// The user's full name can only be resolved on the server
		if (RemoteMethodServer.ServerFlag) {
			returnBuffer.append(", user = " + user.getFullName());
		} else {
			returnBuffer.append(", user = unable to determine");
		}
		returnBuffer.append(", concurrency = " + concurrency);
		returnBuffer.append(", time = " + time);
		returnBuffer.append("]");

		return returnBuffer.toString();
	}
}
