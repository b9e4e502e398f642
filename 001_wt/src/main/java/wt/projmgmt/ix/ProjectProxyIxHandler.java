/*
 * Turns a ProjectProxy (sub-project node) into a SubProject XML element and rebuilds one from such
 * an element. Export writes the local id, the plan's local id, owner, subscriptions, activity
 * info, a projectRef to the performing plan, duration and project variables, with access checks
 * off. Import runs in two calls: createObject builds an unsaved proxy from the plan, owner and
 * node attributes, then storeObject links the performer, persists it as a template inside a
 * transaction and applies the remaining attributes. storeObject records old-to-new id mappings in
 * the importer's shared generalContext and NMHandler for later handlers.
 */
package wt.projmgmt.ix;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * <p>{@code ProjectProxyIxHandler} handles <tt>ProjectProxy</tt> import/export
 */
@ExportableType(handlerType="Class", className=wt.projmgmt.execution.ProjectProxy.class,
        generateCode = false, superClass= wt.projmgmt.ix.ExecObjIxHandler.class,
        rootTag = "SubProject"
)
public class ProjectProxyIxHandler extends _ProjectProxyIxHandler
{

    private static final String RESOURCE = "wt.projmgmt.ix.ProjMgmtIxResource";

    /**
     * Set once in the static block from the local property wt.projmgmt.ix.verbose, defaulting to
     * false; it gates every console trace line.
     */
    private static final boolean VERBOSE;

    static
    {
        // Any failure reading local properties becomes ExceptionInInitializerError, so the class
        // cannot load and no handler instance can be created.
        try
        {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.ix.verbose", false);
        }
        catch (Throwable e)
        {
            System.err.println("Error initializing " + ProjectProxyIxHandler.class.getName());
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }


    /**
     * Exports given {@code Object} as {@code <SubProject>} XML element.
     *
     * @param obj      {@code Object} to export
     * @param exporter {@code Exporter} to use
     */
    public void exportObject(Object obj, Exporter exporter) throws wt.util.WTException
    {

        // Any Exception, including a ClassCastException for a non-ProjectProxy, is logged through
        // LogHelper.devExc and is not rethrown; the document is stored only if every step
        // succeeds.
        try
        {
            wt.projmgmt.execution.ProjectProxy subProject = (wt.projmgmt.execution.ProjectProxy) obj;

            IxbDocument document = wt.ixb.publicforapps.IxbHelper.newIxbDocument();

            IxbElement rootElement = document.createRootElement("SubProject");

            // Level 0 marks this proxy as the top of the exported structure; the level is passed
            // on to the node-attribute export.
            exportProjectProxy(subProject, rootElement, exporter, 0);

            exporter.storeDocument(document);
        }
        catch (Exception e)
        {
            LogHelper.devExc(e, "exportObject: could not export object = <" + obj + ">");
        }
    }


    /**
     * Adds {@code <SubProject>} properties to provided {@code elt} element.
     *
     * @param subProject {@code ProjectProxy} to export
     * @param elt        {@code IxbElement} to augment
     * @param exporter   {@code Exporter} to use
     * @param level      exporter level info (for inner structure)
     */
    public void exportProjectProxy(wt.projmgmt.execution.ProjectProxy subProject, IxbElement elt, Exporter exporter, int level) throws wt.util.WTException
    {

        if (VERBOSE)
        {
            System.out.println("=> exportProjectProxy: " + subProject.getName() + ", id = " + getOid(subProject));
        }

        // Access enforcement is switched off so that the owner, plan and performer can be read
        // even without the user's rights; the prior setting is kept in enf.
        boolean enf = wt.session.SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            ExpImpForLocalIdAttr eafla = new ExpImpForLocalIdAttr();
            // The proxy's own local id goes directly on the SubProject element, while the plan's
            // local id is nested under projectPlanId so the two ids do not collide.
            eafla.exportAttribute(subProject, elt, exporter);

            IxbElement projectPlanIdElt = elt.addElement("projectPlanId");
            eafla.exportAttribute(subProject.getPlan(), projectPlanIdElt, exporter);

            ProjMgmtIxUtils.exportOwner(subProject, elt, exporter);
            ProjMgmtIxUtils.exportSubscriptions(subProject, elt, exporter);
            // Node attributes are written under their own activityInfo child, the same element
            // createObject later reads back.
            ProjMgmtIxUtils.exportProjectNodeAttributes(subProject, elt.addElement("activityInfo"), exporter, level);
            exportProjectRef(subProject, elt, exporter);
            ProjMgmtIxUtils.exportDuration(subProject, elt, exporter);
            ProjMgmtIxUtils.exportProjectVariables(subProject, elt, exporter);
        }
        finally
        {
            // Restored in finally so that an exception during export cannot leave the session with
            // access checks disabled.
            wt.session.SessionServerHelper.manager.setAccessEnforced(enf);
        }

        if (VERBOSE)
        {
            System.out.println("   exportProjectProxy - OUT");
        }
    }


    /**
     * Exports hierarchical reference for {@code ProjectProxy} object.
     *
     * @param subProject {@code ProjectProxy} object which reference to export
     * @param elt        {@code IxbElement} to augment
     * @param exporter   {@code Exporter} to use
     */
    public void exportProjectRef(wt.projmgmt.execution.ProjectProxy subProject, IxbElement elt, Exporter exporter) throws wt.util.WTException
    {

        // The performer is cast to ProjectPlan; when there is none, no projectRef element is
        // written and storeObject later leaves the performer unset.
        wt.projmgmt.execution.ProjectPlan performer = (wt.projmgmt.execution.ProjectPlan)subProject.getPerformer();
        if (performer != null)
        {
            IxbElement projectRefElement = elt.addElement("projectRef");
            ProjectIXUtils.exportReference(performer, projectRefElement, exporter);
        }
    }


    /**
     * Creates and returns {@code ProjectProxy} object (not stored) based on the XML structure.
     *
     * @param element  {@code IxElement}, which contains {@code <SubProject>} property tag.
     * @param importer {@code Importer} to use
     */
    @Override
    public Object createObject(IxbElement element, Importer importer) throws WTException
    {
        if (VERBOSE)
        {
            System.out.println("=> ProjectProxy.createObject");
        }
        // Rejects an element whose tag is not SubProject before anything is built.
        ProjMgmtIxUtils.checkTag(element, "SubProject");

        // The proxy is created already bound to the plan resolved from the element; it is not
        // persisted here.
        wt.projmgmt.execution.ProjectProxy pp = wt.projmgmt.execution.ProjectProxy.newProjectProxy(ProjMgmtIxUtils.getProjectPlan(element, importer));
        pp = (wt.projmgmt.execution.ProjectProxy) ProjMgmtIxUtils.setOwner(pp, element, importer);
        pp = (wt.projmgmt.execution.ProjectProxy)ProjMgmtIxUtils.importProjectNodeAttributes(pp, element.getElement("activityInfo"), importer);
        // Must run after node attributes so that a nested SubProject reference can replace the
        // plan set at creation.
        importProjectRef(pp, element, importer);

        if (VERBOSE)
        {
            System.out.println("   createObject: " + pp.getName() + ", state = " + pp.getExecutionState());
        }

        return pp;
    }


    /**
     * Retrieves sub-project reference and associates it with provided {@code ProjectProxy} object.
     */
    public void importProjectRef(wt.projmgmt.execution.ProjectProxy sElement, IxbElement element, Importer importer) throws WTException
    {
        // A missing nested SubProject child is not an error; the plan chosen at creation is kept.
        IxbElement subProject = element.getElement("SubProject");
        if (subProject == null)
        {
            return;
        }

        wt.projmgmt.execution.ProjectPlan plan = (wt.projmgmt.execution.ProjectPlan)ProjMgmtIxUtils.getObjFromObjectIDElement(subProject.getElement("ObjectReference").getElement("ObjectID"), importer);
        if (VERBOSE)
        {
            System.out.println("   project proxy plan: " + getOid(plan));
        }

        try
        {
            // A WTPropertyVetoException from setPlan is wrapped in WTException so callers handle
            // one checked exception type.
            sElement.setPlan(plan);
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }


    /**
     * Stores dependent {@code ProjectProxy} object in repository as Persistable.
     *
     * @param sElement {@code Object} which represent form of the XML element.
     *                 This object should be already created by {@code createObject} method.
     * @param element  {@code IxElement}, which contains property tags.
     * @param importer {@code Importer} to use
     * @return stored {@code ProjectProxy} object
     */
    public Object storeObject(Object sElement, IxbElement element, Importer importer) throws WTException
    {
        if (VERBOSE)
        {
            System.out.println("=> ProjectProxy.storeObject");
        }

        wt.workflow.engine.WfContainerReference subProjectRef = null;
        // Only a projectRef that carries a localId leads to a performer link; otherwise
        // subProjectRef stays null.
        IxbElement projectRef = element.getElement("projectRef");
        if (projectRef != null)
        {
            IxbElement localId = projectRef.getElement("ObjectReference").getElement("localId");
            if (localId != null)
            {
                // Access checks are off while the referenced container is resolved, and the
                // finally block restores the previous setting.
                boolean enforce = wt.session.SessionServerHelper.manager.setAccessEnforced(false);
                try
                {
                    wt.fc.ObjectIdentifier oi = wt.fc.ObjectIdentifier.newObjectIdentifier(localId.getValue());
                    subProjectRef = wt.workflow.engine.WfContainerReference.newWfContainerReference(oi);

                    // A referenced sub-project that is marked for deletion is treated as absent
                    // rather than linked.
                    if (wt.fc.delete.DeleteHelper.isMarkedForDelete(subProjectRef.getObject()))
                    {
                        subProjectRef = null;
                    }
                }
                catch (WTRuntimeException wtre)
                {
                    // Only these two causes are tolerated; each is logged to standard output and
                    // the import continues without a performer.
                    if (wtre.getCause() instanceof wt.access.NotAuthorizedException || wtre.getCause() instanceof wt.fc.ObjectNoLongerExistsException)
                    {
                        // Sub-project is not accessible or no longer exists: import without it.
                        subProjectRef = null;
                        System.out.println("=> ProjectProxy.storeObject " + wtre);
                    }
                    else
                    {
                        throw wtre;
                    }
                }
                finally
                {
                    wt.session.SessionServerHelper.manager.setAccessEnforced(enforce);
                }
            }
        }

        if (VERBOSE)
        {
            System.out.println("   sub project = " + (subProjectRef == null ? null : subProjectRef.getKey()));
        }

        wt.projmgmt.execution.ProjectProxy subProject = (wt.projmgmt.execution.ProjectProxy) sElement;
        // The performer is attached before the template is created, so it is part of the stored
        // object.
        if (subProject != null && subProjectRef != null)
        {
            subProject.setPerformerRef(subProjectRef);
        }

        wt.pom.Transaction tr = new wt.pom.Transaction();
        try
        {
            // Committing sets tr to null, so the finally block rolls back only when
            // createProjectProxyTemplate or commit threw.
            tr.start();
            ProjDefinerServerHelper.service.createProjectProxyTemplate(subProject.getPlan(), subProject);
            tr.commit();
            tr = null;
        }
        finally
        {
            if (tr != null)
            {
                tr.rollback();
            }
        }

        // Without an ObjectID localId, no old-to-new id mapping is recorded and the node is not
        // added to oldProjectNodeList.
        IxbElement objectId = element.getElement("ObjectID").getElement("localId");
        if (objectId != null)
        {
            NMHandler impHandler = (NMHandler)importer.getApplicationImportHandler();
            // Maps the id from the XML to the new object's oid so later handlers can resolve
            // references that use the old id.
            impHandler.setObjectIdentifier(objectId.getValue(), getOid(subProject).toString());

            // The key is the plan oid string, a colon and the node id; for a node id of 7 it is
            // the plan oid followed by ":7", with the new oid as the value.
            importer.generalContext.put(getOid(subProject.getPlan()) + ":" + Integer.toString(subProject.getId()), getOid(subProject));

            //If a list of old project nodes is being collected, add the node to it
            List oldProjectNodeList = (List) importer.generalContext.get("oldProjectNodeList");
            if (oldProjectNodeList != null)
            {
                oldProjectNodeList.add(objectId.getValue());
            }
        }

        // Import duration information.
        ProjMgmtIxUtils.importDuration(subProject, element, importer);

        // Project variables are imported after storing because they attach to the persisted proxy;
        // the returned object replaces the local one.
        subProject = (wt.projmgmt.execution.ProjectProxy)ProjMgmtIxUtils.importProjectVariables(subProject, element, importer);

        IxbElement subscriptionPolicyElt = element.getElement("subscriptionPolicy");
        // The proxy is saved again only when subscriptions were imported; otherwise no extra save
        // occurs.
        if (subscriptionPolicyElt != null)
        {
            subProject = (wt.projmgmt.execution.ProjectProxy)ProjMgmtIxUtils.importSubscriptions(subProject, subscriptionPolicyElt, importer);
            subProject = (wt.projmgmt.execution.ProjectProxy)PersistenceHelper.manager.save(subProject);
        }
        
        // Only a save-as-new-project run adds this node to the copy summary event, passing the
        // ObjectID localId element as read above.
        if(ProjMgmtHelper.service.isSaveAsNewProject())
        {
        	ProjMgmtIxUtils.contributeToCopySummaryEvent(objectId, subProject);
        }

        if (VERBOSE)
        {
            System.out.println("   storeObject - OUT: " + subProject.getName() + ", id = " + getOid(subProject));
        }
        return subProject;
    }

}
