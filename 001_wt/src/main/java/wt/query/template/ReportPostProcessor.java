package wt.query.template;

import java.io.OutputStream;

import wt.util.WTException;
import wt.util.xml.xslt.XSLTransform;

/**
 * Turns the result of a report's XSL transform into the final output (a PDF, ...).
 */
public interface ReportPostProcessor {

    String getOutputMediaType();

    String getOutputEncoding();

    String getFileExtension();

    /**
     * Writes the final output to outStream. The media type, encoding and extension describe that
     * output.
     */
    void process(XSLTransform xslt, OutputStream outStream) throws WTException;
}
