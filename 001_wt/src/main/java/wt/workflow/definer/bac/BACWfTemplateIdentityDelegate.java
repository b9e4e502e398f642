/*
 * Builds display identities for workflow process templates, either from an import element or from
 * a live template object, by formatting the WF_TEMPLATE_IDENTITY resource pattern with name,
 * container name and iteration ("-" when built from an element). The two string-producing methods
 * also store a secured variant in a shared cache keyed by the plain identity; when the session
 * lacks read access on the container, the variant replaces part or all of the identity with a
 * message from the wt.access.accessResource bundle. Container lookups run with access enforcement
 * switched off, and each try/finally restores the previous enforcement setting.
 */
package wt.workflow.definer.bac;

import com.ptc.windchill.bac.BACServerHelper;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.inf.container.ContainerPathException;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.bac.BACIdentityDelegate;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.workflow.definer.WfProcessTemplate;

/**
 * Identity Delegate specific to the respective object type of wt.workflow.definer.WfProcessTemplate
 */
public class BACWfTemplateIdentityDelegate implements BACIdentityDelegate {

    /**
     * Resource bundle class name holding the WF_TEMPLATE_IDENTITY pattern used by both
     * string-building methods.
     */
    private static final String RESOURCE = bacWfTemplateResource.class.getName();
    private static Logger logger = LogR.getLogger(BACWfTemplateIdentityDelegate.class.getName());

    /**
     *
     * Build the identity of the workflow process template from its import element.
     *
     * @param element import element of the process template
     * @return identity string of process template object.
     */
    public String getIdentityFromElement(IxbElement element) throws WTException {

        //Get Master Element from WfProcessTemplate
        IxbElement wfProcessTemplateMasterElement = element.getElement("WfProcessTemplateMaster");
        // An element without a WfProcessTemplateMaster child yields null instead of an identity.
        if (wfProcessTemplateMasterElement != null) {

            //Get template name
            final String objName = wfProcessTemplateMasterElement.getValue("name");
            //Get containerPath name
            final String containerPath = wfProcessTemplateMasterElement.getValue("objectContainerPath");
            Object identityOfProcessTemplate = null;

            //setting AccessEnforcement

            boolean prevSecurityEnabled = SessionServerHelper.manager.setAccessEnforced(false);
            final Object secureContainerNameArray = null;
            WTContainer container = null;
            String containerName;
            // Enforcement was switched off just before this block, so the container can be
            // resolved whatever the caller's rights; the finally restores the caller's setting
            // even when the lookup throws.
            try {
                //getting from cache
                container = BACServerHelper.getContainerFromCache(containerPath);
                // On a cache miss the path is resolved and the container cached for later calls.
                // If the path does not resolve, container stays null and the name is the text
                // after the last "="; for example "/wt.inf.container.OrgContainer=Acme" gives
                // "Acme". With no "=", lastIndexOf returns -1 and the whole path is used.
                if (container == null) {

                    try {
                        container = WTContainerHelper.service.getByPath(containerPath).getReferencedContainer();
                        containerName = container.getName();
                        //setting container object in map
                        BACServerHelper.putContainerInCache(containerPath, container);
                    } catch (ContainerPathException ex) {
                        containerName = containerPath.substring(containerPath.lastIndexOf("=") + 1);
                        logger.error("container does not exist :" + containerPath);
                    }

                } else {
                    containerName = container.getName();
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(prevSecurityEnabled);
            }

            // The secured name only differs from the real one when the container was resolved and
            // read access is denied; an unresolved container (null) skips the check and keeps the
            // path-derived name.
            String securedContainerName = containerName;

            //perform read access check on the container
            prevSecurityEnabled = SessionServerHelper.manager.setAccessEnforced(true);
            // Enforcement is forced on so hasAccess evaluates the session user's real permissions,
            // then the earlier setting is restored.
            try {
                if (container != null && !AccessControlHelper.manager.hasAccess(container, AccessPermission.READ)) {
                    logger.debug("do not have read access on container : " + containerName);
                    securedContainerName =
                            ResourceBundle.getBundle("wt.access.accessResource", SessionHelper.manager.getServerLocale()).getString("18");
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(prevSecurityEnabled);
            }

            //Get identity as string value
            identityOfProcessTemplate =
                    new WTMessage(RESOURCE, "WF_TEMPLATE_IDENTITY", new Object[] { objName, containerName, "-" }).getLocalizedMessage(SessionHelper.manager.getServerLocale());

            // Same pattern as the plain identity, but with the possibly replaced container name,
            // so only the container part of the text can differ.
            String securedProcessTemplate =
                    new WTMessage(RESOURCE, "WF_TEMPLATE_IDENTITY", new Object[] { objName, securedContainerName, "-" }).getLocalizedMessage(SessionHelper.manager.getServerLocale());

            //updating identity map with secured identity

            BACIXBHelper.putSecuredIdentityInCache((String) identityOfProcessTemplate, securedProcessTemplate);

            if (logger.isDebugEnabled()) {
                logger.debug("Identity of ProcessTemplate " + objName + " is " + identityOfProcessTemplate);
            }
            // The caller always receives the unsecured identity; the secured text is reachable
            // only through the cache entry stored above.
            return ((String) identityOfProcessTemplate);
        }
        return null;
    }

    /**
     *
     * Return the identity of Process Template under specific object names and iteration value
     *
     * @param anObj in this case instance of ProcessTemplate
     * @return identity string
     *
     */

    @Override
    public String getIdentityFromObject(Object anObj) throws WTException {
        // Any object that is not a WfProcessTemplate yields null.
        if (anObj instanceof WfProcessTemplate) {
            final WfProcessTemplate wfProcessTemplte = (WfProcessTemplate) anObj;
            final WTContainer container;
            //disable access enforcement to read the container
            boolean prevSecurityEnabled = SessionServerHelper.manager.setAccessEnforced(false);
            // Reading the container needs enforcement off; the finally restores the previous
            // setting even if getContainer fails.
            try {

                container = wfProcessTemplte.getContainer();
            } finally {
                SessionServerHelper.manager.setAccessEnforced(prevSecurityEnabled);
            }

            final String containerName = container.getName();

            final String identityOfProcessTemplate =
                    new WTMessage(RESOURCE, "WF_TEMPLATE_IDENTITY", new Object[] { wfProcessTemplte.getName(), containerName, wfProcessTemplte.getIterationIdentifier().getValue() })
                            .getLocalizedMessage(SessionHelper.manager.getServerLocale());

            //perform read access check on the container
            String securedIdentityOfProcessTemplate = identityOfProcessTemplate;
            // Unlike the element-based path, a denied read replaces the whole identity, not just
            // the container name. This check runs under the caller's own enforcement setting,
            // which has already been restored above.
            if (!AccessControlHelper.manager.hasAccess(container, AccessPermission.READ)) {
                logger.debug("No access on container. returning secured info for object identity.");
                securedIdentityOfProcessTemplate = ResourceBundle.getBundle("wt.access.accessResource", SessionHelper.manager.getServerLocale()).getString("18");
            }

            BACIXBHelper.putSecuredIdentityInCache(identityOfProcessTemplate, securedIdentityOfProcessTemplate);

            if (logger.isDebugEnabled()) {
                logger.debug("Identity of process template " + wfProcessTemplte.getName() + " is " + identityOfProcessTemplate);
            }
            return (identityOfProcessTemplate);
        }
        return (null);
    }

    /**
     * return Wf Process Template identity as a WTMessage
     **/
    @Override
    public WTMessage getIdentityMessageFromObject(Object obj) throws WTException {
        if (obj instanceof WfProcessTemplate) {
            final WfProcessTemplate wfProcessTemplte = (WfProcessTemplate) obj;
            // Builds the message lazily as a WTMessage without caching or any access check. The
            // container name comes from the container reference, and enforcement is not switched
            // off here.
            final WTMessage identityOfProcessTemplate = new WTMessage(bacWfTemplateResource.class.getName(), "WF_TEMPLATE_IDENTITY",
                    new Object[] { wfProcessTemplte.getName(), wfProcessTemplte.getContainerReference().getName(), wfProcessTemplte.getIterationIdentifier().getValue() });
            return (identityOfProcessTemplate);
        }
        return (null);
    }

}
