/*
 * Holds what a notification template is processed for: the context object, action, class name and
 * subject. BasicNotificationTemplateProcessor writes it whole with writeObject and uses a fresh
 * empty state when it reads null back.
 */
package wt.notify.templateProcessor;

import java.io.Serializable;

import wt.util.WTMessage;

/**
 * What a notification template is processed for: the context object, action and class, and the
 * subject the template sets.
 */
public class TemplateProcessorState implements Serializable {

    static final long serialVersionUID = 1;

    /**
     * Written by Java serialization with the rest of the state, so the object put here must itself
     * be serializable when the processor is externalized.
     */
    private Object contextObj;
    private String contextAction;
    private String contextClassName;
    private WTMessage subject;

    public Object getContextObj() {
        return contextObj;
    }

    public void setContextObj(Object contextObj) {
        this.contextObj = contextObj;
    }

    public String getContextAction() {
        return contextAction;
    }

    public void setContextAction(String contextAction) {
        this.contextAction = contextAction;
    }

    public String getContextClassName() {
        return contextClassName;
    }

    public void setContextClassName(String contextClassName) {
        this.contextClassName = contextClassName;
    }

    public WTMessage getSubject() {
        return subject;
    }

    /**
     * BasicNotificationTemplateProcessor.setSubject stores here the template's text wrapped in the
     * SUBJECT_TEXT message.
     */
    public void setSubject(WTMessage subject) {
        this.subject = subject;
    }
}
