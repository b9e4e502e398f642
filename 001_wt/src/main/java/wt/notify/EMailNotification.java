package wt.notify;

/**
 * An email notification: who it goes to, who sends it, and its subject.
 */
public abstract class EMailNotification implements java.io.Serializable {

    /**
     * Kept fixed so serialized notifications stay readable after compatible changes to the class.
     */
    static final long serialVersionUID = 1L;

    private WTDistributionList distributionList;
    private String sender;
    private String subject;

    /**
     * The sender and subject start as null; the list may be replaced later.
     */
    protected EMailNotification(WTDistributionList distributionList) {
        this.distributionList = distributionList;
    }

    public WTDistributionList getDistributionList() {
        return distributionList;
    }

    public void setDistributionList(WTDistributionList distributionList) {
        this.distributionList = distributionList;
    }

    public String getSender() {
        return sender;
    }

    /** The sender's email address; null for the server's configured sender. */
    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
