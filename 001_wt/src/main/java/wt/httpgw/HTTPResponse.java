package wt.httpgw;

import java.io.OutputStream;

/**
 * The response of the HTTP gateway to a request: its content type and output stream.
 */
public class HTTPResponse {

    private final OutputStream output;
    private String contentType = "text/html";
    private int status = 200;

    public HTTPResponse(OutputStream output) {
        this.output = output;
    }

    public OutputStream getOutputStream() {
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
}
