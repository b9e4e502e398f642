package wt.inf.template;

import wt.services.ServiceFactory;

/**
 * Entry point to the container template service.
 */
public class ContainerTemplateHelper {

    /**
     * Looked up once when the class loads; every caller shares this instance.
     */
    public static final ContainerTemplateService service = ServiceFactory.getService(ContainerTemplateService.class);
}
