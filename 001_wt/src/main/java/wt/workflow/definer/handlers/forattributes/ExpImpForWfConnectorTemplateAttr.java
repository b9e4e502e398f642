/*
 * Exports and imports the attributes of a workflow connector template. Export writes the
 * superclass attributes and the parent template's identifier. It adds the connector function and
 * type as strings, the firing threshold, the terminate flag, the container path of the parent, the
 * expression attributes and the connector's own identifier. On import, importAttributeBatch
 * replaces each pair's object with the result of createObject before calling the superclass.
 * createObject builds the connector from the imported parent and converts each exported string
 * back to its typed value.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerHelper;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.forattributes.ExpImpForWfExpressionAttr;
import wt.workflow.engine.WfConnectorFunction;
import wt.workflow.engine.WfConnectorType;

@ExportableType(handlerType = "Attribute", className = WfConnectorTemplate.class, rootTag = "WfConnectorTemplate", generateCode = true, superClass = ExpImpForWfNodeTemplateObjectAttr.class)
public class ExpImpForWfConnectorTemplateAttr extends _ExpImpForWfConnectorTemplateAttr {

 private static final String CLASSNAME = ExpImpForWfConnectorTemplateAttr.class.getName();
	    
	private static Logger logger = LogR.getLogger( CLASSNAME );
 
  @Override
  public void exportAttribute(Object wfObject, IxbElement element,
			Exporter exporter) throws WTException {
		
	  WfConnectorTemplate connectorTemplate = (WfConnectorTemplate)wfObject;
		super.exportAttribute(connectorTemplate, element, exporter);
	     WfContainerTemplate parent = (WfContainerTemplate)connectorTemplate.getParentTemplate().getObject();
	     element.addValue( "parentLocalId", parent.getPersistInfo().getObjectIdentifier().toString() );
	    
	     // The function and type are written with toString and converted back on import by
	     // toWfConnectorFunction and toWfConnectorType.
	     element.addValue( "connectorFunction", connectorTemplate.getConnectorFunction().toString() );
	     element.addValue( "type", connectorTemplate.getConnectorType().toString());

	     
	     element.addValue( "firingThreshold", connectorTemplate.getFiringThreshold() );
	     element.addValue( "terminateActivities", connectorTemplate.isTerminateActivities() );
	     
	     // The container path is taken from the parent template, not from the connector.
	     element.addValue( "objectContainerPath", WTContainerHelper.getPath( parent.getContainerReference() ) );
	    
	     IxbHndHelper.exportAttribute(ExpImpForWfExpressionAttr.class, connectorTemplate, element, exporter);
	     
	     element.addValue( "ObjectID/localId", connectorTemplate.getPersistInfo().getObjectIdentifier().toString() );
	}
  
@Override
public void importAttributeBatch(
		List<IxbHndHelper.ElementObjectPair> objects, Importer importer)
		throws WTException {
	BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch",  "Begin");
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

public Object createObject(IxbElement element ,Importer importer) throws WTException{
	 // The parent is looked up in the importer's map of old to new identifiers, so it must already
	 // have been imported and registered.
	 WfContainerTemplate wfTemplate = (WfContainerTemplate)IxbHndHelper.getNewObjectByOldObjectId(element.getElement("parentLocalId").getValue(), importer);
	 
	 // The connector is created from the parent template itself, while the other template handlers
	 // create their objects from a container path.
	 WfConnectorTemplate connectorTemplate = WfConnectorTemplate.newWfConnectorTemplate(wfTemplate);
	 try
	      {
		 
		 WfContainerTemplateReference parent = new WfContainerTemplateReference();
	        parent.setObject(wfTemplate);
	        connectorTemplate.setParentTemplate(parent);
			
			String connectorFunction = element.getElement("connectorFunction").getValue();
			if (connectorFunction != null)
				connectorTemplate.setConnectorFunction(WfConnectorFunction.toWfConnectorFunction(connectorFunction));
			
			String type = element.getElement("type").getValue();
			if (type != null)
				connectorTemplate.setConnectorType(WfConnectorType.toWfConnectorType(type));
			
			String firingThreshold = element.getElement("firingThreshold").getValue();
			// Integer.valueOf turns "2" into 2; text that is not a number throws
			// NumberFormatException, which the veto handler below does not catch.
			if (firingThreshold != null)
				connectorTemplate.setFiringThreshold(Integer.valueOf(firingThreshold));
			
			String terminateActivities = element.getElement("terminateActivities").getValue();
			if (terminateActivities != null)
				connectorTemplate.setTerminateActivities(Boolean.valueOf(terminateActivities));
				
	      }
	      catch (WTPropertyVetoException e)
	      {
	        // Property veto errors from any setter are wrapped so that callers only have to handle
	        // WTException.
	        throw new WTException(e);
	      }
      return connectorTemplate;
      
}
}
