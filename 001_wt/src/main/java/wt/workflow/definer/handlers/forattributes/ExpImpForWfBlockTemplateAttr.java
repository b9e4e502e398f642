/*
 * Exports and imports the attributes of a block workflow template, a container template nested
 * inside a parent template. Export writes the superclass attributes, an empty instructions value,
 * the parent identifier, the container path, the expression attributes, the block's own identifier
 * and an extra import priority. On import, importAttributeBatch replaces each pair's object with
 * the result of createObject before calling the superclass. createObject builds the block, links
 * it to its already imported parent and imports variables, node information and template object
 * information. It then stores the block and registers it under its old identifier, so that later
 * elements whose parentLocalId names this block can find it.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.forattributes.ExpImpForWfExpressionAttr;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

@ExportableType(handlerType = "Attribute", className = WfBlockTemplate.class, rootTag = "WfBlockTemplate", generateCode = true, superClass = ExpImpForWfContainerTemplateAttr.class)
public class ExpImpForWfBlockTemplateAttr extends _ExpImpForWfBlockTemplateAttr {

private static final String CLASSNAME = ExpImpForWfBlockTemplateAttr.class.getName();
	    
	private static Logger logger = LogR.getLogger( CLASSNAME );
	
	@Override
	public void exportAttribute(Object wfObject, IxbElement element,
			Exporter exporter) throws WTException {
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute",  "Begin");
		WfBlockTemplate block = (WfBlockTemplate)wfObject;
		// The block is passed to the superclass so that the inherited container template
		// attributes are written before the block-specific ones.
		super.exportAttribute(block, element, exporter);
		
		element.addValue( "instructions", "" );

	     
	    WfContainerTemplate parent = (WfContainerTemplate)block.getParentTemplate().getObject();
	    element.addValue( "parentLocalId", parent.getPersistInfo().getObjectIdentifier().toString() );
	    element.addValue( "objectContainerPath", WTContainerHelper.getPath(block.getContainerReference()));
	       
	    // Expressions are written by the expression attribute handler into the same element.
	    IxbHndHelper.exportAttribute(ExpImpForWfExpressionAttr.class, block, element, exporter);
	    
	    // The old identifier written here is read back in createObject as the key for registering
	    // the stored block.
	    element.addValue( "ObjectID/localId", block.getPersistInfo().getObjectIdentifier().toString() );
	    // The priority comes from WorkflowIXHelper; createObject does not read it.
	    element.addValue( "additionalImportPriority", WorkflowIXHelper.getAdditionalPriority( block ) );
	    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute",  "End");
		
	}
	@Override
	public void importAttributeBatch(
			List<IxbHndHelper.ElementObjectPair> objects, Importer importer)
			throws WTException {
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch",  "Begin");
	    // Every pair receives a stored block before the superclass sees the list.
	    for( IxbHndHelper.ElementObjectPair pair : objects ) {
	    	pair.object = createObject( pair.element, importer );
	    }
	    
		super.importAttributeBatch(objects, importer);
		
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch",  "End");
	}
	
	@Override
	  public void checkConflictForAttributeBatch( List<IxbHndHelper.ElementObjectPair> objects, Importer importer, ElementImporter elementImporter )
	      throws WTException
	  {
	    super.checkConflictForAttributeBatch( objects, importer, elementImporter);
	   
	  }
	
	
	private Object createObject(IxbElement element ,Importer importer) throws WTException{
		Object wfBlockTemplate = null;
		
		WTContainerRef path = WorkflowIXHelper.readContainerPath(element);
		WfBlockTemplate block = WfBlockTemplate.newWfBlockTemplate(path);
		
		// The parent is resolved from the old identifier, so the parent template must already have
		// been imported and registered in this import.
		WfContainerTemplate wfTemplate = (WfContainerTemplate)IxbHndHelper.getNewObjectByOldObjectId(element.getElement("parentLocalId").getValue(), importer);
		WfContainerTemplateReference parent = new WfContainerTemplateReference();
        parent.setObject(wfTemplate);
        block.setParentTemplate(parent);
        
        IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, block, element, importer);
        
        IxbElement nodeTemplateInfo = element.getElement("WfNodeTemplateInfo");
        // The helper returns the block it worked on, and that returned object replaces the local
        // reference for the steps that follow.
        block = (WfBlockTemplate)WorkflowIXHelper.importWfNodeTemplateAttribute(block, nodeTemplateInfo, importer);
		
     
	     
	     IxbElement templateObjectInfo = element.getElement("WfTemplateObjectInfo");
	      
	     block = (WfBlockTemplate)WorkflowIXHelper.importWfTemplateObjectAttribute(block, 
	                                                                                               templateObjectInfo, 
	                                                                                               importer);
	     
	     
	      // The block is stored before it is registered, so the map holds the persisted object
	      // with its new identifier rather than the unsaved one.
	      WfBlockTemplate persistedWFBlock =  (WfBlockTemplate) PersistenceHelper.manager.store( block );
	   
	      
	      String oldObjectId = element.getValue("ObjectID/localId");
	      if ( logger.isDebugEnabled())
	        logger.debug(" remember block template "+oldObjectId );
	      // Registering the old identifier lets child templates and connectors that name this
	      // block as their parent find it through getNewObjectByOldObjectId.
	      WorkflowIXHelper.putNewObjectByOldObjectId( persistedWFBlock, element, oldObjectId, importer );
	      return persistedWFBlock;
	 }
}
