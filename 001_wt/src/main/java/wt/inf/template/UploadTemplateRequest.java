package wt.inf.template;

import wt.util.WTException;

/**
 * A request to give a container template its business XML (the description of what the template
 * makes).
 */
public interface UploadTemplateRequest {

    /** The business XML. */
    String getContents() throws WTException;
}
