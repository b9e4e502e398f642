/*
 * Exports and imports the attributes of an application robot workflow template through the
 * import/export framework. Export first writes the superclass attributes. It then adds the host,
 * command line, synchronous flag, one WfEnvironment child per environment string, the parent
 * template's identifier, the container path and the template's own identifier. On import,
 * importAttributeBatch first replaces each pair's object with a new template built by createObject
 * and only then passes the list to the superclass. createObject finds the parent through the
 * importer's old-to-new identifier map, so the parent must already be registered there.
 */
package wt.workflow.definer.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.SignatureVector;
import wt.workflow.definer.WfApplRobotTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

@ExportableType(handlerType = "Attribute", className = WfApplRobotTemplate.class, rootTag = "WfApplRobotTemplate", generateCode = true, superClass = ExpImpForWfTemplateObjectAttr.class)
public class ExpImpForWfApplRobotTemplateAttr extends _ExpImpForWfApplRobotTemplateAttr {
	
	 private static final String CLASSNAME = ExpImpForWfApplRobotTemplateAttr.class.getName();
	    
	private static Logger logger = LogR.getLogger( CLASSNAME );
	
	@Override
	public void exportAttribute(Object wfObject, IxbElement element,
			Exporter exporter) throws WTException {
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute",  "Begin");
		WfApplRobotTemplate task = (WfApplRobotTemplate)wfObject;
		super.exportAttribute(wfObject, element, exporter);
		
		// The instructions value is always written as an empty string; createObject never reads it
		// back.
		element.addValue( "instructions", "" );
	    element.addValue( "host", task.getHost() );
	    element.addValue( "commandLine", task.getCommandLine() );
	    // The boolean is read back on import as text and parsed with Boolean.valueOf.
	    element.addValue( "synchronous", task.isSynchronous() );
	    
	    SignatureVector environment = task.getEnvironment();
		// A null or empty environment vector produces no WfEnvironment children, so import starts
		// from the new template's own environment, or an empty vector.
		if ((environment != null) && (environment.size() > 0))
	    {
	      // Each environment entry is cast to String, so every element of the vector must be a
	      // String or export fails with a ClassCastException.
	      Enumeration env = environment.elements();
	      while (env.hasMoreElements())
	      {
			String envMap =  (String)env.nextElement();
	        IxbElement input = element.addElement( "WfEnvironment" );
	        input.addValue( "environment", envMap );
	      }
	    }
	    
	    // The parent's persistent identifier is exported so that import can map it to the parent
	    // created in the target system.
	    WfContainerTemplate parent = (WfContainerTemplate)task.getParentTemplate().getObject();
	    element.addValue( "parentLocalId", parent.getPersistInfo().getObjectIdentifier().toString() );
	    element.addValue( "objectContainerPath", WTContainerHelper.getPath(task.getContainerReference()));
	    // The template's own identifier is stored under the same key the other handlers use for
	    // old identifiers.
	    element.addValue( "ObjectID/localId", task.getPersistInfo().getObjectIdentifier().toString() );

	    BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "exportAttribute",   "End");
		
	}
	@Override
	public void importAttributeBatch(
			List<IxbHndHelper.ElementObjectPair> objects, Importer importer)
			throws WTException {
		BACIXBHelper.logMethodBeginEnd(logger, CLASSNAME, "importAttributeBatch",  "Begin");
	    // The objects are created before the superclass call because the superclass then works on
	    // these new objects in the same list.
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
		 
			WTContainerRef path = WorkflowIXHelper.readContainerPath(element);
			WfApplRobotTemplate wfApplRobotTemplate = WfApplRobotTemplate.newWfApplRobotTemplate(path);
			
			// A null value leaves the default set by newWfApplRobotTemplate in place; the same
			// holds for the command line and the synchronous flag.
			String host = element.getElement("host").getValue();
			if (host != null)
				wfApplRobotTemplate.setHost(host);
			
			String commandLine = element.getElement("commandLine").getValue();
			if (commandLine != null)
				try {
					wfApplRobotTemplate.setCommandLine(commandLine);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
			
			String synchronous = element.getElement("synchronous").getValue();
			if (synchronous != null) {
			 
				try {
					// Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1"
					// give false.
					wfApplRobotTemplate.setSynchronous(Boolean.valueOf(synchronous));
				} catch (WTPropertyVetoException e) {					
					throw new WTException(e);
				}
			}
			 
			 // The exported parentLocalId holds the old identifier, which the importer maps to the
			 // parent template already created in this import.
			 WfContainerTemplate wfTemplate = (WfContainerTemplate)IxbHndHelper.getNewObjectByOldObjectId(element.getElement("parentLocalId").getValue(), importer);
		        WfContainerTemplateReference parent = new WfContainerTemplateReference();
		        parent.setObject(wfTemplate);
		        wfApplRobotTemplate.setParentTemplate(parent);
		        
		        Enumeration envList = element.getElements("WfEnvironment");
			     
				// The environment strings are appended to the new template's existing vector, in
				// document order, or to a fresh vector when it has none.
				SignatureVector environmentMap = wfApplRobotTemplate.getEnvironment();
			     if (environmentMap == null)
			     {
			        environmentMap = new SignatureVector();
			     }
			     while (envList.hasMoreElements())
		     	 {
					   IxbElement environment = (IxbElement)envList.nextElement();
					   String envStringElement = environment.getElement("environment").getValue();
					   environmentMap.addElement(envStringElement);
					   
				 }
				if (environmentMap != null) {
				   try {
				      wfApplRobotTemplate.setEnvironment(environmentMap);
				   } catch (WTPropertyVetoException e) {
				      throw new WTException(e);
				   }
				}
		        // Variables are imported by the variable attribute handler after the other fields
		        // are set.
		        IxbHndHelper.importAttribute(ExpImpForWfVariableAttr.class, wfApplRobotTemplate, element, importer);
		        return wfApplRobotTemplate;
	}
	}
