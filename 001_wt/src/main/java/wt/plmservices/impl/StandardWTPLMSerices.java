/*
 * Runs as a manager service that listens for import events and turns the EPMDocuments they carry
 * into a READY_TO_PUBLISH representation event. At startup it registers two listeners, one for new
 * and one for updated import objects, and both route to publishEPMObjects. That method acts only
 * when the method context carries the wt.ixb.plmcontext flag. It drops documents found in initial
 * check-in data and working copies, then dispatches one vetoable event for the rest.
 */
package wt.plmservices.impl;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.epm.EPMDocument;
import wt.epm.util.EPMQueryHelper;
import wt.epm.workspaces.EPMInitialCheckinData;
import wt.events.KeyedEvent;
import wt.facade.ixb.ImportEvent;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.plmservices.WTPLMSerices;
import wt.query.QuerySpec;
import wt.representation.RepresentationServiceEvent;
import wt.services.ManagerException;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;

public class StandardWTPLMSerices
		extends StandardManager
		implements WTPLMSerices, Serializable
{
	private static final String CLASSNAME = StandardWTPLMSerices.class.getName();
	private static final Logger log;

	/**
	 * A logger failure is rethrown as ExceptionInInitializerError, so the class fails to load
	 * instead of running with a null final logger.
	 */
	static
	{
		try
		{
			log = LogR.getLogger(StandardWTPLMSerices.class.getName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ExceptionInInitializerError(e);
		}
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static StandardWTPLMSerices newStandardWTPLMSerices()
			throws WTException
	{
		log.trace("ENTERING StandardWTPLMSerices");
		StandardWTPLMSerices instance = new StandardWTPLMSerices();
		instance.initialize();
		return instance;
	}

	protected synchronized void performStartupProcess()
			throws ManagerException
	{

		log.debug("Entering StandardWTPLMSerices : in performStartupProcess()");

		// The base startup runs before the listeners are registered. The two listeners differ only
		// in their event key, NEW_OBJECTS or UPDATED_OBJECTS.
		super.performStartupProcess();
	
		// Import Event subscription
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object event) throws WTException
					{
						publishEPMObjects(event);
					}
				},
				wt.events.KeyedEvent.generateEventKey(ImportEvent.class,
						ImportEvent.NEW_OBJECTS));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object event) throws WTException
					{
						publishEPMObjects(event);
					}
				},
				wt.events.KeyedEvent.generateEventKey(ImportEvent.class,
						ImportEvent.UPDATED_OBJECTS));
		
		log.debug("END : StandardWTPLMSerices : in performStartupProcess()");
	}
	
	public void publishEPMObjects(Object event) throws WTException
	{
		// When the wt.ixb.plmcontext entry is missing or false, the method returns before reading
		// the event, so nothing is published.
		if(!isPLMContext())
		{
			log.debug("PLMContext handshake not set");
			return;
		}
		log.debug("Entering StandardWTPLMSerices : publishEPMObjects(Object event)");

		WTCollection PTCMLResources = new wt.fc.collections.WTHashSet();
		
		// The event must be a KeyedEvent whose target is a WTCollection; any other shape fails
		// with a ClassCastException.
		WTCollection  vetoableMultiObjectEvent = (WTCollection)((KeyedEvent) event).getEventTarget();
		// We work only on a collection object.
		if (vetoableMultiObjectEvent != null && !vetoableMultiObjectEvent.isEmpty())
		{

			WTCollection newObjectList = vetoableMultiObjectEvent.subCollection(wt.epm.EPMDocument.class);

			if (newObjectList != null && !newObjectList.isEmpty())
			{
				log.debug("StandardWTPLMSerices : Ducuments List : "
						+ newObjectList);

				// get the list of EPMDocument that are just imported.
				final wt.fc.collections.WTSet newCreatedEpmDocList = getInitialCheckinData(newObjectList);
				// Documents listed in initial check-in data are removed before the loop. For
				// example, three imported documents where one has check-in data and one is a
				// working copy leave one document in PTCMLResources, and one event is dispatched.
				newObjectList.removeAll(newCreatedEpmDocList);
								
				Iterator newObjectListIt = newObjectList.persistableIterator();
				while (newObjectListIt.hasNext())
				{
					EPMDocument epmDocument = (EPMDocument) newObjectListIt.next();
					ObjectReference.newObjectReference(epmDocument);
	
					if(WorkInProgressHelper.isWorkingCopy(epmDocument))
					{
						continue;
					}
					
					PTCMLResources.add(epmDocument);
					
				}
				log.debug("StandardWTPLMSerices : Ducuments Removed : "
						+ newCreatedEpmDocList);

				if(PTCMLResources != null && !PTCMLResources.isEmpty())
				{
					// All collected documents go out together in a single vetoable event keyed
					// READY_TO_PUBLISH, not one event per document.
					String eventKey = RepresentationServiceEvent.generateEventKey("READY_TO_PUBLISH");
					RepresentationServiceEvent representationServiceEvent = new RepresentationServiceEvent ("READY_TO_PUBLISH", PTCMLResources);
					ManagerServiceFactory.getDefault().dispatchVetoableMultiObjectEvent(representationServiceEvent,eventKey);
									
					log.debug("StandardWTPLMSerices : Ducuments To publish : "
						+ PTCMLResources);	
				}
			}
			
		}
		
		log.debug("End StandardWTPLMSerices : publishEPMObjects(Object event)");
	}
	
	 public Boolean isPLMContext()
	 {
		 // Reads a flag from the current MethodContext. A missing entry counts as false, so the
		 // result is never null.
		 Boolean isPLMContext =(Boolean) MethodContext.getContext().get("wt.ixb.plmcontext");
		 
		 if(isPLMContext == null ) isPLMContext = false;
		 
		 return isPLMContext;
	 }
	
	protected static WTSet getInitialCheckinData(WTCollection newObjects)
			throws WTException
	{
		// An empty input returns an empty set without running a query.
		if (newObjects.size() == 0)
		{
			return new WTHashSet();
		}

		QuerySpec qs = new QuerySpec(EPMInitialCheckinData.class);

		// Adding WHERE clause on newObjectReference
		qs.appendWhere(EPMQueryHelper.buildExpression(
				EPMInitialCheckinData.class, "newObjectReference.key.id",
				newObjects.toIdArray()), new int[] { 0 });

		WTHashSet listOfEPMDocuments = new WTHashSet();
		WTHashSet eqlResultSet = new WTHashSet();
		PersistenceHelper.manager.find(qs, eqlResultSet);
		for (Iterator it = eqlResultSet.persistableIterator(); it.hasNext();)
		{
			EPMInitialCheckinData epmInitialCheckinData = (EPMInitialCheckinData) it.next();
			// The returned set holds the new object references from the check-in data, and the
			// caller removes these from its document collection.
			listOfEPMDocuments.add(epmInitialCheckinData.getNewObjectReference());
		}
		return listOfEPMDocuments;
	}

}
