package wt.supersede;

import java.util.List;

import wt.events.KeyedEvent;
import wt.util.WTException;

/**
 * Validates supersede changes on the events it names: the supersede service listens to each
 * event of its list and hands the event to the delegate (registered under a selector such as
 * "supersedeWithNew" or "supersedeWithExisting").
 */
public interface SupersedeValidationDelegate {

    /** Fills the list of the event keys the delegate validates on. */
    public void populateEventList();

    /** @return the event keys (KeyedEvent.generateEventKey) the delegate validates on */
    public List<String> getEventList();

    /** Validates the objects of the event; throws to veto it. */
    public void handleEvent(KeyedEvent event) throws WTException;
}
