package wt.templateutil.processor;

import wt.util.WTException;

/**
 * Names the HTML template (relative to the code base, without locale and ".html") that answers
 * a request, from the request's state.
 */
public interface TemplateNameProcessor {

    /**
     * The state may be null when the factory has none set.
     */
    String getTemplateName(HTTPState state) throws WTException;
}
