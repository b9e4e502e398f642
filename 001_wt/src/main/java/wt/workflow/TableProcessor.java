package wt.workflow;

import java.util.Locale;

import wt.clients.beans.table.WTTableModel;
import wt.util.WTException;

/** A template processor that shows a table: the model of the table, in the locale. */
public interface TableProcessor {

    /**
     * The model is built per locale, so its labels follow the caller's language.
     */
    WTTableModel getModel(Locale locale) throws WTException;
}
