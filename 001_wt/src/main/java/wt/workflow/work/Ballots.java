/*
 * Declares a generated binary link from an assignment (role A) to a ballot (role B), stored in the
 * table Ballots.
 */
package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links an assignment (role A) to a ballot cast for it (role B).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "assignment", type = WfAssignment.class),
        roleB = @GeneratedRole(name = "ballot", type = WfBallot.class),
        tableProperties = @TableProperties(tableName = "Ballots"))
public class Ballots extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    /**
     * The assignment must be the first argument, matching role A in the annotation.
     */
    public static Ballots newBallots(WfAssignment roleA, WfBallot roleB) throws WTException {
        Ballots link = new Ballots();
        link.initialize(roleA, roleB);
        return link;
    }
}
