/*
 * Renders the one-row dummy table for a query that selects only constants or functions. The SQL
 * text comes from the data service's DML generator, which is looked up once and shared by all
 * instances.
 */
package wt.query;

import java.io.Externalizable;

import wt.dataservice.DataServiceFactory;
import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeMapInfo;
import wt.pds.DMLGenerator;
import wt.util.WTException;

/**
 * The datastore's one-row dummy table, for a query that selects only constants or functions.
 */
public class NullTableExpression extends AbstractTableExpression implements Externalizable {

    static final long serialVersionUID = 1;

    /**
     * Filled on the first call to getDMLGenerator and reused afterwards; the lookup is not
     * synchronized.
     */
    private static DMLGenerator dmlGenerator = null;

    public NullTableExpression() {
    }

    @Override
    public String getExpression(AttributeMapInfo attributeMapInfo, AccessControllerProcessor accessControllerProcessor,
            String alias, int aliasIndex, boolean usedByCommand, boolean searchSources, boolean searchTargets)
            throws WTException {
        // Every argument except the alias is ignored, because the dummy table has no columns to
        // map and no access control to apply.
        return getDMLGenerator().buildNullTableExpression(alias);
    }

    @Override
    public String toString() {
        return "NullTableExpression";
    }

    private static DMLGenerator getDMLGenerator() {
        if (dmlGenerator == null) {
            dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }
}
