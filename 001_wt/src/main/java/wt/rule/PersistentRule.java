package wt.rule;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.xml.sax.InputSource;

import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.util.WTPropertyVetoException;
import wt.xml.XMLLob;

/**
 * A rule kept in the database, its specification held as an XML large object. A rule is enabled
 * while its enabled flag is 0; disabling sets the flag to a distinct nonzero number.
 */
public abstract class PersistentRule extends _PersistentRule {

    static final long serialVersionUID = 1;

    public boolean isEnabled() {
        // Any nonzero flag means disabled, whatever its value.
        return getEnabledFlag() == 0L;
    }

    /**
     * The condition that keeps only enabled rules in a query on rules.
     */
    public static SearchCondition getEnabledSearchCondition() throws QueryException {
        // Must agree with isEnabled: zero is the only enabled value.
        return new SearchCondition(PersistentRule.class, ENABLED_FLAG, SearchCondition.EQUAL, 0L);
    }

    public String getContents() {
        return specification == null ? null : specification.getContents();
    }

    public void setContents(String contents) throws WTPropertyVetoException {
        // Creates the large object on first use, so a new rule can be given contents.
        if (specification == null)
            setSpecification(new XMLLob());
        specification.setContents(contents);
    }

    public String getEncoding() {
        return specification == null ? null : specification.getEncoding();
    }

    public InputSource getInputSource() throws UnsupportedEncodingException {
        String contents = getContents();
        // Unlike getContents, this needs a specification to exist. Null contents are read as empty
        // text.
        InputSource source = new InputSource(specification.getInputStream(contents == null ? "" : contents));
        // the parser takes the standard name of the charset, not the Java one ("UTF8")
        source.setEncoding(getEncoding() == null ? "UTF-8" : Charset.forName(getEncoding()).name());
        return source;
    }
}
