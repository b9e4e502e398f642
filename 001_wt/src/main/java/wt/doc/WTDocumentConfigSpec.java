/*
 * A persistable config spec that hands both steps to a new LatestConfigSpec. Queries are narrowed,
 * and results filtered, to the latest iterations. It holds no settings of its own.
 */
package wt.doc;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.PersistableConfigSpec;

/**
 * A stored config spec for documents: it selects the latest iteration of each document.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { PersistableConfigSpec.class })
public class WTDocumentConfigSpec extends WTObject implements PersistableConfigSpec {
    static final long serialVersionUID = 1;

    public static WTDocumentConfigSpec newWTDocumentConfigSpec() throws WTException {
        WTDocumentConfigSpec spec = new WTDocumentConfigSpec();
        spec.initialize();
        return spec;
    }

    public QuerySpec appendSearchCriteria(QuerySpec query) throws WTException, QueryException {
        // A fresh LatestConfigSpec is made for each call; process does the same, so no state
        // carries between the two steps.
        return new LatestConfigSpec().appendSearchCriteria(query);
    }

    public QueryResult process(QueryResult results) throws WTException {
        return new LatestConfigSpec().process(results);
    }
}
