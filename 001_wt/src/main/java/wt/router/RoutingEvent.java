/*
 * A keyed event that carries a method name, its arguments and a schedule history for routing. The
 * methodArgs array holds the wrapped form that Router passes on: the name, the original argument
 * array and the history bundled together. toMultiObjectEvent and toSingleObjectEvents convert
 * between one event per target and one event whose target maps each target to its wrapped
 * arguments.
 */
package wt.router;

import java.io.Serializable;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.scheduler.ScheduleHistory;
import wt.util.WTException;

public class RoutingEvent extends KeyedEvent implements Serializable {

    private static final String RESOURCE = "wt.router.routerResource";
    private static final String CLASSNAME = RoutingEvent.class.getName();

    /**
     * When set by the five-argument constructor or initialize, this holds three elements: the
     * method name, the caller's argument array, and the history or a reference to it.
     */
    private Serializable[] methodArgs;

    public Serializable[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Serializable[] a) {
        methodArgs = a;
    }

    private ScheduleHistory scheduleHistory;

    private String a_methodName;

    public RoutingEvent(String what) {
        super(what);
    }

    public RoutingEvent(String what, Object target) {
        super(what, target);
    }

    public RoutingEvent(String what, Object target, String methodName, Serializable[] methodArgs, ScheduleHistory history) {
        super(what, target);
        // Here the history is wrapped as the object itself, never as a reference.
        Serializable[] args = new Serializable[]{(Serializable) methodName, methodArgs, history};
        setMethodArgs(args);
        scheduleHistory = history;
        a_methodName = methodName;
    }

    /**
     * The method name and history are stored here, so events built this way carry both.
     */
    public RoutingEvent(String what, WTKeyedMap targetMap, String methodName,
                        ScheduleHistory history) {
        super(what, targetMap);
        scheduleHistory = history;
        a_methodName = methodName;
    }

    /**
     * Example: target T with wrapped args A becomes a single event whose target is the map {T →
     * A}, keeping the method name and history. A null target returns this event unchanged.
     */
    public KeyedEvent toMultiObjectEvent() {
        if (getEventTarget() != null) {
            WTKeyedMap union = new WTKeyedHashMap();
            union.put((Object) getEventTarget(), (Object) getMethodArgs());
            return new RoutingEvent(getEventType(), union, a_methodName, scheduleHistory);
        }
        return this;
    }

    /**
     * Assumes the target is a WTKeyedMap; each entry becomes its own event carrying the entry's
     * already wrapped method args.
     */
    public KeyedEvent[] toSingleObjectEvents() throws WTException {
        if (getEventTarget() != null) {
            Iterator entries = ((WTKeyedMap) getEventTarget()).entrySet().iterator();
            KeyedEvent[] ker = new KeyedEvent[((WTKeyedMap) getEventTarget()).size()];

            for (int i = 0; i < ker.length; i++) {
                WTKeyedMap.WTEntry mapEntry = (WTKeyedMap.WTEntry) entries.next();
                Persistable key = mapEntry.getKeyAsPersistable();
                Serializable[] value = (Serializable[]) mapEntry.getValue();

                // Passing null and then setting the entry's value keeps the already wrapped array
                // instead of wrapping it a second time.
                RoutingEvent single = new RoutingEvent(getEventType(), key, a_methodName, null, scheduleHistory);
                single.setMethodArgs(value);
                ker[i] = single;
            }
            return ker;
        }
        // With no target, the result is a one-element array holding this event.
        return (new KeyedEvent[]{this});
    }

    public WTKeyedMap getTargets() {
        return (WTKeyedMap) getEventTarget();
    }

    /**
     * A persistent history is wrapped as an ObjectReference; any other history is wrapped as the
     * object itself.
     */
    protected void initialize(String methodName, Serializable[] methodArgs, ScheduleHistory history) throws WTException {
        if (PersistenceHelper.isPersistent(history)) {
            Serializable[] args = new Serializable[]{(Serializable) methodName, methodArgs, ObjectReference.newObjectReference(history)};
            setMethodArgs(args);
        } else {
            Serializable[] args = new Serializable[]{(Serializable) methodName, methodArgs, history};
            setMethodArgs(args);
        }
    }
}
