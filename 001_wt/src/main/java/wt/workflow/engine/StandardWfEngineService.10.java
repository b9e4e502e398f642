package wt.workflow.engine;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObjectType;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.work.WfAssignedActivity;

/**
 * Workflow engine service that links business objects to their workflow processes and reads or
 * writes the WfDuration and WfAssigneeNotification values of a process's assigned activity nodes.
 */
public class StandardWfEngineService extends StandardManager
    implements WfEngineServiceSvr, WfEngineService, Serializable
{
    private static final Logger logger = LogR.getLogger("wt.workflow.engine");

    /**
     * Returns a map from each object in containers to a WTArrayList of the WfProcess objects whose
     * business object is that object, optionally limited to the substates of state. Objects with
     * no matching process get no entry.
     */
    @Override
    public WTKeyedMap getAssociatedProcessesMap(WTCollection containers, WfState state) throws wt.util.WTException
    {
        Iterator          itr = null;
        WfProcessTemplate pt  = null;
        Persistable       per = null;

        itr = containers.persistableIterator();

        ReferenceFactory refFact = new ReferenceFactory();

        Vector   refVector         = new Vector();
        String[] wfProcessRefArray = null;
        String[] collIterRefArray  = null;
        Iterated predWorkable      = null;

        QuerySpec qs          = new QuerySpec(WfProcess.class);
        HashMap ObjRefpersMap = new HashMap();

        // A null state means the query has no state condition.
        if (state!=null)
        {
            Enumeration e = state.getSubstates();
            WfState lState= null;
            while (e.hasMoreElements())
            {
                lState=(WfState)e.nextElement();
                // The state column is matched against each substate's string form, so the filter
                // covers every substate rather than state alone.
                refVector.addElement(lState.toString());
            }

        }
        refVector.trimToSize();
        // With no substates the array stays null and the state condition is left out at 126.
        if (refVector.size() > 0)
        {
            wfProcessRefArray = new String[refVector.size()];
            for (int refIndex = 0 ; refIndex < refVector.size() ; refIndex++)
                wfProcessRefArray[refIndex] =
                    (String)refVector.elementAt(refIndex);
        }
        // The vector is reused below for the reference strings.
        refVector.clear();

        wt.pom.Transaction trx = wt.pom.Transaction.getCurrentTransaction();
        WTValuedHashMap validated = (WTValuedHashMap)
        trx.getInContext(
            wt.vc.wip.StandardWorkInProgressService.VALIDATED_UNDO_CHECKOUT_OBJECTS_KEY,false,false);



        while (itr.hasNext())
        {
            Persistable obj = (Persistable)itr.next();

            String objRefStr  = null;

            // a working copy is looked up through its predecessor
            if (obj instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) obj))
            {
                // Only an Iterated can have a predecessor. If there is none, the object's own
                // reference is used at 107.
                if (obj instanceof Iterated)
                {
                    predWorkable = (Iterated)VersionControlHelper.service.predecessorOf((Iterated)obj);
                    if (predWorkable != null) objRefStr = refFact.getReferenceString(predWorkable);
                }
            }

            if(objRefStr == null)   objRefStr = refFact.getReferenceString(obj);

            refVector.addElement(objRefStr);
            // Keyed by the string the query matches on, so a found process maps back to the
            // caller's object, including the working copy. If two objects share a reference
            // string, the later one wins.
            ObjRefpersMap.put(objRefStr,obj);
        }
        refVector.trimToSize();
        if (refVector.size() > 0)
        {
            collIterRefArray = new String[refVector.size()];
            for (int refIndex = 0 ; refIndex < refVector.size() ; refIndex++)
                collIterRefArray[refIndex] =
                    (String)refVector.elementAt(refIndex);
        }
        refVector.clear();


        // An IN condition on the business object reference. The 0 selects the WfProcess class
        // given to the QuerySpec constructor.
        qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference",
                                           collIterRefArray,true),0);

        if ( wfProcessRefArray!=null )
        {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfProcess.class, "state",
                                           wfProcessRefArray,true),0);
        }



        QueryResult qr = (PersistenceHelper.manager.find(qs));
        ReferenceFactory rf = null;
        WfProcess        lfp   = null;
        WTKeyedMap       fp  = new WTKeyedHashMap();
        WTObject q = null;
        WTArrayList al=null;
        while (qr.hasMoreElements())
        {
		// A new list is made for every row but is replaced by the existing list when the object
		// already has one, so each object ends up with one list that gathers all its processes.
		al = new WTArrayList();
            lfp = (WfProcess)qr.nextElement();
            q=(WTObject)ObjRefpersMap.get(lfp.getBusinessObjReference());
            // Processes whose business reference matches no collected string are dropped.
            if(q != null)
            {
                if(fp.containsKey(q))
                {
                    al=(WTArrayList)fp.get(q);
                }
                al.add(lfp);
                fp.put(q,al);
            }
        }

        return fp;

    }

    /**
     * Maps each assigned activity template reference to a copy of its WfDuration default, or to a
     * new WfDuration when there is no default. Templates without a WfDuration variable are left
     * out.
     */
    @Override
    public HashMap getProcessNodeDurations(WfProcessTemplate pt) throws wt.util.WTException
    {
        HashMap retMap = new HashMap();
        WfDuration duration = null;
        ObjectReference actTmplObjRef = null;

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates( pt,
                WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE );

        WfAssignedActivityTemplate at = null;
        while (stepEnum.hasMoreElements())
        {
            duration = null;
            actTmplObjRef = null;
            at = (WfAssignedActivityTemplate)stepEnum.nextElement();
            WfVariableInfo[] varInfo = (WfVariableInfo[])
                at.getContextSignature().getVariableList();
            // All entries for one template share a key, so with several WfDuration variables the
            // last one listed wins.
            for (int i=0; i<varInfo.length; i++)
            {
                if (varInfo[i] != null)
                {
                    if (varInfo[i].getVariableClass() == WfDuration.class)
                    {
                        Object obj = null;
                        obj = (Object)(varInfo[i].getDefaultValue());
                        if (obj == null)
                        {
                            duration = new WfDuration();
                        }
                        else
                        {
                            // Copied so callers can edit the result without changing the
                            // template's default.
                            duration = (WfDuration)
                                ((WfDuration)varInfo[i].getDefaultValue()).copy();
                        }
                        actTmplObjRef = ObjectReference.newObjectReference(at);
                        retMap.put(actTmplObjRef, duration);
                    }
                }
            }
        }
        return retMap;
    }

    /**
     * Same as the template form, but for a running process: a node that has an activity uses that
     * activity's context value. A node with only a template uses the process context value of the
     * same variable name, and only when the template has no default.
     */
    @Override
    public HashMap getProcessNodeDurations(WfProcess p) throws wt.util.WTException
    {
        HashMap retMap = new HashMap();
        WfProcessTemplate pt = (WfProcessTemplate)p.getTemplate().getObject();

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates(pt, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);

        //will need list of templates with and without associated wfAssignedActivity
        WfAssignedActivityTemplate at = null;
        Enumeration actEnum = getProcessSteps(p,null);

        Hashtable  actTmplList = new Hashtable();
        WfDuration duration = null;
        ObjectReference actTmplObjRef = null;
        ProcessData c = p.getContext();
        ProcessData actContext = null;
        String varName = null;
        Object wfv = null;
        duration = null;

        //first get ALL associated template info for assigned activities
        while (stepEnum.hasMoreElements())
        {
            Object per2 = stepEnum.nextElement();
            if (per2 instanceof WfAssignedActivityTemplate)
            {
                actTmplObjRef = ObjectReference.newObjectReference((WfAssignedActivityTemplate)per2);
                actTmplList.put(((WfAssignedActivityTemplate)per2).getName(), actTmplObjRef);
            }
        }

        //fill in associated objects that have actual context values,
        //replacing the template entry of the same name
        while (actEnum.hasMoreElements())
        {
            Object p2 = actEnum.nextElement();
            if (p2 instanceof WfAssignedActivity)
            {
                // Put after the templates so an activity replaces the template entry of the same
                // name. Entries are keyed by name, so two steps with one name collapse into one.
                actTmplList.put(((WfAssignedActivity)p2).getName(), ObjectReference.newObjectReference((WfAssignedActivity)p2));
            }
            else if (p2 instanceof WfAssignedActivityTemplate)
            {
                actTmplList.put(((WfAssignedActivityTemplate)p2).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)p2));
            }
        }

        //process complete list of template refs and assigned activities,
        //loop at this level
        Enumeration tmplEnum = actTmplList.elements();
        // Hashtable order is unspecified, so there is no fixed order for the result.
        while (tmplEnum.hasMoreElements())
        {
          actTmplObjRef = (ObjectReference)tmplEnum.nextElement();
          // The class of the reference picks the source: an activity context or the process
          // context.
          if ( actTmplObjRef.getReferencedClass().equals(WfAssignedActivity.class) )
          {
            varName = null;
            WfAssignedActivity afc = (WfAssignedActivity)actTmplObjRef.getObject();
            // Only the first WfDuration variable of the activity's template is used.
            Enumeration varEnum2 = ((WfAssignedActivityTemplate)afc.getTemplate().getObject()).getContextSignature().getVariables().elements();
            while (varEnum2.hasMoreElements())
            {
                WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
                if(vinfo.getVariableClass() == WfDuration.class)
                {
                    varName = vinfo.getName();
                    break;
                }
            }
            actContext = afc.getContext();
            // An activity whose template has no WfDuration variable gets no entry.
            if ( varName != null )
            {
                wfv = actContext.getValue(varName);
                duration = (WfDuration)wfv;
                if (duration == null)
                {
                    // An unset context value becomes an empty WfDuration, so every entry is
                    // non-null.
                    duration = new WfDuration();
                }
                else
                {
                    duration = duration.copy();
                }
                retMap.put(actTmplObjRef, duration);
            }//else context has no wfdurations to set
          }
          else if ( actTmplObjRef.getReferencedClass().equals(WfAssignedActivityTemplate.class) )
          {
            varName = null;
            Enumeration varEnum2 = ((WfAssignedActivityTemplate)actTmplObjRef.getObject()).getContextSignature().getVariables().elements();
            while (varEnum2.hasMoreElements())
            {
                WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
                if(vinfo.getVariableClass() == WfDuration.class)
                {
                    // A template with a non-null default is skipped, leaving varName null so no
                    // entry is made.
                    if ( ((WfDuration)vinfo.getDefaultValue()) == null )
                    {
                        varName = vinfo.getName();
                    }
                    break;
                }
            }
            if ( varName != null )
            {
                // Reads the process context under the template's own variable name, not through an
                // input variable map.
                wfv = c.getValue(varName);
                duration = (WfDuration)wfv;
                if (duration == null)
                {
                    duration = new WfDuration();
                }
                else
                {
                    duration = duration.copy();
                }
                retMap.put(actTmplObjRef, duration);
            }//else context has no wfdurations to set
          }//else do nothing
        }//end template loop
        return retMap;
    }//end method

    /**
     * Notification counterpart of getProcessNodeDurations for a template: each template with a
     * WfAssigneeNotification variable maps to a copy of its default or to a new instance.
     */
    @Override
    public HashMap getProcessNodeNotifications(WfProcessTemplate pt) throws wt.util.WTException
    {
        HashMap retMap = new HashMap();
        WfAssigneeNotification notification = null;
        ObjectReference actTmplObjRef = null;

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates( pt,
                WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE );

        WfAssignedActivityTemplate at = null;
        while (stepEnum.hasMoreElements())
        {
          notification = null;
          actTmplObjRef = null;
          at = (WfAssignedActivityTemplate)stepEnum.nextElement();
          WfVariableInfo[] varInfo = (WfVariableInfo[])
          at.getContextSignature().getVariableList();
          for (int i=0; i<varInfo.length; i++)
          {
            if (varInfo[i] != null)
            {
              if (varInfo[i].getVariableClass() == WfAssigneeNotification.class)
              {
                  Object obj = null;
                  obj = (Object)(varInfo[i].getDefaultValue());
                  if (obj == null)
                  {
                      notification = new WfAssigneeNotification();
                  }
                  else
                  {
                      notification = (WfAssigneeNotification)
                          ((WfAssigneeNotification)varInfo[i].getDefaultValue()).copy();
                  }
                  actTmplObjRef = ObjectReference.newObjectReference(at);
                  retMap.put(actTmplObjRef, notification);
              }
            }
          }
        }
        return retMap;
    }

    /**
     * Notification counterpart of getProcessNodeDurations for a process, with the same name-keyed
     * merge of templates and activities and the same rules for which context is read.
     */
    @Override
    public HashMap getProcessNodeNotifications(WfProcess p) throws wt.util.WTException
    {
        HashMap retMap = new HashMap();
        WfProcessTemplate pt = (WfProcessTemplate)p.getTemplate().getObject();

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates(pt, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);

        //will need list of templates with and without associated wfAssignedActivity
        WfAssignedActivityTemplate at = null;
        Enumeration actEnum = getProcessSteps(p,null);

        Hashtable  actTmplList = new Hashtable();
        WfAssigneeNotification notification = null;
        ObjectReference actTmplObjRef = null;
        ProcessData c = p.getContext();
        ProcessData actContext = null;
        String varName = null;
        Object wfv = null;
        notification = null;

        //first get ALL associated template info for assigned activities
        while (stepEnum.hasMoreElements())
        {
            Object per2 = stepEnum.nextElement();
            if (per2 instanceof WfAssignedActivityTemplate)
            {
                actTmplObjRef = ObjectReference.newObjectReference((WfAssignedActivityTemplate)per2);
                actTmplList.put(((WfAssignedActivityTemplate)per2).getName(), actTmplObjRef);
            }
        }

        //fill in associated objects that have actual context values,
        //replacing the template entry of the same name
        while (actEnum.hasMoreElements())
        {
          Object p2 = actEnum.nextElement();
          if (p2 instanceof WfAssignedActivity)
          {
              actTmplList.put(((WfAssignedActivity)p2).getName(), ObjectReference.newObjectReference((WfAssignedActivity)p2));
          }
          else if (p2 instanceof WfAssignedActivityTemplate)
          {
              actTmplList.put(((WfAssignedActivityTemplate)p2).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)p2));
          }
      }

        //process complete list of template refs and assigned activities,
        //loop at this level
        Enumeration tmplEnum = actTmplList.elements();
        while (tmplEnum.hasMoreElements())
        {
            actTmplObjRef = (ObjectReference)tmplEnum.nextElement();
            if ( actTmplObjRef.getReferencedClass().equals(WfAssignedActivity.class) )
            {
                varName = null;
                WfAssignedActivity afc = (WfAssignedActivity)actTmplObjRef.getObject();
                Enumeration varEnum2 = ((WfAssignedActivityTemplate)afc.getTemplate().getObject()).getContextSignature().getVariables().elements();
                while (varEnum2.hasMoreElements())
                {
                    WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
                    if(vinfo.getVariableClass() == WfAssigneeNotification.class)
                    {
                        varName = vinfo.getName();
                        break;
                    }
                }
                actContext = afc.getContext();
                if ( varName != null )
                {
                    wfv = actContext.getValue(varName);
                    notification = (WfAssigneeNotification)wfv;
                    if (notification == null)
                    {
                        notification = new WfAssigneeNotification();
                    }
                    else
                    {
                        notification = notification.copy();
                    }
                    retMap.put(actTmplObjRef, notification);
                }//else context has no wfAssigneeNotification to set
            }
            else if ( actTmplObjRef.getReferencedClass().equals(WfAssignedActivityTemplate.class) )
            {
                varName = null;
                Enumeration varEnum2 = ((WfAssignedActivityTemplate)actTmplObjRef.getObject()).getContextSignature().getVariables().elements();
                while (varEnum2.hasMoreElements())
                {
                    WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
                    if(vinfo.getVariableClass() == WfAssigneeNotification.class)
                    {
                        if ( ((WfAssigneeNotification)vinfo.getDefaultValue()) == null )
                        {
                            varName = vinfo.getName();
                        }
                        break;
                    }
                }
                if ( varName != null )
                {
                    wfv = c.getValue(varName);
                    notification = (WfAssigneeNotification)wfv;
                    if (notification == null)
                    {
                        notification = new WfAssigneeNotification();
                    }
                    else
                    {
                        notification = notification.copy();
                    }
                    retMap.put(actTmplObjRef, notification);
                }//else context has no wfAssigneeNotification to set
            }//else do nothing
        }//end template loop
        return retMap;
    }//end method

    /**
     * Writes each WfDuration in activityDurations back to the process. Keys are references to a
     * WfAssignedActivity or a WfAssignedActivityTemplate, and every value must be a WfDuration.
     * Changed activities, and the process if its context changed, are saved together in one call
     * at the end.
     */
    @Override
    public void setProcessNodeDurations( ObjectReference op, HashMap activityDurations )
        throws wt.util.WTException
        {
        WfProcess p = (WfProcess) op.getObject();
        WTArrayList al = new WTArrayList();

        WfProcessTemplate pt = (WfProcessTemplate) p.getTemplate().getObject();

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates( pt,
            WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE );

        WfAssignedActivity aActivity = null;

        Enumeration actEnum = getProcessSteps( p, null );

        ProcessData c = p.getContext();
        ProcessData actContext = null;
        String procVarName = null;
        String varInfoName = null;
        WfVariable wfv = null;
        boolean processChanged = false;

        //loop at this level
		Object object = null;
		ObjectReference key = null;
		Object value = null;
        for( Iterator entrySetIter = activityDurations.entrySet().iterator(); entrySetIter.hasNext(); )
		{
		 logger.trace("SWES.setProcessNodeDuration - entrySetIter hasNext.");
		 Map.Entry entry = (Map.Entry)entrySetIter.next();
		key = (ObjectReference) entry.getKey();
		value = entry.getValue();
		// The cast fails for any value that is not a WfDuration. With trace on, the toString call
		// below also needs a non-null value.
		WfDuration duration = (WfDuration)entry.getValue();
		 if (logger.isTraceEnabled())
		   {
		     logger.trace("SWES.setProcessNodeDuration - duration is:");
		     logger.trace(duration.toString());
		   }
		if ( key != null && key.getReferencedClass().equals( WfAssignedActivity.class ) )
		{
          if (logger.isTraceEnabled())
	     	logger.trace("SWES.setProcessNodeDuration -  have WfAssignedActivity.");

          //assigned activties variable may match process template input variable..
          varInfoName = null;
          aActivity = (WfAssignedActivity)key.getObject();
          actContext = aActivity.getContext();
		  WfVariable[] varList = actContext.getVariableList();
		  // The duration variable is found by the runtime class of its value, or by its declared
		  // type name when unset. Only the first match is used.
		  for (int inc=0; inc<varList.length; inc++)
		  {
		    Object wvVal = null;
            Class clazz = null;
            wvVal = varList[inc].getValue();
            if(wvVal != null)
              clazz = wvVal.getClass();
            else if ( varList[inc].getTypeName().equals("wt.workflow.engine.WfDuration") )
              clazz = WfDuration.class;
            if ((clazz != null) && (clazz == WfDuration.class))
            {
              varInfoName = varList[inc].getName();
              if (logger.isTraceEnabled())
		     	logger.trace("SWES.setProcessNodeDuration - going to update varName: " + varInfoName + ".");
              break;
            }
          }
            ProcessStepTemplateLink psl = WfDefinerHelper.service.getProcessStepTemplateLink(
								(WfAssignedActivityTemplate)aActivity.getTemplate().getObject());
            WfVariableMap ctxVarMap = null;
	    if (varInfoName != null)
	    {
              //get corresponding variable in process context
              if ( psl != null )//input variables in use
              {
                ctxVarMap = psl.getInputVariableMap();
                if (ctxVarMap != null)
                {
                	procVarName = ctxVarMap.getSource(varInfoName);
                        if (procVarName != null)
                        {
                		c.setValue(procVarName, duration);
			        processChanged = true;
                        }
                }
              }
            if ( psl != null && ctxVarMap != null && varInfoName == null )
              {
                continue;
              }
                //just save var, even if process itself is not saving it
		actContext.setValue(varInfoName, duration);
                // The deadline is recomputed from the current time, not from when the activity
                // started.
                aActivity.updateWfDuration();
	  	aActivity.computeDeadline(System.currentTimeMillis());
                // Saved later in one batch together with the process.
                al.addElement(aActivity);
	    }
        }
        else if ( key.getReferencedClass().equals( WfAssignedActivityTemplate.class ) )
        {
          if (logger.isDebugEnabled())
	     logger.trace("SWES.setProcessNodeDuration -  have WfAssignedActivityTemplate.");
          // For a template there is no activity context, so only the mapped process variable can
          // take the value and the template itself is not saved.
          varInfoName = null;
          WfAssignedActivityTemplate at = (WfAssignedActivityTemplate)key.getObject();
          Enumeration varEnum2 = at.getContextSignature().getVariables().elements();
          while (varEnum2.hasMoreElements())
          {
            WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
            if(vinfo.getVariableClass() == WfDuration.class)
            {
              varInfoName = vinfo.getName();
              if (logger.isDebugEnabled())
		     logger.trace("SWES.setProcessNodeDuration - going to update varInfoName: " + varInfoName + ".");
              break;
            }
          }
	      //get corresponding variable in process context
	      procVarName = null;
          WfVariableMap ctxVarMap = null;
          ProcessStepTemplateLink psl = WfDefinerHelper.service.getProcessStepTemplateLink(at);
	      if ( varInfoName != null && psl != null )
	      {
            ctxVarMap = psl.getInputVariableMap();
		    if (ctxVarMap != null)
		    {
		        procVarName = ctxVarMap.getSource(varInfoName);
                if (procVarName != null)
                {
                	c.setValue(procVarName, duration);
		            processChanged = true;
                    if (logger.isDebugEnabled())
		     		logger.trace("SWES.setProcessNodeDuration - set value on procVarName: " + procVarName + ".");
                } //else cannot set context
			}//else cannot set context
		}
		//else cannot set context
        }
      } // for entrySetIter.hasNext...
      // The process is saved only when a process variable was set, so a map that holds only
      // unmapped template entries saves just the changed activities.
      if(processChanged)
      		al.addElement(p);
      PersistenceHelper.manager.save(al);
      logger.trace("StandardWfEngineService.setProcessNodeDuration - OUT");
    } // method setProcessNodeDuration

}//class
