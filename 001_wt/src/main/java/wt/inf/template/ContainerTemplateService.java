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

    /** Stores the template in the container, and returns it as stored. */
    wt.inf.container.WTContainerTemplate createContainerTemplate(WTContainerRef container, wt.inf.container.WTContainerTemplate template)
            throws WTException;

    /** Gives the template the business XML of the request (a new iteration of it), and returns it as stored. */
    wt.inf.container.WTContainerTemplate addBusinessXML(wt.inf.container.WTContainerTemplateRef template,
            wt.inf.template.upload.UploadBusinessXMLFromXMLFileRequest request) throws WTException;

    /** The masters of the enabled templates for containers of the class, offered in the container. */
    wt.fc.QueryResult getEnabledTemplateMasters(WTContainerRef container, Class containerClass) throws WTException;

    /** The latest template of the master. */
    wt.inf.container.WTContainerTemplate getContainerTemplate(WTContainerTemplateMaster master) throws WTException;

    /**
     * The latest template of the name for containers of the class and of the locale, held in the
     * container (or, when inherited is true, in one of its parents); null if there is none.
     */
    wt.inf.container.WTContainerTemplate getContainerTemplate(WTContainerRef container, String name, String containerClassName,
            boolean inherited, String locale) throws WTException;

    /** The reference to the template. */
    wt.inf.container.WTContainerTemplateRef getContainerTemplateRef(wt.inf.container.WTContainerTemplate template) throws WTException;

    /** The request to give a template the business XML of the file. */
    UploadTemplateRequest getUploadRequest(java.io.File file) throws WTException;

    /** Stores the template in the container with the business XML of the request (or, when update is true and one of its name exists, a new iteration of that one); returns it as stored. */
    wt.inf.container.WTContainerTemplate createContainerTemplate(WTContainerRef container, wt.inf.container.WTContainerTemplate template,
            UploadTemplateRequest request, boolean update) throws WTException;

    /** Replaces the business XML of the template by that of the request (a new iteration of it); returns it as stored. */
    wt.inf.container.WTContainerTemplate replaceBusinessXML(wt.inf.container.WTContainerTemplateRef template, UploadTemplateRequest request)
            throws WTException;

    /** Makes the rule of the context descriptor the default values rule of the template; returns it as stored. */
    wt.inf.container.WTContainerTemplate assignDefaultValuesSpec(wt.inf.container.WTContainerTemplateRef template, String contextDescriptor)
            throws WTException;
}
