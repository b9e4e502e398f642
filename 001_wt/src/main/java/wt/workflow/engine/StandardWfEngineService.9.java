package wt.workflow.engine;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.folder.CabinetBased;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObjectType;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.work.WfAssignedActivity;

/**
 * This class has methods for use by outside clients for performing work on a
 * particular process.
 *
 */
public class StandardWfEngineService extends StandardManager
                                     implements WfEngineServiceSvr, WfEngineService, Serializable
{
  // STATIC 
  private final static Logger logger = LogR.getLogger("wt.workflow.engine"); 
  /**
   * When this flag is false, getWfDomain returns the container's system domain for every object,
   * even when the object has its own domain.
   */
  private static final boolean DOMAIN_BASED_WORKFLOW;
    
   /**
    * Return a HashMap of due dates for each node in the Process.  The key
    * field contains the wrapped workflow node. The value field contains the
    * datatype. Both ProcessSteps and *Templates are captured. The elements of
    * the HashMap associated with ProcessSteps are the currently active values
    * of the backing variable. For *Templates, the elements of the hashtable
    * are the values of the backing variables in the process context.
    *
    * @see WfAssignedActivity#getContext()
    * @see WfAssignedActivityTemplate#getContextSignature()
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public HashMap getProcessNodeDueDates ( WfProcess process ) throws WTException
	{
		HashMap processNodeDueDates = new HashMap();
		
	    WfProcessTemplate processTemplate = (WfProcessTemplate) process.getTemplate().getObject();
	    
	    // get the Activity names
	    Enumeration activities = WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
	    Enumeration stepElements = getProcessSteps(process, null);
	    
	    // Templates and started steps share one table keyed by node name. Steps are added after
	    // templates, so a started activity replaces the template entry with the same name. The
	    // result has at most one entry per name. Hashtable rejects null keys, so a node with a
	    // null name throws NullPointerException here.
	    Hashtable hashtable = new Hashtable(); // collect the names for the whole process
	    Object element = null;  
	    String varName1 = null;
	    ProcessData aContext = process.getContext(); 
	    WfAssignedActivity aStep = null;
	    WfAssignedActivityTemplate aTemplate = null;
	    WfVariableInfo aVariable = null;
	    WfDueDate dueDate = null;
	    Class clazz1 = null;
	    long timeToDeadline = 0;
	    long timePastDeadline = 0;

	    
    // Step 1:  create a Hashtable consisting of two groups of elements.
    //       1.a.- A HashTable of the Activity names from the WfProcessTemplate
    //       1.b.- A Hashtable of the stepElements (ProcessSteps)

    // prep the Activity names.
	    while (activities.hasMoreElements()) {
      element = activities.nextElement();
      if (element instanceof WfAssignedActivityTemplate)
        hashtable.put(((WfAssignedActivityTemplate) element).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)element) );
    }

    // prep the Steps
	    while (stepElements.hasMoreElements())
	    {
      element = stepElements.nextElement();
      if (element instanceof WfAssignedActivity)
        hashtable.put(((WfAssignedActivity) element).getName(),
                     ObjectReference.newObjectReference((WfAssignedActivity)element)  );
    }

    // Step 2:  Build the returned hashmap
    
    Enumeration steps = hashtable.elements();
    while (steps.hasMoreElements()) {
      ObjectReference objRef = (ObjectReference)steps.nextElement();  // get the stored name
      // The comparison is an exact class match. A reference whose class is a subclass falls
      // through both branches and gets no entry.
      if ( objRef.getReferencedClass().equals(WfAssignedActivity.class) ) { // case 1:  must get from aStep context
        varName1 = null;
        aStep = (WfAssignedActivity)objRef.getObject();
        // The variable name comes from the step's template signature, but the value is read from
        // the running step's context.
        Enumeration temp = ((WfAssignedActivityTemplate)aStep.getTemplate().getObject()).getContextSignature().getVariables().elements();
        while ( temp.hasMoreElements() )
        {
          aVariable = ((WfVariableInfo) temp.nextElement());
          clazz1 = aVariable.getVariableClass();
          // Only the first WfDueDate variable in the signature is used. Any others are ignored.
          if ( clazz1 == WfDueDate.class ) {
            varName1 = aVariable.getName();
            break;
          }
        }
        ProcessData stepContext = aStep.getContext();
        if ( varName1 != null ) {
          // A missing value becomes an empty WfDueDate, so every entry for a started step is
          // non-null. A stored value is returned through copy() rather than as the context's own
          // instance.
          WfDueDate obj = (WfDueDate)stepContext.getValue(varName1);
          if ( obj == null )
            dueDate = new WfDueDate();
          else
            dueDate = (WfDueDate) obj.copy();
          processNodeDueDates.put(objRef, dueDate);
        }
        continue;
      }
      if ( objRef.getReferencedClass().equals(WfAssignedActivityTemplate.class) ) { // case 2:  variable name from the activity template, value from the process context
        varName1 = null;
        aTemplate = (WfAssignedActivityTemplate)objRef.getObject();
        Enumeration temp = aTemplate.getContextSignature().getVariables().elements();
        aTemplate.getEventConfiguration();
        timeToDeadline = aTemplate.getTimeToDeadline().getDays();
        timePastDeadline = aTemplate.getTimePastDeadline().getDays();
        while ( temp.hasMoreElements() ) {
          aVariable = ((WfVariableInfo) temp.nextElement());
          clazz1 = aVariable.getVariableClass();
          if ( clazz1 == WfDueDate.class ) {
            WfDueDate defaultDueDate = (WfDueDate)aVariable.getDefaultValue();
            // A template whose due-date variable has a default value records no name, so that
            // template is left out of the map entirely.
            if ( defaultDueDate == null )
              varName1 = aVariable.getName();
            break;
          }
    		  }
        if ( varName1 != null ) // the activity template declares a due date without a default value.
        {
          // The template case reads the process variable whose name equals the activity variable's
          // name.
          WfDueDate obj = (WfDueDate)aContext.getValue(varName1);
          if ( obj == null )
            dueDate = new WfDueDate();
          else
            dueDate = (WfDueDate) obj.copy();
          processNodeDueDates.put(objRef, dueDate);
        }
      }
    }
	    return processNodeDueDates;
	  }

	
  /**
   * Sets the values in the dueDate variables associated with each process step
   * with an entry in the HashMap.  The key field contains the OR of the
   * process step. The value field contains the WfDueDate to set.  Both
   * WfAssignedActivity and WfAssignedActivityTemplate are expected.
   *
   */
	@Override
	public void setProcessNodeDueDates ( ObjectReference processObjReference, HashMap processNodeDueDates ) throws WTException
	{
	  if (logger.isTraceEnabled()) logger.trace("StandardWfEngineService.setProcessNodeDueDate - IN");
		WfProcess process = (WfProcess)processObjReference.getObject();
		WTArrayList workers = new WTArrayList();
		WfAssignedActivity aStep = null;  
    WfAssignedActivityTemplate aTemplate = null;
    
    boolean modifyProcess = false;	// signal to update the process
	  String varName1 = null;
    ProcessData aContext = process.getContext();
    
    WfDueDate dueDate = null;
    WfVariableInfo aVariable = null;

		WfProcessTemplate processTemplate = (WfProcessTemplate)process.getTemplate().getObject();
		WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		getProcessSteps(process, null);
						
    Object obj = null;
    Class clazz = null;
		// The caller's map is only read, never modified. Each entry is handled on its own, in the
		// map's iteration order.
		Iterator entrySetIter = processNodeDueDates.entrySet().iterator();
    ObjectReference hashtableElement = null;
    String procVarName = null;
    ProcessStepTemplateLink procStepTemplLink = null;
    WfVariableMap variableMap = null;

		/*
		 * Traverse the HashMap one entry at a time. Entries consist of an ObjectReference + the WfDueDate.
		 * The ObjectReference may address a WfAssignedActivity or a WfAssignedActivityTemplate;
		 * entries with other keys are skipped.
		 * 
		 * The inner loops look for the variable of type WfDueDate associated with the process step.
		 */
    
    while (entrySetIter.hasNext())
    {
      if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - entrySetIter hasNext.");
      Map.Entry entry = (Map.Entry) entrySetIter.next();
      hashtableElement = (ObjectReference) entry.getKey();
      // Every value must be a WfDueDate. Any other type throws ClassCastException here.
      dueDate = (WfDueDate) entry.getValue();
      if (logger.isTraceEnabled()) {
        logger.trace("SWES.setProcessNodeDueDate - dueDate is:");
        logger.trace(dueDate.toString());
      }
      // Null keys, and keys of any class other than the two handled, are skipped without error.
      if (( hashtableElement != null ) && ( hashtableElement.getReferencedClass().equals(WfAssignedActivity.class) )) {// case 1:  set on activity context and on the mapped process variable
        if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - have WfAssignedActivity.");
        varName1 = null;
        aStep = (WfAssignedActivity)(hashtableElement.getObject());
        
        ProcessData stepContext = aStep.getContext();
    	  // This scans the step's live context rather than the template signature. When a
    	  // variable's value is null, its type is taken from the declared type name instead.
    	  WfVariable[] varList = stepContext.getVariableList();   
        for ( int i = 0; i < varList.length; ++i )
        {
          Class varClass = null;
          obj = varList[i].getValue();
          if ( obj != null )
            varClass = obj.getClass();
          else if ( varList[i].getTypeName().equals("wt.workflow.engine.WfDueDate") )
            varClass = WfDueDate.class;
          // The value's class must be exactly WfDueDate. A value of a subclass is not treated as
          // the due-date variable.
          if ( ( varClass != null ) && ( varClass == WfDueDate.class ) )
          {
            varName1 = varList[i].getName();
            if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - going to update varName: " + varName1 + ".");
            break;
          }
          continue;
        }

        procStepTemplLink = WfDefinerHelper.service.getProcessStepTemplateLink((WfAssignedActivityTemplate)aStep.getTemplate().getObject());
        variableMap = null;
        if ( varName1 != null ) {
          if ( procStepTemplLink != null ) {
            variableMap = procStepTemplLink.getInputVariableMap();
            if ( variableMap != null ) {
              // The input map gives the process variable that feeds this activity variable.
              // Writing there keeps the process-level value in step with the activity.
              procVarName = variableMap.getSource(varName1);
              if ( procVarName != null ) {
                aContext.setValue(procVarName, (WfDueDate)dueDate);
                modifyProcess = true;
                if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - set value on procVarName: " + procVarName + ".");
              }
            }
          }
          if ( (procStepTemplLink == null) || (variableMap == null) || (varName1 != null) ) {
            // The value is stored in the step context before updateWfDueDate and computeDeadline
            // run. The deadline is computed from the current time at the moment of this call.
            stepContext.setValue(varName1, (WfDueDate)dueDate);
            aStep.updateWfDueDate();
            aStep.computeDeadline(System.currentTimeMillis());
            // Steps are collected here and saved together at the end instead of one at a time.
            workers.addElement(aStep);
          }
        }
    		continue;
      }
      // For a template, only a mapped process variable is written. If there is no link, no map or
      // no mapped name, the entry has no effect.
      if (( hashtableElement != null ) && ( hashtableElement.getReferencedClass().equals(WfAssignedActivityTemplate.class) )) {// case 2:  set on the process variable mapped to the activity template variable
        if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - have WfAssignedActivityTemplate.");
        varName1 = null;
        aTemplate = (WfAssignedActivityTemplate)(hashtableElement.getObject());
        Enumeration options = aTemplate.getContextSignature().getVariables().elements();
        while ( options.hasMoreElements() )
        {
          aVariable = ((WfVariableInfo) options.nextElement());
          clazz = aVariable.getVariableClass();
          if ( clazz == WfDueDate.class ) {
            varName1 = aVariable.getName();
            if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - going to update varInfoName: " + varName1 + ".");
            break;
          }
          continue;
        }

        procStepTemplLink = WfDefinerHelper.service.getProcessStepTemplateLink((WfAssignedActivityTemplate)aTemplate);
        variableMap = null;
        if ( (varName1 != null) && (procStepTemplLink != null) ) {
          variableMap = procStepTemplLink.getInputVariableMap();
          if ( variableMap != null ) {
            procVarName = variableMap.getSource(varName1);
            if ( procVarName != null ) {
              aContext.setValue(procVarName, (WfDueDate)dueDate);
              modifyProcess = true;
              if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - set value on procVarName: " + procVarName + ".");
            }
          }
        }
      }
    }
    // The process is saved only when its context was written, and it is added after all the steps.
    if ( modifyProcess )  // need to update the process context.
      workers.addElement(process);
    
    // A single save covers every changed object. An empty or fully skipped map saves an empty
    // list.
    PersistenceHelper.manager.save(workers);
	  if (logger.isTraceEnabled()) logger.trace("StandardWfEngineService.setProcessNodeDueDate - OUT");
	}


  /**
   * Return a HashMap of Instructions for each node in the Process.  The key
   * field contains the wrapped workflow node. The value field contains the
   * datatype. Both ProcessSteps and *Templates are captured. The elements of
   * the HashMap associated with ProcessSteps are the currently active values
   * of the backing variable. For *Templates, the elements of the hashtable
   * are the default values of the backing variables.
   *
   * @see WfAssignedActivity#getContext()
   * @see WfAssignedActivityTemplate#getContextSignature()
   */
	@Override
	@SuppressWarnings("rawtypes")
	public HashMap getProcessNodeInstructions ( WfProcess process ) throws WTException
	{
		HashMap processNodeInstructions = new HashMap();
		WfAssignedActivity aStep = null;
		WfAssignedActivityTemplate aTemplate = null;
    ProcessData aContext = process.getContext();
        
		WfProcessTemplate processTemplate = (WfProcessTemplate)process.getTemplate().getObject();
		
		// get the Activity names
		Enumeration activities = WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		Enumeration stepElements = getProcessSteps(process, null);
		Hashtable hashtable = new Hashtable(); // collect the names for the whole process
    Object element = null;  
  
    // Step 1:  create a Hashtable consisting of two groups of elements.
    //       1.a.- A HashTable of the Activity names from the WfProcessTemplate
    //       1.b.- A Hashtable of the stepElements

    // prep the Activity names.
		while (activities.hasMoreElements()) {
      element = activities.nextElement();
      if (element instanceof WfAssignedActivityTemplate)
        hashtable.put(((WfAssignedActivityTemplate) element).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)element) );
    }

    // prep the Steps
		while (stepElements.hasMoreElements())
		  {
      element = stepElements.nextElement();
      if (element instanceof WfAssignedActivity)
        hashtable.put(((WfAssignedActivity) element).getName(),
                     ObjectReference.newObjectReference((WfAssignedActivity)element)  );
      else if (element instanceof WfAssignedActivityTemplate) {
        hashtable.put(((WfAssignedActivityTemplate) element).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)element) );
      }
    }

    // Step 2:  Build the returned hashmap
		
		Enumeration steps = hashtable.elements();
		while (steps.hasMoreElements()) {
      ObjectReference objRef = (ObjectReference)steps.nextElement();  // get the stored name
      
      if ( objRef.getReferencedClass().equals(WfAssignedActivity.class) ) { // case 1:  get from activity context
        String varName1 = null;
        aStep = (WfAssignedActivity)(objRef.getObject());
        Enumeration options = ((WfAssignedActivityTemplate)aStep.getTemplate().getObject()).getContextSignature().getVariables().elements();
        while ( options.hasMoreElements() )
        {
          WfVariableInfo aVariable = ((WfVariableInfo) options.nextElement());
          Class clazz = aVariable.getVariableClass();
          if ( clazz == WfInstruction.class ) {
            varName1 = aVariable.getName();
            break;
          }
          continue;
        }
        ProcessData stepContext = aStep.getContext();
        if ( varName1 != null )
        {
          // Unlike due dates, a missing instruction is stored as null, so a started step can map
          // to a null value.
          WfInstruction obj = (WfInstruction)stepContext.getValue(varName1);
          processNodeInstructions.put(objRef, obj);
        }
        continue;
      }
      if ( objRef.getReferencedClass().equals(WfAssignedActivityTemplate.class) ) { // case 2:  default value from activity template, else from process context
        WfInstruction dueValue = null;
        aTemplate = (WfAssignedActivityTemplate)(objRef.getObject());
        Enumeration options = aTemplate.getContextSignature().getVariables().elements();
        while ( options.hasMoreElements() )
        {
          WfVariableInfo aVariable = ((WfVariableInfo) options.nextElement());
          Class clazz = aVariable.getVariableClass();
          if ( clazz == WfInstruction.class )
          {
            // The lookup order is the template default, then the same-named process context value,
            // then an empty WfInstruction. Every template that declares an instruction variable
            // therefore maps to a non-null value.
            dueValue = (WfInstruction)aVariable.getDefaultValue();
            if ( dueValue == null )
            {
              String varName1 = aVariable.getName();
              if ( varName1 != null ) {
                dueValue = (WfInstruction) aContext.getValue(varName1);
              }
              if ( dueValue == null )
                dueValue = new WfInstruction();
            }
            // A template that declares no WfInstruction variable gets no entry.
            processNodeInstructions.put(objRef, dueValue);
            break;
          }
        continue;
        }
      }
    }
		return processNodeInstructions;
	}

	/**
	 * Return a HashMap of Instructions for each node in the ProcessTemplate.  The key
	 * field contains the wrapped workflow node. The value field contains the
	 * datatype. Only the node- described by its Template- is captured.  The elements of
	 * the HashMap associated with *Templates are the default values of the
	 * backing variables.
	 *
	 * @see WfAssignedActivity#getContext()
	 * @see WfAssignedActivityTemplate#getContextSignature()
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public HashMap getProcessNodeInstructions( WfProcessTemplate processTemplate ) throws WTException
	{
		HashMap processNodeInstructions = new HashMap();
		WfInstruction dueValue = null;
		WfAssignedActivityTemplate aTemplate = null;
		
		// get the Activity names
		Enumeration activities = WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		ObjectReference objRef = null;
		ProcessDataInfo pdi = processTemplate.getContextSignature();
		
	    while (activities.hasMoreElements()) {
	      // The cast relies on the ASSIGNED_ACTIVITY_TEMPLATE filter. Unlike the other methods,
	      // there is no instanceof check.
	      aTemplate = (WfAssignedActivityTemplate) activities.nextElement();
	      
	      WfVariableInfo[] aVariableInfoList = aTemplate.getContextSignature().getVariableList();
	      for (int j=0; j < aVariableInfoList.length; j++) {
	    	  if ( aVariableInfoList[j] == null ) {
	    		  continue;
	    	  }
	    	  
	    	  if ( aVariableInfoList[j].getVariableClass() != WfInstruction.class ) {
	    		  continue;
	    	  }
	    	  
              dueValue = (WfInstruction)aVariableInfoList[j].getDefaultValue();
              if ( dueValue == null )
              {
                String varName1 = aVariableInfoList[j].getName();
                if ( varName1 != null ) {
                  // When the activity has no default, the process template's default for the
                  // same-named variable is used.
                  dueValue = (WfInstruction)((WfVariableInfo)pdi.getVariableInfo(varName1)).getDefaultValue();
                }
                if ( dueValue == null ) {
                	dueValue = new WfInstruction();
                }
              }
              objRef = ObjectReference.newObjectReference(aTemplate);
              processNodeInstructions.put(objRef, dueValue);
              // Only the first WfInstruction variable of each template is used.
              break;
		  }
	  }
	    
	  // If we did not find a work instruction for any activity AND there is a process wide PJL workflow template variable then use the default value of that variable for the process template.
	  if ( processNodeInstructions.isEmpty() ) {
		  // This step runs only when no activity produced an entry. The key is then the process
		  // template itself, and the value is a String rather than a WfInstruction, so callers
		  // must handle both value types. The name is matched without regard to case.
		  WfVariableInfo[] aVariableInfoList = pdi.getVariableList();
		  for ( int i=0; i<aVariableInfoList.length; i=i+1 ) {
			  if ( aVariableInfoList[i] == null ) {
				  continue;
			  }
			  String varName = aVariableInfoList[i].getName();
			  if ( varName == null ) {
				  continue;
			  }
			  if ( varName.equalsIgnoreCase("PJL_Instructions_Variable") ) {
				  String obj = (String)aVariableInfoList[i].getDefaultValue();				  
				  if ( obj == null ) {
					  // A null default becomes an empty string, so the entry is never null.
					  obj = "";
				  }
				  objRef = ObjectReference.newObjectReference(processTemplate);
				  processNodeInstructions.put(objRef, obj);
				  break;
			  }
		  }
	  }

		  return processNodeInstructions;
	  }
	
	
  /**
   * Sets the values in the instruction variables associated with each process step
   * with an entry in the HashMap.  The key field contains the OR of the
   * process step. The value field contains the WfInstruction to set.
   * WfAssignedActivity, WfAssignedActivityTemplate and WfProcessTemplate
   * keys are handled.
   *
   */
	@Override
	public void setProcessNodeInstructions ( ObjectReference processObjReference, HashMap processNodeInstructions ) throws WTException
	{
		WfProcess process = (WfProcess)processObjReference.getObject();
		
		WfAssignedActivity aStep = null;  
    WfAssignedActivityTemplate aTemplate = null;
    WfInstruction instructValue = null;
    
    boolean modifyProcess = false;	// signal to update the process
	String varName1 = null;
    ProcessData aContext = process.getContext();

    WTArrayList workers = new WTArrayList();
    
		WfProcessTemplate processTemplate = (WfProcessTemplate)process.getTemplate().getObject();
		WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		getProcessSteps(process, null);
						
    Object obj = null;
		Iterator entrySetIter = processNodeInstructions.entrySet().iterator();
		ObjectReference hashtableElement = null;
    String procVarName = null;
    ProcessStepTemplateLink procStepTemplLink = null;
    WfVariableMap variableMap = null;

		/*
		 * Traverse the HashMap one entry at a time. Entries consist of an ObjectReference + the WfInstruction.
		 * The ObjectReference may address a WfAssignedActivity, a WfAssignedActivityTemplate or a
		 * WfProcessTemplate; entries with other keys are skipped.
		 */
	    int i = 0;

	    while (entrySetIter.hasNext())
	    {
	      Map.Entry entry = (Map.Entry) entrySetIter.next();
	      hashtableElement = (ObjectReference) entry.getKey();
	      // Every value must be a WfInstruction, including the one for a WfProcessTemplate key. A
	      // String value throws ClassCastException here.
	      instructValue = (WfInstruction) entry.getValue();
	      
	      if ( hashtableElement != null && hashtableElement.getReferencedClass().equals(WfAssignedActivity.class) ) // case 1:
	      { // case 1:  set on the mapped process variable, otherwise on the activity context
	          if (logger.isTraceEnabled())
	            logger.trace("SWES.setProcessNodeInstructions -  have WfAssignedActivity.");
	          varName1 = null;
	          aStep = (WfAssignedActivity)(hashtableElement.getObject());
	          ProcessData stepContext = aStep.getContext();
	    	  WfVariable[] varList = stepContext.getVariableList();   
	          for ( i = 0; i < varList.length; ++i )
	          {
	            Class varClass = null;
	            obj = varList[i].getValue();
	            if ( obj != null )
	              varClass = obj.getClass();
	            else if ( varList[i].getTypeName().equals("wt.workflow.engine.WfInstruction") )
	              varClass = WfInstruction.class;
	            if ( ( varClass != null ) && ( varClass == WfInstruction.class ) )
	            {
	              varName1 = varList[i].getName();
	              if (logger.isTraceEnabled())
	                logger.trace("SWES.setProcessNodeInstructions - going to update varName: " + varName1 + ".");
	              break;
	            }
	            continue;
	          }
	          procStepTemplLink = WfDefinerHelper.service.getProcessStepTemplateLink((WfAssignedActivityTemplate)aStep.getTemplate().getObject());
	          variableMap = null;
	          if ( varName1 != null ) {
	            if ( procStepTemplLink != null ) {
	              variableMap = procStepTemplLink.getInputVariableMap();
	              if ( variableMap != null ) {
	                procVarName = variableMap.getSource(varName1);
	                if ( procVarName != null ) {
	                	aContext.setValue(procVarName, instructValue );
	                  modifyProcess = true;
	                }
	              }
	            }
	            // Unlike due dates, the activity context is written only when no mapped process
	            // variable received the value. Each instruction is stored in exactly one place.
	            if ( (procStepTemplLink == null) || (variableMap == null) || (procVarName == null) ) {
	              stepContext.setValue(varName1, instructValue);
	              workers.addElement(aStep);
	            }
	          }
	    	  continue;
	      }
	      
	      if ( hashtableElement != null && hashtableElement.getReferencedClass().equals(WfAssignedActivityTemplate.class) ) // case 2:
	      {// case 2: set on the process variable mapped to the activity template variable
	        varName1 = null;
	        aTemplate = (WfAssignedActivityTemplate)(hashtableElement.getObject());
	        ProcessDataInfo obj1 = aTemplate.getContextSignature();
	        ((WfProcessTemplate)aTemplate.getParentTemplate().getObject()).getContextSignature();
	        Enumeration options = obj1.getVariables().elements();
	        
	        while ( options.hasMoreElements() )
	        {
	          WfVariableInfo aVariable = ((WfVariableInfo) options.nextElement());
	          Class clazz1 = aVariable.getVariableClass();
	          if ( clazz1 == WfInstruction.class ) {
	            varName1 = aVariable.getName();
	            break;
	          }
	          continue;
	        }
	
	        procStepTemplLink = WfDefinerHelper.service.getProcessStepTemplateLink((WfAssignedActivityTemplate)aTemplate);
	        variableMap = null;
	        if ( (varName1 != null) && (procStepTemplLink != null) ) {
	          variableMap = procStepTemplLink.getInputVariableMap();
	          if ( variableMap != null ) {
	        	  procVarName = variableMap.getSource(varName1);
	                if ( procVarName != null ) {
	                	aContext.setValue(procVarName, instructValue);
	              modifyProcess = true;
	            }
	          }
	        }
	    	  continue;
	      }
	      
	      if ( hashtableElement != null && hashtableElement.getReferencedClass().equals(WfProcessTemplate.class) ) // case 3:
	      {// case 3: update the process wide PJL instructions variable
	    	  if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeInstructions -  have WfProcessTemplate.");
	    	  WfVariable[] varList = aContext.getVariableList();   
	    	  for ( i = 0; i < varList.length; ++i ) {
	    		  String varName = varList[i].getName();
	    		  if ( varName.equalsIgnoreCase("PJL_Instructions_Variable") ) {
	    			  if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeInstructions - going to update varName: " + varName + ".");
	    			  // The process-wide variable stores the plain instruction text, the same
	    			  // String form that getProcessNodeInstructions(WfProcessTemplate) reads back.
	    			  // A null value for this key throws NullPointerException.
	    			  aContext.setValue(varName, instructValue.getInstruction());
	    			  modifyProcess = true;
	    			  break;
	    		  }
	    	  }
	      }
	    }
	    
	    if ( modifyProcess ) {  // need to update the process context.
	      workers.addElement(process);
	    }
	    
	    PersistenceHelper.manager.save(workers);
	}

	  
	  /**
       * Return the security domain for the passed primary business object and
       * container.
       * <BR>
       * The primary business object is the PBO of the workflow.  The method
       * returns the system domain of the container if the object's container
       * is not the container that was passed in, or, if domain based workflow
       * is not enabled.
       *
       * @param pbo the primary business object
       *
       * @param context the WTContainer reference.
       * @return the reference to the domain in which the workflow will reside.
       *
       */
      @Override
      public AdminDomainRef getWfDomain(WTObject pbo, WTContainerRef context) throws WTException
      {
    	    if (logger.isTraceEnabled()) {
    	    	logger.trace("=> Engine.getWfDomain: pbo = " + (pbo == null ? "null" : (getOid(pbo)).toString()) + ", context = " + getOid(context));
    	    }

        AdminDomainRef domainRef = null;

        // The context saved here is put back in finally. The administrator rights set below
        // therefore end with this method, including when an exception is thrown.
        SessionContext currentContext = SessionContext.newContext();
        try
        {
            
            // Reading the container and the object runs as administrator, so the result does not
            // depend on the caller's own access rights.
            SessionHelper.manager.setAdministrator();

              WTContainer wtContainer = (WTContainer) context.getObject();

              // A null object, one that lacks any of the three interfaces, one from another
              // container, or one that is not the primary business object always gets the
              // container's system domain.
              if ((pbo == null) || !(pbo instanceof CabinetBased) || !(pbo instanceof DomainAdministered) || !(pbo instanceof WTContained) || !context.equals(((WTContained) pbo).getContainerReference()) || !isPrimaryBusinessObject(pbo) )
              {
                  domainRef = wtContainer.getSystemDomainReference();
              }

              else
              {
                  if (DOMAIN_BASED_WORKFLOW && (pbo instanceof DomainAdministered))
                  {
                      // The object is restored before its domain is read, so the domain reference
                      // comes from the restored object rather than from the instance passed in.
                      pbo = (WTObject) PersistenceServerHelper.manager.restore(pbo);

                      domainRef = ((DomainAdministered) pbo).getDomainRef();
                  }
                  else
                  {
                      domainRef = wtContainer.getSystemDomainReference();
                  }
              }
        }
        finally
        {
                    SessionContext.setContext(currentContext);
        }

        if (logger.isDebugEnabled()) {
        	logger.debug("   getWfDomain: - OUT: " + domainRef);
        }
		// The return value is null only if the container or object returns a null domain
		// reference.
		return domainRef;
    }
}
