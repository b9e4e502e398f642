package wt.query.qml;

import java.io.PrintStream;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A SAX error handler that prints warnings and errors to a stream and stops the parse on an
 * error or a fatal error.
 */
public class PrintStreamErrorHandler implements ErrorHandler {

    private final PrintStream out;

    public PrintStreamErrorHandler(PrintStream out) {
        this.out = out;
    }

    /**
     * Warnings are only printed, and the parse goes on.
     */
    public void warning(SAXParseException e) {
        print("Warning", e);
    }

    public void error(SAXParseException e) throws SAXException {
        print("Error", e);
        // Rethrowing stops the parse. DomProcessor then wraps the exception in a QMLException.
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
        print("Fatal error", e);
        throw e;
    }

    private void print(String kind, SAXParseException e) {
        out.println(kind + " at line " + e.getLineNumber() + ", column " + e.getColumnNumber()
                + (e.getSystemId() == null ? "" : " of " + e.getSystemId()) + ": " + e.getMessage());
    }
}
