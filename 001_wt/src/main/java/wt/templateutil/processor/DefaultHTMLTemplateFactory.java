/*
 * Builds the template name first and then opens the template in the language preferences that the
 * base class holds. A name processor, when one is set, takes precedence over the context action.
 */
package wt.templateutil.processor;

import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.util.WTException;

/**
 * Finds the template of a request by its name processor, if one is set, else by the context
 * action: "templates/&lt;action&gt;".
 */
public class DefaultHTMLTemplateFactory extends AbstractHTMLTemplateFactory {

    private static final long serialVersionUID = 1L;

    private TemplateNameProcessor nameProcessor;

    public DefaultHTMLTemplateFactory() throws UnableToLoadServiceProperties {
    }

    public TemplateNameProcessor getNameProcessor() {
        return nameProcessor;
    }

    public void setNameProcessor(TemplateNameProcessor nameProcessor) {
        this.nameProcessor = nameProcessor;
    }

    public HTMLTemplate getHTMLTemplate() throws WTException {
        String name;
        if (nameProcessor != null) {
            // The processor receives the state as it is, which may be null.
            name = nameProcessor.getTemplateName(getState());
        } else {
            String action = (getState() == null) ? null : getState().getContextAction();
            // Without a name processor, both a missing state and a null action end here, so no
            // template is opened under a null name.
            if (action == null) {
                throw new WTException("No context action to find the template of");
            }
            name = TemplateName.getWindchill(action);
        }
        HTMLTemplate template = new HTMLTemplate(name);
        // Unless setLanguagePreferences has been called with a request, this is the empty vector
        // that the base class starts with.
        template.init(getLanguagePreferences());
        return template;
    }
}
