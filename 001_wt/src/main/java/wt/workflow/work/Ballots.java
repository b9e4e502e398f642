package wt.workflow.work;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links an assignment (role A) to a ballot cast for it (role B).
 */
public class Ballots extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    public static Ballots newBallots(WfAssignment roleA, WfBallot roleB) throws WTException {
        Ballots link = new Ballots();
        link.initialize(roleA, roleB);
        return link;
    }
}
