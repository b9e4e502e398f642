/*
 * Parsing of a collaboration template stops at the first recoverable or fatal error, because both
 * are rethrown unchanged. A warning only writes one log line, and parsing goes on.
 */
package wt.workflow.collaboration;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

import wt.log4j.LogR;

/**
 * Fails the parsing of a collaboration template on any error; warnings are logged.
 */
public class TemplateErrorHandler implements ErrorHandler {

    private static final Logger logger = LogR.getLogger(TemplateErrorHandler.class.getName());

    public void warning(SAXParseException exception) {
        // The line number places the warning in the template. A SAXParseException gives -1 when
        // the parser cannot tell the line.
        logger.warn("Template line " + exception.getLineNumber() + ": " + exception.getMessage());
    }

    public void error(SAXParseException exception) throws SAXParseException {
        // Rethrowing makes the parser fail on errors that it could otherwise report and move past.
        throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXParseException {
        throw exception;
    }
}
