package wt.rule.util;

import com.ptc.core.meta.common.CorrectableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.EmptyStackException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import wt.log4j.LogR;
import wt.rule.Rule;
import wt.rule.RuleConstants;
import wt.rule.RuleException;
import wt.util.WTRuntimeException;
import wt.util.xml.jaxp.JAXPFactories;

public class XMLUtils {

    private static final String RESOURCE = "wt.rule.ruleResource";

    private static final String SAX_FEATURE_PREFIX  = "http://xml.org/sax/features/";
    private static final String SAX_NAMESPACES              = SAX_FEATURE_PREFIX + "namespaces";
    private static final String SAX_NAMESPACE_PREFIXES      = SAX_FEATURE_PREFIX + "namespace-prefixes";
    private static final String SAX_VALIDATION              = SAX_FEATURE_PREFIX + "validation";

    private static final Logger UTIL_RULE_LOGGER = LogR.getLogger( "wt.rule.util" );

    static {
        // The verbose-XML switch can raise this logger to debug, but never lowers it.
        if (!UTIL_RULE_LOGGER.isEnabledFor(Level.DEBUG) &&
                                    RuleConstants.VERBOSE_XML) {
            UTIL_RULE_LOGGER.setLevel(Level.DEBUG);
        }
    }

    /**
     *  Read and process an input specification.
     *
     *  @param  specification  Input test specification.
     *  @param  handler  Content handler.
     *  @exception  RuleException  Thrown for any XML exception.
     */
    public static void parseSpecification (Rule specification, ContentHandler handler)
    throws RuleException {
        // A null rule is treated as no rule and parses nothing; the handler gets no events.
        if (specification == null)
            return;  // no rule of all types or
                     //   no relevant rule for this type of rule
        parseSpecification(specification, handler, false);
    }

    public static void parseSpecification (Rule specification, ContentHandler handler, boolean validate)
    throws RuleException {
        if (specification == null)
            return;  // no rule of all types or
                     //   no relevant rule for this type of rule
        InputSource  inputSource;
        try {
            inputSource = specification.getInputSource();
        }
        catch (UnsupportedEncodingException ex) {
            Object[] args = { specification.getEncoding(),
                              specification.getName(),
                              specification.getRuleType() };
            throw new RuleException( ex, RESOURCE, "130", args );
        }

        try {
            _parseSpecification( inputSource, handler, validate );
        }
        catch (SAXParseException ex) {
            // Parse errors are wrapped twice so callers get a RuleException whose cause is
            // correctable, both with message 150.
            CorrectableException ce = new CorrectableException( ex, RESOURCE, "150",
                           new Object[] { specification.getName(), specification.getRuleType() } );
            throw new RuleException( ce, RESOURCE, "150",
                           new Object[] { specification.getName(), specification.getRuleType() } );
        }
        catch (SAXException ex) {
            throw new RuleException( ex, RESOURCE, "160",
                           new Object[] { specification.getName(), specification.getRuleType() } );
        }
        catch (IOException ex) {
            throw new RuleException( ex, RESOURCE, "160",
                           new Object[] { specification.getName(), specification.getRuleType() } );
        }
        catch (RuntimeException ex) {
            if (RuleConstants.VERBOSE)
                ex.printStackTrace();
            throw new RuleException( ex, RESOURCE, "160",
                           new Object[] { specification.getName(), specification.getRuleType() } );
        }
    }

    /**
     * Reads the whole document into memory, strips leading non-word characters before the first
     * tag, and prefixes the AttributeValues DOCTYPE. Byte streams are read as UTF-8. For example,
     * a byte order mark or whitespace before "<" is removed. When the document begins with an XML
     * declaration, the DOCTYPE is placed after that declaration.
     */
    protected static InputSource inputSourceWithDocType( InputSource inputSource )
                                                                throws IOException {
        String ENCODING           = "UTF-8";
        final String XML_ATTRIBUTES_DOCTYPE=
            "<!DOCTYPE AttributeValues SYSTEM \"attr_values.dtd\">\n";
        // specify encoding on the InputStreamReader,
        // rather than the InputStream
        Reader reader;
        if (inputSource.getCharacterStream() != null)
            reader = new BufferedReader( inputSource.getCharacterStream() );
        else
            reader = new InputStreamReader(inputSource.getByteStream(), ENCODING);
        // Reads in 2048-char chunks until end of stream; the reader is not closed here.
        char[] ch = new char[2*1024];
        int position = 0;
        int retrieved;
        StringBuilder buf = new StringBuilder();
        while( (retrieved = reader.read(ch, 0, ch.length)) >= 0 ) {
            buf.append(ch, 0, retrieved);
        }
        // drop leading non-word characters before the first element
        Matcher xmlDeclaration = Pattern.compile("^([\\W]+)<").matcher(buf.toString());
        String printed = xmlDeclaration.replaceFirst("<");

        String forParser;
        Matcher declaration = Pattern.compile("^<\\?xml\\s.*?\\?>", Pattern.DOTALL).matcher(printed);
        if (declaration.find())
            forParser = printed.substring(0, declaration.end()) + "\n"
                        + XML_ATTRIBUTES_DOCTYPE + printed.substring(declaration.end());
        else
            forParser = XML_ATTRIBUTES_DOCTYPE + printed;
        Reader newRdr = new StringReader(forParser);
        inputSource = new InputSource(newRdr);
        return inputSource;
    }

    /**
     *  Encoding used for XML byte streams.
     */
    public static final String ENCODING = "UTF-8";

    /**
     *  Read and process an input specification.
     *
     *  @param  inputSource  Input specification.
     *  @param  handler  Content handler.
     *  @param  validate  Whether to validate against the DTD.
     *  @exception  RuleException  Thrown for any XML exception.
     */
    public static void parseSpecification (InputSource inputSource,
                                           ContentHandler handler,
                                           boolean validate)
    throws RuleException {
        if (inputSource == null)
            return;  // no rule of all types or
                     //   no relevant rule for this type of rule
        try {
            _parseSpecification(inputSource, handler, validate);
        }
        catch (SAXException ex) {
            // Without a Rule, the message arguments for name and type are null.
            throw new RuleException( ex, RESOURCE, "160",
                           new Object[] { null, null } );
        }
        catch (IOException ex) {
            throw new RuleException( ex, RESOURCE, "160",
                           new Object[] { null, null } );
        }
        catch (EmptyStackException ex) {
            throw new RuleException( ex );
        }
    }

    /**
     *  Parse an input source and send the document to the
     *  content handler.
     *
     *  When validating, the document is prefixed with the
     *  attribute values DOCTYPE.
     *
     *  @param inputSource Input specification.
     *  @param handler Content handler to receive specification events.
     *  @param validate Whether to validate against the DTD.
     *  @throws SAXException  Thrown for any SAX exception.
     */
    private static void _parseSpecification(InputSource inputSource,
                                            ContentHandler handler,
                                            boolean validate)
    throws IOException, SAXException {

        if (inputSource == null)
            return;  // no rule of all types or
                     //   no relevant rule for this type of rule

        // parse the document:
        XMLReader parser = getParser( validate );
        // DTDs resolve against the local rule DTD directory, not the system id's location.
        parser.setEntityResolver( new RuleEntityResolver() );
        parser.setContentHandler( handler );
        // The handler gets validation errors only when it is also an ErrorHandler; otherwise the
        // parser's default handling applies.
        if (validate && (handler instanceof ErrorHandler))
            parser.setErrorHandler((ErrorHandler) handler);

        // need a document type to validate
        if (validate)
            inputSource = inputSourceWithDocType(inputSource);

        parser.parse(inputSource);
    }

    /**
     *  Parse an input source without validation and send the
     *  document to the content handler.
     *
     *  @param inputSource Input specification.
     *  @param handler Content handler to receive specification events.
     *  @throws SAXException  Thrown for any SAX exception.
     */
    public static void parseSpecification(InputSource inputSource,
                                          ContentHandler handler)
    throws IOException, SAXException {

        _parseSpecification(inputSource, handler, false);
    }

    // Construct an XML reader
    private static XMLReader getParser( boolean validate )
    throws SAXException {
        if (UTIL_RULE_LOGGER.isDebugEnabled())
            UTIL_RULE_LOGGER.debug("==> XMLUtils.getParser --------------------------");
        
        SAXParserFactory saxParserFactory = new JAXPFactories().getSAXParserFactory();

        XMLReader parser = null;
        try {
            // A new parser is built on every call, so no parser is shared across threads.
            parser = saxParserFactory.newSAXParser().getXMLReader();
            parser.setFeature( SAX_NAMESPACES, true );
            // Namespace processing is on and prefix attributes are off, so the handler sees
            // namespace-resolved names without xmlns attributes.
            parser.setFeature( SAX_NAMESPACE_PREFIXES, false );
            // validate against the DTD if requested
            parser.setFeature( SAX_VALIDATION, validate );
            // rule documents do not use external general entities
            parser.setFeature( SAX_FEATURE_PREFIX + "external-general-entities", false );
            if (UTIL_RULE_LOGGER.isDebugEnabled()) {
                UTIL_RULE_LOGGER.debug( "  Parser: "
                                               + ((parser == null)  ?  "null"
                                                        :  parser.getClass().getName()) );
                UTIL_RULE_LOGGER.debug( "    Namespaces: "
                                               + parser.getFeature(SAX_NAMESPACES) );
                UTIL_RULE_LOGGER.debug( "    Prefixes:   "
                                               + parser.getFeature(SAX_NAMESPACE_PREFIXES) );
            }
        }
        catch (ParserConfigurationException ex) {
            throw new WTRuntimeException(ex);
        }
        if (UTIL_RULE_LOGGER.isDebugEnabled())
            UTIL_RULE_LOGGER.debug("<== XMLUtils.getParser --------------------------");
        
        return( parser );
    }

    private static final boolean SAX_NAMESPACES_VALUE = true;
    private static final boolean SAX_NAMESPACE_PREFIXES_VALUE = false;

}  // end of wt.rule.util.XMLUtils
