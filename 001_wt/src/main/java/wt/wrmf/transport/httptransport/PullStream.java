package wt.wrmf.transport.httptransport;

import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;

/**
 * A class that a remote site names to pull data from this site: it writes the data asked for by
 * the request to the response.
 */
public interface PullStream {

    /**
     * Writes the requested data into the response rather than returning it.
     */
    public void findStream(HTTPRequest request, HTTPResponse response) throws java.io.IOException, wt.util.WTException;
}
