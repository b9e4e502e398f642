package wt.workflow.collaboration;

import java.io.Serializable;

import wt.fc.PersistenceHelper;
import wt.services.StandardManager;
import wt.services.ac.DefaultServices;
import wt.util.WTException;

/**
 * The collaboration service: saves the templates of collaboration containers and fills a
 * container with the structure of its template, through the template handler delegate
 * registered for the template's class (service.properties).
 */
public class StandardCollaborationService extends StandardManager implements CollaborationService, Serializable {

    private static final String CLASSNAME = StandardCollaborationService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Instances are made through this factory so that initialize runs before the service is used.
     */
    public static StandardCollaborationService newStandardCollaborationService() throws WTException {
        StandardCollaborationService instance = new StandardCollaborationService();
        instance.initialize();
        return instance;
    }

    public CollaborationTemplate saveTemplate(CollaborationTemplate template) throws WTException {
        // Returns the object the persistence manager answers, not the argument.
        return (CollaborationTemplate) PersistenceHelper.manager.save(template);
    }

    public CollaborationContainer populateContainer(CollaborationContainer container, CollaborationTemplate template) throws WTException {
        // The delegate is looked up on every call, by the template's class; the container's kind
        // plays no part in the choice.
        CollabTemplateHandlerDelegate delegate = (CollabTemplateHandlerDelegate) DefaultServices.getService(template, CollabTemplateHandlerDelegate.class, null);
        return delegate.populateContainer(container, template);
    }
}
