package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * An audit record of a vote cast when a work item was completed.
 */
@GenAsPersistable
public class WfVotingEventAudit extends _WfVotingEventAudit {
    static final long serialVersionUID = 1;

    /**
     * initialize runs before the object is returned, so no caller of this factory gets an audit
     * that skipped it.
     */
    public static WfVotingEventAudit newWfVotingEventAudit(WTContainerRef containerRef) throws WTException {
        WfVotingEventAudit audit = new WfVotingEventAudit();
        audit.initialize(containerRef);
        return audit;
    }

    /**
     * Reader for the stream layout 8907295697362191954L, which came before the current one. Its
     * field order is not known here and no stored data of that layout exists, so such a stream
     * is refused rather than read wrongly.
     */
    boolean readVersion8907295697362191954L(ObjectInput input, long version, boolean compound) throws IOException, ClassNotFoundException {
        // The message names both the stream layout and the current one, so the mismatch can be
        // read from the log.
        throw new InvalidClassException(WfVotingEventAudit.class.getName(), "Stream layout " + version
            + " of an earlier release is not supported; current layout is " + EXTERNALIZATION_VERSION_UID);
    }
}
