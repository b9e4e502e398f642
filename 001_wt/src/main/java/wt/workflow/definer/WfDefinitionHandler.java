/*
 * Saves the workflow template objects named by the assertions of a transaction container, all
 * inside one database transaction. It returns null on success, or a TransactionResult holding the
 * index reached in the failing pass and the exception. Three passes walk the same assertions in
 * order. The first dispatches each assertion by its target's class to an insert, update or remove.
 * The second post-processes each distinct persistent target, setting a step's parent references
 * from its ProcessStepTemplateLink. The third post-validates each distinct persistent target,
 * pruning roles from a process template's assigned activities that the process no longer declares.
 * Local properties read at class load choose verbose logging, iteration on import, replacing the
 * master description, and whether per-assertion delegates do the work instead of this class.
 */
package wt.workflow.definer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.container.batch.AddAssertion;
import wt.container.batch.Assertion;
import wt.container.batch.BatchContainer;
import wt.container.batch.RemoveAssertion;
import wt.container.batch.ReplaceAssertion;
import wt.container.batch.RoleBatchContainer;
import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTHashSet;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;
import wt.workflow.WfException;
import wt.workflow.engine.WfEngineServerHelper;

/**
 * Saves the workflow template objects held by the assertions of a
 * TransactionContainer.
 */
public final class WfDefinitionHandler {

	/**
	 * Resource bundle for this class's localized log messages and for the keys of the exceptions
	 * it throws.
	 */
	private static final String RESOURCE = "wt.workflow.definer.definerResource";
	/**
	 * Bundle for the access-denied exception that handleExpression throws when a user outside the
	 * workflow administrator groups adds or updates an expression.
	 */
	private static final String ACCESS_RESOURCE = "wt.access.accessResource";

	/**
	 * Type codes produced by getType and switched on in processAssertion. Positive codes each name
	 * one target class that has its own handler. The two negative codes mark assertions that
	 * processAssertion rejects by throwing.
	 */
	private static final int PROCESS_TEMPLATE = 1;
	private static final int ASSIGNED_ACTIVITY_TEMPLATE = 2;
	private static final int CONNECTOR_TEMPLATE = 3;
	private static final int EXPRESSION = 4;
	private static final int INTERNAL_METHOD_TEMPLATE = 5;
	private static final int EXTERNAL_METHOD_TEMPLATE = 6;
	private static final int PROCESS_STEP_TEMPLATE_LINK = 7;
	private static final int NODE_TEMPLATE_LINK = 8;
	private static final int PROXY_TEMPLATE = 9;
	private static final int BLOCK_TEMPLATE = 10;
	private static final int APPLICATION_TEMPLATE = 11;
	private static final int EXPRESSION_TEMPLATE = 12;
	private static final int TIMER_TEMPLATE = 13;
	private static final int SYNCHRONIZATION_TEMPLATE = 14;
	private static final int URL_TEMPLATE = 15;
	/**
	 * OTHER_BC_OBJECT is an assertion in a plain batch container whose target matched none of the
	 * known classes. OTHER_RBC_OBJECT is any assertion in a role batch container, whatever its
	 * target.
	 */
	private static final int OTHER_BC_OBJECT = -1;
	private static final int OTHER_RBC_OBJECT = -2;

	/**
	 * Set from wt.workflow.definer.verbose (default false). When true, the static block raises the
	 * logger to DEBUG so the per-assertion traces in doSave are written.
	 */
	private static final boolean VERBOSE;
	/**
	 * Set from wt.workflow.definer.useDelegate (default false). When true, the static doSave runs
	 * its own delegate-based passes instead of building a handler instance.
	 */
	private static final boolean USE_DELEGATE;

	private static final String SERVICE_NAME = "WfDefinerService";

	/**
	 * Set from wt.workflow.iterateOnImport (default true). When true, adding a process template
	 * whose name already has a definition appends an iteration to it rather than saving a separate
	 * template.
	 */
	private static final boolean ITERATION;
	/**
	 * Set from wt.workflow.replaceMasterDescriptionOnImport (default false). When true, after an
	 * iteration is appended, the incoming template's description is written onto the master.
	 */
	private static final boolean REPLACE_DESCRIPTION;

	private static final Logger logger = LogR.getLogger(WfDefinitionHandler.class.getName());
	static {
		// Any failure here, such as unreadable local properties, is rethrown as
		// ExceptionInInitializerError. The class then fails to load, and the JVM reports
		// NoClassDefFoundError on every later use of it.
		try {
			WTProperties prop;
			prop = WTProperties.getLocalProperties();

			VERBOSE = prop.getProperty("wt.workflow.definer.verbose", false);
			ITERATION = prop.getProperty("wt.workflow.iterateOnImport", true);
			REPLACE_DESCRIPTION = prop.getProperty("wt.workflow.replaceMasterDescriptionOnImport", false);
			USE_DELEGATE = prop.getProperty("wt.workflow.definer.useDelegate", false);

			// This only ever raises the level. A logger already at DEBUG is left alone, and a
			// false VERBOSE never lowers an existing level.
			if (VERBOSE && !logger.isDebugEnabled()) {
				logger.setLevel(Level.DEBUG);
			}
		} catch (Throwable e) {
			logger.debug(SERVICE_NAME + ": Error reading wt.Workflow.* properties", e);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Constructor. Creates a definition handler for the given transaction
	 * container.
	 */
	protected WfDefinitionHandler(TransactionContainer aTran) {
		// The stored container is the only instance state. The instance doSave reads its
		// assertions once per pass.
		this.aTran = aTran;
	}// end WfDefinitionHandler constructor

	/**
	 * Instance path used when USE_DELEGATE is false. All three passes share one Transaction. No
	 * exception escapes: a WTException is returned as is, any other Exception is wrapped in a new
	 * WTException, and both go into a TransactionResult.
	 */
	private TransactionResult doSave(WTContainerRef org) {
		logger.debug("-> definition handler.doSave - IN ***************");

		// iAssertion counts the assertions finished in the current pass and is reset to 0 before
		// each pass. The reported number is therefore the zero-based position within the failing
		// pass. Example: if the third assertion throws in the first pass, the result carries 2.
		int iAssertion = 0;
		Hashtable targets = new Hashtable();
		// The finally block rolls back whenever this reference is still non-null. Only a
		// successful commit clears it, so every failure path undoes all three passes.
		Transaction aTransaction = new Transaction();

		try {
			// all or nothing
			aTransaction.start();
			// First validate and persist Assertions one by one
			iAssertion = 0;
			// getAssertions is fetched afresh for each pass, so each pass walks the assertions
			// from the first one.
			Enumeration enm = aTran.getAssertions();
			while (enm.hasMoreElements()) {
				Assertion assertion = (Assertion) enm.nextElement();
				if (logger.isDebugEnabled()) {
					logger.debug(iAssertion + ". " + showAssertion(assertion));
				}
				Object target = assertion.getTarget();
				// Only targets already stored are locked. A new object from an AddAssertion has no
				// stored row yet and goes straight to processing.
				if (PersistenceHelper.isPersistent(target)) {
					WfEngineServerHelper.lock((Persistable) target);
				}
			
				// Pre-validation runs before processing for each assertion. Any exception from
				// either call ends the loop and is caught below with the current index.
				preValidateAssertion(assertion);
				processAssertion(assertion, org);
				iAssertion++;
			} // while enm hasMoreElements

			logger.debug("   Starting to postProcess all Assertions ***************");

			// need to postprocess the affected targets
			targets = new Hashtable();
			iAssertion = 0;
			enm = aTran.getAssertions();
			while (enm.hasMoreElements()) {
				Assertion assertion = (Assertion) enm.nextElement();
				Object target = assertion.getTarget();
				if (logger.isDebugEnabled()) {
					logger.debug(iAssertion + ". " + showAssertion(assertion));
				}
				// Targets that are still not persistent after the first pass are skipped here and
				// in the validation pass.
				if (PersistenceHelper.isPersistent(target)) {
					// The first assertion seen for a target decides how it is handled.
					// postProcessAssertion looks at whether that assertion is a RemoveAssertion,
					// so later assertions on the same target do not change the outcome.
					if (targets.get(target) == null) { // only process once
						postProcessAssertion(assertion);
						targets.put(target, target);
					}
				}
				iAssertion++;
			} // while enm hasMoreElements
			logger.debug("   Starting to validate what was built ***************");

			// need to postvalidate the affected targets
			targets = new Hashtable();
			iAssertion = 0;
			enm = aTran.getAssertions();
			while (enm.hasMoreElements()) {
				Assertion assertion = (Assertion) enm.nextElement();
				Object target = assertion.getTarget();
				if (logger.isDebugEnabled()) {
					logger.debug(iAssertion + ". " + showAssertion(assertion));
				}
				if (PersistenceHelper.isPersistent(target)) {
					if (targets.get(target) == null) { // only validate once
						// Post-validation runs only after every target has been post-processed.
						// The role pruning therefore sees links and steps in their final state.
						postValidateAssertion(assertion);
						targets.put(target, target);
					}
				}
				iAssertion++;
			} // while enm hasMoreElements

			// now we must commit all the work done above
			aTransaction.commit();
			// Clearing the reference tells finally the work is committed, so it must not roll
			// back.
			aTransaction = null;
		} catch (WTException e) {
			logger.debug("Found a WTException:" + e, e);
			return new TransactionResult(iAssertion, e);
		} catch (Exception e) {
			logger.debug("Found an Exception:" + e, e);
			return new TransactionResult(iAssertion, new WTException(e));
		} finally {
			// if we failed to commit the transaction! roll it back!
			if (aTransaction != null) {
				// This runs on both returned failure paths and on any Error thrown out of the try
				// block.
				aTransaction.rollback();
			}
		}// end try

		// A null result signals that every assertion was saved and committed.
		return null;
	}// end doSave

	/**
	 * Removes the expressions belonging to transitions that were removed from
	 * a persisted WfAssignedActivityTemplate.
	 * 
	 * @param aat
	 *            the activity template
	 * @throws WTException
	 */
	private static void deleteExprsForRemovedTransitions(WfAssignedActivityTemplate aat) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("In deleteExprsForRemovedTransitions:aat " + aat);
		}
		// first, we delete any Transitions that have been REMOVED...
		if (aat.getPersistInfo().isPersisted()) {
			// The definer service finds the expressions to drop. They are removed in a single
			// batch call, which is skipped when the set is empty.
			WTHashSet bad = WfDefinerHelper.service.getExprsForRemovedTransitions(aat);
			if (bad.size() > 0) {
				PersistenceServerHelper.manager.remove(bad);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Out deleteExprsForRemovedTransitions");
		}
	}

	/**
	 * This method removes any excess roles present in the resourcePool of
	 * WfAssignedActivityTemplate.
	 * 
	 * @param activityTemplate
	 *            the activity template
	 * @param distinctRoles
	 *            the roles of the process template
	 * @return true if any role was removed
	 */
	private static boolean updateResoucePool(WfAssignedActivityTemplate activityTemplate, HashSet distinctRoles) {
		// Changes are made only to the in-memory pool map. The caller persists the activity when
		// this returns true.
		ProcessDataInfo processDataInfo = activityTemplate.getContextSignature();
		boolean flag = false;

		if (logger.isDebugEnabled()) {
			logger.debug("=> ***In WfDefinitionHandler.updateResoucePool()::: WfAssignedActivityTemplate being processed : " + activityTemplate.getName());
		}
		if (processDataInfo.getResourcePool() != null) {
			// Iterating over a copy of the key set lets entries be removed from the pool map
			// without ConcurrentModificationException. Example: with pool {A, B, C} and
			// distinctRoles {A, C}, B is removed and the method returns true.
			Set roles = new HashSet();
			roles.addAll(processDataInfo.getResourcePool().keySet());
			Iterator iterator = roles.iterator();// loop through roles present in
													// activity template
			while (iterator.hasNext()) {// remove from the pool if not present
										// in distinctRoles list

				Role role = (Role) iterator.next();
				logger.debug("iterating through role : " + role + " of Activity Template resourcePool");
				if (!distinctRoles.contains(role)) {
					processDataInfo.getResourcePool().remove(role);
					logger.debug("Role : " + role + " not present in distinctRoleSet. Removed it from resoucePool of activityTemplate:: " + activityTemplate.getName());
					// The flag is true if at least one role was dropped. With an empty pool, or a
					// pool holding only process roles, it stays false.
					flag = true;
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("=> ***OUT WfDefinitionHandler.updateResoucePool()::: processed WfAssignedActivityTemplate : " + activityTemplate.getName());
		}
		return flag;
	}

	/**
	 * This method removes any excess roles present in the routeSetupInfo of
	 * WfAssignedActivityTemplate.
	 * 
	 * @param activityTemplate
	 *            the activity template
	 * @param distinctRoles
	 *            the roles of the process template
	 * @return true if any role was removed
	 */
	private static boolean updateRoleSetup(WfAssignedActivityTemplate activityTemplate, HashSet distinctRoles) {
		if (logger.isDebugEnabled()) {
			logger.debug("=> ***In WfDefinitionHandler.updateRoleSetup()::: WfAssignedActivityTemplate being processed : " + activityTemplate.getName());
		}
		// routeSetupInfo maps to inner HashMaps keyed by Role. Each inner map is pruned in place,
		// and a null map leaves nothing to prune.
		HashMap routeSetupInfo = activityTemplate.getContextSignature().getRouteSetupInfo();
		boolean flag = false;

		if (routeSetupInfo != null) {

			Iterator iterator_master = routeSetupInfo.values().iterator();
			HashSet roleMap = null;
			// Roles pruned from earlier inner maps build up here across the outer loop. Each later
			// map drops them in one bulk call before its own scan.
			HashSet rolesToBeRemoved = new HashSet();

			while (iterator_master.hasNext()) {
				HashMap innerRouteList = (HashMap) iterator_master.next();
				// drop the roles already removed from an earlier route map
				innerRouteList.keySet().removeAll(rolesToBeRemoved);
				roleMap = new HashSet();
				// As in updateResoucePool, the keys are copied so that innerRouteList can be
				// modified while being iterated.
				roleMap.addAll(innerRouteList.keySet());
				Iterator iterator_inner = roleMap.iterator();
				while (iterator_inner.hasNext()) {// remove from the map if not
													// present in distinctRoles
													// list

					Role role = (Role) iterator_inner.next();
					if (!distinctRoles.contains(role)) {
						innerRouteList.remove(role);
						rolesToBeRemoved.add(role);
						flag = true;
						logger.debug("Role : " + role + " not present in distinctRoleSet. Removed it from routeMap . ");
					}
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("=> ***OUT WfDefinitionHandler.updateRoleSetup()::: processed WfAssignedActivityTemplate : " + activityTemplate.getName());
		}
		return flag;
	}

	/**
	 * This method compares the process template roles with the activity roles.
	 * It deletes any extra roles from each WfAssignedActivityTemplate's pool
	 * and route setup and updates the changed templates.
	 * 
	 * @param listOfActivityTemplates
	 *            the activities of the process template
	 * @param distinctRoles
	 *            the roles of the process template
	 * @throws WTException
	 */
	private static void updateAssignedActivityTemplate(Vector listOfActivityTemplates, HashSet distinctRoles) throws WTException {
		// Entries that are not WfAssignedActivityTemplate are skipped.
		Iterator iterator = listOfActivityTemplates.iterator();
		WTHashSet setOfActivityTemplates = new WTHashSet();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if (obj instanceof WfAssignedActivityTemplate) {
				WfAssignedActivityTemplate aat = (WfAssignedActivityTemplate) obj;

				// Both pruning methods always run, each on its own part of the context signature,
				// because the expression uses no short-circuit between them.
				boolean b_updateResource = updateResoucePool(aat, distinctRoles);
				boolean b_updateRole = updateRoleSetup(aat, distinctRoles);

				// Expression cleanup runs for every assigned activity, whether or not its roles
				// changed.
				deleteExprsForRemovedTransitions(aat);

				// Only activities whose pool or route setup changed go into the batch update, so
				// unchanged ones are not rewritten.
				if (b_updateResource || b_updateRole) {
					setOfActivityTemplates.add(aat);
				}
			}
		} // while
		PersistenceServerHelper.manager.update(setOfActivityTemplates);
	}

	/**
	 * Saves the assertions of the container in one transaction. Unless
	 * wt.workflow.definer.useDelegate is set, the work is done by a handler
	 * instance; otherwise each assertion is handed to its definition delegate.
	 */
	protected static TransactionResult doSave(TransactionContainer aTran, WTContainerRef org) {
		// With USE_DELEGATE false, the whole save goes to the instance doSave and this method
		// returns its result unchanged.
		logger.debug("-> definition handler.doSave - IN");
		if (!USE_DELEGATE) {
			WfDefinitionHandler fachandlerObj = new WfDefinitionHandler(aTran);
			return fachandlerObj.doSave(org);
		}

		/**
		 * the below is used only if we are using the new delegate logic.
		 */

		int iAssertion = 0;
		// The delegate path mirrors the instance path with three differences. The first pass locks
		// nothing. Delegates get no container reference. The later passes refresh each persistent
		// target before using it.
		Hashtable targets = new Hashtable();
		Transaction aTransaction = new Transaction();

		try {
			// all or nothing
			aTransaction.start();
			// First validate and persist Assertions one by one
			iAssertion = 0;
			Enumeration enm = aTran.getAssertions();
			while (enm.hasMoreElements()) {
				Assertion assertion = (Assertion) enm.nextElement();
				Object target = assertion.getTarget();
				if (logger.isDebugEnabled()) {
					logger.debug(iAssertion + ". " + showAssertion(assertion));
				}
				// A new factory and delegate are built for each assertion in each pass. The
				// factory picks the delegate from the assertion, so the class that does the work
				// depends on the assertion alone.
				WfDefinitionDelegateFactory def_dFactory = new WfDefinitionDelegateFactory(assertion);
				WfDefinitionDelegate def_delegate = def_dFactory.getWfDefinitionDelegate(assertion);
				def_delegate.preValidateAssertion(assertion);
				def_delegate.processAssertion(assertion);
				iAssertion++;
			} // while enm hasMoreElements

			if (logger.isDebugEnabled()) {
				logger.debug("--------------------------------------------------");
				logger.debug("-Starting to postProcess all Assertions-----------");
				logger.debug("--------------------------------------------------");
			}

			// Let's refresh all persistent objects before this step
			// need to postprocess the affected targets
			targets = new Hashtable();
			iAssertion = 0;
			enm = aTran.getAssertions();
			while (enm.hasMoreElements()) {
				Assertion assertion = (Assertion) enm.nextElement();
				Object target = assertion.getTarget();
				if (PersistenceHelper.isPersistent(target)) {
					// Refreshing gives the persistence check and the duplicate check the current
					// stored copy. The targets table is then keyed by that fresh object rather
					// than by the assertion's own instance.
					target = PersistenceHelper.manager.refresh((Persistable) target); // get a fresh one
				}

				if (logger.isDebugEnabled()) {
					logger.debug(iAssertion + ". " + showAssertion(assertion));
				}
				if (PersistenceHelper.isPersistent(target)) {
					if (targets.get(target) == null) { // only process once
						WfDefinitionDelegateFactory def_dFactory = new WfDefinitionDelegateFactory(assertion);
						WfDefinitionDelegate def_delegate = def_dFactory.getWfDefinitionDelegate(assertion);
						def_delegate.postProcessAssertion(assertion);
						targets.put(target, target);
					}
				}
				iAssertion++;
			} // while enm hasMoreElements

			if (logger.isDebugEnabled()) {
				logger.debug("--------------------------------------------------");
				logger.debug("----Starting to validate what was built-----------");
				logger.debug("--------------------------------------------------");
			}

			// need to postvalidate the affected targets
			targets = new Hashtable();
			iAssertion = 0;
			enm = aTran.getAssertions();
			while (enm.hasMoreElements()) {
				Assertion assertion = (Assertion) enm.nextElement();
				Object target = assertion.getTarget();
				if (PersistenceHelper.isPersistent(target)) {
					// The same refresh is repeated here, so validation sees whatever the
					// post-process pass stored.
					target = PersistenceHelper.manager.refresh((Persistable) target); // get a fresh one
				}

				if (logger.isDebugEnabled()) {
					logger.debug(iAssertion + ". " + showAssertion(assertion));
				}
				if (PersistenceHelper.isPersistent(target)) {
					if (targets.get(target) == null) { // only validate once
						WfDefinitionDelegateFactory def_dFactory = new WfDefinitionDelegateFactory(assertion);
						WfDefinitionDelegate def_delegate = def_dFactory.getWfDefinitionDelegate(assertion);
						def_delegate.postValidateAssertion(assertion);
						targets.put(target, target);
					}
				}

				iAssertion++;
			} // while enm hasMoreElements

			// now we must commit all the work done above
			aTransaction.commit();
			// As on the instance path, clearing the reference after commit keeps finally from
			// rolling back.
			aTransaction = null;
		} catch (WTException e) {
			logger.debug("Found a WTException:" + e, e);
			return new TransactionResult(iAssertion, e);
		} catch (Exception e) {
			logger.debug("Found an Exception:" + e, e);
			return new TransactionResult(iAssertion, new WTException(e));
		} finally {
			// if we failed to commit the transaction! roll it back!
			if (aTransaction != null) {
				aTransaction.rollback();
			}
		}// end try

		return null;
	}// end doSave

	/*
	 * Do the pre-validation for the objects. Currently this only reads the
	 * association name of role batch containers.
	 */
	private void preValidateAssertion(Assertion assertion) throws WfException, WTException {
		// Reads the association name of a role batch container and throws nothing of its own.
		// Every assertion therefore reaches processAssertion, where role batch containers are
		// rejected.
		logger.debug("=> preValidateAssertion");

		String name = null;

		if (assertion.getContainer() instanceof RoleBatchContainer) {
			name = ((RoleBatchContainer) assertion.getContainer()).getAssociationName();
		}

		logger.debug("   preValidateAssertion");
	}// end preValidateAssertion

	// This method does the actual saving, dispatching on the type of the
	// assertion's target
	private void processAssertion(Assertion assertion, WTContainerRef org) throws WTPropertyVetoException, WfException, WTException {
		logger.debug("-> Enter processAssertion");

		// org must resolve to a WTContainer, or the cast throws. Its system domain becomes the
		// admin domain for every template that an Add handler inserts.
		AdminDomainRef adminDomRef = ((WTContainer) org.getObject()).getSystemDomainReference();
		switch (getType(assertion)) {
			// A role batch container or an unrecognized target throws a localized WTException.
			// doSave turns it into a failed TransactionResult, so the whole transaction rolls
			// back.
			case OTHER_RBC_OBJECT:
				throw new WTException(RESOURCE, "22", null);
			case OTHER_BC_OBJECT:
				throw new WTException(RESOURCE, "21", null);
			// Each handler receives only the arguments it uses. Connector, expression and link
			// handlers get no admin domain, because they never set one.
			case PROCESS_TEMPLATE:
				handleProcessTemplate(assertion, org);
				break;
			case ASSIGNED_ACTIVITY_TEMPLATE:
				handleAssignedActivityTemplate(assertion, adminDomRef, org);
				break;
			case CONNECTOR_TEMPLATE:
				handleConnectorTemplate(assertion);
				break;
			case EXPRESSION:
				handleExpression(assertion, org);
				break;
			case INTERNAL_METHOD_TEMPLATE:
				handleInternalMethodTemplate(assertion, adminDomRef, org);
				break;
			case EXTERNAL_METHOD_TEMPLATE:
				handleExternalMethodTemplate(assertion, adminDomRef, org);
				break;
			case PROCESS_STEP_TEMPLATE_LINK:
				handleProcessStepTemplateLink(assertion);
				break;
			case NODE_TEMPLATE_LINK:
				handleNodeTemplateLink(assertion);
				break;
			case PROXY_TEMPLATE:
				handleProxyTemplate(assertion, adminDomRef, org);
				break;
			case BLOCK_TEMPLATE:
				handleBlockTemplate(assertion, adminDomRef, org);
				break;
			case EXPRESSION_TEMPLATE:
				handleExpressionTemplate(assertion, adminDomRef, org);
				break;
			case APPLICATION_TEMPLATE:
				handleApplicationTemplate(assertion, adminDomRef, org);
				break;
			case TIMER_TEMPLATE:
				handleTimerTemplate(assertion, adminDomRef, org);
				break;
			case SYNCHRONIZATION_TEMPLATE:
				handleSynchronizationTemplate(assertion, adminDomRef, org);
				break;
			case URL_TEMPLATE:
				handleURLTemplate(assertion, adminDomRef, org);
				break;
			default:
				break;
		}
		logger.debug("   Exit processAssertion");
	}// end processAssertion

	private void postValidateAssertion(Assertion assertion) throws WfException, WTException {
		logger.debug("=> a postValidateAssertion");
		// Only process templates are post-validated. Every other type passes through untouched.
		int type = getType(assertion);
		if (type == PROCESS_TEMPLATE) {
			WfProcessTemplate processTemplate = (WfProcessTemplate) assertion.getTarget();

			if (logger.isDebugEnabled()) {
				logger.debug("In postValidateAssertion of WfDefinitionHandler:: processing WfProcessTemplate- " + processTemplate.getName());
			}
			// The process template's assigned activities are the ones pruned against its role
			// list.
			Vector listOfActivityTemplates = processTemplate.getAssignedActivities(); // list of aat
			if (logger.isDebugEnabled()) {
				logger.debug("listOfActivityTemplates - " + listOfActivityTemplates.toString());
			}
			HashSet distinctRoles = new HashSet();

			// The process roles are copied into a HashSet for constant-time lookup during pruning.
			// Example: with process roles {A, B} and an activity pool {A, C}, C is dropped from
			// that activity.
			distinctRoles.addAll(processTemplate.getRoles()); // storing distinct
																// roles present
																// in process
																// template
			if (logger.isDebugEnabled()) {
				logger.debug("distinctRoles - " + distinctRoles.toString());
			}

			// This also persists any activity whose roles changed and removes expressions for
			// dropped transitions.
			updateAssignedActivityTemplate(listOfActivityTemplates, distinctRoles);

			if (logger.isDebugEnabled()) {
				logger.debug("OUT postValidateAssertion of WfDefinitionHandler:: processing WfProcessTemplate- " + processTemplate.getName());
			}
		}
	}

	// This method does any processing that required persistent objects
	private void postProcessAssertion(Assertion assertion) throws WfException, WTException {
		logger.debug("=> postProcessAssertion");

		Object obj = assertion.getTarget();
		// postProcessAssertion is reached only for targets doSave found persistent, so the cast
		// holds. The stored copy is restored before inspecting it.
		obj = PersistenceServerHelper.manager.restore((Persistable) obj);

		if (PersistenceHelper.isPersistent(obj)) {
			if (obj instanceof ProcessStepTemplateLink) {

				logger.debug("object is persistent and a ProcessStepTemplateLink");
				ProcessStepTemplateLink link = (ProcessStepTemplateLink) obj;

				// A RemoveAssertion clears the step's parent references. An Add or Replace points
				// them at the link and its process.
				if (assertion instanceof RemoveAssertion) {
					updateStepTemplate(link, true);
				} else {
					updateStepTemplate(link, false);
				}
			}// end if is a ProcessStepTemplateLink
		}// end if persistent

		logger.debug("   postProcessAssertion");
	}// end postProcessAssertion

	private static int getType(Assertion assertion) {
		// The first matching branch wins, so the order of the instanceof tests decides the code
		// for a target that is an instance of more than one listed class.
		int type = OTHER_BC_OBJECT;
		// The container is checked before the target. Any assertion in a RoleBatchContainer gets
		// OTHER_RBC_OBJECT, whatever its target is.
		if (assertion.getContainer() instanceof RoleBatchContainer) {
			logger.debug("Found a RoleBatchContainer");
			type = OTHER_RBC_OBJECT;
			String name = ((RoleBatchContainer) assertion.getContainer()).getAssociationName();

		} else {
			logger.debug("Found a BatchContainer");

			if (assertion.getTarget() instanceof WfProcessTemplate) {
				type = PROCESS_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfAssignedActivityTemplate) {
				type = ASSIGNED_ACTIVITY_TEMPLATE;
			} else if (assertion.getTarget() instanceof ProcessStepTemplateLink) {
				type = PROCESS_STEP_TEMPLATE_LINK;
			} else if (assertion.getTarget() instanceof NodeTemplateLink) {
				type = NODE_TEMPLATE_LINK;
			} else if (assertion.getTarget() instanceof WfExpression) {
				type = EXPRESSION;
			} else if (assertion.getTarget() instanceof WfConnectorTemplate) {
				type = CONNECTOR_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfInternalMethodTemplate) {
				type = INTERNAL_METHOD_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfExternalMethodTemplate) {
				type = EXTERNAL_METHOD_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfProxyTemplate) {
				type = PROXY_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfBlockTemplate) {
				type = BLOCK_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfExprRobotTemplate) {
				type = EXPRESSION_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfApplRobotTemplate) {
				type = APPLICATION_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfTimerTemplate) {
				type = TIMER_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfSynchRobotTemplate) {
				type = SYNCHRONIZATION_TEMPLATE;
			} else if (assertion.getTarget() instanceof WfURLRobotTemplate) {
				type = URL_TEMPLATE;
			} else {
				type = OTHER_BC_OBJECT;
			}
		}
		return type;
	}

	private static void handleProcessTemplate(Assertion assertion, WTContainerRef org) throws WTPropertyVetoException, WTException {
		WfProcessTemplate processTemplate = (WfProcessTemplate) assertion.getTarget();

		if (logger.isDebugEnabled()) {
			logger.debug("=> handleProcessTemplate:" + processTemplate.getName());
		}

		// Removal goes through the definer service instead of a direct remove.
		if (assertion instanceof RemoveAssertion) {
			removeProcessTemplate(processTemplate);

		} else if (assertion instanceof AddAssertion || assertion instanceof ReplaceAssertion) {
			// validateProcessTemplate returns its argument unchanged, so this keeps the same
			// object.
			processTemplate = validateProcessTemplate(processTemplate);
			// if iteration is not possible, then just pass to service
			if (!ITERATION) {
				processTemplate = WfDefinerHelper.service.saveProcessTemplate(processTemplate, org);
				processTemplate = WfDefinerHelper.service.processOverviewAction(processTemplate);
				processTemplate = WfDefinerHelper.service.saveProcessTemplate(processTemplate, org);
			} else {
				//
				// Iteration mode is on. So let's iterate the process
				// template.
				//
				if (assertion instanceof ReplaceAssertion) {

					processTemplate = WfDefinerHelper.service.processOverviewAction(processTemplate);
					processTemplate = WfDefinerHelper.service.saveProcessTemplate(processTemplate, org);
					WfProcessTemplateMaster procTemplateMaster = (WfProcessTemplateMaster) processTemplate.getMaster();
					PersistenceServerHelper.manager.update(procTemplateMaster);

				} else {

					// look for an existing definition with the same name
					WfProcessDefinition processDefinition = WfDefinerHelper.service.getProcessDefinition(processTemplate.getName(), org, false);
					// With no prior definition, the template takes the same save, overview, save
					// sequence as in non-iteration mode.
					if (processDefinition == null) {
						// nothing exists yet: save, process the overview and
						// save again
						processTemplate = WfDefinerHelper.service.saveProcessTemplate(processTemplate, org);
						processTemplate = WfDefinerHelper.service.processOverviewAction(processTemplate);
						processTemplate = WfDefinerHelper.service.saveProcessTemplate(processTemplate, org);

					} else {
						// if checked-in and not in a personal cabinet, then iterate
						Cabinet fol = (Cabinet) processDefinition.getProcessTemplate().getCabinet().getObject();
						boolean isCheckedIn = false;
						boolean isPersonal = FolderHelper.isPersonalCabinet(fol);

						Workable workable = (Workable) processDefinition.getProcessTemplate();
						CheckoutInfo checkoutInfo = workable.getCheckoutInfo();
						isCheckedIn = checkoutInfo.getState().equals(WorkInProgressState.CHECKED_IN);
						// An existing template in a personal cabinet, or one not checked in,
						// blocks the import. The code builds a message naming the template and a
						// user, then throws. The throw rolls back the whole transaction.
						if (isPersonal || !isCheckedIn) {
							// in a personal cabinet or already checked out
							WfProcessTemplateMaster procTemplateMaster = null;
							WfProcessTemplate tempIteration = null;
							if (logger.isInfoEnabled()) {
								logger.info(WTMessage.getLocalizedMessage(RESOURCE, "1014", new Object[] { processTemplate.getName() }));
							}
							String[] valueArray = new String[2];
							valueArray[0] = processTemplate.getName();
							// Iterations can be scanned only when the definition is a master. The
							// loop stops at the first checked-out iteration. If none is checked
							// out, tempIteration is left as the last iteration returned.
							if (processDefinition instanceof WfProcessTemplateMaster) {
								procTemplateMaster = (WfProcessTemplateMaster) processDefinition;
								QueryResult qrResult = VersionControlHelper.service.allIterationsOf(procTemplateMaster);
								// find the checked-out iteration, if any
								while (qrResult != null && qrResult.hasMoreElements()) {
									tempIteration = (WfProcessTemplate) qrResult.nextElement();
									if (tempIteration.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_OUT) {
										break;
									}
								}
							}
							// valueArray[1] gets the name of the user holding the checkout. For a
							// checked-in iteration in a personal cabinet it gets the creator's
							// name. In any other case it stays null.
							if (tempIteration != null) {
								if (tempIteration.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_OUT) {
									valueArray[1] = CheckInOutTaskLogic.getCheckedOutBy(tempIteration).getName();
								} else if (isPersonal && tempIteration.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_IN) {
									valueArray[1] = tempIteration.getCreatorName();
								}
							}
							WTMessage msg = new WTMessage(RESOURCE, "WORKFLOW_CHECKED_OUT_MSG", valueArray);
							// The message is stored in the method context under
							// checkedOutMsgValueWF, so a caller in the same method context can
							// read the detail. The thrown exception carries only a generic
							// localized text.
							MethodContext.getContext().put("checkedOutMsgValueWF", msg);
							throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "1018"));
						} else {
							WfProcessTemplate workingIteration = null;
							// The incoming template gets fresh checkout info in the checked-in
							// state before it is appended. The new iteration is then stored as
							// checked in rather than as a working copy.
							processTemplate.setCheckoutInfo(CheckoutInfo.newCheckoutInfo());
							processTemplate.getCheckoutInfo().setState(WorkInProgressState.CHECKED_IN);
							// The description is captured before appending, because
							// REPLACE_DESCRIPTION copies it onto the master afterward.
							String description = processTemplate.getDescription();
							// call append iteration directly and let the
							// version service take decision for uniqueness
							workingIteration = (WfProcessTemplate) VersionControlServerHelper.service.appendIteration(VersionControlHelper.getBranchIdentifier(processDefinition
									.getProcessTemplate()), processTemplate);
							// The overview action runs on the appended iteration. The iteration is
							// then refreshed to pick up what was stored, and that fresh copy
							// supplies the master.
							processTemplate = WfDefinerHelper.service.processOverviewAction(workingIteration);
							// refresh the new iteration
							workingIteration = (WfProcessTemplate) PersistenceHelper.manager.refresh(workingIteration);
							// set the description over here
							if (REPLACE_DESCRIPTION) {
								WfProcessTemplateMaster master = (WfProcessTemplateMaster) workingIteration.getMaster();
								master.setDescription(description);
								master = (WfProcessTemplateMaster) PersistenceHelper.manager.save(master);
							}
							if (logger.isDebugEnabled()) {
								logger.debug(WTMessage.getLocalizedMessage(RESOURCE, "1011", new Object[] { workingIteration.getName() }));
							}
						}
					}
				}
			}
		} else {
			// Any assertion other than Add, Replace or Remove throws a WTRuntimeException.
			// doSave's catch of Exception wraps it into a WTException result.
			throw new WTRuntimeException("Invalid assertion type: " + assertion.getClass().getName());
		}
	}

	private static void handleAssignedActivityTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {
		WfAssignedActivityTemplate template = (WfAssignedActivityTemplate) assertion.getTarget();

		if (logger.isDebugEnabled()) {
			logger.debug("=> handleAssignedActivityTemplate:" + template.getName());
		}

		// Only an Add assigns the admin domain and container before insert. A Replace keeps the
		// values already on the template. Any other assertion kind does nothing here.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateAssignedActivityTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateAssignedActivityTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			removeStepTemplate(template);

		}
		logger.debug("   handleAssignedActivityTemplate");

	}

	/**
	 * Connector templates get no domain or container. validateConnectorTemplate may store the
	 * connector's parent before the connector itself is inserted.
	 */
	private static void handleConnectorTemplate(Assertion assertion) throws WTException {
		WfConnectorTemplate template = (WfConnectorTemplate) assertion.getTarget();

		if (assertion instanceof AddAssertion) {
			template = validateConnectorTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateConnectorTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			removeConnectorTemplate(template);
		}
	}

	private static void handleInternalMethodTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {
		WfInternalMethodTemplate template = (WfInternalMethodTemplate) assertion.getTarget();

		// An Add assigns the domain and container, validates, and inserts. The Replace and Remove
		// branches follow as a separate if statement.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateInternalMethodTemplate(template);
			PersistenceServerHelper.manager.insert(template);
		}// end AddAssertion

		if (assertion instanceof ReplaceAssertion) {
			template = validateInternalMethodTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			removeStepTemplate(template);

		}
	}// end InternalMethodTemplate

	private static void handleTimerTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {
		WfTimerTemplate template = (WfTimerTemplate) assertion.getTarget();

		// Same pattern as the other step handlers. An Add sets domain and container and inserts, a
		// Replace updates, and a Remove deletes through removeStepTemplate.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateTimerTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateTimerTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			removeStepTemplate(template);

		}
	}// end handleTimer

	private static void handleURLTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {
		WfURLRobotTemplate template = (WfURLRobotTemplate) assertion.getTarget();

		// Same pattern for URL robot templates. Only an Add sets domain and container.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateURLTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateURLTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			removeStepTemplate(template);

		}
	}// end handleURLTemplate

	private static void handleExternalMethodTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {
		WfExternalMethodTemplate template = (WfExternalMethodTemplate) assertion.getTarget();

		// Same pattern for external method templates. A Remove also goes through
		// removeStepTemplate.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateExternalMethodTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateExternalMethodTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			removeStepTemplate(template);

		}
	}// end handleExternalMethodTemplate

	private static void handleExpression(Assertion assertion, WTContainerRef org) throws WTException {
		WfExpression expression = (WfExpression) assertion.getTarget();
		// Any non-null WF_IX value in the method context skips the administrator check for both
		// Add and Replace.
		MethodContext context = MethodContext.getContext();
		// The principal is used only to name the user in the denial log message.
		WTUser principal = (WTUser) (SessionHelper.manager.getPrincipal());
		String isFromIX = (String) context.get("WF_IX");

		if (assertion instanceof AddAssertion) {
			// Validation runs before the access check and may insert the referenced template. If
			// the check then fails, the thrown exception makes doSave roll that insert back along
			// with everything else.
			expression = validateExpression(expression);

			if (isFromIX != null || isMemberOfWfAdminGrp(org)) {
				// Allow the expression to be added
			} else {
				// The user is not a WorkflowAdmin --- abort the Add Expression
				// operation
				if (logger.isDebugEnabled()) {
					logger.debug(" WfDefinitionHandler.handleExpression()==> Cannot Add Expression as " + principal.getName() + "is not a administrator.");
				}
				throw new WTException(ACCESS_RESOURCE, "19", null);
			}
			PersistenceServerHelper.manager.insert(expression);

		} else if (assertion instanceof ReplaceAssertion) {
			expression = validateExpression(expression);

			if (isFromIX != null || isMemberOfWfAdminGrp(org)) {
				// Allow the expression to be updated
			} else {
				// The user is not a WorkflowAdmin --- abort the Update Expression
				// operation
				if (logger.isDebugEnabled()) {
					logger.debug(" WfDefinitionHandler.handleExpression()==> Cannot Update Expression as " + principal.getName() + "is not a administrator.");
				}
				throw new WTException(ACCESS_RESOURCE, "19", null);
			}

			PersistenceServerHelper.manager.update(expression);

		} else if (assertion instanceof RemoveAssertion) {
			// Removing an expression has no access check, unlike Add and Replace.
			deleteExpression(expression);

		}
	}

	private static void handleProcessStepTemplateLink(Assertion assertion) throws WTException {
		ProcessStepTemplateLink link = (ProcessStepTemplateLink) assertion.getTarget();

		if (logger.isDebugEnabled()) {
			logger.debug("=> handleProcessStepTemplateLink");
			// Building this message reads the process and step of the link, but only when debug
			// logging is on.
			logger.debug("(WfProcessTemplate)Role A=" + link.getProcess().getName() + '\n' + "   (WfNodeTemplate)Role B=" + link.getStep().getName());
		}

		if (assertion instanceof AddAssertion) {
			// validateProcessStepTemplateLink returns the link unchanged. The step's parent
			// references are set later, in postProcessAssertion, once the link is stored.
			ProcessStepTemplateLink pstl = validateProcessStepTemplateLink(link);
			PersistenceServerHelper.manager.insert(pstl);

		} else if (assertion instanceof ReplaceAssertion) {
			ProcessStepTemplateLink pstl = validateProcessStepTemplateLink(link);
			PersistenceServerHelper.manager.update(pstl);

		} else if (assertion instanceof RemoveAssertion) {
			deleteProcessStepTemplateLink(link);

		}
		logger.debug("   handleProcessStepTemplateLink");

	}// end ProcessStepTemplateLink

	// Points the link's step at the link and its process, or clears those
	// references when the link was removed.
	private static void updateStepTemplate(ProcessStepTemplateLink link, boolean removed) throws WTException {
		// Called from postProcessAssertion after the link is persistent, so the link can be
		// referenced.
		WfContainerTemplate processTemplate = link.getProcess();
		WfTemplateObject step = link.getStep();

		// work on a freshly restored copy of the step
		WfTemplateObject fresh_step = (WfTemplateObject) PersistenceServerHelper.manager.restore(step);

		if (removed) {
			fresh_step.setParentTemplate(null);
			fresh_step.setParentLinkRef(null);

		} else {
			// Example: for a link from process P to step S, S gets a parent-template reference to
			// P and a parent-link reference to this link.
			fresh_step.setParentTemplate(WfContainerTemplateReference.newWfContainerTemplateReference(processTemplate));
			fresh_step.setParentLinkRef(ObjectReference.newObjectReference(link));

		}
		PersistenceServerHelper.manager.update(fresh_step);

	}

	private static void handleNodeTemplateLink(Assertion assertion) throws WTException {
		NodeTemplateLink link = (NodeTemplateLink) assertion.getTarget();

		if (assertion instanceof AddAssertion) {
			// Validation may first store the link's parent template and checks that both ends
			// share a parent. Only then is the link inserted or updated.
			link = validateNodeTemplateLink(link);
			PersistenceServerHelper.manager.insert(link);

		} else if (assertion instanceof ReplaceAssertion) {
			link = validateNodeTemplateLink(link);
			PersistenceServerHelper.manager.update(link);

		} else if (assertion instanceof RemoveAssertion) {
			deleteNodeTemplateLink(link);

		}
	}// end NodeTemplateLink

	private static void handleProxyTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {
		WfProxyTemplate template = (WfProxyTemplate) assertion.getTarget();

		if (logger.isDebugEnabled()) {
			logger.debug("=> handleProxyTemplate:" + template.getName());
		}

		// Only an Add sets the domain and container. A Remove deletes the proxy template directly.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateProxyTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateProxyTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			deleteProxyTemplate(template);

		}
		logger.debug("   handleAProxyTemplate");

	}// end ProxyTemplate

	private static void handleBlockTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {
		WfBlockTemplate template = (WfBlockTemplate) assertion.getTarget();

		if (logger.isDebugEnabled()) {
			logger.debug("=> handleBlockTemplate:" + template.getName());
		}

		// Same Add, Replace and Remove handling as the proxy template, for block templates.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateBlockTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateBlockTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			deleteBlockTemplate(template);

		}
		logger.debug("   handleBlockTemplate");

	}// end BlockTemplate

	private static void handleExpressionTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {
		WfExprRobotTemplate template = (WfExprRobotTemplate) assertion.getTarget();

		if (logger.isDebugEnabled()) {
			logger.debug("=> handleExpressionTemplate:" + template.getName());
		}

		// Same handling for expression robot templates. The admin-group check in handleExpression
		// does not apply to these templates.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateExpressionTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateExpressionTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			deleteExpressionTemplate(template);

		}

		logger.debug("   handleExpressionTemplate");

	}// end ExpressionTemplate

	private static void handleApplicationTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {

		WfApplRobotTemplate template = (WfApplRobotTemplate) assertion.getTarget();

		if (logger.isDebugEnabled()) {
			logger.debug("=> handleApplicationTemplate:" + template.getName());
		}

		// Same handling for application robot templates.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateApplicationTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateApplicationTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			deleteApplicationTemplate(template);

		}

		logger.debug("   handleApplicationTemplate");

	}// end ApplicationTemplate

	private static void handleSynchronizationTemplate(Assertion assertion, AdminDomainRef adminDomRef, WTContainerRef org) throws WTException, WTPropertyVetoException {
		WfSynchRobotTemplate template = (WfSynchRobotTemplate) assertion.getTarget();

		if (logger.isDebugEnabled()) {
			logger.debug("=> handleSynchronizationTemplate:" + template.getName());
		}

		// Same handling for synchronization robot templates. The closing log line reuses the
		// application template label.
		if (assertion instanceof AddAssertion) {
			template.setDomainRef(adminDomRef);
			template.setContainerReference(org);
			template = validateSynchronizationTemplate(template);
			PersistenceServerHelper.manager.insert(template);

		} else if (assertion instanceof ReplaceAssertion) {
			template = validateSynchronizationTemplate(template);
			PersistenceServerHelper.manager.update(template);

		} else if (assertion instanceof RemoveAssertion) {
			deleteSynchronizationTemplate(template);

		}

		logger.debug("   handleApplicationTemplate");

	}// end handleSynchronizationTemplate

	private static void removeProcessTemplate(WfProcessTemplate processTemplate) throws WTException {
		logger.debug("=> removeProcessTemplate");
		// Process templates are deleted through the definer service. The other removal helpers
		// below call PersistenceServerHelper.manager.remove directly.
		WfDefinerHelper.service.deleteProcessTemplate(processTemplate);
		logger.debug("   removeProcessTemplate");

	}// end removeProcessTemplate

	private static void removeStepTemplate(WfTemplateObject step) throws WTException {
		// Shared removal for assigned activities and for internal method, timer, URL and external
		// method templates.
		PersistenceServerHelper.manager.remove(step);

	}// end removeStepTemplate

	private static void removeConnectorTemplate(WfConnectorTemplate connector) throws WTException {
		PersistenceServerHelper.manager.remove(connector);

	}// end removeConnectorTemplate

	private static void deleteExpression(WfExpression expr) throws WTException {
		PersistenceServerHelper.manager.remove(expr);

	}// end deleteExpression

	private static void deleteProcessStepTemplateLink(ProcessStepTemplateLink link) throws WTException {
		PersistenceServerHelper.manager.remove(link);
	}// end deleteProcessStepTemplateLink

	private static void deleteNodeTemplateLink(NodeTemplateLink link) throws WTException {
		PersistenceServerHelper.manager.remove(link);

	}// end deleteNodeTemplateLink

	private static void deleteProxyTemplate(WfProxyTemplate template) throws WTException {
		PersistenceServerHelper.manager.remove(template);

	}// end deleteProxyTemplate

	private static void deleteBlockTemplate(WfBlockTemplate template) throws WTException {
		PersistenceServerHelper.manager.remove(template);

	}// end deleteBlockTemplate

	private static void deleteExpressionTemplate(WfExprRobotTemplate template) throws WTException {
		PersistenceServerHelper.manager.remove(template);

	}// end deleteExpressionTemplate

	private static void deleteApplicationTemplate(WfApplRobotTemplate template) throws WTException {
		PersistenceServerHelper.manager.remove(template);

	}// end deleteApplicationTemplate

	private static void deleteSynchronizationTemplate(WfSynchRobotTemplate template) throws WTException {
		PersistenceServerHelper.manager.remove(template);

	}// end deleteSynchronizationTemplate

	private static String getOidString(Object obj) {
		// Returns "null" for null, the class name for a non-persistent object, and otherwise the
		// object identifier text. Example: a new unsaved template shows as its class name.
		if (obj == null) {
			return "null";
		}

		if (!((obj instanceof Persistable) && PersistenceHelper.isPersistent(obj))) {
			return obj.getClass().getName();
		}

		// it's persistable
		return PersistenceHelper.getObjectIdentifier((Persistable) obj).toString();
	}

	// dev helper - does not need localization
	private static String showAssertion(Assertion newAssertion) {
		// Builds a one-line trace of an assertion: its class, its target id, and, for a role batch
		// container, the association name. doSave logs it only when debug is on.
		StringBuffer b = new StringBuffer();

		b.append(newAssertion.getClass().getName());
		b.append(", target = " + getOidString(newAssertion.getTarget()));

		BatchContainer localContainer = newAssertion.getContainer();
		if (localContainer instanceof RoleBatchContainer) {
			b.append(", RoleBatchContainer name: " + ((RoleBatchContainer) localContainer).getAssociationName());
		}
		return b.toString();
	}// end showAssertion(Assertion)

	private static WfProcessTemplate validateProcessTemplate(WfProcessTemplate template) throws WTException {
		// nothing to validate right now
		return template;

	}// end validateProcessTemplate

	private static WfAssignedActivityTemplate validateAssignedActivityTemplate(WfAssignedActivityTemplate activity) throws WTException {
		// Like the other validators that just return their argument, this is a pass-through. It
		// lets every handler call a validate step the same way before inserting or updating.
		return activity;
	}// end validateAssignedActivityTemplate

	private static WfConnectorTemplate validateConnectorTemplate(WfConnectorTemplate connector) throws WTException {
		// check if the parent is in DB
		WfContainerTemplateReference parentRef = connector.getParentTemplate();
		WfTemplateObject parent = (WfTemplateObject) parentRef.getObject();

		if (!PersistenceHelper.isPersistent(parent)) {
			if (parent instanceof WfProcessTemplate) {
				WfDefinerHelper.service.saveProcessTemplate((WfProcessTemplate) parent);
			} else {
				PersistenceServerHelper.manager.insert(parent);
			}

			// The connector is given back the same reference object after its parent has been
			// stored.
			connector.setParentTemplate(parentRef);

		}
		return connector;

	}// end validateConnectorTemplate

	private static ProcessStepTemplateLink validateProcessStepTemplateLink(ProcessStepTemplateLink newLink) throws WTException {
		return newLink;
	}// end validateProcessStepTemplateLink

	private static NodeTemplateLink validateNodeTemplateLink(NodeTemplateLink link) throws WTException {
		// Get the parent and save it if it is not in the DB yet
		WfContainerTemplateReference ref = link.getParentTemplate();
		// The same rule as for connectors applies: an unsaved parent is stored before the link.
		WfTemplateObject parent = (WfTemplateObject) ref.getObject();
		if (!PersistenceHelper.isPersistent(parent)) {
			if (parent instanceof WfProcessTemplate) {
				WfDefinerHelper.service.saveProcessTemplate((WfProcessTemplate) parent);
			} else {
				PersistenceServerHelper.manager.insert(parent);
			}

			link.setParentTemplate(ref);
		}
		// Both ends must have the same parent
		WfNodeTemplate origin = link.getSource();
		WfNodeTemplate dest = link.getDestination();

		// The check passes when either end has no parent or both parents are equal. It throws only
		// when both are set and differ. Example: a source in block B1 and a destination in block
		// B2 is rejected.
		if (origin.getParentTemplate() == null || dest.getParentTemplate() == null || origin.getParentTemplate().equals(dest.getParentTemplate())) {
			// ok
		} else {
			throw new WTException(RESOURCE, "6", null);
		}

		return link;
	}// end validateNodeTemplateLink

	private static WfExpression validateExpression(WfExpression expr) throws WTException {
		// the template must exist, else save it
		WTObject templateTemplate = (WTObject) expr.getTemplateRef().getObject();

		// An unsaved template is stored first. For a process template, the object returned by the
		// service, not the original, is used to build the new reference.
		if (!PersistenceHelper.isPersistent(templateTemplate)) {
			if (templateTemplate instanceof WfProcessTemplate) {
				templateTemplate = WfDefinerHelper.service.saveProcessTemplate((WfProcessTemplate) templateTemplate);
			} else {
				PersistenceServerHelper.manager.insert(templateTemplate);
			}

			expr.setTemplateRef(ObjectReference.newObjectReference(templateTemplate));
		}
		return expr;
	}// end validateExpression

	private static WfInternalMethodTemplate validateInternalMethodTemplate(WfInternalMethodTemplate template) throws WTException {
		// Pass-through: returns the template unchanged, as do the other validators that follow.
		return template;

	}// end validateInternalMethodTemplate

	private static WfTimerTemplate validateTimerTemplate(WfTimerTemplate template) throws WTException {
		return template;

	}// end validateTimerTemplate

	private static WfURLRobotTemplate validateURLTemplate(WfURLRobotTemplate template) throws WTException {
		return template;

	}// end validateURLTemplate

	private static WfExternalMethodTemplate validateExternalMethodTemplate(WfExternalMethodTemplate template) throws WTException {
		return template;

	}// end validateExternalMethodTemplate

	private static WfProxyTemplate validateProxyTemplate(WfProxyTemplate template) throws WTException {
		return template;

	}// end validateProxyTemplate

	private static WfBlockTemplate validateBlockTemplate(WfBlockTemplate template) throws WTException {
		return template;

	}// end validateBlockTemplate

	private static WfExprRobotTemplate validateExpressionTemplate(WfExprRobotTemplate template) throws WTException {
		return template;

	}// end validateExpressionTemplate

	private static WfApplRobotTemplate validateApplicationTemplate(WfApplRobotTemplate template) throws WTException {
		return template;

	}// end validateApplicationTemplate

	private static WfSynchRobotTemplate validateSynchronizationTemplate(WfSynchRobotTemplate template) throws WTException {
		return template;

	}// end validateSynchronizationTemplate

	private static boolean isMemberOfWfAdminGrp(WTContainerRef org) {
		/**
		 * This method checks if the current user is a member of the
		 * WorkflowAuthors or WorkflowAdministrators group or an administrator.
		 * In case, it is one of them, then the user should be allowed to do
		 * xml import of expression.
		 */
		boolean flag = false;
		// The group names are queried by the name attribute within the context of the exchange
		// container. Only the first group each query returns is checked.
		String one = "=WorkflowAuthors";
		String two = "=WorkflowAdministrators";
		Enumeration en1 = null;
		Enumeration en2 = null;

		try {
			WTContainerRef rootRef = WTContainerHelper.getExchangeRef();
			WTUser user = (WTUser) (SessionHelper.manager.getPrincipal());

			// The checks run in order, and each one runs only if the previous one failed:
			// WorkflowAuthors membership, then WorkflowAdministrators membership, then
			// administrator of the exchange container.
			en1 = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class, "name" + one, WTContainerHelper.service.getContextProvider(rootRef));
			if (en1.hasMoreElements()) {
				WTGroup group = (WTGroup) en1.nextElement();
				flag = group.isMember(user);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Util.isMemberOfWfAdminGrp==> Is " + user + " member of WorkflowAuthors group ? :- " + flag);
			}
			if (!flag) {

				en2 = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class, "name" + two, WTContainerHelper.service.getContextProvider(rootRef));
				if (en2.hasMoreElements()) {
					WTGroup group = (WTGroup) en2.nextElement();
					flag = group.isMember(user);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Util.isMemberOfWfAdminGrp==> Is " + user + " member of WorkflowAdministrators group ? :- " + flag);
				}
			}
			if (!flag) {
				flag = WTContainerHelper.service.isAdministrator(rootRef, user);
				if (logger.isDebugEnabled()) {
					logger.debug("Util.isMemberOfWfAdminGrp==> Is " + user + " member of Administrators group ? :- " + flag);
				}
			}
		} catch (WTException excep) {
			logger.error(" Util.isMemberOfWfAdminGrp " + excep);
			flag = false;
		}
		return flag;
	}
	/**
	 * the only transaction variable
	 */
	private TransactionContainer aTran = null;

}// end WfDefinitionHandler class
