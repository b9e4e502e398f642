package wt.wrmf.delivery;

import java.io.Serializable;

/**
 * Sent back by a site in answer to an item: the method it asks this site to call (class, method,
 * argument types and arguments, and whether a payload stream follows, gzipped or not), the
 * tracking ID of the item it answers and, when the item failed there, the failure.
 */
public class RmtMethodActionDesc implements Serializable {
    static final long serialVersionUID = 1;

    private String rmtClass;
    private String rmtMethod;
    /**
     * argTypes and args are parallel: the type name at each index is the type of the argument
     * there.
     */
    private String[] argTypes;
    private Serializable[] args;
    private boolean payloadStream;
    /**
     * Matters only when payloadStream is true; the stream that follows is then gzipped.
     */
    private boolean payloadGzipped;
    /**
     * trackingId and trackingIdSrc together give the number and source system of the answered
     * item.
     */
    private long trackingId;
    private String trackingIdSrc;
    /**
     * Null unless the item failed at the answering site.
     */
    private Throwable alert;

    public RmtMethodActionDesc(String rmtClass, String rmtMethod, String[] argTypes, Serializable[] args, boolean payloadStream, boolean payloadGzipped,
        long trackingId, String trackingIdSrc, Throwable alert) {
        this.rmtClass = rmtClass;
        this.rmtMethod = rmtMethod;
        this.argTypes = argTypes;
        this.args = args;
        this.payloadStream = payloadStream;
        this.payloadGzipped = payloadGzipped;
        this.trackingId = trackingId;
        this.trackingIdSrc = trackingIdSrc;
        this.alert = alert;
    }

    public String getRmtClass() {
        return rmtClass;
    }

    public String getRmtMethod() {
        return rmtMethod;
    }

    public String[] getArgTypes() {
        // Returns the arrays themselves, not copies.
        return argTypes;
    }

    public Serializable[] getArgs() {
        return args;
    }

    public boolean hasPayloadStream() {
        return payloadStream;
    }

    public boolean isPayloadGzipped() {
        return payloadGzipped;
    }

    public long getTrackingId() {
        return trackingId;
    }

    public String getTrackingIdSrc() {
        return trackingIdSrc;
    }

    public Throwable getAlert() {
        return alert;
    }
}
