/*
 * Carries baseline service notifications for add, remove and replace, in a single-item form or a
 * multi-item form. The event target is one Baselineable, an unmodifiable WTCollection of them, or,
 * for replace, an unmodifiable WTValuedMap from each target item to the item it replaced.
 * theBaseline names the baseline involved. toSingleObjectEvents splits a multi-item event into one
 * event per item. toMultiObjectEvent wraps a single-item event in a one-element collection or map,
 * choosing by whether the type is a replace descriptor.
 */
package wt.vc.baseline;

import java.io.Serializable;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

public final class BaselineServiceEvent extends KeyedEvent implements Serializable {
	private static final String RESOURCE = "wt.vc.baseline.baselineResource";

	private static final String CLASSNAME = BaselineServiceEvent.class.getName();

	public static final String PRE_ADD_BASELINE = "PRE_ADD_BASELINE";

	public static final String POST_ADD_BASELINE = "POST_ADD_BASELINE";

	public static final String PRE_REMOVE_BASELINE = "PRE_REMOVE_BASELINE";

	public static final String POST_REMOVE_BASELINE = "POST_REMOVE_BASELINE";

	public static final String PRE_REPLACE_BASELINE = "PRE_REPLACE_BASELINE";

	public static final String POST_REPLACE_BASELINE = "POST_REPLACE_BASELINE";

	private Baseline theBaseline;

	private Baselineable replacedItem;

	/**
	 * Valid only for single-item events; with a collection or map target, the cast throws
	 * ClassCastException.
	 */
	public Baselineable getTargetItem() {
		return (Baselineable) getEventTarget();
	}

	public Baseline getBaseline() {
		return theBaseline;
	}

	public Baselineable getReplacedItem() {
		return replacedItem;
	}

	public BaselineServiceEvent(String eventDescriptor, Baselineable targetItem, Baseline baseline) {
		super(eventDescriptor, targetItem);
		theBaseline = baseline;
	}

	/**
	 * Builds the key listeners register under by combining this class with a descriptor such as
	 * PRE_ADD_BASELINE.
	 */
	public static String generateEventKey(String eventDescriptor) {
		return KeyedEvent.generateEventKey(BaselineServiceEvent.class, eventDescriptor);
	}
	
	public BaselineServiceEvent(String eventDescriptor, Baselineable targetItem, Baseline theBaseline, Baselineable replacedItem) {
		this(eventDescriptor, targetItem, theBaseline);
		this.replacedItem = replacedItem;
	}

	public BaselineServiceEvent(String eventDescriptor, WTCollection targetItems, Baseline baseline) {
		// Wrapped read-only so listeners cannot change which items the event covers.
		super(eventDescriptor, CollectionsHelper.unmodifiableWTCollection(targetItems));
		theBaseline = baseline;
	}

	public BaselineServiceEvent(String descriptor, WTValuedMap baseline2baselineableMap, Baseline baseline) {
		super(descriptor, CollectionsHelper.unmodifiableWTValuedMap(baseline2baselineableMap));
		theBaseline = baseline;
	}

	/**
	 * Returns null for a single-item target. For a replace map, only the keys, which are the
	 * target items, are returned.
	 */
	public WTCollection getTargetItems() {
		if(getEventTarget() instanceof WTCollection){
			return getTargetCollection();
		}
		if(getEventTarget() instanceof WTValuedMap) {
			return getTargetMap().wtKeySet();
		}
		return null;
	}


	public KeyedEvent[] toSingleObjectEvents() throws WTException{
		Baseline baseline = getBaseline();
		// Needs a collection or map target: getTargetItems gives null for a single item, and
		// size() would then throw NullPointerException.
		KeyedEvent[] events = new KeyedEvent[getTargetItems().size()];
		// Replace events must carry a map target and other types a collection; a mismatch fails
		// the cast.
		if(getEventType().equals(PRE_REPLACE_BASELINE) || getEventType().equals(POST_REPLACE_BASELINE)){
			// The whole map is inflated once, before the per-entry key and value reads.
			CollectionsServerHelper.inflate((WTValuedMap) getEventTarget());
			int i = 0;
			Iterator entryIterator = ((WTValuedMap) getEventTarget()).entrySet().iterator();
			while(entryIterator.hasNext()){
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) entryIterator.next();
				events[i++] = new BaselineServiceEvent(getEventType(), (Baselineable) entry.getKeyAsPersistable(), baseline,(Baselineable) entry.getValueAsPersistable());
			}
		} else {
			WTCollection wtCollection = (WTCollection) getEventTarget();
			CollectionsServerHelper.inflate(wtCollection);
			int i = 0;
			Iterator itemIterator = wtCollection.persistableIterator();
			while(itemIterator.hasNext()){
				events[i++] = new BaselineServiceEvent(getEventType(), (Baselineable) itemIterator.next(), baseline);
			}
		}
		return events;
	}

	public KeyedEvent toMultiObjectEvent(){
		BaselineServiceEvent event;
		if(getEventType().equals(PRE_REPLACE_BASELINE) || getEventType().equals(POST_REPLACE_BASELINE)){
			WTValuedHashMap valuedMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(1));
			// An event built with the three-argument constructor has a null replaced item, which
			// becomes the map value.
			valuedMap.put(getTargetItem(),getReplacedItem());
			event = new BaselineServiceEvent(getEventType(),valuedMap, getBaseline());
		} else {
			WTArrayList collection = new WTArrayList(1);
			collection.add(getTargetItem());
			event = new BaselineServiceEvent(getEventType(),collection, getBaseline());
		}
		return event;
	}


	public WTCollection getTargetCollection() {
		return (WTCollection)getEventTarget();
	}

	public WTValuedMap getTargetMap() {return (WTValuedMap)getEventTarget();};
}
