/*
 * Builds one AttributeValues from SAX events while an XML rule file is parsed. startDocument
 * creates the empty target. startElement creates AttrValue, AttrConstraint, VarDef and Value
 * objects and pushes them on a stack, while Attr, VarRef and Arg text attach to whichever value is
 * on top. endElement pops the finished element and resets the collected text. Parse errors are
 * logged and rethrown, warnings are only logged, and the result is read with getSpec after
 * parsing.
 */
package wt.rule.init;

import java.io.File;
import java.io.FileInputStream;
import java.util.Stack;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

import wt.log4j.LogR;
import wt.rule.util.XMLUtils;

/**
 * This class handles events from the XML parser.
 * 
 * @see org.xml.sax.XMLReader#parse(org.xml.sax.InputSource)
 */
public class InitRuleContentHandler
    implements ContentHandler, ErrorHandler {
    /**
     * The AttributeValues populated when parsing the XML
     * document.
     */
    private AttributeValues spec;

    /**
     * The current value stack. Used just to keep track
     * of the values being populated.
     */
    private final Stack<AlgoValue> _valueStack = new Stack<>();

    /**
     * The cummulative string data encountered since
     * the end of the last element.
     */
    private String _currentValue;

    /**
     * Logger to use.
     */
    private static final Logger INIT_RULE_LOGGER
        = LogR.getLogger("wt.rule.init");

    static {
        // When the handler verbose flag is set and DEBUG is not already on, the logger level is
        // raised so the debug output in the callbacks appears.
        if (!INIT_RULE_LOGGER.isEnabledFor(Level.DEBUG)
                && InitRuleConstants.VERBOSE_HANDLER) {
            INIT_RULE_LOGGER.setLevel(Level.DEBUG);
        }
    }

    /**
     * Returns the AttributeValues that has been
     * parsed.
     */
    public AttributeValues getSpec() {
        // Null until startDocument has run; afterwards it is the AttributeValues built so far.
        return spec;
    }

    private String getCurrentValue() {
        if (_currentValue != null) {
            // Trimming removes whitespace around element text; for example, " 42 " gives "42". If
            // there were no character events since the last reset, the result is null.
            return _currentValue.trim();
        } else {
            return null;
        }
    }

    private void addToCurrentValue(String s) {
        if (_currentValue == null) {
            // The first chunk is kept as is and later chunks are appended, because a parser may
            // split one text node across several characters calls.
            _currentValue = s;
        } else {
            _currentValue += s;
        }
    }

    /**
     * Receive notification of character data inside an element.
     * 
     * @see org.xml.sax.ContentHandler#characters(char[],int,int)
     */
    public void characters(char[] ch, int start, int length) {
        addToCurrentValue(new String(ch, start, length));
    }

    /**
     * Receive notification of the end of the document.
     * 
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    public void endDocument() {
        if (INIT_RULE_LOGGER.isDebugEnabled()) {
            INIT_RULE_LOGGER.debug("END DOCUMENT");
            INIT_RULE_LOGGER.debug(spec);
        }
    }

    /**
     * Receive notification of the end of an element.
     * 
     * @see org.xml.sax.ContentHandler#endElement(String,String,String)
     */
    public void endElement(String namespaceURI, String localName, String qName) {
        // process ARG
        if (InitRuleConstants.XML_ARG.equals(localName)) {
            // Arg text is added as a plain argument to the value on top of the stack. The text
            // collected since the previous end tag includes the indentation before the Arg start
            // tag, which the trim drops, so whitespace-only content gives an empty string. An Arg
            // outside any pushed element makes peek throw EmptyStackException.
            _valueStack.peek().addArg(getCurrentValue());
        } else if (InitRuleConstants.XML_VALUE.equals(localName)) {
            // Value, VarDef, AttrValue and AttrConstraint are each pushed at their start tag, so
            // each end tag pops exactly one entry and the stack stays balanced.
            _valueStack.pop();
        } else if (InitRuleConstants.XML_VAR_DEF.equals(localName)) {
            _valueStack.pop();
        } else if (InitRuleConstants.XML_ATTR_VALUE.equals(localName)) {
            _valueStack.pop();
        } else if (InitRuleConstants.XML_ATTR_CONSTRAINT.equals(localName)) {
            _valueStack.pop();
        }

        if (INIT_RULE_LOGGER.isDebugEnabled() && _currentValue != null) {
            INIT_RULE_LOGGER.debug(_currentValue);
        }
        // Resetting after every end tag keeps a child's text from being added to its parent's
        // text.
        _currentValue = null;

        if (INIT_RULE_LOGGER.isDebugEnabled()) {
            INIT_RULE_LOGGER.debug("</" + localName + ">");
        }
    }

    /**
     * Not implemented.
     * 
     * @see org.xml.sax.ContentHandler#endPrefixMapping(String)
     */
    public void endPrefixMapping(String prefix) {
    }

    /**
     * Receive notification of ignorable whitespace in element content.
     * Not implemented.
     * 
     * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[],int,int)
     */
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    /**
     * Receive notification of a processing instruction.
     * Not implemented.
     * 
     * @see org.xml.sax.ContentHandler#processingInstruction(String,String)
     */
    public void processingInstruction(String target, String data) {
    }

    /**
     * Not implemented.
     * 
     * @see org.xml.sax.ContentHandler#setDocumentLocator(
     *      org.xml.sax.Locator)
     */
    public void setDocumentLocator(Locator locator) {
    }

    /**
     * Not implemented.
     * 
     * @see org.xml.sax.ContentHandler#skippedEntity(String)
     */
    public void skippedEntity(String name) {
    }

    /**
     * Receive notification of the beginning of the document.
     * 
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    public void startDocument() {
        if (INIT_RULE_LOGGER.isDebugEnabled()) {
            INIT_RULE_LOGGER.debug("START DOCUMENT");
        }

        // objType starts as null and is filled in when the AttributeValues element is seen.
        spec = new AttributeValues(null);
    }

    /**
     * Receive notification of the beginning of an element.
     * 
     * @see org.xml.sax.ContentHandler#startElement(String,String,String,
     *      org.xml.sax.Attributes)
     */
    public void startElement(String namespaceURI,
            String localName,
            String qName,
            Attributes part) {
        if (InitRuleConstants.XML_ATTR_VALUE.equals(localName)) {
            final String id = part.getValue(
                    InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_ID);

            final String algorithm = part.getValue(
                    InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_ALGORITHM);

            // Boolean.valueOf is true only for "true" in any letter case, so a missing attribute
            // (null) or a value such as "yes" yields false.
            final boolean ignore = Boolean.valueOf(
                    part.getValue(InitRuleConstants.XML_NAMESPACE,
                            InitRuleConstants.XML_ATTR_IGNORE)
                    ).booleanValue();

            final boolean force = Boolean.valueOf(
                    part.getValue(InitRuleConstants.XML_NAMESPACE,
                            InitRuleConstants.XML_ATTR_FORCE)
                    ).booleanValue();

            final boolean finalAttr = Boolean.valueOf(
                    part.getValue(InitRuleConstants.XML_NAMESPACE,
                            InitRuleConstants.XML_ATTR_FINAL)
                    ).booleanValue();

            // The new value registers itself in spec through its constructor and is pushed, so
            // nested Arg, Attr, Value and VarRef elements attach to it.
            _valueStack.push(new AttrValue(spec, id, algorithm, ignore, force, finalAttr));
        }

        // Constraints are read the same way as values; their constructor stores them in spec's
        // constraint map instead.
        if (InitRuleConstants.XML_ATTR_CONSTRAINT.equals(localName)) {
            final String id = part.getValue(
                    InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_ID);

            final String algorithm = part.getValue(
                    InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_ALGORITHM);

            final boolean ignore = Boolean.valueOf(
                    part.getValue(InitRuleConstants.XML_NAMESPACE,
                            InitRuleConstants.XML_ATTR_IGNORE)
                    ).booleanValue();

            final boolean force = Boolean.valueOf(
                    part.getValue(InitRuleConstants.XML_NAMESPACE,
                            InitRuleConstants.XML_ATTR_FORCE)
                    ).booleanValue();

            final boolean finalAttr = Boolean.valueOf(
                    part.getValue(InitRuleConstants.XML_NAMESPACE,
                            InitRuleConstants.XML_ATTR_FINAL)
                    ).booleanValue();

            _valueStack.push(
                    new AttrConstraint(spec, id, algorithm, ignore, force, finalAttr));
        } else if (InitRuleConstants.XML_ATTR.equals(localName)) {
            final String id = part.getValue(
                    InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_ID);

            // Attr is attached to the top value but not pushed, so the enclosing value stays on
            // top.
            new Attr(_valueStack.peek(), id);
        } else if (InitRuleConstants.XML_VALUE.equals(localName)) {
            final String algorithm = part.getValue(
                    InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_ALGORITHM);

            // A Value nests inside the current top and becomes the new top, so Args inside it go
            // to the Value rather than to the enclosing AttrValue.
            _valueStack.push(new Value(_valueStack.peek(), algorithm));
        } else if (InitRuleConstants.XML_ATTRIBUTE_VALUES.equals(localName)) {
            final String objType = part.getValue(
                    InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_OBJ_TYPE);

            // The root element only sets the object type on the spec that startDocument created;
            // nothing is pushed.
            spec.setObjType(objType);
        } else if (InitRuleConstants.XML_VAR_DEF.equals(localName)) {
            final String id = part.getValue(InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_ID);
            
            final String algorithm = part.getValue(InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_ALGORITHM);
            
            final boolean ignore = Boolean.valueOf(
                    part.getValue(InitRuleConstants.XML_NAMESPACE,
                            InitRuleConstants.XML_ATTR_IGNORE
                    )).booleanValue();
            
            final boolean finalAttr = Boolean.valueOf(
                    part.getValue(InitRuleConstants.XML_NAMESPACE,
                            InitRuleConstants.XML_ATTR_FINAL)).booleanValue();
            
            // VarDef reads no force attribute; it is registered in spec and pushed the same way as
            // AttrValue.
            _valueStack.push(new VarDef(spec, id, algorithm, ignore, finalAttr));
        } else if (InitRuleConstants.XML_VAR_REF.equals(localName)) {
            final String id = part.getValue(InitRuleConstants.XML_NAMESPACE,
                    InitRuleConstants.XML_ATTR_ID);
            
            // Like Attr, a VarRef attaches to the top value without being pushed.
            new VarRef(_valueStack.peek(), id);
        }

        if (INIT_RULE_LOGGER.isDebugEnabled()) {
            INIT_RULE_LOGGER.debug("<" + localName);

            // Each attribute is logged on its own debug line in the form name = "value".
            for (int i = 0; i < part.getLength(); i++) {
                INIT_RULE_LOGGER.debug(
                        " " + part.getLocalName(i) + " = "
                                + "\"" + part.getValue(i) + "\"");
            }

            INIT_RULE_LOGGER.debug(">");
        }

    }

    /**
     * Not implemented.
     * 
     * @see org.xml.sax.ContentHandler#startPrefixMapping(String,String)
     */
    public void startPrefixMapping(String prefix, String name) {
    }

    /**
     * Log error events.
     * 
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    public void error(SAXParseException ex)
        throws SAXParseException {
        INIT_RULE_LOGGER.error(ex);
        // Rethrowing stops the parse, so a recoverable error is handled like a fatal one.
        throw ex;
    }

    /**
     * Log fatalError events.
     * 
     * @see org.xml.sax.ErrorHandler#fatalError(
     *      org.xml.sax.SAXParseException)
     */
    public void fatalError(SAXParseException ex)
        throws SAXParseException {
        INIT_RULE_LOGGER.error(ex);
        throw ex;
    }

    /**
     * Log warning events.
     * 
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException ex) {
        // Warnings are only logged, and parsing continues.
        INIT_RULE_LOGGER.warn("(warning) " + ex);
    }

    /**
     * Parses the file given as first argument and logs the result.
     */
    public static void main(String[] args)
        throws Exception {
        // args[0] must be the path of the rule file; with no argument this throws
        // ArrayIndexOutOfBoundsException.
        File f = new File(args[0]);
        FileInputStream fis = new FileInputStream(f);
        InputSource is = new InputSource(fis);
        InitRuleContentHandler handler = new InitRuleContentHandler();
        XMLUtils.parseSpecification(is, handler);
        // The parsed spec is logged through its toString, which writes it as XML.
        INIT_RULE_LOGGER.info(handler.getSpec());

    }

}
