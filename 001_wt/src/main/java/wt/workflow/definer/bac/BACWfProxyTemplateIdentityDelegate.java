/*
 * Builds the display identity of a workflow template from the parentWorkflowTemplateInfo element
 * of an import element. The container is resolved by path, first from the BAC cache and then from
 * the container service with access checks off, filling the cache on a miss. A second,
 * access-enforced check decides whether the container name may be shown. Both a full identity and
 * a secured identity are produced; the secured one is cached against the full one, and the full
 * one is returned.
 */
package wt.workflow.definer.bac;

import com.ptc.windchill.bac.BACServerHelper;
import com.ptc.windchill.bac.delegates.BACIdentityDelegateImpl;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.inf.container.ContainerPathException;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.ixb.bac.BACIXBHelper;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;

public class BACWfProxyTemplateIdentityDelegate extends BACIdentityDelegateImpl {

    private static final String RESOURCE = bacWfTemplateResource.class.getName();

    private static Logger logger = LogR.getLogger(BACWfTemplateIdentityDelegate.class.getName());

    @Override
    public String getIdentityFromElement(IxbElement elm) throws WTException {
        // Elements without parentWorkflowTemplateInfo fall through and yield null.
        IxbElement workflowInfo = elm.getElement("parentWorkflowTemplateInfo");
        if (workflowInfo != null) {
            String name = workflowInfo.getValue("name");
            String containerPath = workflowInfo.getValue("objectContainerPath");
            String containerName = null;

            // Get container name from container cache using the container path as key
            WTContainer container = null;
            // Access enforcement is turned off so the container can be resolved even when the user
            // cannot read it; the previous setting is kept and restored in the finally block.
            boolean	currentSecurityContext = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                container = BACServerHelper.getContainerFromCache(containerPath);
                // On a cache miss, the container is fetched by path and stored in the cache, so
                // later identities with the same path skip the lookup.
                if (container == null) {//Cache is empty. Retrieve from the server
                    try {
                        container = WTContainerHelper.service.getByPath(containerPath).getReferencedContainer();
                        containerName = container.getName();
                        BACServerHelper.putContainerInCache(containerPath, container);
                    } catch (ContainerPathException cpe) {
                        // When the path does not resolve, the name falls back to the text after
                        // the last '='. For example, "/a=Org/b=Docs" gives "Docs", and a path with
                        // no '=' gives the whole path, because -1 + 1 is 0. The container stays
                        // null, so the access check below is skipped.
                        containerName = containerPath.substring(containerPath.lastIndexOf("=") + 1);
                        logger.error("container does not exist :" + containerPath);
                    }                
                } else {
                	containerName = container.getName();
                }
            } finally {
            	SessionServerHelper.manager.setAccessEnforced(currentSecurityContext);
            }
            String securedContainerName = containerName;
            // Enforcement is forced on so that hasAccess answers for the session user, and the
            // earlier setting is restored afterwards.
            currentSecurityContext = SessionServerHelper.manager.setAccessEnforced(true);
            try {
            	if(container!=null && !AccessControlHelper.manager.hasAccess(container, AccessPermission.READ) )
    			{
                    logger.debug("do not have read access on container : "+containerName);
                    ResourceBundle bundle = ResourceBundle.getBundle("wt.access.accessResource", SessionHelper.manager.getServerLocale());
        			// Without read access, only the secured name is replaced, by a localized
        			// string from the access resource bundle; the plain identity still uses the
        			// real container name.
        			securedContainerName = bundle.getString("18");
    			}
            }finally {
            	SessionServerHelper.manager.setAccessEnforced(currentSecurityContext);
            }
            // Import data carries no iteration, so a dash takes the version slot of the message.
            String version = "-";
            String identity = (new WTMessage(RESOURCE, "WF_TEMPLATE_IDENTITY", new Object[]{name, containerName, version})).getLocalizedMessage(SessionHelper.manager.getServerLocale());
            String securedIdentity = (new WTMessage(RESOURCE, "WF_TEMPLATE_IDENTITY", new Object[]{
                name,
                securedContainerName,
                version})).getLocalizedMessage(SessionHelper.manager.getServerLocale());
            // The secured identity is cached under the full identity, so callers holding the full
            // identity can look up the version that is safe to show.
            BACIXBHelper.putSecuredIdentityInCache(identity, securedIdentity);
            
            if (logger.isDebugEnabled())   logger.debug("Identity of ProcessTemplate " + name + " is " + identity);
            return identity;
        }
        return null;
    }
}
