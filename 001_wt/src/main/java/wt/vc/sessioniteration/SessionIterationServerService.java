package wt.vc.sessioniteration;

import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * The server side of the session iteration service: the checks made before a session iteration
 * is created, committed or deleted.
 */
public interface SessionIterationServerService {

    /**
     * Only the create check is given a principal; commit and delete are checked on the object
     * alone.
     */
    public void validateCreateSessionIteration(SessionEditedIteration editable, WTPrincipal user) throws WTException;

    public void validateCommitSessionIteration(SessionEditedIteration editable) throws WTException;

    public void validateDeleteSessionIteration(SessionEditedIteration editable) throws WTException;
}
