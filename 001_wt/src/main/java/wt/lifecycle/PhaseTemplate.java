/*
 * One phase of a life cycle template: its name, the State an object is in during the phase, the
 * SeriesRangeSelector for the labels of new versions, the successor phase and the phase workflow.
 * It extends WTActorRoleHolder and calls the superclass first on both save/load paths. On both
 * paths phaseState and seriesSelector are kept as their toString() text and parsed back with
 * State.toState and SeriesRangeSelector.toSeriesRangeSelector. successor and phaseWorkflowId stay
 * ObjectReferences. A parse failure becomes an IOException on the stream path and an SQLException
 * on the datastore path.
 */
package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.series.SeriesRangeSelector;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * One phase of a life cycle template: the state an object is in during the phase, and the range of its series that new versions take their labels from.
 */
@GenAsPersistable
public class PhaseTemplate extends wt.project.WTActorRoleHolder {
    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public static final String PHASE_STATE = "phaseState";
    /**
     * The state an object takes while in this phase.
     */
    State phaseState;

    public State getPhaseState() {
        return phaseState;
    }

    public void setPhaseState(State phaseState) throws WTPropertyVetoException {
        this.phaseState = phaseState;
    }

    public static final String SERIES_SELECTOR = "seriesSelector";
    /**
     * Selects the range of the object's series that new versions take labels from;
     * LifeCycleService.getSeriesSelectors maps objects to this value for their current phase.
     */
    SeriesRangeSelector seriesSelector;

    public SeriesRangeSelector getSeriesSelector() {
        return seriesSelector;
    }

    public void setSeriesSelector(SeriesRangeSelector seriesSelector) throws WTPropertyVetoException {
        this.seriesSelector = seriesSelector;
    }

    public static final String SUCCESSOR = "successor";
    /**
     * Chains the phases of a template in order: following successor from the template's phase
     * template reference until it is null walks the whole life cycle.
     */
    ObjectReference successor;

    /** The next phase of the life cycle template, or null for its last phase. */
    public ObjectReference getSuccessor() {
        return successor;
    }

    public void setSuccessor(ObjectReference successor) throws WTPropertyVetoException {
        this.successor = successor;
    }

    public static final String PHASE_WORKFLOW_ID = "phaseWorkflowId";
    ObjectReference phaseWorkflowId;

    /** The workflow (process template) started when an object enters the phase, or null. */
    public ObjectReference getPhaseWorkflowId() {
        return phaseWorkflowId;
    }

    public void setPhaseWorkflowId(ObjectReference phaseWorkflowId) throws WTPropertyVetoException {
        this.phaseWorkflowId = phaseWorkflowId;
    }

    /**
     * Compared with the first long of the stream in readExternal(ObjectInput); a mismatch throws
     * InvalidClassException before anything else is read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1612546878083638L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(phaseState == null ? null : phaseState.toString());
        // The selector travels as its text or null; readExternal rebuilds it with
        // SeriesRangeSelector.toSeriesRangeSelector.
        output.writeObject(seriesSelector == null ? null : seriesSelector.toString());
        output.writeObject(successor);
        output.writeObject(phaseWorkflowId);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        name = (String) input.readObject();
        // Each enumerated value is parsed right after it is read, so an unknown phase state fails
        // before the series selector is read.
        String _phaseState = (String) input.readObject();
        try {
            phaseState = (_phaseState == null) ? null : State.toState(_phaseState);
        } catch (WTInvalidParameterException e) {
            throw new IOException(e.getLocalizedMessage());
        }
        String _seriesSelector = (String) input.readObject();
        try {
            // A null string leaves the selector null; a name the parser rejects becomes an
            // IOException with the same message.
            seriesSelector = (_seriesSelector == null) ? null : SeriesRangeSelector.toSeriesRangeSelector(_seriesSelector);
        } catch (WTInvalidParameterException e) {
            throw new IOException(e.getLocalizedMessage());
        }
        // The two references are read last, in the same order writeExternal wrote them.
        successor = (ObjectReference) input.readObject();
        phaseWorkflowId = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        // The datastore path stores the state and selector as text under their constants, as the
        // stream path does.
        output.setString(PHASE_STATE, phaseState == null ? null : phaseState.toString());
        output.setString(SERIES_SELECTOR, seriesSelector == null ? null : seriesSelector.toString());
        output.writeObject(SUCCESSOR, successor, ObjectReference.class, true);
        output.writeObject(PHASE_WORKFLOW_ID, phaseWorkflowId, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        String _phaseState = input.getString(PHASE_STATE);
        try {
            phaseState = (_phaseState == null) ? null : State.toState(_phaseState);
        } catch (WTInvalidParameterException e) {
            throw new SQLException(e.getLocalizedMessage());
        }
        String _seriesSelector = input.getString(SERIES_SELECTOR);
        try {
            seriesSelector = (_seriesSelector == null) ? null : SeriesRangeSelector.toSeriesRangeSelector(_seriesSelector);
        } catch (WTInvalidParameterException e) {
            // On this path a rejected selector name becomes an SQLException.
            throw new SQLException(e.getLocalizedMessage());
        }
        successor = (ObjectReference) input.readObject(SUCCESSOR, successor, ObjectReference.class, true);
        phaseWorkflowId = (ObjectReference) input.readObject(PHASE_WORKFLOW_ID, phaseWorkflowId, ObjectReference.class, true);
    }
}
