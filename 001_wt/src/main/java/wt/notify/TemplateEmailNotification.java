package wt.notify;

/**
 * An email notification whose body is made from a template by a template processor, and whose
 * subject is a localized message.
 */
public class TemplateEmailNotification extends EMailNotification {

    /**
     * Kept fixed so serialized notifications stay readable after the class is rebuilt.
     */
    static final long serialVersionUID = 1L;

    /**
     * The subject is kept as resource bundle, message key and inserts, not as text, so that it can
     * be localized; EmailTemplateNotificationRequest.send sets all three.
     */
    private String subjectResource;
    private String subjectMessageKey;
    private Object[] subjectInserts;
    private Object templateProcessor;
    private Object template;

    /**
     * EmailTemplateNotificationRequest.send builds this only from a WTDistributionList and throws
     * for any other kind.
     */
    public TemplateEmailNotification(WTDistributionList distributionList) {
        super(distributionList);
    }

    public String getSubjectResource() {
        return subjectResource;
    }

    public void setSubjectResource(String subjectResource) {
        this.subjectResource = subjectResource;
    }

    public String getSubjectMessageKey() {
        return subjectMessageKey;
    }

    public void setSubjectMessageKey(String subjectMessageKey) {
        this.subjectMessageKey = subjectMessageKey;
    }

    public Object[] getSubjectInserts() {
        return subjectInserts;
    }

    public void setSubjectInserts(Object[] subjectInserts) {
        this.subjectInserts = subjectInserts;
    }

    /** The processor that fills the template with the notified object's data. */
    public Object getTemplateProcessor() {
        return templateProcessor;
    }

    public void setTemplateProcessor(Object templateProcessor) {
        this.templateProcessor = templateProcessor;
    }

    /** The template the body is made from. */
    public Object getTemplate() {
        return template;
    }

    public void setTemplate(Object template) {
        this.template = template;
    }
}
