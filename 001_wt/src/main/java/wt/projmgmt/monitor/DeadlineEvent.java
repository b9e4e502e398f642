/*
 * Defines a project event that adds no fields to ProjMgmtEvent, so which deadline situation
 * occurred is told only by the event type set on it.
 */
package wt.projmgmt.monitor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The event of a deadline reached, coming or passed; the event type tells which.
 */
public class DeadlineEvent extends ProjMgmtEvent {

    static final long serialVersionUID = 1L;


    public DeadlineEvent() {
    }

    /**
     * Builds the event and calls initialize(), which the public constructor skips.
     */
    public static DeadlineEvent newDeadlineEvent() throws WTException {
        DeadlineEvent event = new DeadlineEvent();
        event.initialize();
        return event;
    }

    public String getConceptualClassname() {
        return DeadlineEvent.class.getName();
    }
}
