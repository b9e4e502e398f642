package wt.httpgw;

import java.io.OutputStream;

/**
 * The response of the HTTP gateway to a request: its content type and output stream.
 */
public class HTTPResponse {

    private final OutputStream output;
    /**
     * Until the called method sets them, a response is "text/html" with status 200.
     */
    private String contentType = "text/html";
    private int status = 200;

    public HTTPResponse(OutputStream output) {
        this.output = output;
    }

    public OutputStream getOutputStream() throws java.io.IOException {
        return output;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** The HTTP status of the response. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Sets the HTTP status and the message that tells why. */
    public void setStatus(int status, String message) {
        this.status = status;
        this.statusMessage = message;
    }

    /**
     * Stays null unless setStatus(int, String) is used.
     */
    private String statusMessage;

    public String getStatusMessage() {
        return statusMessage;
    }

    /** The headers of the response, by name. */
    private final java.util.Map<String, String> headers = new java.util.LinkedHashMap<String, String>();

    public String getHeader(String name) {
        return headers.get(name);
    }

    /** The headers set, by name, in the order they were first set. */
    public java.util.Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeader(String name, String value) {
        // Setting a header again replaces its value and keeps its first position.
        headers.put(name, value);
    }

    /** Sets the header to the date (milliseconds since 1970), in the HTTP date form. */
    public void setDateHeader(String name, long date) {
        // A new format on each call, since SimpleDateFormat is not safe to share between threads.
        // Locale.US keeps day and month names in English. For example 0 gives "Thu, 01 Jan 1970
        // 00:00:00 GMT".
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        headers.put(name, format.format(new java.util.Date(date)));
    }
}
