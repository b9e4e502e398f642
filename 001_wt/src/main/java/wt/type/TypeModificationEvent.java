/*
 * Event whose key names the operation and whose data map is keyed by EVENT_DATA_KEYS; the enum
 * constructor turns an EVENT_TYPES constant into the key, and isTargetAType reads the event target
 * back as that map.
 */
package wt.type;

import java.util.Collections;
import java.util.Map;

import wt.events.KeyedEvent;

public final class TypeModificationEvent extends KeyedEvent {

	public static enum EVENT_TYPES {
		PRE_CREATE_TYPE,
		POST_CREATE_TYPE,
		PRE_DELETE_ATT,
		PRE_DELETE_TYPE,
		POST_DELETE_ATT,
		POST_DELETE_TYPE,
		PRE_RENAME_ATT,
		PRE_RENAME_TYPE,
		POST_RENAME_ATT,
		POST_RENAME_TYPE,
		POST_UPDATE_ATT;
	}

	public static enum EVENT_DATA_KEYS {
		ATT_INFOS,
		TYPE_NAME,
		OLD_TYPE_NAME,
		NEW_TYPE_NAME,
		OLD_TYPE_IDENTIFIER,
		NEW_TYPE_IDENTIFIER,
		TYPE_PERSISTENCE_IDENTIFIER,
		ATT_TEMPLATE_FLAVOR;
	}

	public TypeModificationEvent(String eventKey, Map<EVENT_DATA_KEYS, Object> eventData) {
		super(eventKey, eventData);
	}

	public TypeModificationEvent(EVENT_TYPES eventType, Map<EVENT_DATA_KEYS, Object> eventData) {
		// The key is the constant's name, so PRE_CREATE_TYPE yields the string "PRE_CREATE_TYPE".
		this(eventType.name(), eventData);
	}

	public boolean isTargetAType() {
		return "LWCTYPE".equals(internalGetTargetData().get(EVENT_DATA_KEYS.ATT_TEMPLATE_FLAVOR));
	}

	private Map<EVENT_DATA_KEYS, String> internalGetTargetData() {
		Object target = getEventTarget();
		// A target that is not a Map becomes an empty map, so isTargetAType returns false instead
		// of failing.
		return target instanceof Map ? (Map<EVENT_DATA_KEYS, String>) target : Collections.emptyMap();
	}

	public static String generateEventKey(String operationName) {
		return KeyedEvent.generateEventKey(TypeModificationEvent.class.getName(), operationName);
	}

}
