package wt.representation;

import wt.fc.collections.WTKeyedMap;
import wt.events.KeyedEvent;

/**
 * Emitted when viewable content is viewed (type VIEW); its target maps each content holder to the
 * content items viewed.
 */
public class ViewEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	/**
	 * The event type comes from the caller rather than being fixed, as SentToPrintEvent's is.
	 */
	public ViewEvent(String eventType, WTKeyedMap viewed) {
		super(eventType, viewed);
	}

	public static String generateEventKey(String eventType) {
		return KeyedEvent.generateEventKey(ViewEvent.class, eventType);
	}
}
