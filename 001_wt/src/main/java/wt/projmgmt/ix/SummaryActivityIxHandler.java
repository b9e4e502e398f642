/*
 * Exports a SummaryActivity as a Summary XML element and rebuilds one from it on import. Export
 * writes the local id, plan local id, owner, subscriptions, activity info, duration and project
 * variables, without changing access enforcement. Import happens in two calls: createObject makes
 * an unsaved activity tied to its plan, then storeObject creates the template and saves it in one
 * transaction before it records id mappings in the importer's shared context and imports the
 * remaining attributes.
 */
package wt.projmgmt.ix;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.projmgmt.execution.SummaryActivity;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Registers this handler for SummaryActivity, with Summary as the root tag that createObject also
 * checks.
 */
@ExportableType(handlerType="Class", className=wt.projmgmt.execution.SummaryActivity.class,
        generateCode = false, superClass= wt.projmgmt.ix.ExecObjIxHandler.class,
        rootTag = "Summary"
)
public class SummaryActivityIxHandler extends _SummaryActivityIxHandler
{
    private static final String RESOURCE = "wt.projmgmt.ix.ProjMgmtIxResource";

    /**
     * Read once from wt.projmgmt.ix.verbose, defaulting to false; a load failure stops the class
     * from initializing.
     */
    private static final boolean VERBOSE;

    static
    {
        try
        {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.ix.verbose", false);
        }
        catch (Throwable e)
        {
            System.err.println("Error initializing " + SummaryActivityIxHandler.class.getName());
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }

    public void exportObject(java.lang.Object obj, Exporter exporter) throws wt.util.WTException
    {
        // Any Exception, including a ClassCastException for a non-SummaryActivity, is logged and
        // rethrown as a WTException; no document is stored.
        try
        {
            SummaryActivity summary = (SummaryActivity) obj;

            IxbDocument document = IxbHelper.newIxbDocument();

            IxbElement rootElement = document.createRootElement("Summary");

            // Level 0 marks this activity as the top of the exported structure for the
            // node-attribute export.
            exportSummaryActivity(summary, rootElement, exporter, 0);

            exporter.storeDocument(document);
        }
        catch (Exception e)
        {
            LogHelper.devExc(e, "exportObject: could not export object = <" + obj + ">");
            throw (e instanceof WTException) ? (WTException) e : new WTException(e);
        }
    }

    public void exportSummaryActivity(SummaryActivity summary, IxbElement elt, Exporter exporter, int level) throws WTException
    {
        if (VERBOSE)
        {
            System.out.println("=> exportSummaryActivity: " + summary.getName() + ", id = " + getOid(summary));
        }

        ExpImpForLocalIdAttr eafla = new ExpImpForLocalIdAttr();
        eafla.exportAttribute(summary, elt, exporter);

        // The plan's local id is nested under projectPlanId so that it stays apart from the
        // activity's own local id written just above.
        IxbElement projectPlanIdElt = elt.addElement("projectPlanId");
        eafla.exportAttribute(summary.getPlan(), projectPlanIdElt, exporter);

        ProjMgmtIxUtils.exportOwner(summary, elt, exporter);
        ProjMgmtIxUtils.exportSubscriptions(summary, elt, exporter);
        ProjMgmtIxUtils.exportProjectNodeAttributes(summary, elt.addElement("activityInfo"), exporter, level);
        ProjMgmtIxUtils.exportDuration(summary, elt, exporter);
        ProjMgmtIxUtils.exportProjectVariables(summary, elt, exporter);

        if (VERBOSE)
        {
            System.out.println("   exportSummaryActivity - OUT");
        }
    }

    @Override
    public java.lang.Object createObject(IxbElement element, Importer importer) throws wt.util.WTException
    {
        if (VERBOSE)
        {
            System.out.println("=> SummaryActivity.createObject");
        }
        ProjMgmtIxUtils.checkTag(element, "Summary");

        // The activity is bound at creation to the plan resolved from the element and is not
        // persisted here.
        SummaryActivity summ = SummaryActivity.newSummaryActivity(ProjMgmtIxUtils.getProjectPlan(element, importer));
        summ = (SummaryActivity) ProjMgmtIxUtils.setOwner(summ, element, importer);
        summ = (SummaryActivity)ProjMgmtIxUtils.importProjectNodeAttributes(summ, element.getElement("activityInfo"), importer);

        if (VERBOSE)
        {
            System.out.println("   createObject: " + summ.getName() + ", state = " + summ.getExecutionState());
        }
        return summ;
    }

    public java.lang.Object storeObject(java.lang.Object obj, IxbElement element, Importer importer) throws wt.util.WTException
    {
        if (VERBOSE)
        {
            System.out.println("=> SummaryActivityIXHandler.storeObject");
        }

        SummaryActivity summary = (SummaryActivity) obj;

        Transaction tr = new Transaction();
        try
        {
            tr.start();

            // Template creation and the save share one transaction; clearing tr after commit
            // limits the rollback in finally to failures.
            ProjDefinerServerHelper.service.createSummaryActivityTemplate(summary.getPlan(), summary);
            summary = (SummaryActivity) PersistenceHelper.manager.save(summary);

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

        // The old-to-new id mapping, the plan-and-id key in generalContext and the
        // oldProjectNodeList entry are recorded only when ObjectID has a localId.
        IxbElement objectId = element.getElement("ObjectID").getElement("localId");
        if (objectId != null)
        {
            NMHandler impHandler = (NMHandler)importer.getApplicationImportHandler();
            impHandler.setObjectIdentifier(objectId.getValue(), getOid(summary).toString());

            // The key is the plan oid string, a colon and the activity's id; an id of 12 gives the
            // plan oid followed by ":12".
            importer.generalContext.put(getOid(summary.getPlan()) + ":" + Integer.toString(summary.getId()), getOid(summary));

            //If a list of old project nodes is being collected, add the node to it
            List oldProjectNodeList = (List) importer.generalContext.get("oldProjectNodeList");
            if (oldProjectNodeList != null)
            {
                oldProjectNodeList.add(objectId.getValue());
            }
        }

        // Variables and duration are applied to the saved activity; the returned object replaces
        // the local reference.
        summary = (SummaryActivity)ProjMgmtIxUtils.importProjectVariables(summary, element, importer);
        // Import duration information.
        ProjMgmtIxUtils.importDuration(summary, element, importer);

        IxbElement subscriptionPolicyElt = element.getElement("subscriptionPolicy");
        if (subscriptionPolicyElt != null)
        {
            // A second save happens only when a subscriptionPolicy element is present.
            summary = (SummaryActivity)ProjMgmtIxUtils.importSubscriptions(summary, subscriptionPolicyElt, importer);
            summary = (SummaryActivity)PersistenceHelper.manager.save(summary);
        }

        // Contribute to summary for save as copy
        if (ProjMgmtHelper.service.isSaveAsNewProject())
        {
            ProjMgmtIxUtils.contributeToCopySummaryEvent(objectId, summary);
        }

        if (VERBOSE)
        {
            System.out.println("   storeObject: " + summary.getName() + ", id = " + getOid(summary));
        }

        return summary;
    }
}
