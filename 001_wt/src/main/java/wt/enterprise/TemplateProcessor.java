package wt.enterprise;

import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.util.WTException;

/**
 * Answers an HTTP request by processing an HTML template for a context object and action.
 */
public interface TemplateProcessor {

    /**
     * Implementations answer through the response and report failures as WTException.
     */
    public void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException;
}
