package wt.iba.definition.service;

import java.rmi.RemoteException;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.definition.UnitDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Finds instance-based attribute definitions by their path ("/organizer/name"; the definition is
 * named by the last part). The stored definitions of this program are the unit definitions
 * (UnitDefinition); the views found are kept in the IBADefinitionCache.
 */
public class StandardIBADefinitionService {

    /** The definition at the path, or null when there is none. */
    public AttributeDefDefaultView getAttributeDefDefaultViewByPath(String path) throws WTException, RemoteException {
        if (path == null || !path.startsWith("/"))
            throw new WTException("Not an attribute definition path: " + path);
        // A null or relative path is rejected above, before the cache is consulted.
        IBADefinitionCache cache = IBADefinitionCache.getIBADefinitionCache();
        AttributeDefDefaultView view = cache.get(path);
        if (view != null)
            return view;
        // Only the last path part is matched. So "/a/len" and "/b/len" find the same definition,
        // but they are cached under separate keys.
        String name = path.substring(path.lastIndexOf('/') + 1);
        QuerySpec spec = new QuerySpec(UnitDefinition.class);
        spec.appendWhere(new SearchCondition(UnitDefinition.class, "name", SearchCondition.EQUAL, name), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        // A miss is not cached, so each lookup of an unknown path queries the datastore again.
        if (!result.hasMoreElements())
            return null;
        // Only the first match is used, and the view made is always a UnitDefView.
        view = new UnitDefView(((UnitDefinition) result.nextElement()).getName());
        cache.put(path, view);
        return view;
    }
}
