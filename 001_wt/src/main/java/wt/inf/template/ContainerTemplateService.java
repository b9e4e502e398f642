package wt.inf.template;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * The container template service: makes containers from templates and copies containers.
 */
public interface ContainerTemplateService {

    /**
     * Makes a new container as a copy of the old one, with the instance attributes given and the
     * parts of the worklist; returns the new container.
     */
    WTContainerRef copyContainer(WTContainerRef oldContainer, ContainerCopyInstanceAttributes containerInstance,
            ContainerCopyWorklist worklist, String extensionVariant) throws WTException;
}
