package wt.workflow;

import java.util.Locale;

import wt.fc.WTObject;

/**
 * A column of a workflow table: a table loader makes one instance per column, gives it the
 * object of each row (the context object) and the locale, and reads the column's name and the
 * row's value (HTML).
 */
public interface TableField {

    /**
     * Must be set before getValue, which answers for the current row's object.
     */
    void setContextObject(WTObject object);

    String getValue();

    String getColumnName();

    void setLocale(Locale locale);

    Locale getLocale();
}
