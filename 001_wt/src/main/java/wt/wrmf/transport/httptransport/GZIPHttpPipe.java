package wt.wrmf.transport.httptransport;

/**
 * The HTTP pipe whose answers come back gzip-compressed.
 */
public class GZIPHttpPipe extends HttpPipe {
    static final long serialVersionUID = 1;

    /**
     * Makes pushes ask the receiving site for a gzipped answer.
     */
    protected boolean isGzip() {
        return true;
    }
}
