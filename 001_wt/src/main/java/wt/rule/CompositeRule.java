package wt.rule;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * A rule made by merging several rules (whose ids it keeps); it lives only in memory and is
 * always in force.
 */
public class CompositeRule extends _CompositeRule {

    static final long serialVersionUID = 1;

    public static CompositeRule newCompositeRule() {
        return new CompositeRule();
    }

    /**
     * Always in force, since a merged rule is not stored and has no enabled flag to check.
     */
    public boolean isEnabled() {
        return true;
    }

    public InputSource getInputSource() {
        // Null contents parse as empty text.
        InputSource source = new InputSource(new StringReader(getContents() == null ? "" : getContents()));
        // The reader already supplies characters, so the encoding is only informative here.
        source.setEncoding(getEncoding());
        return source;
    }
}
