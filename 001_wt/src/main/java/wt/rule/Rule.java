package wt.rule;

import java.io.UnsupportedEncodingException;

import org.xml.sax.InputSource;

import wt.util.WTPropertyVetoException;

/**
 * A rule of one type (initialization, copy, ...) whose specification is held as XML text.
 */
public interface Rule {

    public String getName();

    public RuleType getRuleType();

    /**
     * Whether the rule is in force.
     */
    public boolean isEnabled();

    /**
     * The raw XML text. It may be null for a rule without a specification.
     */
    public String getContents();

    /**
     * The encoding of the specification text.
     */
    public String getEncoding();

    /**
     * The specification, to be parsed.
     */
    public InputSource getInputSource() throws UnsupportedEncodingException;

    /**
     * Replaces the whole XML text of the specification.
     */
    public void setContents(String contents) throws WTPropertyVetoException;
}
