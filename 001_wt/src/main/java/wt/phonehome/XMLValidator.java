package wt.phonehome;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;

import wt.util.WTProperties;

/**
 * Reads report files and checks them against their XML schema.
 */
public final class XMLValidator {

    private XMLValidator() {
    }

    /** Parses the file into a DOM document (namespace aware, without external entities). */
    public static Document getXMLDocument(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Forbidding DOCTYPE also rules out external entities, and any file that declares one
        // fails to parse.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(file);
    }

    /**
     * Validates the file against the schema; a relative schema path or schema folder is taken
     * below the installation folder (wt.home). Errors are thrown unless a handler is given.
     *
     * @param schemaFolder the folder that the schema's includes are resolved in
     */
    public static void validateXML(File file, String schemaPath, ErrorHandler handler, String schemaFolder) throws Exception {
        File schema = resolve(schemaPath);
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        StreamSource schemaSource = new StreamSource(schema);
        // The system id makes the schema's relative includes resolve in schemaFolder rather than
        // next to the schema file. Schema "x/r.xsd" with folder "s" resolves as wt.home/s/r.xsd.
        schemaSource.setSystemId(new File(resolve(schemaFolder), schema.getName()).toURI().toString());
        Validator validator = factory.newSchema(schemaSource).newValidator();
        // Without a handler, the validator throws on the first error and ignores warnings.
        if (handler != null) {
            validator.setErrorHandler(handler);
        }
        validator.validate(new StreamSource(file));
    }

    private static File resolve(String path) throws Exception {
        File file = new File(path);
        // A relative path is taken below the server property wt.home.
        return file.isAbsolute() ? file : new File(WTProperties.getServerProperties().getProperty("wt.home"), path);
    }
}
