package wt.change2;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.vc.config.MultipleLatestConfigSpec;

/**
 * Keeps the versions that change management can change: of the latest iteration of each
 * branch, those of a changeable class (Changeable2).
 */
public class Changeable2ConfigSpec extends MultipleLatestConfigSpec {

    static final long serialVersionUID = 1L;

    @Override
    public QueryResult process(QueryResult results) throws WTException {
        // The latest iteration is chosen first; only then are versions that are not Changeable2
        // dropped.
        QueryResult latest = super.process(results);
        ObjectVector changeable = new ObjectVector();
        while (latest.hasMoreElements()) {
            Object element = latest.nextElement();
            if (element instanceof Changeable2)
                changeable.addElement(element);
        }
        // Keeps the order of the latest results; an empty input gives an empty result.
        return new QueryResult(changeable);
    }
}
