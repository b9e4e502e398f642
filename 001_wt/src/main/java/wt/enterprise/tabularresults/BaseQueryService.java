package wt.enterprise.tabularresults;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Properties;

import wt.util.WTException;

/**
 * A query that gives the rows of a table of results for an object (a QueryResult, a Vector or an
 * array of objects), and the names of the columns that show them. Subclasses keep their own
 * settings in their externalized form after this class's (which has none).
 */
public abstract class BaseQueryService implements Externalizable {

    /**
     * Being Externalizable, each concrete subclass needs a public no-argument constructor to be
     * read back.
     */
    static final long serialVersionUID = 1;

    /** The names of the columns of the results. */
    public abstract String[] getColumnNames();

    /** The results for the object, with the page's parameters, in the locale. */
    public abstract Object getQuery(Object object, Properties properties, Locale locale) throws WTException;

    /**
     * Nothing is written, so subclasses may call this or not. Whatever a subclass writes, it must
     * read back in the same order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // this class keeps no state of its own
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // this class keeps no state of its own
    }
}
