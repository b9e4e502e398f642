/*
 * Imports WfAdHocActivityTemplate objects by creating each template first and then handing the
 * batch to the inherited batch import. createObject builds a new template from the container path
 * in the element and applies the element's attributes through the inherited setAttribute. For BAC
 * imports, conflicts are checked with the inherited checkConflictsForWfAssignedActivityTemplate.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.definer.WfAdHocActivityTemplate;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

@ExportableType(
        handlerType = "Attribute",
        className = WfAdHocActivityTemplate.class,
        rootTag = "WfAdHocActivityTemplate",
        generateCode = true,
        superClass = ExpImpForWfAssignedActivityTemplateAttr.class
)
public class ExpImpForWfAdHocActivityTemplateAttr extends _ExpImpForWfAdHocActivityTemplateAttr {
    private static final String CLASSNAME = ExpImpForWfAdHocActivityTemplateAttr.class.getName();
    private static Logger logger;

    public ExpImpForWfAdHocActivityTemplateAttr() {
    }

    /**
     * Every pair gets its object before the inherited batch import runs, so that import works on
     * templates already built here. The Begin and End log calls bracket the whole batch.
     */
    @Override
    public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer) throws WTException {
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "Begin");
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair)iterator.next();
            pair.object = this.createObject(pair.element, importer);
        }

        super.importAttributeBatch(list, importer);
        BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch", "End");
    }

    @Override
    public Object createObject(IxbElement element, Importer importer) throws WTException {
        // The template is created from the container path read from the element, before any other
        // attribute is applied to it.
        WfAdHocActivityTemplate template = WfAdHocActivityTemplate.newWfAdHocActivityTemplate(WorkflowIXHelper.readContainerPath(element));
        return (WfAdHocActivityTemplate)super.setAttribute(template, element, importer);
    }

    /**
     * BAC imports use the inherited checkConflictsForWfAssignedActivityTemplate. All other imports
     * use the inherited batch check.
     */
    @Override
    public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer, ElementImporter elementImporter) throws WTException {
        if (BACIXBHelper.isBAC(importer)) {
            super.checkConflictsForWfAssignedActivityTemplate(list, importer, elementImporter);
        } else {
            super.checkConflictForAttributeBatch(list, importer, elementImporter);
        }

    }

    static {
        logger = LogR.getLogger(ExpImpForWfAdHocActivityTemplateAttr.CLASSNAME);
    }
}
