/*
 * Runs a JDK Transformer over the source, with the stylesheet when one is given or the identity
 * transform otherwise, passing each property as a stylesheet parameter. Each output method goes
 * through transform with a different Result: a SAX 1 handler, SAX 2 content and lexical handlers,
 * a writer or a stream. toSource maps DOM, reader and stream sources to JDK sources and reads a
 * SAX source, such as another XSLTransform, through an adapter chain, which is how transforms
 * chain. Nothing is cached, so each output call runs the whole transform again.
 */
package wt.util.xml.xslt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.ParserAdapter;
import org.xml.sax.helpers.XMLReaderAdapter;

/**
 * An XSL transform (the JDK's javax.xml.transform) of an XML source by a stylesheet; with no
 * stylesheet, the source unchanged. Its result is itself a SAX source, so transforms chain.
 */
public class XSLTransform implements SAXXMLSource {

    private final XMLSource source;
    private final Stylesheet stylesheet;
    private final Properties properties;

    public XSLTransform(XMLSource source, Stylesheet stylesheet, Properties properties) {
        this.source = source;
        this.stylesheet = stylesheet;
        this.properties = properties;
    }

    public String getBaseURI() {
        return source.getBaseURI();
    }

    /** Gives the result as SAX 1 events. */
    public void produceEvents(DocumentHandler documentHandler) throws SAXException {
        XMLReaderAdapter adapter;
        try {
            // The XMLReaderAdapter receives the transform's SAX 2 events as a ContentHandler and
            // passes them on as SAX 1 calls to the document handler.
            adapter = new XMLReaderAdapter(SAXParserFactory.newInstance().newSAXParser().getXMLReader());
        } catch (ParserConfigurationException e) {
            // A parser configuration failure is rethrown as SAXException, the only exception this
            // method declares.
            throw new SAXException(e);
        }
        adapter.setDocumentHandler(documentHandler);
        transform(new SAXResult(adapter));
    }

    /** Gives the result as SAX 2 events; the DTD handler is not used by a transform. */
    public void produceEvents(ContentHandler contentHandler, LexicalHandler lexicalHandler, DTDHandler dtdHandler)
            throws SAXException {
        SAXResult result = new SAXResult(contentHandler);
        // With a null lexical handler, comments and CDATA boundaries are not reported.
        result.setLexicalHandler(lexicalHandler);
        transform(result);
    }

    public void outputToWriter(Writer writer) throws SAXException {
        transform(new StreamResult(writer));
    }

    public void outputToStream(OutputStream outputStream) throws SAXException {
        transform(new StreamResult(outputStream));
    }

    private void transform(Result result) throws SAXException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // newTransformer() with no argument copies its input to the result unchanged.
            Transformer transformer = (stylesheet == null) ? factory.newTransformer()
                    : factory.newTransformer(toSource(stylesheet));
            // Null properties mean no parameters; stringPropertyNames also includes the defaults
            // of the Properties object, so default values are passed as well.
            if (properties != null) {
                for (String name : properties.stringPropertyNames()) {
                    transformer.setParameter(name, properties.getProperty(name));
                }
            }
            // The source is converted to a JDK source again on each call.
            transformer.transform(toSource(source), result);
        } catch (TransformerException e) {
            // Transformer errors become SAXException, so every output method throws one type.
            throw new SAXException(e);
        }
    }

    /** The JDK source that reads an XML source. */
    static Source toSource(XMLSource xml) throws SAXException {
        if (xml instanceof DOMXMLSource) {
            // The base URI becomes the DOM source's system id, so relative references in the node
            // resolve against it.
            return new DOMSource(((DOMXMLSource) xml).getNode(), xml.getBaseURI());
        }
        if (xml instanceof ReaderXMLSource) {
            StreamSource stream = new StreamSource(((ReaderXMLSource) xml).getReader());
            stream.setSystemId(xml.getBaseURI());
            return stream;
        }
        if (xml instanceof StreamXMLSource) {
            return new StreamSource(((StreamXMLSource) xml).getInputStream(), xml.getBaseURI());
        }
        // This InputSource carries only the base URI; EventParser ignores it and has the source
        // produce its own events.
        InputSource input = new InputSource(xml.getBaseURI());
        // ParserAdapter presents the SAX 1 EventParser as the SAX 2 XMLReader that SAXSource
        // requires, which lets one transform's output feed another.
        return new SAXSource(new ParserAdapter(new EventParser((SAXXMLSource) xml)), input);
    }

    /** A SAX 1 parser whose parse has the source produce its events. */
    private static class EventParser implements Parser {

        private final SAXXMLSource source;
        /**
         * Set by ParserAdapter before it calls parse; parse passes it on to the source.
         */
        private DocumentHandler handler;

        EventParser(SAXXMLSource source) {
            this.source = source;
        }

        public void setDocumentHandler(DocumentHandler handler) {
            this.handler = handler;
        }

        public void parse(InputSource input) throws SAXException, IOException {
            // The InputSource is ignored, since the source produces its content itself.
            source.produceEvents(handler);
        }

        public void parse(String systemId) throws SAXException, IOException {
            source.produceEvents(handler);
        }

        /**
         * These settings are accepted and ignored; events come straight from the source.
         */
        public void setLocale(java.util.Locale locale) {
        }

        public void setEntityResolver(EntityResolver resolver) {
        }

        public void setDTDHandler(DTDHandler handler) {
        }

        public void setErrorHandler(ErrorHandler handler) {
        }
    }
}
