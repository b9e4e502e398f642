package wt.workflow.engine;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.content.ApplicationData;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.NotifySubscriptionRecipient;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.Role;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntry;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.WtQueue;
import wt.queue.WtQueueEntry;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObjectType;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.work.WfAssignedActivity;

/**
 * StandardWfEngineService Standard implementation of the interface wt.workflow.engine.WfEngineService
 */
public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, Serializable {
	private static final Logger logger = LogR.getLogger("wt.workflow.engine");

	// -------------------------------------------------------------------------

	/**
	 * Stores the given assignee notifications, keyed by activity or activity template reference, on the
	 * notification variable of each activity and on the process variable mapped to it.
	 */
	@Override
	public void setProcessNodeNotifications(ObjectReference procRef, HashMap notifyMap) throws WTException {
		WfProcess process = (WfProcess) procRef.getObject();
		WTArrayList modifiedObjects = new WTArrayList();
		WfProcessTemplate processTemplate = (WfProcessTemplate) process.getTemplate().getObject();
		WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		getProcessSteps(process, null);
		WfAssignedActivity activityCheck = null;
		WfAssignedActivity activity = null;
		WfAssignedActivityTemplate activityTemplate = null;
		ProcessData processData = process.getContext();
		Map.Entry entry = null;
		Iterator entrySetIter = notifyMap.entrySet().iterator();
		ObjectReference objKey = null;
		WfAssigneeNotification wfAN = null;
		boolean processModified = false;
		String procVarName = null;
		boolean isTraceEnabled = logger.isDebugEnabled() ;
		while (entrySetIter.hasNext())	{
			logger.trace("SWES.setProcessNodeNotifications - entrySetIter hasNext.");
			entry = (Map.Entry) entrySetIter.next();
			objKey = (ObjectReference) entry.getKey();
			wfAN = (WfAssigneeNotification) entry.getValue();
			if (isTraceEnabled)	{
				logger.trace("SWES.setProcessNodeNotifications - notification is:");
				logger.trace(wfAN.toString());
			}
			// these entries are keyed by either WfAssignedActivity or WfAssignedActivityTemplate.
			if (objKey != null) {
				// The referenced class must equal WfAssignedActivity exactly; a key of any other
				// class is ignored.
				if (objKey.getReferencedClass().equals(WfAssignedActivity.class)) {
					if (isTraceEnabled)	logger.trace("SWES.setProcessNodeNotifications -  have WfAssignedActivity.");
					String varName = null;
					activityCheck = (WfAssignedActivity) objKey.getObject();
					// work on the current version of the activity
					activity = (WfAssignedActivity) PersistenceHelper.manager.refresh(activityCheck);
					ProcessData context = activity.getContext();
					WfVariable[] variables = context.getVariableList();
					for (int ii = 0; ii < variables.length; ii++) {
						Object varValue = variables[ii].getValue();
						Class valClz = null;
						if (varValue != null) valClz = varValue.getClass();
						else {
							String varTypeName = variables[ii].getTypeName();
							if (varTypeName.equals("wt.workflow.engine.WfAssigneeNotification")) {
								valClz = WfAssigneeNotification.class;
							}
						}
						if (valClz != null && valClz == WfAssigneeNotification.class) {
							varName = variables[ii].getName();
							if (isTraceEnabled)	logger.trace("SWES.setProcessNodeNotification - going to update varName: " + varName + ".");
							// Setting the index to the length ends the loop, so the first variable
							// of notification type is the one that gets updated.
							ii = variables.length;
						}
					}
					WfAssignedActivityTemplate activityTmplt = (WfAssignedActivityTemplate) activity.getTemplate().getObject();
					ProcessStepTemplateLink psLink = WfDefinerHelper.service.getProcessStepTemplateLink(activityTmplt);
					WfVariableMap ivm = null;
					if (varName != null) {
						if (psLink != null) {
							ivm = psLink.getInputVariableMap();
							if (ivm != null) {
								// The input variable map links this activity variable to its
								// source process variable. When a source exists, the notification
								// is also written to that process variable.
								procVarName = ivm.getSource(varName);
								if (procVarName != null) {
									processData.setValue(procVarName, wfAN);
									processModified = true;
								}
							}
						} if (psLink == null || ivm == null || varName != null) {
							context.setValue(varName, wfAN);
							activity.updateWfAssigneeNotification();
							modifiedObjects.addElement(activity);
						}
					}
				} else if (objKey.getReferencedClass().equals(WfAssignedActivityTemplate.class)) {
					if (isTraceEnabled)	logger.trace("SWES.setProcessNodeNotifications - have WfAssignedActivityTemplate.");
					String varInfoName = null;
					activityTemplate = (WfAssignedActivityTemplate) objKey.getObject();
					// Only the first signature variable of notification class is used.
					for (Enumeration varInfos = activityTemplate.getContextSignature().getVariables().elements(); varInfos.hasMoreElements() ;) {
						WfVariableInfo varInfo = (WfVariableInfo) varInfos.nextElement();
						if (varInfo.getVariableClass() == WfAssigneeNotification.class) {
							varInfoName = varInfo.getName();
							if (isTraceEnabled)	logger.trace("SWES.setProcessNodeNotifications - going to update varInfoName: " + varInfoName + ".");
							break;
						}
					}
					ProcessStepTemplateLink psLink = WfDefinerHelper.service.getProcessStepTemplateLink(activityTemplate);
					WfVariableMap ivm = null;
					if (varInfoName != null) {
						if (psLink != null) {
							ivm = psLink.getInputVariableMap();
							if (ivm != null) {
								String procVarName2 = ivm.getSource(varInfoName);
								if (procVarName2 != null)	{
									// procVarName keeps the last process variable written across
									// all entries.
									procVarName = procVarName2;
									processData.setValue(procVarName, wfAN);
									processModified = true;
									if (isTraceEnabled) logger.trace("SWES.setProcessNodeNotifications - set value on procVarName: " + procVarName + ".");
								}
							}
						}
					}
				}
			}
		} // end while
		// The process is added once, and only if at least one process variable was set. The single
		// save below then persists every changed activity and the process together.
		if (processModified) modifiedObjects.addElement(process);
		// and update the database
		PersistenceHelper.manager.save(modifiedObjects);
		logger.trace("StandardWfEngineService.setProcessNodeNotification - OUT");
	}

	// -------------------------------------------------------------------------

	/**
	 * Get the assignment events pertaining to an activity
	 * @param activity
	 * @param role
	 * @param assignee
	 * @param oldAssignee
	 * @return WTCollection of wt.workflow.engine.WfAssignmentEventAudit objects
	 * @exception wt.util.WTException
	 */
	@Override
	public WTCollection getAssignmentEvents (WfAssignedActivity activity, Role role, WTPrincipalReference assignee, WTPrincipalReference oldAssignee) throws WTException {
		if (logger.isDebugEnabled()) {
			 logger.trace("=> getAssignmentEvents: "
						  + (activity == null ? "null" : activity.getName())
						  + ", role = " + role 
						  + "\n      new assignee = " + assignee
						  + ", old assignee = " + oldAssignee);
		}
		final QuerySpec qs = new QuerySpec();
		int aeIndex = qs.appendClassList(WfAssignmentEventAudit.class, true);
		int aaIndex = qs.appendClassList(WfAssignedActivity.class, false);

		// This joins each audit record to its activity by key. The filters below are optional, and
		// a null argument adds no condition.
		SearchCondition sc =
			new SearchCondition(WfAssignmentEventAudit.class,
								"activityKey",
								WfAssignedActivity.class,
								"key");
		qs.appendWhere(sc, aeIndex, aaIndex);
		if (activity != null) {
			qs.appendAnd();
			sc = new SearchCondition(WfAssignedActivity.class,
								 "thePersistInfo.theObjectIdentifier.id",
								 "=", getId(activity));
			qs.appendWhere(sc, aaIndex);
		}
		if (role != null) {
			qs.appendAnd();
			sc = new SearchCondition(WfAssignmentEventAudit.class,
								 "role", "=", role);
			qs.appendWhere(sc, aeIndex);
		}
		if (assignee != null) {
			qs.appendAnd();
			sc = new SearchCondition(WfAssignmentEventAudit.class,
								 "newAssigneeRef.key",
								 "=",
								 (ObjectIdentifier)assignee.getKey());
			qs.appendWhere(sc, aeIndex);
		}
		if (oldAssignee != null) {
			qs.appendAnd();
			sc = new SearchCondition (WfAssignmentEventAudit.class,
								  "oldAssigneeRef.key",
								  "=",
								  (ObjectIdentifier)oldAssignee.getKey());
			qs.appendWhere(sc, aeIndex);
		}
		try {
			ClassAttribute ca =
				new ClassAttribute(WfAssignmentEventAudit.class,
								   "thePersistInfo.theObjectIdentifier.id");
			// Results come highest object id first, and the list built from them keeps that order.
			OrderBy ob = new OrderBy(ca, false); // false --> decending order
			qs.appendOrderBy(ob, new int[]{aeIndex});
			qs.setQuerySet(false);
		} catch (WTPropertyVetoException e) {
			if (logger.isDebugEnabled()) logger.debug (e.getLocalizedMessage(), e) ;
			throw new WTException (e) ;
		}

		final QueryResult result = PersistenceHelper.manager.find(qs);
		if (logger.isDebugEnabled()) logger.trace ("   getAssignmentEvents - OUT: " + result.size());
		WTCollection c = toWTArrayList (result);
		return c;
	}

	// -------------------------------------------------------------------------------------------------

	/**
	 * Get the process overview application data.
	 *
	 * @return	ApplicationData
	 * @exception	wt.util.WTException
	 */
	@Override
	public ApplicationData getProcessOverview(WfProcess process, Locale aLocale) throws WTException {
		ApplicationData ad = null;
		WfProcessTemplate pt = (WfProcessTemplate) process.getTemplate().getObject();
		String localeStr = "";
		// A null locale is passed on as null. Otherwise the string is the language alone, or
		// language and country joined by an underscore; for example, Locale.US gives "en_US".
		if (aLocale == null)
			localeStr = null;
		else {
			localeStr = aLocale.getLanguage();
			if (!aLocale.getCountry().equals(""))
				localeStr = localeStr + "_" + aLocale.getCountry();
		}
		ad = WfDefinerHelper.service.getProcessOverview(pt, localeStr);
		// With no overview on this process's template, the lookup climbs the parent chain. It
		// returns null only once a process without a parent is reached.
		if (ad == null) {
			// check the parent, if any
			WfProcess parent = getParent(process);
			if (parent == null)
				return null;
			ad = getProcessOverview(parent, aLocale);
		}
		return ad;
	}

	// -------------------------------------------------------------------------

	/**
	 * Get the process overview application data.
	 * 
	 * @return ApplicationData
	 * @exception wt.util.WTException
	 */
	@Override
	public ApplicationData getProcessOverview(WfProcessReference reference, Locale aLocale) throws WTException {
		return getProcessOverview((WfProcess) reference.getObject(), aLocale);
	}
	
	// -------------------------------------------------------------------------

	/**
	 * Get the process overview application data.
	 * 
	 * @return ApplicationData
	 * @exception wt.util.WTException
	 */
	@Override
	public ApplicationData getProcessOverview(WfProcessReference reference, WTPrincipalReference userRef) throws WTException {
		// The principal must refer to a WTUser; its locale chooses the overview language.
		return getProcessOverview(((WfProcess) reference.getObject()), ((WTUser) userRef.getObject()).getLocale());
	}

	// -------------------------------------------------------------------------

	/**
	 * Finds the entry of the given queue and status whose object argument refers to the target object; on the
	 * notification queue, an entry whose subscription has the target object as a recipient also matches. The
	 * entries are read as the administrator.
	 */
	@Override
	public WtQueueEntry getProcessQueueEntry (WtQueue queue, String queue_type, WTObject targetObject, String queueStatus) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("getProcessQueueEntry: queue " + queue + ", queue_type "
						+ queue_type + ", targetObject " + targetObject + ", queueStatus "
						+ queueStatus);
		}
		WtQueueEntry wQEntry = null;
		boolean isFromSchedule = false;
		WtQueue wtQueue = queue;
		Enumeration enumeration = null;
		WTPrincipal u = SessionHelper.manager.getAdministrator();
		// Entries are read as the administrator. The caller's principal is restored in the finally
		// block, even on failure, before any matching starts.
		WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(u);
		try {
			// A queue that is neither a processing nor a schedule queue leaves the enumeration
			// null, and null is returned.
			if (wtQueue instanceof ProcessingQueue) {
				ProcessingQueue processingQueue = (ProcessingQueue) wtQueue;
				enumeration = QueueHelper.manager.queueEntries(processingQueue, queueStatus);
			}
			else if (wtQueue instanceof ScheduleQueue) {
				isFromSchedule = true;
				ScheduleQueue scheduleQueue = (ScheduleQueue) wtQueue;
				enumeration = QueueHelper.manager.queueEntries(scheduleQueue, queueStatus);
			}
		}
		catch (WTException wte) {
			if (logger.isDebugEnabled()) logger.debug (wte.getLocalizedMessage(), wte) ;
			throw wte;
		} finally {
			SessionContext.setEffectivePrincipal(currentPrincipal);
		}
		if (enumeration != null) {
		    ObjectReference targetObject_OR = null;
			while (enumeration.hasMoreElements()) {
				WtQueueEntry currentEntry;
				if (isFromSchedule) {
					currentEntry = (ScheduleQueueEntry) enumeration.nextElement();
				} else {
					currentEntry = (QueueEntry) enumeration.nextElement();
				}
				Vector args = currentEntry.getArgs();
			// The label ends only this argument loop. The outer while keeps reading entries, so a
			// later matching entry replaces an earlier one, and the last match in enumeration
			// order is returned.
			walk_entries:
				for (int index = 0; index < args.size(); index++) {
					Object obj = args.elementAt(index);
					if (obj instanceof MethodArgument) {
						MethodArgument methodArgument = (MethodArgument) obj;
						Object methodArgument_obj = methodArgument.getArg();
						if (methodArgument_obj instanceof ObjectIdentifier) {
							ObjectIdentifier targetObject_OI = (ObjectIdentifier) methodArgument_obj;
							targetObject_OR = ObjectReference.newObjectReference(targetObject_OI);
							ObjectReference currentTargetedObject_OR = ObjectReference.newObjectReference(targetObject);
							try {
								// The queue name is compared case-insensitively. Only on the
								// notification queue can an argument naming a subscription match
								// through one of its recipients.
								if (wtQueue.getName().equalsIgnoreCase("NotificationQueue")) {
									if (targetObject_OR.getObject() instanceof NotificationSubscription) {
										NotificationSubscription subscription = (NotificationSubscription) targetObject_OR.getObject();
										NotificationSubscription nSubscription = NotificationHelper.manager.getNotificationSubscription(
												targetObject_OI, NotificationSubscription.CheckAccess.SUBSCRIPTION_SUBSCRIBER_AND_TARGET_OBJECTS);
										WTArrayList notifyArr = (WTArrayList) nSubscription.getNotifySubscriptionRecipients();
										if (notifyArr != null && notifyArr.size() > 0) {
											Iterator<?> notifyIterator = notifyArr.persistableIterator();
											while (notifyIterator.hasNext()) {
												NotifySubscriptionRecipient nsRecipient = (NotifySubscriptionRecipient) notifyIterator.next();
												targetObject_OR = nsRecipient.getSubscriberRef();
												if (targetObject_OR.equals(currentTargetedObject_OR)) {
													wQEntry = currentEntry;
													break walk_entries;
												}
											}
										}
									}
								}
							} catch (Exception generalException) {
								if (logger.isTraceEnabled()) logger.trace(generalException.getLocalizedMessage(), generalException);
							}
							// After a subscription was examined, targetObject_OR holds the last
							// recipient's subscriber reference rather than the argument's own
							// reference. That last subscriber is what gets compared here.
							if (targetObject_OR.equals(currentTargetedObject_OR)) {
								wQEntry = currentEntry;
								break walk_entries;
							}
						}
					} // end if obj instance if
				} // end for walk_entries is the for loop
			} // end while enumeration has more elements
		}
		if (logger.isTraceEnabled()) {
			logger.trace("getProcessQueueEntry:End " + wQEntry);
		}
		return wQEntry;
	}

	// -------------------------------------------------------------------------

	@Override
	public WtQueueEntry getProcessQueueEntry (WtQueue queue, String queue_type, WTObject targetObject, String queueStatus, boolean auth) throws WTException {

		// Unlike the overload without the flag, this one keeps the caller's principal. It reads
		// entries through the local queries, which also restrict them to those created at or after
		// the target object.
		if (logger.isTraceEnabled()) {
			logger.trace("getProcessQueueEntry boolean : queue " + queue + ", queue_type "
						 + queue_type  + ", queueStatus " + queueStatus);
			logger.trace(" targetObject :: " + targetObject);
		}
		WtQueueEntry wQEntry = null;
		boolean isFromSchedule = false;
		WtQueue wtQueue = queue;
		Enumeration enumeration = null;
		if (wtQueue instanceof ProcessingQueue) {
			ProcessingQueue processingQueue = (ProcessingQueue) wtQueue;
			enumeration = queueEntries(processingQueue, queueStatus, targetObject);
		} else if (wtQueue instanceof ScheduleQueue) {
			isFromSchedule = true;
			ScheduleQueue scheduleQueue = (ScheduleQueue) wtQueue;
			enumeration = queueEntries(scheduleQueue, queueStatus, targetObject);
		}

		if (enumeration != null) {
		    ObjectReference targetObject_OR = null;
			while (enumeration.hasMoreElements()) {
				WtQueueEntry currentEntry;
				if (isFromSchedule) {
					currentEntry = (ScheduleQueueEntry) enumeration.nextElement();
				} else {
					currentEntry = (QueueEntry) enumeration.nextElement();
				}
				@SuppressWarnings("rawtypes")
				Vector args = currentEntry.getArgs();
			    walk_entries:
		    	for (int index = 0; index < args.size(); index++) {
					Object obj = args.elementAt(index);
					if (obj instanceof MethodArgument) {
						MethodArgument methodArgument = (MethodArgument) obj;
						Object methodArgument_obj = methodArgument.getArg();
						if (methodArgument_obj instanceof ObjectIdentifier) {
							ObjectIdentifier targetObject_OI = (ObjectIdentifier) methodArgument_obj;
							targetObject_OR = ObjectReference.newObjectReference(targetObject_OI);
							ObjectReference currentTargetedObject_OR = ObjectReference.newObjectReference(targetObject);
							try {
								if (wtQueue.getName().equalsIgnoreCase("NotificationQueue")) {
									if (targetObject_OR.getObject() instanceof NotificationSubscription) {
										@SuppressWarnings("unused")
										NotificationSubscription subscription = (NotificationSubscription) targetObject_OR.getObject();
										NotificationSubscription nSubscription = NotificationHelper.manager.getNotificationSubscription(
												targetObject_OI, NotificationSubscription.CheckAccess.SUBSCRIPTION_SUBSCRIBER_AND_TARGET_OBJECTS);
										WTArrayList notifyArr = (WTArrayList) nSubscription.getNotifySubscriptionRecipients();
										if (notifyArr != null && notifyArr.size() > 0) {
											Iterator<?> notifyIterator = notifyArr.persistableIterator();
											while (notifyIterator.hasNext()) {
												NotifySubscriptionRecipient nsRecipient = (NotifySubscriptionRecipient) notifyIterator.next();
												targetObject_OR = nsRecipient.getSubscriberRef();
												if (targetObject_OR.equals(currentTargetedObject_OR)) {
													wQEntry = currentEntry;
													break walk_entries;
												}
											}
										}
									}
								}
							} catch (Exception generalException) {
								if (logger.isTraceEnabled()) logger.trace(generalException.getLocalizedMessage(), generalException);
							}
							if (targetObject_OR.equals(currentTargetedObject_OR)) {
								wQEntry = currentEntry;
								break walk_entries;
							}
						}
					} // end if obj instance if
				} // end for walk_entries is the for loop
			} // end while enumeration has more elements
		}
		
		if(logger.isTraceEnabled()) {
			logger.trace("getProcessQueueEntry boolean:End "+wQEntry);
		}

		return wQEntry;
	}
	
	// -------------------------------------------------------------------------

	private Enumeration queueEntries (ProcessingQueue queue, String status, WTObject sourceObject) throws WTException {
		QuerySpec qs = new QuerySpec();
		int eIndex = qs.appendClassList(QueueEntry.class, true);
		// Each condition is appended with the index array {eIndex, -1}, which applies it to the
		// single QueueEntry class in the spec.
		qs.setAdvancedQueryEnabled(true);
		SearchCondition sc =
			new SearchCondition(QueueEntry.class,
								"queueRef.key",
								"=",
								PersistenceHelper.getObjectIdentifier(queue));
		qs.appendWhere(sc, new int[] { eIndex, -1 });
		qs.appendAnd();
		sc = new SearchCondition(QueueEntry.class, "statusInfo.code",
								 "=", status);
		qs.appendWhere(sc, new int[] { eIndex, -1 });
		// only entries created since the source object
		if (sourceObject instanceof Persistable) {
			Persistable p = (Persistable) sourceObject;
			qs.appendAnd();
			// Comparison is ">=", so an entry created in the same instant as the source object is
			// still included.
			Timestamp timeStamp = p.getPersistInfo().getCreateStamp();
			sc = new SearchCondition(QueueEntry.class,
									 "thePersistInfo.createStamp",
									 ">=",
									 timeStamp);
			qs.appendWhere(sc, new int[] { eIndex, -1 });
		}
		if (logger.isTraceEnabled()) logger.trace("Status :: " + status + " \t ProcessingQueueEntry QS::" + qs);
		Enumeration enumeration = PersistenceServerHelper.manager.query(qs);
		return enumeration;
	}

	// -------------------------------------------------------------------------

	private Enumeration queueEntries(ScheduleQueue queue, String status, WTObject sourceObject) throws WTException {
		QuerySpec qs = new QuerySpec();
		int eIndex = qs.appendClassList(ScheduleQueueEntry.class, true);
		qs.setAdvancedQueryEnabled(true);
		SearchCondition sc =
			new SearchCondition(ScheduleQueueEntry.class,
								"queueRef.key",
								"=",
								PersistenceHelper.getObjectIdentifier(queue));
		qs.appendWhere(sc, new int[] { eIndex, -1 });

		qs.appendAnd();
		sc = new SearchCondition(ScheduleQueueEntry.class,
								 "statusInfo.code", "=", status);
		qs.appendWhere(sc, new int[] { eIndex, -1 });

		// Same rule as the processing queue query: entries created at or after the source object,
		// or all entries when the source is not Persistable.
		if(sourceObject instanceof Persistable) {
			Persistable p = (Persistable)sourceObject;
			qs.appendAnd();
			Timestamp timeStamp = p.getPersistInfo().getCreateStamp();
			sc = new SearchCondition(ScheduleQueueEntry.class,
					"thePersistInfo.createStamp", ">=",timeStamp);
			qs.appendWhere(sc,new int []{eIndex,-1});
		}
		if (logger.isTraceEnabled()) logger.trace("Status :: " + status + " \t ScheduleQueueEntry QS::" + qs);
		Enumeration enumeration = PersistenceServerHelper.manager.query(qs);
		return enumeration;
	}

	// -------------------------------------------------------------------------
	
	@Override
	public WtQueue getProcessQueue (WfProcess process, String queueType) throws WTException {
		if (logger.isTraceEnabled()) logger.trace("getProcessQueue: process " + process + ", queueType " + queueType);
		String queueName = null;
		ObjectReference objRef = null;
		
		// Queue types are compared case-insensitively. An unrecognised type leaves queueName null,
		// so no lookup happens and null is returned.
		if (queueType.equalsIgnoreCase("PROPAGATION")) {
			objRef = process.getPropagationQueueReference();
			// A process without its own queue reference, or one whose reference has no key, falls
			// back to the default queue name.
			if (objRef == null || objRef.getKey() == null) {
				queueName = "WfPropagationQueue";
			} else {
				queueName = ((WtQueue) objRef.getObject()).getName();
			}
		} else if (queueType.equalsIgnoreCase("USERWORK")) {
			objRef = process.getUserWorkQueueReference();
			if (objRef == null || objRef.getKey() == null) {
				queueName = "WfUserWorkQueue";
			} else {
				queueName = ((WtQueue) objRef.getObject()).getName();
			}
		} else if (queueType.equalsIgnoreCase("SCHEDULE")) {
			queueName = "WfScheduleQueue";
		} else if (queueType.equalsIgnoreCase("NOTIFICATION")) {
			queueName = "NotificationQueue";
		}
		if (logger.isTraceEnabled()) logger.trace("getProcessQueue: queueName " + queueName);
		WtQueue wtQueue = null;
		if (queueName != null) {
			// The lookup runs as the administrator, and the caller's principal is restored in
			// finally.
			WTPrincipal u = SessionHelper.manager.getAdministrator();
			WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(u);
			try {
				// Only the schedule queue is looked up as a ScheduleQueue; every other type is
				// looked up as a ProcessingQueue.
				if (queueType.equalsIgnoreCase("SCHEDULE")) {
					wtQueue = QueueHelper.manager.getQueue(queueName, ScheduleQueue.class);
				} else {
					wtQueue = QueueHelper.manager.getQueue(queueName, ProcessingQueue.class);
				}
			} catch (WTException wte) {
				if (logger.isDebugEnabled()) logger.debug (wte.getLocalizedMessage(), wte) ;
				throw wte;
			} finally {
				SessionContext.setEffectivePrincipal(currentPrincipal);
			}
		}
		if (logger.isTraceEnabled()) logger.trace("getProcessQueue: wtQueue " + wtQueue);
		return wtQueue;
	}
} // Standard Wf Engine Service
