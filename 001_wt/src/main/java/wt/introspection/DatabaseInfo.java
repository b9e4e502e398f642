package wt.introspection;

import java.io.Serializable;

/**
 * The datastore mapping of a class: its base table and, for a class read through a view, the view.
 */
public class DatabaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing checks the base table against the view, and any of them may be null as passed.
     */
    private final BaseTableInfo baseTableInfo;
    private final DatabaseViewInfo viewInfo;
    private final boolean autoNavigate;

    /**
     * @param autoNavigate true if a query of the class also reads the objects of its auto navigate
     *        references
     */
    public DatabaseInfo(BaseTableInfo baseTableInfo, DatabaseViewInfo viewInfo, boolean autoNavigate) {
        this.baseTableInfo = baseTableInfo;
        this.viewInfo = viewInfo;
        this.autoNavigate = autoNavigate;
    }

    public boolean isAutoNavigate() {
        return autoNavigate;
    }

    public BaseTableInfo getBaseTableInfo() throws WTIntrospectionException {
        return baseTableInfo;
    }

    /** @return the view the class is read through, or null if it is read from its base table */
    public DatabaseViewInfo getViewInfo() throws WTIntrospectionException {
        return viewInfo;
    }
}
