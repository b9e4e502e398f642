package wt.fv;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Look-ups of the file vault.
 */
public class FvHelper {

    /** The stored identity of the content stream of that id, or null. */
    public static StreamIdentity findStreamIdentity(long streamId) throws WTException {
        QuerySpec spec = new QuerySpec(StreamIdentity.class);
        // The index 0 applies the condition to the first class of the query. When several rows
        // match, only the first is returned.
        spec.appendWhere(new SearchCondition(StreamIdentity.class, StreamIdentity.STREAM_ID, SearchCondition.EQUAL, streamId), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(spec);
        return qr.hasMoreElements() ? (StreamIdentity) qr.nextElement() : null;
    }
}
