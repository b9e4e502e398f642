package com.ptc.core.richtext;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import wt.util.WTException;

/**
 * Filters rich (X)HTML text through an XSL stylesheet found on the class path, for example to
 * keep only the elements allowed in rich text.
 */
public class HTMLTextFilter {

   private static final String ROOT = "richtext";

   /**
    * @param fragment
    *           the text is a fragment: it is wrapped in one root element for the
    *           transformation, and the root is taken off the result
    * @param indent
    *           the result is indented
    */
   public static String filterHTMLText(String text, String stylesheet, boolean fragment, boolean indent) throws WTException {
      // The name is a class-loader resource path, taken from the class path root, so it takes no
      // leading slash.
      InputStream xsl = HTMLTextFilter.class.getClassLoader().getResourceAsStream(stylesheet);
      if (xsl == null) {
         throw new WTException("Stylesheet " + stylesheet + " is not found");
      }
      try {
         Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
         // The wrapper gives a fragment with several top-level elements or bare text the single
         // root an XML document needs.
         String input = fragment ? "<" + ROOT + ">" + text + "</" + ROOT + ">" : text;
         StringWriter out = new StringWriter();
         SAXParserFactory parserFactory = SAXParserFactory.newInstance();
         // XSLT matches elements by namespace, so the parser must report namespaces for the
         // stylesheet's patterns to apply.
         parserFactory.setNamespaceAware(true);
         XMLReader reader = parserFactory.newSAXParser().getXMLReader();
         // Every external entity or DTD the text names resolves to empty input, so nothing outside
         // the text is fetched.
         reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
         transformer.transform(new SAXSource(reader, new InputSource(new StringReader(input))), new StreamResult(out));
         String result = out.toString();
         if (fragment) {
            // Removes the wrapper only at the very start and end, allowing for whitespace. If the
            // stylesheet renames or drops the root, the result is left as it is.
            result = result.replaceFirst("^\\s*<" + ROOT + ">", "").replaceFirst("</" + ROOT + ">\\s*$", "");
         }
         return result;
      } catch (Exception e) {
         throw new WTException(e, "Rich text cannot be filtered with " + stylesheet);
      } finally {
         // The stylesheet stream is closed whether or not the transformation failed.
         try {
            xsl.close();
         } catch (java.io.IOException e) {
            // the stream is dropped either way
         }
      }
   }
}
