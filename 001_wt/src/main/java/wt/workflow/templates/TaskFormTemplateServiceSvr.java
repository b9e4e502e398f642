package wt.workflow.templates;

import java.io.InputStream;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * The server-side part of the task form template service: reads the content of templates.
 */
public interface TaskFormTemplateServiceSvr {

    /**
     * Returns the content of the referenced template, in the encoding.
     */
    public InputStream getTemplateContentInputStream(TaskFormTemplateRef templateRef, String encoding) throws WTException;

    /**
     * Returns the content of the enabled template for the task type, form type and business
     * object class in the container, in the encoding.
     */
    public InputStream getTemplateContentInputStream(String taskType, WTContainerRef containerRef, String typeFormat, String pboClass, String encoding)
            throws WTException;
}
