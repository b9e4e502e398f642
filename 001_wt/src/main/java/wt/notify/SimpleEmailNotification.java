package wt.notify;

/**
 * An email notification with a plain text body.
 */
public class SimpleEmailNotification extends EMailNotification {

    static final long serialVersionUID = 1L;

    /**
     * When null, the sender builds the body from the subject and template context.
     */
    private String body;

    /** A notification whose distribution list is set later. */
    public SimpleEmailNotification() {
        // Until a list is set, send finds no recipient and mails nothing.
        super(null);
    }

    public SimpleEmailNotification(WTDistributionList distributionList) {
        super(distributionList);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
