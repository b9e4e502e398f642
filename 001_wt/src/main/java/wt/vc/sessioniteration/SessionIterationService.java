package wt.vc.sessioniteration;

import wt.fc.QueryResult;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * The remote interface of the session iteration service: creating, committing and deleting the
 * session iterations of SessionEditedIteration objects. Implemented by
 * StandardSessionIterationService.
 */
@RemoteInterface
public interface SessionIterationService {

    /**
     * Both the object and the user select which session iteration is looked up.
     */
    public SessionEditedIteration getSessionIteration(SessionEditedIteration editable, WTPrincipal user) throws WTException;

    /**
     * Create takes a principal and a note, commit only a note, delete neither.
     */
    public SessionEditedIteration createSessionIteration(SessionEditedIteration editable, WTPrincipal user, String note) throws WTException;

    public SessionEditedIteration commitSessionIteration(SessionEditedIteration editable, String note) throws WTException;

    public SessionEditedIteration deleteSessionIteration(SessionEditedIteration editable) throws WTException;

    /**
     * Returns the session iterations of the given object as a QueryResult.
     */
    public QueryResult getSessionIterations(SessionEditedIteration owner) throws WTException;
}
