/*
 * An event for occurrences that pairs a target object with its original, such as a copied
 * `UsesOccurrence` and its source for `COPY_USES_OCCURRENCE`. The single-object form keeps the
 * pair in `target` and `original`. The multi-object form keeps a map from target to original as
 * its event target. The two conversion methods switch between these forms.
 */
package wt.occurrence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.events.KeyedEvent;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

public class OccurrenceEvent extends KeyedEvent implements Serializable {
	private static final long serialVersionUID = 1;
	public static final String COPY_USES_OCCURRENCE = "COPY_USES_OCCURRENCE";
	/**
	 * Stays null for events built from a map; those events keep their originals as the map values.
	 */
	private Object original;
	public Object getOriginal() {
		return original;
	}
	public OccurrenceEvent(String eventType,Object target,Object original) {
		super(eventType,target);
		this.original = original;
	}
	public OccurrenceEvent(String eventType,WTValuedMap eventTargetMap) {
		super(eventType,eventTargetMap);
	}
	public static String generateEventKey(String eventType) {
		return KeyedEvent.generateEventKey(OccurrenceEvent.class.getName(),eventType);
	}
	@Override
	public KeyedEvent[] toSingleObjectEvents() throws WTException {
		WTValuedMap eventTargetMap = (WTValuedMap)getEventTarget();
		List events = new ArrayList(WTValuedHashMap.getInitialCapacity(eventTargetMap.size()));
		for(Iterator iterator = eventTargetMap.entrySet().iterator(); iterator.hasNext();) {
			WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)iterator.next();
			UsesOccurrence target = (UsesOccurrence)entry.getKeyAsPersistable();
			UsesOccurrence original = (UsesOccurrence)entry.getValueAsPersistable();
			OccurrenceEvent event = new OccurrenceEvent(getEventType(),target,original);
			events.add(event);
		}
		KeyedEvent[] keyedEvents = (KeyedEvent[])events.toArray(new KeyedEvent[events.size()]);
		return keyedEvents;
	}
	@Override
	public KeyedEvent toMultiObjectEvent() {
		Object eventTarget = getEventTarget();
		WTValuedMap eventTargetMap = new WTValuedHashMap();
		eventTargetMap.put(eventTarget,getOriginal());
		OccurrenceEvent event = new OccurrenceEvent(getEventType(),eventTargetMap);
		return event;
	}
}
