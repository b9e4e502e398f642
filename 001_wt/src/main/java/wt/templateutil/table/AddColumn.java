package wt.templateutil.table;

import java.util.Properties;

import wt.util.WTException;

/** A table model that columns can be added to, each defined by its properties (NAME, ...). */
public interface AddColumn {

    /**
     * Each call adds one column. Failures surface as WTException.
     */
    void addColumn(Properties columnDefinition) throws WTException;
}
