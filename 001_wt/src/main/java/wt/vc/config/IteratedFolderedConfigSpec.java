/*
 * Config spec whose filtering is done entirely in the query. A copy of the query gets the version
 * control condition from VersionControlHelper and, when a folder is set, a parent folder
 * condition. process returns its input unchanged.
 */
package wt.vc.config;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.folder.Foldered;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * Selects the latest iterations that are filed in a folder.
 */
public class IteratedFolderedConfigSpec extends _IteratedFolderedConfigSpec {

    static final long serialVersionUID = 1;

    public static IteratedFolderedConfigSpec newIteratedFolderedConfigSpec(ObjectReference folderRef) throws WTException {
        IteratedFolderedConfigSpec spec = new IteratedFolderedConfigSpec();
        spec.folderRef = folderRef;
        return spec;
    }

    public ObjectReference getFolderRef() {
        return folderRef;
    }

    public void setFolderRef(ObjectReference folderRef) {
        this.folderRef = folderRef;
    }

    public QuerySpec appendSearchCriteria(QuerySpec search) throws WTException, QueryException {
        Class iterClass = search != null ? search.getClassAt(0) : null;
        if (iterClass == null || !Iterated.class.isAssignableFrom(iterClass))
            throw new ConfigException(RESOURCE, "0", new Object[] { Iterated.class.getName() });
        QuerySpec qs = (QuerySpec) search.clone();
        // An AND is needed only when the copy already has conditions; a query with none takes the
        // new condition first.
        if (qs.getConditionCount() > 0)
            qs.appendAnd();
        qs.appendWhere(VersionControlHelper.getSearchCondition(iterClass, true), new int[] { 0 });
        // The folder condition is skipped without error when no folder is set or the first class
        // is not Foldered, leaving only the version condition.
        if (folderRef != null && Foldered.class.isAssignableFrom(iterClass)) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(iterClass, "folderingInfo.parentFolder.key.id", SearchCondition.EQUAL,
                    ((ObjectIdentifier) folderRef.getKey()).getId()), new int[] { 0 });
        }
        return qs;
    }

    public QueryResult process(QueryResult results) throws WTException {
        return results;
    }
}
