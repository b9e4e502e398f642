/*
 * Walks a product structure and writes a log line for each part, EPM document and link that the
 * export handler accepts, so the handler decides what is exported and this visitor only calls it
 * and prints. The navigator calls visit once per child with the link that led to it; WTPart
 * children go through exportWTPartStuff and EPMDocument children through exportEPMDocStuff. A part
 * also pulls in its describing documents and, once EPM documents have been exported, its build
 * rules. Any other child type, including a master, logs an error message and then aborts the
 * traversal with a WTException.
 */
package wt.replication.export;

import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildRule;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.fc.Link;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.part.WTPart;
import wt.part.WTPartDescribeLink;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.replication.unit.RepLogServiceHelper;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.visitor.VisitorAdapter;

/**
 * Visitor for exporting WTUnit, implemented for common product structure
 */
public class ExportUnitVisitor extends VisitorAdapter
{
    private final static String RESOURCE = "wt.replication.export.exportResource";
    private final static String CLASSNAME = ExportUnitVisitor.class.getName();

    /**
     * Set once by the constructor; every export decision and exported-state query goes through
     * this handler.
     */
    private ExportHandler theExportHandler = null;

    @Override
    public boolean visit(Persistable thePersistable, Link theLink, Persistable theChild, int theInteger, boolean isFieldProcessed) throws WTException {

        // The child's type picks the branch, and the link is cast to match it, so a WTPart reached
        // through anything other than a WTPartUsageLink or a null link fails with a
        // ClassCastException.
        if(theChild instanceof WTPart) {
            exportWTPartStuff((WTPart)theChild, (WTPartUsageLink) theLink, theInteger);
        }  else if (theChild instanceof EPMDocument) {
            exportEPMDocStuff((EPMDocument)theChild, theLink );
        } else if (theChild instanceof WTPartMaster || theChild instanceof EPMDocumentMaster ) {
            RepLogServiceHelper.writeLogMessage(RESOURCE, "2", null);
            throw new WTException(RESOURCE, "2", null);
        } else   {
            RepLogServiceHelper.writeLogMessage(RESOURCE, "1", null);
            throw new WTException(RESOURCE, "1", null);
        }
        // Returns the negation of the flag it was given, so a child whose field was already
        // processed reports false and an unprocessed one reports true.
        return !isFieldProcessed;
    }


    public ExportUnitVisitor(ExportHandler theExportHandler) {
        super();
        this.theExportHandler = theExportHandler;
    }

    /**
     * Exports the usage link that reached this part, then the part, its describe links and
     * documents, and finally its build rules if EPM documents have already been exported.
     */
    private void exportWTPartStuff(WTPart thePart, WTPartUsageLink theUsageLink, int level) throws WTException {
        int usageLinkQuantity = 0;
        int rule = 0;
        // A null usage link is accepted, which happens when the part has no link leading to it;
        // the quantity then stays 0.
        if (theUsageLink != null) {
            if(theExportHandler.doExportObject(theUsageLink)) {
                printUsageLink(theUsageLink);
            }
            // The cast truncates the amount toward zero, so a quantity of 2.7 becomes 2 and 0.4
            // becomes 0.
            usageLinkQuantity = (int)theUsageLink.getQuantity().getAmount();
        }
        if(theExportHandler.doExportObject(thePart)) {
            printWTPart(thePart, level, usageLinkQuantity );
        }
        exportDescribedByWTDocuments(thePart);

        // ReplicationEPMDocStruct.export sets this flag after it traverses an EPM document
        // structure, so build rules are printed only for parts visited after that point.
        if(theExportHandler.isEpmDocsExported()) {
            exportEPMBuildRule(thePart);
        }
    }

    /**
     * The link is cast to WTObject and offered to the handler before its type is checked; only
     * member and reference links are printed, and any other link type is offered to the handler
     * but not printed.
     */
    private void exportEPMDocStuff(EPMDocument theEPMDocument, Link theEPMMemberLink) throws WTException {
        int rule = 0;
        if(theEPMMemberLink != null) {
            boolean isLinkExported = theExportHandler.doExportObject((WTObject)theEPMMemberLink);
            if (theEPMMemberLink instanceof EPMMemberLink) {
                if(isLinkExported) {
                    printEPMMemberLink((EPMMemberLink)theEPMMemberLink);
                }
            } else if (theEPMMemberLink instanceof EPMReferenceLink) {
                if( isLinkExported ) {
                    printEPMReferenceLink((EPMReferenceLink)theEPMMemberLink);
                }
            }
        }
        // The document is offered to the handler whether or not the link was printed or is null.
        if (theExportHandler.doExportObject(theEPMDocument)) {
            printEPMDocument(theEPMDocument);
        }

    }

    /**
     * Expands the part's EPMBuildRule links by their build source and prints a rule only when the
     * source document has already been exported and the handler accepts the rule itself.
     */
    private void exportEPMBuildRule(WTPart thePart) throws WTException {

        EPMDocument epm = null;
        int rule = 0;
        QueryResult qResult = PersistenceServerHelper.manager.expand(thePart, "buildSource", EPMBuildRule.class, false);
        while (qResult.hasMoreElements()) {
            EPMBuildRule epmBuild = (EPMBuildRule)qResult.nextElement();
            epm = (EPMDocument)epmBuild.getBuildSource();
            // Working copies of the source document are skipped before any handler call, so their
            // rules are never offered for export.
            if(WorkInProgressHelper.isWorkingCopy(epm))
            {
                continue;
            }
            // The order matters: the rule is printed only after its source document has been
            // exported, so exporting the document structure first decides which rules show up.
            if(theExportHandler.isObjectExported(epm)){
                if(theExportHandler.doExportObject(epmBuild)){
                    printEPMBuildRule(epmBuild);
                }
            }
        }
    }

    /**
     * Each describe link and its document are offered to the handler separately, so a document can
     * be printed without its link and a link without its document.
     */
    private void exportDescribedByWTDocuments(WTPart thePart)   throws WTException  {
        int rule = 0;
        // export WTPartDescribeLinks of the part and the documents they point to
        QueryResult describeLinks = WTPartHelper.service.getDescribedByWTDocuments(thePart, false );
        while (describeLinks.hasMoreElements())
        {
            WTPartDescribeLink describeLink = (WTPartDescribeLink)describeLinks.nextElement();
            if (theExportHandler.doExportObject(describeLink)) {
                printDescribeLink(describeLink);
            }
            WTDocument wDoc = (WTDocument)describeLink.getDescribedBy();
            if (theExportHandler.doExportObject(wDoc)) {
                printWTDocument(wDoc);
            }
        }
    }

    // *******************  SERVICES  **********************

    private void printWTPart(WTPart thePart, int level, int amount) throws WTException {
        final String TAB = "";
        Object logger = null;
        String partNumber = thePart.getNumber();
        String partName = thePart.getName();
        ExportLog.writePartLog( TAB + partNumber + "  " + partName + "  ");

    }


    /**
     * Writes one usage-link line naming the using part and the used master; the quantity is
     * truncated to an int in the same way as in exportWTPartStuff.
     */
    private void printUsageLink(WTPartUsageLink theUsageLink) throws WTException {
        WTPart usedByPart= (WTPart)theUsageLink.getUsedBy();
        String usedByNumber = usedByPart.getNumber();
        String usedByName = usedByPart.getName();
        WTPartMaster usesMaster = (WTPartMaster) theUsageLink.getUses();
        String usesNumber = usesMaster.getNumber();
        String usesName = usesMaster.getName();
        int qnt = (int) theUsageLink.getQuantity().getAmount();
        ExportLog.writeUsageLinkLog("UsedBy part: "+ usedByNumber + "--" + usedByName +"  Uses master: " + usesNumber + "--" + usesName + " Qnt: " + qnt);
    }

    private void printWTDocument(WTDocument doc) throws WTException {
        String docNumber = doc.getNumber();
        String docName = doc.getName();
        ExportLog.writeWTDocLog( docNumber + "  " + docName + "  ");
    }

    private void printDescribeLink(WTPartDescribeLink theDescribedLink) throws WTException {
        WTPart describes = (WTPart) theDescribedLink.getDescribes();
        String partNumber = describes.getNumber();
        String partName = describes.getName();
        WTDocument describedBy = theDescribedLink.getDescribedBy();
        String docNumber = describedBy.getNumber();
        String docName = describedBy.getName();
        ExportLog.writeDescribeLinkLog("Describes part: " + partNumber + "--" + partName + "  DescribedBy doc: "+ docNumber + "--" + docName + '.');
    }

    private void printEPMDocument(EPMDocument theEPMDocument) throws WTException{
        final String TAB = "";
        String epmNumber = theEPMDocument.getNumber();
        String epmName = theEPMDocument.getName();
        ExportLog.writeEPMDocLog( TAB + epmNumber + "  " + epmName + "  ");
    }

    /**
     * Unlike usage links, the quantity here keeps its double value and is written together with
     * its unit.
     */
    private void printEPMMemberLink(EPMMemberLink theEPMMemberLink) throws WTException {
        EPMDocument usedByEPM = theEPMMemberLink.getUsedBy();
        String usedByNumber = usedByEPM.getNumber();
        String usedByName = usedByEPM.getName();
        EPMDocumentMaster usesEPMMaster = (EPMDocumentMaster) theEPMMemberLink.getUses();
        String usesNumber = usesEPMMaster.getNumber();
        String usesName = usesEPMMaster.getName();
        double qnt = theEPMMemberLink.getQuantity().getAmount();
        String unit = theEPMMemberLink.getQuantity().getUnit().toString();
        ExportLog.writeEPMMemberLinkLog("UsedBy epmDoc: "+ usedByNumber + "--" + usedByName +"  Uses master: " + usesNumber + "--" + usesName + " Qnt: " + qnt + "--" + "Unit: " + unit);
    }


    /**
     * Written through the member-link log writer, so reference-link lines end up alongside
     * member-link lines.
     */
    private void printEPMReferenceLink(EPMReferenceLink theEPMReferenceLink) throws WTException {
        EPMDocument referencedByEPM = theEPMReferenceLink.getReferencedBy();
        String referencedByNumber = referencedByEPM.getNumber();
        String referencedByName = referencedByEPM.getName();
        EPMDocumentMaster referencesEPMMaster = (EPMDocumentMaster) theEPMReferenceLink.getReferences();
        String referencesNumber = referencesEPMMaster.getNumber();
        String referencesName = referencesEPMMaster.getName();
        ExportLog.writeEPMMemberLinkLog("ReferencedBy epmDoc: "+ referencedByNumber + "--" + referencedByName +"  References master: " + referencesNumber + "--" + referencesName);
    }

    /**
     * Logs the build source document and the target part of one rule.
     */
    private void printEPMBuildRule(EPMBuildRule theEPMBuildRule) throws WTException {
        EPMDocument buildSourceEPM = (EPMDocument) theEPMBuildRule.getBuildSource();
        String usedByNumber = buildSourceEPM.getNumber();
        String usedByName = buildSourceEPM.getName();
        WTPart buildTargetPart = (WTPart) theEPMBuildRule.getBuildTarget();
        String usesNumber = buildTargetPart.getNumber();
        String usesName = buildTargetPart.getName();
        ExportLog.writeBuildLinksRuleLog("Source epmDoc: "+ usedByNumber + "--" + usedByName +"  Target part: " + usesNumber + "--" );
    }




}
