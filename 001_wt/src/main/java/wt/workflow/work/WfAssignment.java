package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.admin.AdministrativeDomainHelper;
import wt.calendar.CalendarService;
import wt.calendar.WfCalendarUtils;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.PersistentReference;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.htmlutil.TemplateName;
import wt.httpgw.GatewayURL;
import wt.inf.container.WTContainer;
import wt.log4j.LogR;
import wt.notify.NotificationException;
import wt.notify.NotificationHelper;
import wt.notify.SimpleEmailNotification;
import wt.notify.TemplateEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.ownership.OwnershipServerHelper;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.team.TeamServerHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.definer.PermissionSet;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfAssignmentEventAudit;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.worklist.WfTaskNotificationProcessor;

@GenAsPersistable(

		superClass = WTObject.class, versions = { -146303859216706648L },

		properties = {

				@GeneratedProperty(name = "status", type = wt.workflow.work.WfAssignmentState.class,

						javaDoc = "State of the assignment. One of {POTENTIAL, ACCEPTED}.",

						accessors = @PropertyAccessors(setExceptions = {})),

				@GeneratedProperty(name = "source", type = wt.fc.ObjectReference.class),

				@GeneratedProperty(name = "complete", type = boolean.class, initialValue = "false"),

				@GeneratedProperty(name = "assignee", type = wt.workflow.work.WfAssignee.class,

						columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),

				@GeneratedProperty(name = "tripCount", type = int.class, initialValue = "0"),

				@GeneratedProperty(name = "principals", type = java.util.Vector.class,

						constraints = @PropertyConstraints(required = true)), },

		tableProperties = @TableProperties(oracleTableSize = OracleTableSize.LARGE))






public class WfAssignment extends _WfAssignment

{
	static final long serialVersionUID = 1L;

	// Read property wt.workflow.work.transferAdHocRights. Transfer AdHoc Rights
	// on next assignee on reassignment
	private static final boolean TRANSFERADHOCRIGHTS;

	private static final String DEFAULT_ROLE = "ASSIGNEE";

	private static final String SERVICE_NAME = "WorkflowService";

	private static final String URL_PROCESSOR_METHOD = "URLTemplateAction";

	private static final String WORK_NOTIFICATION_TEMPLATE = "General";

	private static final String IUR_NOTIFICATION_TEMPLATE = "workflow/OverdueNotification";

	// Read property wt.notify.notificationSenderEmail. Default email address
	// for the sender of notification objects.
	private static final String DEFAULT_NOTIFICATION_SENDER;

	// Read Property wt.workflow.work.UseDefaultNotificationSenderEmail. Use default
	// notification sender email while sending notification objects
	private static final boolean USE_DEFAULT_NOTIFICATION_SENDER_EMAIL;

	// Read Property wt.workflow.work.ballots.store. Store ballots after ballot is
	// tallied
	private static final boolean STORE_BALLOTS;

	private transient WfAssignedActivity activity;

	private transient WfAssignedActivityTemplate activityTemplate;

	private transient CalendarService calService;

	private static final String teamKey = "Team";

	private static final String REASSIGNED = "Reassigned";

	private static final String ACCEPTED = "Accepted";

	private static final String UNACCEPTED = "Unaccepted";


	private static final boolean usePreferredTimeZone;

	// read property wt.workflow.work.reassignTaskDelete. Delete the task based
	// on team membership
	private static final boolean REASSIGNTASKDELETE;

	private static final Logger logger = LogR.getLogger("wt.workflow.work");

	static

	{
		try

		{
			WTProperties props = WTProperties.getLocalProperties();
			DEFAULT_NOTIFICATION_SENDER = props.getProperty("wt.notify.notificationSenderEmail");

			// Use Property wt.workflow.work.UseDefaultNotificationSenderEmail to decide
			// whether to use default notification sender email or the process
			// creator's email
			USE_DEFAULT_NOTIFICATION_SENDER_EMAIL = props
					.getProperty("wt.workflow.work.UseDefaultNotificationSenderEmail", false);

			STORE_BALLOTS = props.getProperty("wt.workflow.work.ballots.store", false);

			TRANSFERADHOCRIGHTS = props.getProperty("wt.workflow.work.transferAdHocRights", true);

			REASSIGNTASKDELETE = props.getProperty("wt.workflow.work.reassignTaskDelete", false);
			usePreferredTimeZone = props.getProperty("wt.calendar.usePreferredTimeZone", true);
		}

		catch (Throwable exc)

		{
			if (logger.isDebugEnabled())

			{
				logger.debug(exc.getLocalizedMessage(), exc);

				logger.debug("WorkflowService: Error reading wt.workflow.* properties");
			} // endif

			throw new ExceptionInInitializerError(exc);
		} // endcatch

	} // end static

	// ///////////////////////////////////
	// SERIALIZATION //
	// ///////////////////////////////////

	@Override
	boolean readOldVersion(final ObjectInput in, final long inputVersion, final boolean checkForInfo, final boolean doneOnce)

			throws IOException, ClassNotFoundException

	{
		boolean done = true;

		// A stream with this older version id stores an unused leading object, then the status as
		// a plain String. That String is mapped by hand through toWfAssignmentState.
		if (inputVersion == 2964384364214743465L) {
			in.readObject();
			String status = (String) in.readObject();
			this.status = WfAssignmentState.toWfAssignmentState(status);
		}

		else if (!doneOnce) {
			done = super_readVersion_WfAssignment(this, in, inputVersion, false, false);

			// After reading a non-current version, the nested version id that follows in the
			// stream is read and handled recursively with doneOnce=true. That makes a second
			// unknown version fail instead of looping.
			if (done && !checkForInfo && inputVersion != EXTERNALIZATION_VERSION_UID) {
				long nestedVersion = in.readLong();
				readVersion(this, in, nestedVersion, false, true);
			} // endif
		}

		else {
			// Reached only on the nested pass (doneOnce) with an unknown version.
			throw new InvalidClassException(wt.workflow.work.WfAssignment.CLASSNAME,

					"Local class not compatible: stream classdesc externalizationVersionUID="

							+ inputVersion + " local class externalizationVersionUID="

							+ EXTERNALIZATION_VERSION_UID);
		} // end if

		return done;
	}

	@Override
	public boolean isComplete() {
		// A COMPLETED status also forces the persisted complete flag to true, so the two agree
		// once this is read.
		WfAssignmentState wfa = getStatus();
		boolean iscomp = wfa.equals(WfAssignmentState.COMPLETED);
		if (iscomp) {
			try {
				setComplete(true);
			} catch (WTPropertyVetoException wep) {
				if (logger.isDebugEnabled()) {

					logger.debug(wep.getLocalizedMessage(), wep);
				}

				throw new WTRuntimeException(wep);

			} // endcatch(WTPropertyVetoException wep)
		} // end if (iscomp) {
		return complete;
	}

	@Override
	public WfAssignee getAssignee() {
		// A null assignee marks a record whose assignee blob was never filled in. initOldBlobs
		// builds one from the work items or principals and persists it. Failures are only logged,
		// so this can still return null.
		if (assignee == null) // This will initialize old blobs
		{
			try {
				initOldBlobs();
			} catch (WfException wfe) {
				if (logger.isDebugEnabled()) {
					logger.debug(wfe.getLocalizedMessage(), wfe);
				} // endif
			} // end catch (WfException...)
		} // end if (assignee == null)
		return assignee;
	}

	@Override

	public void setAssignee(final WfAssignee val)

			throws WTPropertyVetoException

	{
		// Setting null triggers the same conversion. initOldBlobs then calls setAssignee itself
		// with a real value, but the assignment to val below overwrites that with null.
		if (val == null) {
			try {
				initOldBlobs();
			} catch (WfException wfe) {
				if (logger.isDebugEnabled()) {
					logger.debug(wfe.getLocalizedMessage(), wfe);
				} // endif
			}
		} // end if (val == null)
		assignee = val;

		return;

	} // end setAssignee(final WfAssignee val)

	/**
	 * Provide a meaningful display string for this Assignment.

	 *

	 * @return the name of the activity.

	 */

	@Override
	public String toString()

	{
		if (activity == null)

		{
			try {
				activity = (WfAssignedActivity) getSource().getObject();
			} catch (Exception e) {

				e.printStackTrace();
			}
		} // endif (activity == null)

		return activity != null ? activity.getName() : null;
	} // end toString()

	// ///////////////////////
	// WORKITEM METHODS //
	// ///////////////////////

	/**
	 * Creates work items from any of the types of participant resolution.
	 * <UL>
	 * 
	 * <LI>The work items are created, stored, have task based rights set with the
	 * last argument as the current assignee, notification is sent, and any
	 * delegation is done.
	 * 
	 * </UL>
	 * 
	 * @throws WfException
	 */

	protected void createWorkItems(final WfAssignedActivity current) throws WfException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.createWorkItems: " + current.getName());
		} // endif (logger.isTraceEnabled() )

		int role_set = 0;
		setActivity(current);

		Transaction trx = new Transaction();

		try {
			trx.start();

			WTPrincipalReference newPrincipalReference = null;

			WfAssignee wfAssignee = getAssignee();
			Role role = null;

			// The principals list is refreshed from the current team and role resolution before
			// any work items are built. The clone is iterated so that later changes to principals
			// cannot disturb the loop.
			setPrincipals(resolveAssignee(getActivityTemplate()));

			Vector assignedPrincipals = (Vector) principals.clone();

			if (logger.isTraceEnabled()) {
				logger.trace("   principal count = " + principals.size());
			} // endif (logger.isTraceEnabled() )

			// if wfassignee is role based then find role from activity definition not the
			// execution else non-role based
			if (wfAssignee instanceof WfRoleAssignee) {
				role = ((WfRoleAssignee) wfAssignee).getRole();
				role_set = 1;
			} else if (wfAssignee instanceof WfVariableAssignee) {
				String varName = ((WfVariableAssignee) wfAssignee).getVarName();
				WfAssignedActivityTemplate aat = getActivityTemplate();
				Class varClass = aat.getContextSignature().getVariableInfo(varName).getVariableClass();
				if (Role.class.isAssignableFrom(varClass)) {
					role = (Role) getActivity().getContext().getValue(varName);
				} // endif
				if (role != null) {
					role_set = 1;
				} // end if
			} // end if

			Enumeration iProps = assignedPrincipals.elements();

			while (iProps.hasMoreElements()) {
				newPrincipalReference = (WTPrincipalReference) iProps.nextElement();

				if (role_set == 0) {
					role = findRole(newPrincipalReference, null);
				} // endif (role_set == 0)

				WorkItem workItem = null;

				if (role != null) {
					workItem = addWorkItem(role, newPrincipalReference);
				} // endif (role != null)

				else {
					workItem = addWorkItem(Role.toRole(DEFAULT_ROLE), newPrincipalReference);
				} // endelse

				// Task rights go to the resolved principal before delegation is checked. If
				// delegation happens, delegate() revokes them and grants them to the delegate.
				WorkflowServerHelper.service.setTaskBasedRights(workItem, newPrincipalReference);

				boolean sendNotification = getActivityTemplate().isSendNotification();

				WTPrincipalReference delegatePrincipalReference = checkDelegation(newPrincipalReference);
				boolean existDelegate = false;

				if (delegatePrincipalReference != null) {

					// A delegate whose principal is disabled is ignored, and the original assignee
					// keeps the item and receives the notification.
					existDelegate = ((WTPrincipal) delegatePrincipalReference.getObject()).isDisabled();

					if (logger.isTraceEnabled()) {
						logger.trace("   existDelegate= " + existDelegate);

					} // endif (logger.isTraceEnabled())

				} // endif (delegatePrincipalReference != null)

				// When delegating, no notification is sent here because delegate() sends one after
				// it commits.
				if (delegatePrincipalReference != null && !existDelegate) {
					workItem.setOrigOwner(WTPrincipalReference.newWTPrincipalReference(
							(wt.org.WTPrincipal) OwnershipHelper.getOwner(workItem)));

					delegate(workItem, (WTPrincipal) delegatePrincipalReference.getObject(), activity);
				} // endif (delegatePrincipalReference != null) {
				// Send notification if the activity template requests it
				else if (sendNotification) {
					sendNotification(workItem, newPrincipalReference);
				} // end else if (sendNotification) {

				workItem = null;
				newPrincipalReference = null;
				delegatePrincipalReference = null;
			} // end while (iProps.hasMoreElements())

			// No principal resolved. Either the optional role is skipped and the assignment
			// completes, or the default participants take over. If none of them is active, the
			// responsible party or the first container administrator gets the item.
			if (principals.isEmpty()) {

				if (ignoreRole(wfAssignee, getActivity())) {
					setStatus(WfAssignmentState.COMPLETED);

					setComplete(true);
				} // endif (ignoreRole(wfAssignee, getActivity())) {

				else {
					// Take care of unresolved role based participants
					try {
						current.setInstructions(current.getInstructions() + "\n"

								+ WTMessage.getLocalizedMessage(wt.workflow.work.workResource.class.getName(),
										"33", null));

					} // endtry{}

					catch (WTPropertyVetoException wpe) {
						if (logger.isDebugEnabled()) {

							logger.debug(wpe.getLocalizedMessage(), wpe);
						}

						throw new WfException(wpe);
					} // endcatch(WTPropertyVetoException wpe)

					// Create WorkItem for default participants
					Enumeration participants = current.getDefaultParticipants();

					WTPrincipalReference ref = null;

					WorkItem workItem = null;

					WTPrincipalReference delegatePrincipalReference = null;

					// Is there any ACTIVE default participants?
					boolean lostControl = true;

					while (participants.hasMoreElements()) {
						// get default participant
						ref = (WTPrincipalReference) participants.nextElement();

						// is this participant active?
						if (!ref.isDisabled()) {
							// At least one participant is ACTIVE
							lostControl = false;

							// clone reference as
							// getDefaultParticipants() returns a transient
							// object
							ref = WTPrincipalReference.newWTPrincipalReference(ref);

							if (role != null) {
								workItem = addWorkItem(role, ref);
							} // endif (role != null)

							else {
								workItem = addWorkItem(Role.toRole(DEFAULT_ROLE), ref);
							} // endelse

							if (getActivityTemplate().isSendNotification()) {
								sendNotification(workItem, ref);
							} // end if

							delegatePrincipalReference = checkDelegation(ref);

							if (delegatePrincipalReference != null) {
								workItem.setOrigOwner(WTPrincipalReference.newWTPrincipalReference(
										(wt.org.WTPrincipal) OwnershipHelper.getOwner(workItem)));

								delegate(workItem, (WTPrincipal) delegatePrincipalReference.getObject(), activity);

								ref = delegatePrincipalReference;
							} // endif (delegatePrincipalReference != null)
							WorkflowServerHelper.service.setTaskBasedRights(workItem, ref);
							workItem = null;
							ref = null;
						} // end if (!ref.isDisabled())
					} // end while (participants.hasMoreElements())

					// if no participants specified, send to responsible party
					if (lostControl) {
						// find responsible party
						WTPrincipalReference userref = WTPrincipalReference.newWTPrincipalReference(
								WfEngineHelper.service.getResponsible((WfAssignedActivity) getSource().getObject()));

						// newWTPrincipalReference is never null here, so this check always passes;
						// a disabled responsible party, or a missing role, sends the item to a
						// container administrator instead.
						if (userref != null) {
							// add item
							if (role != null && !userref.isDisabled()) {

								workItem = addWorkItem(role, userref);
							} // endif (role != null)
							else {

								// Send it to the administrator of the container
								WTContainer wtContainer = current.getContainer();

								WTGroup administrators = wtContainer.getAdministrators();

								if (null != administrators) {
									Enumeration enumeration = administrators.members();

									if (null != enumeration && enumeration.hasMoreElements()) {
										WTPrincipalReference administrator = WTPrincipalReference
												.newWTPrincipalReference(((WTPrincipal) enumeration.nextElement()));

										workItem = addWorkItem(Role.toRole(DEFAULT_ROLE), administrator);

									} // endif(null != enumeration &&
										// enumeration.hasMoreElements())

								} // endif(null != administrators)

							} // endelse

						} // end if (userref != null)

					} // endif(lostControl)

				} // endelse

				// if the WfAssignee is a required role, send notification (if appropriate)
				if (wfAssignee instanceof WfRoleAssignee && wfAssignee.isRequired()
						&& getActivity().getEventConfiguration().isIgnoreUnresolvedRole()) {
					sendNoWINotification();
				} // endif (wfAssignee instanceof WfRoleAssignee...)

			} // end if (principals.isEmpty())

			// All work items, links and notifications for this call are committed together. Any
			// exception leaves trx non-null, and the finally block rolls back.
			trx.commit();

			trx = null;
		} // endtry{}

		catch (PropertyVetoException pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}

			throw new WfException(pe);
		} // endcatch(PropertyVetoException pe)

		catch (PersistenceException pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}

			throw new WfException(pe);
		} // endcatch(PersistenceException pe)

		catch (NotificationException ne) {

			if (logger.isDebugEnabled()) {

				logger.debug(ne.getLocalizedMessage(), ne);
			}

			throw new WfException(ne);
		} // endcatch(NotificationException ne)

		catch (WTException wte) {

			if (logger.isDebugEnabled()) {

				logger.debug(wte.getLocalizedMessage(), wte);
			}

			throw new WfException(wte);
		} // endcatch(WTException wte)

		finally {
			if (trx != null) {

				trx.rollback();
			} // endif (trx != null)

		} // end finally {}

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.createWorkItems - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end createWorkItems(final WfAssignedActivity current)

	/**
	 * Deletes all the WorkItems associated with this Assignment.
	 * 
	 * @throws WTException
	 */

	protected void deleteWorkItems() throws WTException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.deleteWorkItems");
		} // endif (logger.isTraceEnabled() )

		Transaction trx = new Transaction();

		try {
			trx.start();

			Enumeration workItems = getWorkItems();

			while (workItems.hasMoreElements()) {
				WorkItem workItem = (WorkItem) workItems.nextElement();

				// update TaskBased ACLs
				WorkflowServerHelper.service.revokeTaskBasedRights(workItem);

				// delete the workItem
				PersistenceServerHelper.manager.remove(workItem);
			} // endwhile (workItems.hasMoreElements())

			trx.commit();

			trx = null;
		} // endtry{}

		catch (Exception pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}
		} // endcatch(Exception pe)

		finally {
			if (trx != null) {

				trx.rollback();
			} // endif (trx != null)

		} // end finally {}

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.deleteWorkItems - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end deleteWorkItems()

	// ///////////////////////
	// BALLOT/VOTING METHODS //
	// ///////////////////////

	/**
	 * Call when WorkItem is accepted by a user.
	 * 
	 * <P>This method sets this Assignment's status and its accepted workItem's
	 * status to ACCEPTED and updates the other WorkItems associated with this
	 * Assignment according to the completion policy.
	 * 
	 * @throws WTException 
	 */

	protected void accept(final WorkItem workItem, final WTUser currentUser) throws WTException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.accept: " + currentUser.getName());

		} // endif (logger.isTraceEnabled() )

		Transaction trx = new Transaction();

		try {
			trx.start();

			// update WorkItem and Assignment status

			if (getStatus() == WfAssignmentState.POTENTIAL)

			{
				setStatus(WfAssignmentState.ACCEPTED);

				PersistenceServerHelper.manager.update(this);
			} // end if {}

			if (workItem.getStatus() == WfAssignmentState.POTENTIAL)

			{
				workItem.setStatus(WfAssignmentState.ACCEPTED);

				PersistenceServerHelper.manager.update(workItem);
			} // end if {}

			trx.commit();

			trx = null;
		} // endtry{}

		catch (WTException pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}

			throw new WfException(pe);
		} // endcatch(WTException pe)

		finally {
			if (trx != null) {

				trx.rollback();
			} // endif (trx != null)

		} // end finally {}

		// Runs after the status commit in its own transaction. Pruning the other work items
		// therefore does not undo the accept if it fails.
		updateWorkItems(workItem, currentUser);
		// Add accept audit record.
		WTPrincipalReference prevOwner = workItem.getOwnership().getOwner();
		WfAssignedActivity assignedActivity = (WfAssignedActivity) workItem.getSource().getObject();
		WfEngineServerHelper.service.changeAssignmentEvent(assignedActivity, null, prevOwner.getPrincipal(),
				workItem.getRole(), "ACCEPT_ACTION", ACCEPTED);

		if (logger.isTraceEnabled()) {
			logger.trace("   WfAssignment.accept - OUT");

		} // endif (logger.isTraceEnabled() )

	} // end accept()

	/**
	 * Deletes all WorkItems that are not completed and deletes the Ballots
	 * associated with this Assignment.
	 * 
	 * @throws WTException
	 */

	protected void finalizeAssignment(final WfAssignedActivity current) throws WTException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.finalizeAssignment");
		} // endif (logger.isTraceEnabled() )

		Transaction trx = new Transaction();

		try {
			trx.start();

			setActivity(current);

			// delete uncompleted items and destroy associated ACLs
			deleteUncompletedWorkItems();

			revokeTaskBasedRights();

			// When wt.workflow.work.ballots.store is true, ballots survive finalization for later
			// inspection.
			if (!STORE_BALLOTS) {
				deleteBallots();
			}

			setStatus(WfAssignmentState.COMPLETED);

			PersistenceServerHelper.manager.update(this);

			trx.commit();

			trx = null;
		} // endtry{}

		catch (Exception pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}

			throw new WTException(pe);
		} // endcatch(Exception pe)

		finally {
			if (trx != null) {

				trx.rollback();
			} // endif (trx != null)

		} // end finally {}

		if (logger.isTraceEnabled()) {

			logger.trace("   finalizeAssignment - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end finalizeAssignment()

	/**
	 * Creates and stores a Ballots association.
	 * 
	 * @throws WfException
	 */

	protected void createBallot(final WTPrincipalReference participant, final Vector eventList) throws WfException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.createBallot: " + ((WfAssignedActivity) source.getObject()).getName());

		} // endif (logger.isTraceEnabled() )

		try {
			WfBallot ballot = buildWfBallot(participant, eventList);

			Ballots ballotLink = Ballots.newBallots(this, ballot);

			PersistenceServerHelper.manager.insert(ballotLink);
		} // endtry{}

		catch (WTException pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}

			throw new WfException(pe);
		} // endcatch(WTException pe)

		if (logger.isTraceEnabled()) {
			logger.trace("   WfAssignment.createBallot - OUT");

		} // endif (logger.isTraceEnabled() )

	} // end createBallot()

	/**
	 * Deletes all Ballots associated with this Assignment.
	 * 
	 * @throws WTException
	 */

	protected void deleteBallots() throws WTException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.deleteBallots");
		} // endif (logger.isTraceEnabled() )

		Transaction trx = new Transaction();

		try {
			trx.start();

			Enumeration ballots = getBallots();
			WfBallot wfBallot = null;

			while (ballots.hasMoreElements()) {
				wfBallot = (WfBallot) ballots.nextElement();

				PersistenceServerHelper.manager.remove(wfBallot);
			} // endwhile (ballots.hasMoreElements())

			trx.commit();

			trx = null;
		} // endtry{}

		catch (Exception pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}
		} // endcatch(Exception pe)

		finally {
			if (trx != null) {

				trx.rollback();
			} // endif (trx != null)

		} // end finally {}

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.deleteBallots - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end deleteBallots()

	public Vector getAllEvents() throws WfException

	{
		Vector allEvents = new Vector();

		WfBallot wfBallot = null;

		try {
			Enumeration ballots = getBallots();

			while (ballots.hasMoreElements()) {
				wfBallot = (WfBallot) ballots.nextElement();

				Vector wfBallotEvents = wfBallot.getEventList();

				if (!wfBallotEvents.isEmpty())

				{
					addElementsNoDup(allEvents, wfBallotEvents.elements());
				} // end if {}

			} // end while {}

		} // endtry{}

		catch (WTException pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}

			throw new WfException(pe);
		} // endcatch(WTException pe)

		return allEvents;
	} // end getAllEvents()

	// ////////////////////////
	// PARTICIPANT RESOLUTION //
	// ////////////////////////

	/**
	 * Updates the set of WorkItems for an assignment.
	 * 
	 * <P>This method is typically called when the assignment team is updated.
	 * 
	 * @param current
	 *            WfAssignedActivity on which the method is called.
	 * 
	 * @throws WTException
	 */

	protected void recalculateWorkItems(final WfAssignedActivity current) throws WTException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.recalculateWorkItems: " + current.getName());

		} // endif (logger.isTraceEnabled() )

		setActivity(current);

		Vector participants = resolveAssignee(getActivityTemplate());

		Vector oldParticipants = getPrincipals();

		// Order-insensitive set comparison: when both lists hold the same principals, nothing is
		// recalculated. A null participants list falls through to the transaction, where the clone
		// call throws.
		if (participants != null &&

				participants.containsAll(oldParticipants)

				&& oldParticipants.containsAll(participants))

		{
			if (logger.isTraceEnabled()) {
				logger.trace("   WfAssignment.recalculateWorkItems: No changes to assignees.  Doing nothing.");

			} // endif (logger.isTraceEnabled() )

			return;
		} // end if {}

		Transaction trx = new Transaction();

		try {
			trx.start();

			Enumeration workItems = getWorkItems();

			// Working copy of principals that still need a new work item. Owners that are kept are
			// removed from it as the loop goes; whatever is left gets createAWorkItem.
			Vector newPart = (Vector) participants.clone();

			while (workItems.hasMoreElements())

			{
				WorkItem workItem = (WorkItem) workItems.nextElement();

				WTPrincipal origOwner = (WTPrincipal) workItem.getOrigOwner().getObject();
				if (origOwner == null) {
					origOwner = (WTPrincipal) wt.ownership.OwnershipHelper.getOwner(workItem);
				} // endif

				WTPrincipalReference princRef = WTPrincipalReference.newWTPrincipalReference(origOwner);

				// if participants list still contains the workItem owner, do
				// nothing

				if ((workItem.isReassigned() == false) && participants.contains(princRef))

				{
					// remove to avoid processing later
					newPart.remove(princRef);

					continue;
				} // end if {}
				WTPrincipalReference newAssigneeRef = null;

				boolean sessionUserCheck = false;

				if (workItem.isReassigned())

				{
					Role mRole = workItem.getRole();
					WTCollection coll = WfEngineHelper.service.getAssignmentEvents(current, mRole,
							princRef, null);
					Iterator it = coll.persistableIterator();
					ArrayList wiList = new ArrayList();

					// wiList starts empty here, so this check is always true and the owner is
					// always the first entry. The list records principals already seen, so the
					// reassignment chain walk below stops when it meets a cycle.
					if (wiList.contains(princRef) == false) {
						wiList.add(princRef);
					}

					if (logger.isDebugEnabled()) {
						logger.debug("WfAssignment.recalculateWorkItems: Assignment Event Size :: " + coll.size());
					}

					while (it.hasNext()) {

						WfAssignmentEventAudit assignRef = (WfAssignmentEventAudit) it.next();
						WTPrincipalReference nextAssignRef = assignRef.getOldAssigneeRef();
						newAssigneeRef = nextAssignRef;
						newPart.remove(nextAssignRef);
						if (wiList.contains(nextAssignRef) == false) {
							wiList.add(nextAssignRef);
						}
						// follow the chain of earlier reassignments back to the original assignee
						WTCollection origColl;
						// Walks the reassignment audit chain back toward the original assignee.
						// The loop stops when no earlier events exist or when a principal repeats;
						// a repeat sets nextAssignRef to null.
						do {
							origColl = WfEngineHelper.service.getAssignmentEvents(current, mRole, nextAssignRef, null);
							Iterator origIt = origColl.persistableIterator();

							if (logger.isDebugEnabled()) {
								logger.debug("WfAssignment.recalculateWorkItems: Original Assignment Event Size :: "
										+ origColl.size());
								logger.debug("WfAssignment.recalculateWorkItems: Orig Assignee :: "
										+ nextAssignRef.getDisplayName());
							}

							while (origIt.hasNext()) {
								WTPrincipalReference origAssigneeRef = ((WfAssignmentEventAudit) origIt.next())
										.getOldAssigneeRef();
								newPart.remove(origAssigneeRef);
								nextAssignRef = origAssigneeRef;
								if (origAssigneeRef != null) {
									newAssigneeRef = origAssigneeRef;
								}
								if (wiList.contains(origAssigneeRef) == true) {
									nextAssignRef = null;
								} else if (origAssigneeRef != null) {
									wiList.add(origAssigneeRef);
								}
							}
						} while (origColl.size() != 0 && nextAssignRef != null);
						if (logger.isDebugEnabled()) {
							logger.debug(
									"WfAssignment.recalculateWorkItems: Getting out from loop for assignment event audits");
						}
					}

					if (REASSIGNTASKDELETE) {
						if (coll.size() > 0) {

							if (participants.contains(newAssigneeRef) == false) {
								if (logger.isDebugEnabled()) {
									logger.debug("WfAssignment.recalculateWorkItems: newAssigneeRef ::" + newAssigneeRef
											+ " is not present in the collbration team");
									logger.debug("Hence workitem :: " + workItem + "is eligible for deletion");
								}
								sessionUserCheck = false;
							} else
								sessionUserCheck = true;

						}
						if (logger.isDebugEnabled()) {
							logger.debug("IS_OWNER_PRESENT_IN_TEAM ::" + REASSIGNTASKDELETE + "sessionUserCheck :: "
									+ sessionUserCheck);
						}

					} else {
						if (coll.size() > 0)
							sessionUserCheck = true;
						if (logger.isDebugEnabled()) {
							logger.debug("IS_OWNER_PRESENT_IN_TEAM ::" + REASSIGNTASKDELETE + "sessionUserCheck :: "
									+ sessionUserCheck);
						}
					}
					if (logger.isDebugEnabled() && sessionUserCheck) {
						logger.debug(
								"WfAssignment.recalculateWorkItems: The workitem owner is session user hence not deleting this workitem :: "
										+ workItem);
					}

				}

				// A work item is kept when it is complete, or when sessionUserCheck marks a
				// reassigned item that is still valid.
				if (workItem.isComplete() == false && sessionUserCheck == false) {
					// remove the taskBased rights that were assigned when the
					// original work item was created
					WorkflowServerHelper.service.revokeTaskBasedRights(workItem);

					// A null original owner means the item was never delegated, so it is removed
					// outright.
					if (workItem.getOrigOwner().getObject() == null)

					{
						PersistenceServerHelper.manager.remove(workItem);
					} else {
						WTPrincipalReference origWTR = WTPrincipalReference
								.newWTPrincipalReference(workItem.getOrigOwner().getObjectId());

						WTPrincipalReference checkPrin = checkDelegation(origWTR);
						if (REASSIGNTASKDELETE) {
							if (!participants.contains(origWTR)) {
								PersistenceServerHelper.manager.remove(workItem);
								if (logger.isDebugEnabled()) {
									logger.debug("Workitem is delegated and its owener ::" + origWTR
											+ " is not present in the collbration team hence delete workitem ");
								}
							}
							newPart.remove(origWTR);
						} else {

							// delete the work item if current team membership doesn't contain the prior
							// assignee
							if (!participants.contains(origWTR) && oldParticipants.contains(origWTR))

							{
								// remove workItem

								PersistenceServerHelper.manager.remove(workItem);
							} // end if {}
							if (checkPrin != null) {
								newPart.remove(origWTR);
							}
						}
					}
				}
				// always remove owner from the newParticipants list
				newPart.remove(princRef);

			} // endwhile (workItems.hasMoreElements())

			if (newPart != null) {
				Enumeration mem = newPart.elements();

				while (mem.hasMoreElements())

				{

					createAWorkItem((WTPrincipalReference) mem.nextElement());
				} // end while {}

			} // endif(newPart != null)

			// Principals are replaced only after every work item change, so a rollback leaves the
			// earlier list in place.
			setPrincipals(participants);

			trx.commit();

			trx = null;
		} // endtry{}

		catch (WTPropertyVetoException pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}

			throw new WfException(pe);
		} // endcatch(WTPropertyVetoException pe)

		finally {
			if (trx != null) {

				trx.rollback();
			} // endif (trx != null)

		} // end finally {}

		if (logger.isTraceEnabled()) {

			logger.trace(" WfAssignment.recalculateWorkItems - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end recalculateWorkItems()

	/**
	 * Call when WorkItem is unaccepted by a user.
	 * 
	 * @throws WTException
	 */

	protected void unaccept(final WorkItem workItem, final WTUser currentUser) throws WTException

	{
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfAssignment.unaccept: " + currentUser.getName());
		} // endif (logger.isDebugEnabled() )

		WfCompletionPolicy policy;
		WfCompletionType completionName;
		WfAssignedActivity wfActivity;
		WfAssignment wfAssignment;

		Transaction trx = new Transaction();
		List list = new ArrayList();

		try {
			policy = getAssignee().getCompletionPolicy();
			completionName = policy.getName();
			wfActivity = (WfAssignedActivity) workItem.getSource().getObject();
			wfAssignment = (WfAssignment) workItem.getParentWA().getObject();

			trx.start();

			// update WorkItem and Assignment status
			if (getStatus() == WfAssignmentState.ACCEPTED) {

				setStatus(WfAssignmentState.POTENTIAL);
				PersistenceServerHelper.manager.update(this);
			} // end if {}

			if (workItem.getStatus() == WfAssignmentState.ACCEPTED) {

				workItem.setStatus(WfAssignmentState.POTENTIAL);
				PersistenceServerHelper.manager.update(workItem);
			} // end if {}
			list.add(workItem);

			// determine pattern for create next work items
			if (completionName == WfCompletionType.ANY) {

				boolean classPriviledge = false;
				// create work items for other resources

				try {
					classPriviledge = SessionServerHelper.manager.setAccessEnforced(false);

					wfAssignment.createWorkItemsOnUnaccept(wfActivity, list);
				} // endtry{}

				catch (WTException wte) {

					if (logger.isDebugEnabled()) {

						logger.debug(wte.getLocalizedMessage(), wte);
					}
				} // endcatch(WTException wte)

				finally {
					SessionServerHelper.manager.setAccessEnforced(classPriviledge);
				} // end finally {}

			} // end if {}

			else if (completionName == WfCompletionType.NUMBER) {

				int count = 0;
				Enumeration en = getWorkItems();
				// For NUMBER, items are only offered again while open items are at most the
				// required count. The list also holds accepted and completed items so that their
				// owners are skipped.
				int ballotCount = policy.getValue();
				while (en.hasMoreElements()) {

					WorkItem wItem = (WorkItem) en.nextElement();

					if ((wItem.getStatus() != WfAssignmentState.ACCEPTED)
							&& (wItem.getStatus() != WfAssignmentState.COMPLETED)) {
						count++;

					} // end if {}
					// accepted and completed work items are excluded from recreation
					if ((wItem.getStatus() == WfAssignmentState.ACCEPTED)
							|| (wItem.getStatus() == WfAssignmentState.COMPLETED)) {
						list.add(wItem);

					} // end if {}
				} // end while {}

				// Example: a policy value of 2 with one open item (1 <= 2) creates work items
				// again for the principals who have not accepted.
				if (count <= ballotCount) {
					wfAssignment.createWorkItemsOnUnaccept(wfActivity, list);
				} // end if {}

			} // end elseif {}

			trx.commit();

			trx = null;
			// Add unaccept audit record
			WTPrincipalReference prevOwner = workItem.getOwnership().getOwner();
			WfAssignedActivity assignedActivity = (WfAssignedActivity) workItem.getSource().getObject();
			WfEngineServerHelper.service.changeAssignmentEvent(assignedActivity, null, prevOwner.getPrincipal(),
					workItem.getRole(), "UNACCEPT_ACTION", UNACCEPTED);

		} // endtry{}

		catch (WTException wte) {

			throw new WfException(wte);
		} // endcatch(WTException wte)

		finally {
			if (trx != null) {

				trx.rollback();
			} // end if {}

		} // end finally {}

		logger.debug("   WfAssignment.unaccept - OUT");

		return;

	} // end unaccept()

	/**
	 * Create an instance of this new object type.
	 * 
	 * <P>Factory method.
	 * 
	 * @return an instance of this object.
	 * 
	 * @throws WTException
	 */

	public static WfAssignment newWfAssignment() throws WTException

	{
  		WfAssignment instance = new WfAssignment();
		instance.initialize();

		return instance;
	} // end newWfAssignment()

	/**
	 * Reads the fields of this externalization version.
	 * 
	 * @param in
	 *            An ObjectInput stream to be read from
	 * @param version
	 *            The externalization version being read
	 * @param skip
	 *            Whether reading of the superclass fields is skipped
	 * 
	 * @return <CODE>true</CODE> if read okay
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */

	@Override
	boolean readVersion_146303859216706648L(final ObjectInput in, final long version, final boolean skip)

			throws IOException, ClassNotFoundException

	{
		if (!skip) {
			super_readExternal_WfAssignment(in);
		} // endif

		// Field order must match the write side exactly: assignee, complete, principals, source,
		// status, tripCount.
		assignee = (wt.workflow.work.WfAssignee) in.readObject();

		complete = in.readBoolean();

		principals = (Vector) in.readObject();

		source = (wt.fc.ObjectReference) in.readObject();
		// read in the status persistable type as a String
		String statusNotASTFinal = (String) in.readObject();

		try {
			// Status is read as a String and mapped to the enum; a value the generic lookup
			// rejects is converted through WfAssignmentState's own mapping.
			status = (WfAssignmentState) EnumeratedTypeUtil.toEnumeratedType(statusNotASTFinal);
		}

		catch (WTInvalidParameterException wtipe) {

			// convert the String statusNotASTFinal

			// to a WfAssignmentState type by hand

			status = WfAssignmentState.toWfAssignmentState(statusNotASTFinal);
		} // endcatch(WTInvalidParameterException wtipe)

		tripCount = in.readInt();

		return true;
	} // end readVersion_146303859216706648L

	/**
	 * Helper method whose purpose is to make sure that all the WorkItem owners are
	 * also in the principals list.
	 * 
	 * <P>Principals that no longer own a WorkItem are removed from the list.
	 * 
	 * @throws WTException
	 * 
	 */

	private void cleanupPrincipals() throws WTException

	{
		Enumeration e = getWorkItems();

		Vector workItemOwners = new Vector();

		while (e.hasMoreElements())

		{
			WorkItem workItem = (WorkItem) e.nextElement();

			workItemOwners.addElement(WTPrincipalReference
					.newWTPrincipalReference((WTPrincipal) OwnershipHelper.getOwner(workItem)));
		} // end while {}

		e = principals.elements();

		while (e.hasMoreElements())

		{
			WTPrincipalReference principal = (WTPrincipalReference) e.nextElement();

			if (!workItemOwners.contains(principal))

			{
				if (logger.isTraceEnabled()) {

					logger.trace("=> WfAssignment.cleanupPrincipals: principal: " + principal
							+ " does not currently own a WorkItem");
				} // endif (logger.isTraceEnabled() )

				principals.removeElement(principal);
			} // end if {}

		} // end while {}

		// The list ends up as exactly the set of current work item owners, with no duplicates.
		addElementsNoDup(principals, workItemOwners.elements());
	} // end cleanupPrincipals()

	private void addElementsNoDup(final Vector vector, final Enumeration enum1)

	{
		while (enum1.hasMoreElements())

		{
			addElementNoDup(vector, enum1.nextElement());
		} // end while {}

	} // end addElementsNoDup()

	private void addElementNoDup(final Vector vector, final Object element)

	{
		if (vector.indexOf(element) < 0) {
			vector.addElement(element);
		} // endif
	} // end addElementNoDup(final Vector vector, final Object element)

	/**
	 * Initializes new object instance.
	 * 
	 * <P>Instances of this class are intended to be populated in an essentially
	 * empty state prior to actual persistence and interaction.  This method
	 * creates the necessary aggregate data structures prior to other method
	 * calls.
	 * 
	 * @throws WTException
	 */

	@Override
	protected void initialize() throws WTException

	{
		super.initialize();
		principals = new Vector();

		return;
	} // end initialize()

	/**
	 * Cache a reference to the WfAssignedActivity to which this assignment is
	 * attached to avoid multiple object loads.
	 * 
	 * @return WfAssignedActivity
	 */

	protected WfAssignedActivity getActivity()

	{
		return activity;
	} // end getActivity()

	/**
	 * @param current
	 *            WfAssignedActivity the activity to set.
	 */

	protected void setActivity(final WfAssignedActivity current)

	{
		activity = current;
		// Caches both the activity and its template; the activity must be non-null or this throws.
		// Call it before any method that uses getActivity(), because the transient field is empty
		// after a reload.
		activityTemplate = (WfAssignedActivityTemplate) activity.getTemplate().getObject();
	} // end setActivity()

	/**
	 * @return WfAssignedActivityTemplate
	 */

	protected WfAssignedActivityTemplate getActivityTemplate()

	{
		// Re-reads the template through the persisted source reference on every call, unlike the
		// cached activityTemplate field, so the result stays current even when setActivity was
		// never called.
		return (WfAssignedActivityTemplate) ((WfAssignedActivity) getSource().getObject()).getTemplate().getObject();
	} // end getActivityTemplate()

	/**
	 * Create new WorkItem and set ACLs once assignees have been resolved.
	 * 
	 * @return WorkItem corresponding to the new WorkItem
	 * 
	 * @throws WTException
	 */

	protected WorkItem addWorkItem(final Role role, final WTPrincipalReference targetUserRef) throws WTException

	{
		if (logger.isTraceEnabled()) {
			logger.trace(
					"=> WfAssignment.addWorkItem for " + targetUserRef.getName() + ", role = " + role);

		} // endif (logger.isTraceEnabled() )

		WorkItem workItem = buildWorkItem(role, targetUserRef);

		// create a link between this assignment and the new WorkItem

		WorkItemLink workItemLink = WorkItemLink.newWorkItemLink(this, workItem);

		PersistenceServerHelper.manager.insert(workItemLink);

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.addWorkItem - OUT: " + getOid(workItem));
		} // endif (logger.isTraceEnabled() )

		return workItem;
	} // end addWorkItem(final Role role, final WTPrincipalReference targetUserRef)

	protected WorkItem buildWorkItem(final Role role, final WTPrincipalReference targetUserRef)

			throws WTException, WfException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.buildWorkItem: role = " + role + ", principal = "
					+ targetUserRef.getName());

		} // endif (logger.isTraceEnabled() )

		WorkItem workItem = createWorkItem((WTPrincipal) targetUserRef.getPrincipal());

		// Insert WorkItem into the database
		synchronized (workItem) {
			// The item is inserted first so that it has an object identifier; the task URL "oid"
			// parameter needs that.
			PersistenceServerHelper.manager.insert(workItem);
		} // endsynchronized(workItem){}

		// generate taskURLPathInfo
		Properties params = new Properties();
		params.put("action", getActivityTemplate().getTaskName());
		params.put("oid", (new ReferenceFactory()).getReferenceString(workItem));

		WfAssignedActivity act = getActivity();
		String priority = Long.toString(act.getPriority());

		try {
			workItem.setTaskURLPathInfo(GatewayURL.buildPathInfo(WorkItemURLProcessor.class.getName(),
					URL_PROCESSOR_METHOD, (String) null, params));
			// other work item initialization
			workItem.setRole(role);
			workItem.setDescription(act.getDescription());
			workItem.setSource(ObjectReference.newObjectReference(act));
			workItem.setPriority(priority);
			workItem.setRequired(getAssignee().isRequired());
			workItem.setParentWA(ObjectReference.newObjectReference(this));
			Persistable pbo = null;

			boolean classPriviledge = false;
			try {
				classPriviledge = SessionServerHelper.manager.setAccessEnforced(false);

				try {
					// The business object comes from the activity context, or else from the
					// process context. Access enforcement is off while it is read.
					pbo = (Persistable) act.getContext().getValue("primaryBusinessObject");

					if (pbo == null) {
						pbo = (Persistable) getParentProcess().getContext().getValue("primaryBusinessObject");
					} // endif

				} // endtry{}
				catch (ClassCastException cce) {
					if (logger.isDebugEnabled()) {
						logger.debug(cce.getLocalizedMessage(), cce);
					} // endif

					Object args[] = { pbo };
					throw new WTException("wt.fc.fcResource", "7", args);
				} // endcatch(ClassCastException cce){}
			} // endtry{}
			finally {
				SessionServerHelper.manager.setAccessEnforced(classPriviledge);
			} // endfinally{}

			workItem.setPrimaryBusinessObject(pbo != null ? PersistentReference.newPersistentReference(pbo) : null);
			// create assignment event audit

			WfEngineServerHelper.service.changeAssignmentEvent(act, targetUserRef.getPrincipal(), null, role);
		} // endtry{}

		catch (WTPropertyVetoException pve) {

			if (logger.isDebugEnabled()) {
				logger.debug(pve.getLocalizedMessage(), pve);

			} // endif
			throw new WTException(pve);
		} // end catch{}
		// Second write, storing the fields set after the insert.
		PersistenceServerHelper.manager.update(workItem);
		if (logger.isTraceEnabled()) {
			logger.trace("   WfAssignment.buildWorkItem - OUT");

		} // endif (logger.isTraceEnabled() )

		return workItem;
	} // end buildWorkItem(final Role role, final WTPrincipalReference targetUserRef)

	protected WfBallot buildWfBallot(final WTPrincipalReference participant, final Vector eventList)

			throws WTException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.buildBallot: " + participant.getName());

		} // endif (logger.isTraceEnabled() )

		WfBallot wfBallot = WfBallot.newWfBallot();

		try {
			wfBallot.setVoter(participant);
			wfBallot.setEventList(eventList);
			wfBallot.setRequired(getAssignee().isRequired());

			Timestamp timestamp = new Timestamp(System.currentTimeMillis());

			wfBallot.setTimestamp(timestamp);
		} // endtry{}

		catch (WTPropertyVetoException pve) {

			if (logger.isDebugEnabled()) {

				logger.debug(pve.getLocalizedMessage(), pve);
			} // endif

			throw new WTException(pve);
		} // end catch{}
		PersistenceServerHelper.manager.insert(wfBallot);
		if (logger.isTraceEnabled()) {
			logger.trace("   WfAssignment.buildWfBallot - OUT");

		} // endif (logger.isTraceEnabled() )

		return wfBallot;
	} // end buildWfBallot()

	// ////////////////////
	// NOTIFICATION METHODS //
	// ////////////////////

	/**
	 * Send notification regarding a WorkItem.
	 * 
	 * @throws WTException
	 * 
	 */

	protected void sendNotification(final WorkItem workItem, final WTPrincipalReference participant)

	throws WTException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.sendNotification: " + participant.getName());

		} // endif (logger.isTraceEnabled() )

		TemplateEmailNotification notification = createNotification(workItem, participant);

		NotificationHelper.manager.send(notification);

		notification = null;

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.sendNotification - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end sendNotification()

	/**
	 * Build the email notification object.
	 * 
	 * @throws WTException
	 */

	protected TemplateEmailNotification createNotification(final WorkItem workItem,
			final WTPrincipalReference participant) throws WTException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.createNotification: " + participant.getName());

		} // endif (logger.isTraceEnabled() )

		WTDistributionList distributionList = new WTDistributionList();

		Persistable pbo = null;

		if ((workItem.getPrimaryBusinessObject() != null) && (workItem.getPrimaryBusinessObject().toString() != null))

		{
			pbo = (Persistable) workItem.getPrimaryBusinessObject().getObject();
		} // end if {}

		// Only a participant who can read the business object is added. Otherwise the notification
		// goes out with an empty distribution list.
		boolean hasAccess = AccessControlHelper.manager.hasAccess(participant.getPrincipal(), pbo,
				AccessPermission.READ);
		// only notify participants that can read the primary business object
		if (hasAccess) {
			distributionList.addPrincipal(participant.getPrincipal());
		} // end if {}

		TemplateEmailNotification notification = new TemplateEmailNotification(distributionList);

		// body
		// - is controlled by the template
		// - if the WTObject attribute is set in the notification,

		// the template engine passes the object

		// to its url processor.

		// In this case, the WorkItem is the contextObj.
		Object args[] = new Object[5];
		args[0] = getActivity().getName();
		notification.setSubjectResource(wt.workflow.work.workResource.class.getName());
		notification.setSubjectMessageKey("124");
		notification.setSubjectInserts(args);
		WfTaskNotificationProcessor processor = new WfTaskNotificationProcessor(workItem);
		processor.setContextObj(workItem);
		notification.setTemplateProcessor(processor);
		notification.setTemplate(TemplateName.getWorkNotification(WORK_NOTIFICATION_TEMPLATE));

		notification.setSender(getSender());

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.createNotification - OUT");
		} // endif (logger.isTraceEnabled() )

		return notification;
	} // end createNotification()

	/**
	 * Send an email notification that there are no participants assigned to an
	 * RoleWfAssignee.
	 * 
	 * @throws WTException
	 */

	protected void sendNoWINotification() throws WTException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.sendNoWINotification - IN");

		} // endif (logger.isTraceEnabled() )

		WfAssignedActivityTemplate act = getActivityTemplate();
		WfAssignedActivity current = getActivity();

		WfAssignee assignee = getAssignee();

		Role role = null;
		if (assignee instanceof WfRoleAssignee) {
			role = ((WfRoleAssignee) assignee).getRole();
		} // endif
		else {
			role = act.getResponsibleRole();
		} // endelse

		WTDistributionList distributionList = new WTDistributionList();

		Enumeration participants = WfEngineHelper.service.getResponsibleParticipants(current);

		WTPrincipalReference user = null;

		while (participants.hasMoreElements()) {
			user = (WTPrincipalReference) participants.nextElement();

			if (user.isDisabled() != true) {
				distributionList.addPrincipal((WTPrincipal) user.getPrincipal());
			} // end if {}

		} // end while {}

		// send to responsible party

		Object[] args = { role.getDisplay(), getParentProcess().getName(), current.getName() };

		// create simple email notification

		SimpleEmailNotification notification = new SimpleEmailNotification(distributionList);

		// subject, body

		String subject = WTMessage.getLocalizedMessage(wt.workflow.work.workResource.class.getName(),
				"101", null);
		String body = WTMessage.getLocalizedMessage(wt.workflow.work.workResource.class.getName(),
				"102", args);

		notification.setSubject(subject);
		notification.setBody(body);

		notification.setSender(getSender());

		// send

		NotificationHelper.manager.send(notification);

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.sendNoWINotification - OUT: " + body);
		} // endif (logger.isTraceEnabled() )

		return;

	} // end sendNoWINotification()

	// ////////////
	// UTILITIES //
	// ////////////

	/**
	 * Returns the String representing the sender
	 * 
	 * @return String the sender String
	 */

	private String getSender() throws WTException

	{
		if (logger.isDebugEnabled()) {

			logger.debug("   WfAssignment.getSender - IN...");
		} // endif (logger.isDebugEnabled() )

		String sender = DEFAULT_NOTIFICATION_SENDER;

		// The configured default sender is used when
		// wt.workflow.work.UseDefaultNotificationSenderEmail is set, or when the process creator
		// is not a user.
		if (USE_DEFAULT_NOTIFICATION_SENDER_EMAIL) {
			if (logger.isDebugEnabled()) {
				logger.debug("   WfAssignment.getSender - OUT: returning default notification sender ::" + sender);
			} // endif (logger.isDebugEnabled() )
			return sender;
		} // end if {}

		// use the process creator's email address

		WfProcess process = getParentProcess();
		WTPrincipalReference reference = process.getCreator();
		WTPrincipal principal = reference.getPrincipal();

		if (principal instanceof WTUser) {
			try {
				// A user with no email address causes a NullPointerException here, which is
				// caught; the sender then stays the configured default.
				InternetAddress objInternetAddress = new InternetAddress(((WTUser) principal).getEMail());
				sender = objInternetAddress.getAddress();
			} // end try {}
			catch (NullPointerException ne) {

				// there is an user but has no EMail address.
			} // endcatch(NullPointerException ne)
			catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Exception while creating IntenetAddress==>");
					e.printStackTrace();
				} // end if {}
			} // end catch {}
		} // end if {}

		if (logger.isDebugEnabled()) {

			logger.debug("   WfAssignment.getSender - OUT  ::" + sender);
		} // endif (logger.isDebugEnabled() )

		return sender;
	} // end getSender()

	protected Role findRole(final WTPrincipalReference participant, final Enumeration enum1)

			throws WTException

	{

		Role role = null;

		if (enum1 != null) {
			role = getParentProcess().getRoleFor(participant, enum1);
		} // endif (enum1 != null)

		return role;
	} // end findRole()

	/**
	 * Get the parent WfProcess which this assignment is associated with.
	 * 
	 * @return WfProcess the parent process.
	 * 
	 * @throws WTException
	 */

	protected WfProcess getParentProcess() throws WTException

	{
		return getActivity().getParentProcess();
	} // end getParentProcess()

	private void updateWorkItems(final WorkItem workItem, final WTUser currentUser) throws WfException

	{
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfAssignment.updateWorkItems: " + currentUser.getName());
		} // endif (logger.isDebugEnabled() )

		Transaction trx = new Transaction();

		try {
			trx.start();
			WfCompletionPolicy policy = getAssignee().getCompletionPolicy();

			WfCompletionType completionName = policy.getName();

			Enumeration workItems = getWorkItems();
			WorkItem wItem = null;
			// all others are removed.
			if (completionName == WfCompletionType.ANY) {

				while (workItems.hasMoreElements()) {

					wItem = (WorkItem) workItems.nextElement();

					if (PersistenceHelper.isEquivalent(wItem, workItem) == false)

					{
						// update TaskBased ACLs
						WorkflowServerHelper.service.revokeTaskBasedRights(wItem);

						// delete the workItem
						PersistenceServerHelper.manager.remove(wItem);
					} // end if {}

				} // end while {}
					// Ownership of the workItem must be set, this
					// is necessary when the WorkItem has been assigned

				// to a Workflow Group

				Object owner = OwnershipHelper.getOwner(workItem);

				if (owner instanceof WTGroup) {

					OwnershipServerHelper.service.changeOwner(workItem, currentUser, false);

					PersistenceServerHelper.manager.update(workItem);
				} // end if {}

			} // end if {}

			// When the ballot count is reached, delete the other potential work
			// items

			else if (completionName == WfCompletionType.NUMBER) {

				int count = 0;
				int ballotCount = policy.getValue();
				while (workItems.hasMoreElements()) {

					wItem = (WorkItem) workItems.nextElement();
					if (wItem.getStatus() != WfAssignmentState.POTENTIAL) {
						count++;
					} // end if {}

				} // end while {}

				// Example: a policy value of 3 with three accepted or completed items removes the
				// remaining POTENTIAL items.
				if (count >= ballotCount) {

					deletePotentialWorkItems();
				} // end if {}

			} // end elseif {}

			trx.commit();

			trx = null;
		} // endtry{}

		catch (WTException wteEx) {

			throw new WfException(wteEx);
		} // endcatch(WTException wteEx)

		finally {
			if (trx != null) {

				trx.rollback();
			} // end if {}

		} // end finally {}

		logger.debug("   WfAssignment.updateWorkItems - OUT");
	} // end updateWorkItems()

	private void generateUnacceptedWorkItems(WorkItem workItem, WTUser currentUser) throws WfException

	{
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfAssignment.generateUnacceptedWorkItems: " + currentUser.getName());
		} // endif (logger.isDebugEnabled() )

		System.out.println(" IN => WfAssignment.generateUnacceptedWorkItems ");
		Transaction trx = new Transaction();

		try {
			trx.start();
			WfCompletionPolicy policy = getAssignee().getCompletionPolicy();

			WfCompletionType completionName = policy.getName();
			WfAssignedActivity wfActivity;

			if (completionName == WfCompletionType.ANY) {

				wfActivity = (WfAssignedActivity) workItem.getSource().getObject();
			} // end if {}

			else if (completionName == WfCompletionType.NUMBER) {

			} // end elseif {}

			trx.commit();
			trx = null;
		} // endtry{}

		catch (WTException wteEx) {

			if (logger.isDebugEnabled()) {

				logger.debug(wteEx.getLocalizedMessage(), wteEx);
			} // endif (logger.isDebugEnabled() )

			throw new WfException(wteEx);
		} // endcatch(WTException wteEx)

		finally {
			if (trx != null) {

				trx.rollback();
			} // end if {}

		} // end finally {}

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.updateWorkItems - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end generateUnacceptedWorkItems()

	/**
	 * Deletes all potential work items associated with this Assignment.
	 * 
	 * @throws WTException
	 */

	protected void deletePotentialWorkItems() throws WTException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.deletePotentialWorkItems");
		} // endif (logger.isTraceEnabled() )

		Transaction trx = new Transaction();

		try {
			trx.start();

			Enumeration workItems = getWorkItems();

			while (workItems.hasMoreElements())

			{
				WorkItem workItem = (WorkItem) workItems.nextElement();

				if (workItem.getStatus() == WfAssignmentState.POTENTIAL)

				{
					// update TaskBased ACLs
					WorkflowServerHelper.service.revokeTaskBasedRights(workItem);

					// delete the workItem
					PersistenceServerHelper.manager.remove(workItem);
				} // end if {}

			} // end while {}

			trx.commit();

			trx = null;
		} // endtry{}

		finally {
			if (trx != null) {

				trx.rollback();
			} // end if {}

		} // end finally {}

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.deletePotentialWorkItems - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end deletePotentialWorkItems()

	/**
	 * Navigates the "workItem" link to WorkItems that are assigned to this
	 * Assignment.
	 * 
	 * @return Enumeration over this Assignment's WorkItems.
	 * 
	 * @throws WTException
	 */

	private Enumeration getWorkItems() throws WTException

	{
		return PersistenceHelper.manager.navigate(this, "workItem", wt.workflow.work.WorkItemLink.class, true);
	} // end getWorkItems()

	/**
	 * General method to resolve all types of assignees: Role, Principals, Actor
	 * Roles, Teams and variables.
	 * 
	 * @throws WfException
	 */

	private Vector resolveAssignee(final WfAssignedActivityTemplate act) throws WfException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.resolveAssignee: " + act.getName());

		} // endif (logger.isTraceEnabled() )

		Vector result = new Vector();

		Enumeration roles = null;

		WfProcess process = null;

		Team localTeam = null;

		WfAssignee wfAssignee = null;

		try {
			wfAssignee = getAssignee();
			process = getParentProcess();

			// Find the local team - use WfAssignedActivityTemplate.getTeamReference()
			// or find the team template and create the team

			localTeam = getLocalTeam(act);

			if (wfAssignee instanceof WfPrincipalAssignee) {
				WTPrincipalReference ref = ((WfPrincipalAssignee) wfAssignee).getPrincipal();
				WTPrincipal wtp = (WTPrincipal) ref.getObject();

				if (wtp instanceof WTGroup) {
					addPrincipals(result, resolveGroup((WTGroup) wtp));
				} // endif (wtp instanceof WTGroup)

				else {
					addPrincipal(result, ref);
				} // endelse
			}

			else if (wfAssignee instanceof WfRoleAssignee) {
				roles = resolveRole(act, process, localTeam, ((WfRoleAssignee) wfAssignee).getRole());

				if (roles != null) {
					while (roles.hasMoreElements()) {
						WTPrincipalReference ref = (WTPrincipalReference) roles.nextElement();
						if (ref != null) {
							WTPrincipal wtp = (WTPrincipal) ref.getObject();
							if (wtp instanceof WTGroup) {
								addPrincipals(result, resolveGroup((WTGroup) wtp));
							} else {
								addPrincipal(result, ref);
							} // end else
						} // end if
					} // end while

				} // endif(roles != null)
			} // end elseif{}

			else if (wfAssignee instanceof WfActorRoleAssignee) {
				WTPrincipalReference ref = resolveActorRole(process, ((WfActorRoleAssignee) wfAssignee).getActorRole());
				if (ref != null) {
					addPrincipal(result, ref);
				} // endif
			} // end else if {}

			else if (wfAssignee instanceof WfTeamAssignee) {
				Vector members = null;
				TeamReference ref = ((WfTeamAssignee) wfAssignee).getTeam();

				if (ref == null) {
					// Create the team in the System Domain

					String adminDomainName = ("/" + AdministrativeDomainHelper.SYSTEM_DOMAIN);

					TeamTemplateReference tRef = ((WfTeamAssignee) wfAssignee).getTeamTemplate();

					try {
						ref = (TeamReference) TeamHelper.service.createTeam(tRef, null, adminDomainName, getActivity());

					} // endtry{}

					catch (WTException wte) {

						if (logger.isDebugEnabled()) {

							logger.debug(wte.getLocalizedMessage(), wte);
						}

					} // endcatch(WTException wte)

					try {
						((WfTeamAssignee) wfAssignee).setTeam(ref);
					} // endtry{}

					catch (WTPropertyVetoException wpe) {

						if (logger.isDebugEnabled()) {

							logger.debug(wpe.getLocalizedMessage(), wpe);
						}

						throw new WfException(wpe);
					} // endcatch(WTPropertyVetoException wpe)

				}

				if (ref != null) {
					members = TeamHelper.service.getMembers((Team) ref.getObject());
				} // endif (ref != null)

				if (members != null) {
					addPrincipals(result, members.elements());
				} // endif

			} // end else if {}

			else if (wfAssignee instanceof WfVariableAssignee) {
				resolveFromVariable(((WfVariableAssignee) wfAssignee).getVarName(), act, process, localTeam, result);
			} // end else if {}

		} // endtry{}

		catch (ClassCastException cce) {

			if (logger.isTraceEnabled()) {

				logger.trace("   Ignoring ClassCastException of type: " + wfAssignee.getClass().getName());
			} // endif

			if (logger.isDebugEnabled()) {

				logger.debug(cce.getLocalizedMessage(), cce);
			}

		} // end catch{}

		catch (WTException wte) {

			if (logger.isDebugEnabled()) {

				logger.debug(wte.getLocalizedMessage(), wte);
			}

			throw new WfException(wte);
		} // endcatch(WTException wte)

		WTPrincipalReference pRef = null;
		Enumeration enumPrincipal = ((Vector) result.clone()).elements();
		// Enumerates a copy of the Vector, so removing disabled principals from it skips no
		// element.
		while (enumPrincipal.hasMoreElements()) {
			pRef = (WTPrincipalReference) enumPrincipal.nextElement();
			if (pRef.isDisabled()) {
				result.removeElement(pRef);
			} // end if
		} // end while

		if (logger.isTraceEnabled()) {
			logger.trace("   resolveAssignee - OUT: " + result.size());
		} // endif

		return result;
	} // end resolveAssignee()

	/**
	 * Method to resolve Process Engine Variable type.

	 *

	 * @param varName

	 *            The name of the variable representing the Assignee.

	 * @param act

	 *            Activity template whose context signature describes the

	 *            variable.

	 * @param process

	 *            Resolved WfProcess matching template.

	 * @param localTeam

	 *            Local team used for role resolution.

	 * @param result

	 *            Current Vector of any resolved principals.

	 *

	 * @return Vector

	 *

	 * @throws WTException

	 */

	private Vector resolveFromVariable(final String varName, final WfAssignedActivityTemplate act,
			final WfProcess process, Team localTeam, final Vector result) throws WTException

	{

		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.resolveFromVariable: variable = " + varName + ", activity template = "
					+ act.getName() + ", process = " + process.getName() + ", team = " + localTeam);

		} // endif (logger.isTraceEnabled() )

		WTPrincipal wtp = null;

		Class varClass = act.getContextSignature().getVariableInfo(varName).getVariableClass();

		try {
			if (WTPrincipal.class.isAssignableFrom(varClass)) {

				wtp = (WTPrincipal) getActivity().getContext().getValue(varName);

				if (wtp != null) {

					WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference(wtp);

					if (wtp instanceof WTGroup) {

						addPrincipals(result, resolveGroup((WTGroup) wtp));
					} else {
						addPrincipal(result, ref);
					} // end else
				} // endif(wtp != null)
			} // end if{}

			else if (Role.class.isAssignableFrom(varClass)) {
				Enumeration rEn = resolveRole(act, process, localTeam,
						(Role) getActivity().getContext().getValue(varName));
				if (rEn != null) {
					while (rEn.hasMoreElements()) {

						WTPrincipalReference ref = (WTPrincipalReference) rEn.nextElement();
						if (ref != null) {

							wtp = (WTPrincipal) ref.getObject();

							if (wtp instanceof WTGroup) {
								addPrincipals(result, resolveGroup((WTGroup) wtp));
							} else {
								addPrincipal(result, ref);
							} // end else
						} // end if

					} // end while
				} // endif(rEn != null)
			} // end else if {}

			else if (ActorRole.class.isAssignableFrom(varClass)) {
				WTPrincipalReference ref = resolveActorRole(process,
						(ActorRole) getActivity().getContext().getValue(varName));

				if (ref != null) {
					addPrincipal(result, ref);
				} // endif
			} // end else if {}

			else if (Team.class.isAssignableFrom(varClass)) {
				Team team = (Team) getActivity().getContext().getValue(varName);
				// add members of this team to assignees.
				if (team != null) {
					Vector teamMembers = TeamHelper.service.getMembers(team);
					if (teamMembers != null) {

						if (logger.isTraceEnabled()) {
							logger.trace("Add team members:" + team.getName() + " Count=" + teamMembers.size());
						} // endif (logger.isTraceEnabled() )

						addPrincipals(result, teamMembers.elements());
					} // endif
				} // endif

			} // end else if {}

			// This variable contains a TeamTemplate.
			// Create a new team and add principals to result.
			else if (TeamTemplate.class.isAssignableFrom(varClass)) {

				TeamTemplate tTemplate = (TeamTemplate) getActivity().getContext().getValue(varName);
				Team team = null;
				if (tTemplate != null) {

					TeamTemplateReference tRef = TeamTemplateReference.newTeamTemplateReference(tTemplate);

					String adminDomainName = ("/" + AdministrativeDomainHelper.SYSTEM_DOMAIN);

					TeamReference ref = (TeamReference) TeamHelper.service.createTeam(tRef, null, adminDomainName,
							getActivity());

					if (ref != null) {
						team = (Team) ref.getObject();
					} // end if (ref)

					Vector teamMembers = null;
					if (team != null) {
						teamMembers = TeamHelper.service.getMembers(team);
					} // endif (team)

					if (teamMembers != null) {

						if (logger.isTraceEnabled()) {
							logger.trace("Add team members:" + team.getName() + " Count=" + teamMembers.size());
						} // endif (logger.isTraceEnabled() )

						addPrincipals(result, teamMembers.elements());
					} // endif (team members != null)
				} // endif (team template != null)

			} // end else if {}

			else {
				if (logger.isTraceEnabled()) {
					logger.trace("   IGNORING variable assignment:" + varClass.getName());
				}
			}

		} // endtry{}

		catch (ClassCastException cce) {

			if (logger.isTraceEnabled()) {

				logger.trace("    Ignoring ClassCastException of type: " + varClass.getName());
			} // endif

			if (logger.isDebugEnabled()) {

				logger.debug(cce.getLocalizedMessage(), cce);
			}

		} // endcatch(ClassCastException cce)

		if (logger.isTraceEnabled()) {
			logger.trace("   resolveFromVariable - OUT: count = " + result.size());

		} // endif (logger.isTraceEnabled() )

		return result;
	} // end resolveFromVariable()

	/**
	 * Resolve the "hard-coded" assignees in the template: principals, roles,
	 * actorRoles and teams.
	 * 
	 * @param template
	 * 
	 * @param process
	 * 
	 * @param localTeam
	 * 
	 * @param result
	 * 
	 * @return Vector
	 * 
	 * @throws WTException
	 */

	private Vector resolveFromTemplate(final WfAssignedActivityTemplate template, final WfProcess process,
			final Team localTeam, final Vector result) throws WTException

	{
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfAssignment.resolveFromTemplate: " + template.getName() + ", process = "
					+ process.getName() + ", team = " + localTeam);

		} // endif (logger.isDebugEnabled() )

		Enumeration enum1 = null;

		Enumeration actorRoles = null;

		Enumeration enumRole = template.getRoles();

		// a vector of Role's
		Enumeration teams = null;

		// fill in principals
		Enumeration enumPrin = template.getPrincipalRefs();

		while (enumPrin.hasMoreElements()) {
			result.addElement(enumPrin.nextElement());
		} // end while {}

		// resolving roles

		while (enumRole.hasMoreElements()) {
			enum1 = resolveRole(template, process, localTeam, (Role) enumRole.nextElement());

			if (enum1 != null) {
				addPrincipals(result, enum1);
			} // end if {}

		} // end while {}

		// resolving actor roles

		actorRoles = template.getActorRoles();

		WTPrincipalReference princRef = null;

		while (actorRoles.hasMoreElements()) {
			princRef = resolveActorRole(process, (ActorRole) actorRoles.nextElement());

			if (princRef != null) {
				addPrincipal(result, princRef);
			} // end if {}

		} // end while {}

		// resolving teams

		teams = template.getTeamAssignees();

		while (teams.hasMoreElements()) {
			Team team = (Team) teams.nextElement();
			if (team != null) {
				Vector teamMembers = null;
				teamMembers = TeamHelper.service.getMembers(team);

				if (teamMembers != null) {

					if (logger.isTraceEnabled()) {
						logger.trace("Add team members:" + team.getName() + " Count=" + teamMembers.size());
					} // endif (logger.isTraceEnabled() )

					addPrincipals(result, teamMembers.elements());
				} // endif
			} // endif team

		} // end while {}

		if (logger.isTraceEnabled()) {
			logger.trace("   resolveFromTemplate - OUT: " + result.size());

		} // endif (logger.isTraceEnabled() )

		return result;
	} // end resolveFromTemplate()

	// ///////////////
	// RESOLVE ROLE //
	// ///////////////

	/**
	 * Helper method for resolving roles in any resolution method.
	 * 
	 * @param template
	 * 
	 * @param process
	 * 
	 * @param localTeam
	 * 
	 * @param aRole
	 * 
	 * @return Enumeration of resolved participants
	 * 
	 * @throws WTException
	 */

	private Enumeration resolveRole(final WfAssignedActivityTemplate template, final WfProcess process,
			final Team localTeam, final Role aRole) throws WTException

	{
		// First check the local team, then the process
		Enumeration en = null;
		if (localTeam != null) {
			// The local team is asked first; the process roles are used only when the team has
			// nothing for the role.
			en = localTeam.getPrincipalTarget(aRole);
		} // endif (localTeam != null)
		if (en == null) {
			en = process.getPrincipals(aRole);
		} // endif

		return en;
	} // end resolveRole()

	/**
	 * Resolves the principals of a Windchill workflow group.
	 * 
	 * @param group
	 * 
	 * @return Enumeration over the group's members
	 * 
	 * @throws WTException
	 */

	private Enumeration resolveGroup(final WTGroup group) throws WTException

	{
		Enumeration wtGroupEnum = group.members();
		WTPrincipal principal = null;

		Vector v = new Vector();

		while (wtGroupEnum.hasMoreElements()) {
			principal = (WTPrincipal) wtGroupEnum.nextElement();
			v.addElement(WTPrincipalReference.newWTPrincipalReference((WTPrincipal) principal));
		} // end while {}

		return v.elements();
	} // end resolveGroup(final WTGroup group)

	/**
	 * Helper method to resolve actor roles.
	 * 
	 * @param process
	 * 
	 * @param aRole
	 *            An ActorRole defined in the process.
	 * 
	 * @return WTPrincipalReference
	 * 
	 * @throws WTException
	 */

	private WTPrincipalReference resolveActorRole(final WfProcess process, final ActorRole aRole) throws WTException

	{
		return TeamServerHelper.service.resolveActorRole(aRole, process);
	} // end resolveActorRole()

	// ////////
	// MISC. //
	// ////////

	private void addPrincipals(final Vector vector, final Enumeration enum1)

	{
		WTPrincipalReference ref = null;

		while (enum1.hasMoreElements())

		{
			ref = (WTPrincipalReference) enum1.nextElement();
			if (ref != null) {
				addPrincipal(vector, ref);
			} // end if
		} // end while
	} // end addPrincipals()

	private void addPrincipal(final Vector vector, final WTPrincipalReference principal)

	{
		if ((vector.indexOf(principal) < 0) && (principal != null))

		{
			vector.addElement(principal);
		} // end if {}

	} // end addPrincipal()

	// ////////////////////
	// PIPELINE METHODS //
	// ////////////////////

	/**
	 * Returns the local team for this Assignment.
	 * 
	 * @param current
	 *            WfAssignedActivityTemplate
	 * 
	 * @return Team local team.
	 * 
	 * @throws WTException
	 */

	private Team getLocalTeam(final WfAssignedActivityTemplate current) throws WTException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> getLocalTeam: " + current.getName());
		} // endif (logger.isTraceEnabled() )

		Team result = null;
		TeamReference teamRef = null;

		TeamTemplateReference tempRef = null;
		String tVar = null;

		Object value = null;

		String adminDomainName = ("/" + AdministrativeDomainHelper.SYSTEM_DOMAIN);

		teamRef = current.getTeamReference();

		// Check for Team first...
		if (teamRef != null) {
			result = (Team) teamRef.getObject();
		} // endif
		else {
			// Check for TeamTemplate next...

			tempRef = current.getTeamTemplateReference();

			if (tempRef != null) {
				try {
					result = (Team) TeamHelper.service.createTeam(tempRef, null, adminDomainName, getActivity())
							.getObject();

				} // endtry{}

				catch (WTException wte) {

					if (logger.isDebugEnabled()) {

						logger.debug(wte.getLocalizedMessage(), wte);
					}

				} // endcatch(WTException wte)

			} // endif (tempRef != null)
			else {
				// There is a team variable name, resolve that next
				tVar = current.getTeamVariableName();
				if (tVar != null) {
					value = getActivity().getContext().getValue(tVar);

					if (value instanceof Team) {
						result = (Team) value;
					} // endif
					else if (value instanceof TeamTemplate) {

						try {
							tempRef = TeamTemplateReference.newTeamTemplateReference((TeamTemplate) value);
							result = (Team) TeamHelper.service
									.createTeam(tempRef, null, adminDomainName, getActivity()).getObject();

						} // endtry{}
						catch (WTException wte) {
							if (logger.isDebugEnabled()) {
								logger.debug(wte.getLocalizedMessage(), wte);
							} // endif
						} // endcatch(WTException wte)
					} // endelseif(value instanceof TeamTemplate)
				} // endif(tVar != null)
			} // endelse
		} // end construct a local Team

		if (logger.isTraceEnabled()) {
			if (result == null) {

				logger.trace("   getLocalTeam - OUT: NO local team");
			} // endif
			else {
				logger.trace("   getLocalTeam - OUT: " + result.getName());

			} // endelse
		} // end if (logger.isTraceEnabled())

		return result;
	} // end getLocalTeam()

	/**
	 * Checks the completion status of the Assignment and completes the status if it
	 * is complete.
	 * 
	 * <P>If completed, the status is set to COMPLETED and the uncompleted
	 * workItems are deleted and their task based rights are revoked.
	 * 
	 * <P>This method tests the completion status based upon the number of ballots
	 * and the completion policy for the assignment.
	 * 
	 * <LI>ANY the voting is complete if any ballot exists.
	 * 
	 * <LI>ALL the voting is complete when there are at least as many ballots as
	 * work items.
	 * 
	 * <LI>NUMBER the voting is complete when the number of ballots reaches the
	 * number specified in the policy.
	 * 
	 * @throws WTException
	 */

	protected boolean checkComplete() throws WTException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.checkComplete");
		} // endif (logger.isTraceEnabled() )

		Enumeration enum1 = null;

		int count = 0;

		int numWIs = 0;

		WfCompletionPolicy policy = getAssignee().getCompletionPolicy();

		WfCompletionType completionName = policy.getName();

		int ballotCount = policy.getValue();

		boolean isComplete = false;

		enum1 = getBallots();

		while (enum1.hasMoreElements())

		{
			enum1.nextElement();

			count++;
		} // end while {}
			// determine assignment completion

		enum1 = getWorkItems();

		while (enum1.hasMoreElements())

		{
			enum1.nextElement();

			numWIs++;
		} // end while {}

		// ANY is complete with one ballot. ALL needs ballots >= work items, and with no work items
		// and no ballots it is complete at once. NUMBER needs ballots >= the policy value.
		if (completionName == wt.workflow.work.WfCompletionType.ANY)

		{
			if (count > 0) {
				isComplete = true;
			} // end if {}

		} // end if {}

		else if (completionName == wt.workflow.work.WfCompletionType.ALL)

		{
			if (count >= numWIs) {
				isComplete = true;
			} // end if {}

		} // end elseif {}

		else if (completionName == wt.workflow.work.WfCompletionType.NUMBER)

		{
			if (count >= ballotCount) {
				isComplete = true;
			} // end if {}

		} // end elseif {}

		// delete uncompleted workItems and complete the assignment
		if (isComplete) {
			Transaction trx = new Transaction();

			try {
				trx.start();

				// Completion removes the unfinished work items in the same transaction as the
				// status change.
				deleteUncompletedWorkItems();

				setStatus(WfAssignmentState.COMPLETED);

				PersistenceServerHelper.manager.update(this);

				trx.commit();

				trx = null;
			} // endtry{}

			finally {
				if (trx != null) {

					trx.rollback();
				} // endif (trx != null)

			} // end finally {}

		} // end if {}

		if (logger.isTraceEnabled()) {
			logger.trace("   WfAssignment.checkComplete - OUT: " + isComplete);

		} // endif (logger.isTraceEnabled() )

		return isComplete;
	} // end checkComplete()

	// ////////////////
	// ACCESSOR(s) //
	// ////////////////

	/**
	 * Expands the "ballot" link to WfBallots that are assigned to this Assignment.
	 * 
	 * @return Enumeration over this Assignment's ballots.
	 * 
	 * @throws WTException
	 */

	public Enumeration getBallots() throws WTException

	{
		return PersistenceServerHelper.manager.expand(this, "ballot", wt.workflow.work.Ballots.class, true);
	} // end getBallots()

	/**
	 * Delegate the tally to the WfTallyPolicy.
	 * 
	 * @param tallyName
	 * @param result
	 * @param num
	 *            ignored for ANY and ALL.
	 * @param current
	 * 
	 * @return boolean
	 * 
	 * @throws WfException
	 */

	protected boolean tally(final WfTallyType tallyName, final String result, final int num, final String current)

			throws WfException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.tally: " + result + ", value = " + num + ", event = " + current);
		} // endif (logger.isTraceEnabled() )

		boolean tallyComplete = false;

		WfTallyPolicy tallyPolicy = null;

		Vector ballotList = new Vector();

		tallyPolicy = WfTallyPolicy.newWfTallyPolicy();

		try {
			Enumeration enum1 = getBallots();

			// build the ballot list.

			while (enum1.hasMoreElements()) {
				ballotList.addElement(enum1.nextElement());
			} // end while {}

			tallyPolicy.setName(tallyName);
			tallyPolicy.setBallotList(ballotList);

			if (tallyName == wt.workflow.work.WfTallyType.ANY)

			{
				tallyComplete = tallyPolicy.tallyAny(current);
			} // end if {}

			else if (tallyName == wt.workflow.work.WfTallyType.ALL)

			{
				tallyComplete = tallyPolicy.tallyAll(current);
			} // end elseif {}

			else if (tallyName == wt.workflow.work.WfTallyType.PLURALITY)

			{
				tallyComplete = tallyPolicy.tallyPlurality(current);
			} // end elseif {}

			else if (tallyName == wt.workflow.work.WfTallyType.notPLURALITY)

			{
				tallyComplete = tallyPolicy.tallyNotPlurality(current);
			} // end elseif {}

			else if (tallyName == wt.workflow.work.WfTallyType.PERCENT)

			{
				tallyComplete = tallyPolicy.tallyPercent(result, num, current);
			} // end elseif {}

			else if (tallyName == wt.workflow.work.WfTallyType.NUMBER)

			{
				tallyComplete = tallyPolicy.tallyNumber(result, num, current);
			} // end elseif {}
		} // endtry{}

		catch (WTPropertyVetoException pve) {

			if (logger.isDebugEnabled()) {

				logger.debug(pve.getLocalizedMessage(), pve);
			}

			throw new WfException(pve);
		} // endcatch(WTPropertyVetoException pve)

		catch (WTException wte) {

			if (logger.isDebugEnabled()) {

				logger.debug(wte.getLocalizedMessage(), wte);
			}

			throw new WfException(wte);
		} // endcatch(WTException wte)

		if (logger.isTraceEnabled()) {
			logger.trace("   WfAssignment.tally - OUT: " + tallyComplete);

		} // endif (logger.isTraceEnabled() )

		return tallyComplete;
	} // end tally()

	/**
	 * Deletes all work items that are not completed and revokes task based rights
	 * for the items destroyed.
	 * 
	 * @throws WfException
	 */

	protected void deleteUncompletedWorkItems() throws WfException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.deleteUncompletedWorkItems");
		} // endif (logger.isTraceEnabled() )

		try {
			Enumeration en = getWorkItems();
			WorkItem wItem = null;

			while (en.hasMoreElements())

			{
				wItem = (WorkItem) en.nextElement();

				if (wItem.isComplete() != true)

				{
					// update TaskBased ACLs
					WorkflowServerHelper.service.revokeTaskBasedRights(wItem);

					// delete the workItem
					PersistenceServerHelper.manager.remove(wItem);
				} // end if {}

			} // end while {}

		} // endtry{}

		catch (WTException wte) {

			if (logger.isDebugEnabled()) {

				logger.debug(wte.getLocalizedMessage(), wte);
			}

			throw new WfException(wte);
		} // endcatch(WTException wte)

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.deleteUncompletedWorkItems - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end deleteUncompletedWorkItems()

	// ///////////////////
	// INTERNAL HELPERS //
	// ///////////////////

	/**
	 * Check ballots to make sure all required ballots are present.
	 * 
	 * @return boolean true if ALL required ballots are present, false otherwise.
	 * 
	 * @throws WfException
	 */

	private boolean checkRequiredBallots() throws WfException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.checkRequiredBallots");
		} // endif (logger.isTraceEnabled() )

		Enumeration enum1 = null;

		Vector requiredBallots = new Vector();

		try {
			enum1 = getBallots();
			WfBallot wfBallot = null;

			while (enum1.hasMoreElements()) {
				wfBallot = (WfBallot) enum1.nextElement();
				requiredBallots.addElement(wfBallot.getVoter());
			} // end while {}

			enum1 = null;
			Enumeration enum2 = principals.elements();

			while (enum2.hasMoreElements())

			{
				if (requiredBallots.contains((WTPrincipalReference) enum2.nextElement()) == false) {
					if (logger.isTraceEnabled()) {

						logger.trace("   WfAssignment.checkRequiredBallots: false");
					} // endif (logger.isTraceEnabled() )

					return false;
				} // end if {}

			} // end while {}

		} // endtry{}

		catch (WTException wte) {

			if (logger.isDebugEnabled()) {

				logger.debug(wte.getLocalizedMessage(), wte);
			}

			throw new WfException(wte);
		} // endcatch(WTException wte)

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.checkRequiredBallots: true");
		} // endif (logger.isTraceEnabled() )

		return true;
	} // end checkRequiredBallots()

	/**
	 * Revokes task based rights for all associated work items.
	 * 
	 * @throws WTException
	 */

	private void revokeTaskBasedRights() throws WTException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.revokeTaskBasedRights");
		} // endif (logger.isTraceEnabled() )

		Enumeration enum1 = getWorkItems();

		while (enum1.hasMoreElements()) {
			WorkflowServerHelper.service.revokeTaskBasedRights((wt.workflow.work.WorkItem) enum1.nextElement());
		} // end while {}

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.revokeTaskBasedRights - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end revokeTaskBasedRights()

	public Vector checkBallotStatus() throws WfException

	{
		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.checkBallotStatus");
		} // endif (logger.isTraceEnabled() )

		Enumeration enum1 = null;

		WfAssignee assignee = null;

		Vector ballots = new Vector();

		Vector ballotParticipants = new Vector();

		try {
			assignee = getAssignee();

			// get the ballots and the ballot
			// participants

			enum1 = getBallots();

			while (enum1.hasMoreElements())

			{
				WfBallot ballot = (WfBallot) enum1.nextElement();

				ballots.addElement(ballot);

				ballotParticipants.addElement(ballot.getVoter());
			} // end while {}

			// for an incomplete assignment to a group, add one unvoted
			// ballot for the group itself

			if ((assignee instanceof WfPrincipalAssignee) &&

					(((WfPrincipalAssignee) assignee).getPrincipal().getObject() instanceof WTGroup) &&

					(isComplete() == false)) {
				WTPrincipalReference ref = ((WfPrincipalAssignee) assignee).getPrincipal();

				WfBallot fakeBallot = WfBallot.newWfBallot();

				try {
					fakeBallot.setVoter(ref);
					fakeBallot.setRequired((assignee.isRequired()));
				} // endtry{}

				catch (WTPropertyVetoException pve) {

					if (logger.isDebugEnabled()) {

						logger.debug(pve.getLocalizedMessage(), pve);
					}

					throw new WTRuntimeException(pve);

				} // endcatch(WTPropertyVetoException pve)

				ballots.addElement(fakeBallot);
			} // end if {}

			// otherwise create an unvoted ballot
			// for each principal that has not voted yet

			else if (isComplete() == false) {
				WTPrincipalReference princ = null;

				WfBallot fakeBallot = null;

				Enumeration princEnum = principals.elements();

				while (princEnum.hasMoreElements())

				{
					try {
						princ = (WTPrincipalReference) princEnum.nextElement();

						if (ballotParticipants.contains(princ) == false) {
							if (logger.isTraceEnabled()) {

								logger.trace("   WfAssignment.checkRequiredBallots");
							} // endif (logger.isTraceEnabled() )

							fakeBallot = WfBallot.newWfBallot();
							fakeBallot.setVoter(princ);
							fakeBallot.setRequired((assignee.isRequired()));
							ballots.addElement(fakeBallot);
						} // end if {}

					} // endtry{}

					catch (WTPropertyVetoException pve) {

						if (logger.isDebugEnabled()) {

							logger.debug(pve.getLocalizedMessage(), pve);
						}

						throw new WTRuntimeException(pve);
					} // endcatch(WTPropertyVetoException pve)

					catch (ClassCastException cce) {
						if (logger.isDebugEnabled()) {
							logger.debug(cce.getLocalizedMessage(), cce);
						} // endif
					} // endcatch(ClassCastException cce)

				} // end while {}

			} // end if {}

		} // endtry{}

		catch (WTException wte) {

			if (logger.isDebugEnabled()) {

				logger.debug(wte.getLocalizedMessage(), wte);
			}

			throw new WfException(wte);
		} // endcatch(WTException wte)

		if (logger.isTraceEnabled()) {

			logger.trace("   WfAssignment.checkBallotStatus");
		} // endif (logger.isTraceEnabled() )

		return ballots;
	} // end checkBallotStatus()

	public void delegate(final WorkItem workItem, WTPrincipal newUser, WfAssignedActivity act)

			throws WTException, WfException

	{
		WTPrincipalReference curuser = null;

		WTPrincipalReference delegate = null;

		Transaction trx = new Transaction();

		try {
			trx.start();

			WfAssignee assignee = getAssignee();
			// set the activity for use later in delegate call
			if (getActivity() == null) {
				setActivity(act);
			}

			curuser = WTPrincipalReference.newWTPrincipalReference((WTPrincipal) OwnershipHelper.getOwner(workItem));

			delegate = curuser;

			// remove TaskBased ACLs
			WorkflowServerHelper.service.revokeTaskBasedRights(workItem);

			// A delegate of the new user's own calendar is followed one step only. The requested
			// user becomes the original owner and the delegate becomes the owner.
			WTPrincipalReference deleg = checkDelegation(WTPrincipalReference.newWTPrincipalReference(newUser));

			if (deleg != null) {
				workItem.setOrigOwner(WTPrincipalReference.newWTPrincipalReference(newUser));
				newUser = (WTPrincipal) deleg.getObject();
			} // endif

			// change ownership
			OwnershipServerHelper.service.changeOwner(workItem, newUser, false);

			workItem.setIncomplete();
			delegate = WTPrincipalReference.newWTPrincipalReference(newUser);

			if (deleg != null) {
				delegate = deleg;

			} // endif (deleg != null)

			WorkflowServerHelper.service.setTaskBasedRights(workItem, delegate);

			// Controlled by wt.workflow.work.transferAdHocRights, which defaults to true. It moves
			// the previous owner's ad hoc rights on the business object to the new owner.
			if (TRANSFERADHOCRIGHTS) {
				transferAdHocPermissions(workItem, curuser, delegate);
			}

			PersistenceServerHelper.manager.update(workItem);

			if ((assignee instanceof WfPrincipalAssignee)

					&& (((WfPrincipalAssignee) assignee).getPrincipal().getObject() instanceof WTUser))

			{
				((WfPrincipalAssignee) assignee).setPrincipal(delegate);
			} // end if (assignee instanceof WfPrincipalAssignee &&

			// insert or replace

			if (principals.contains(curuser)) {
				if (principals.contains(delegate) != true)

				{
					principals.setElementAt(delegate,

							principals.indexOf(curuser));
				} // end if {}

				else if ((curuser.equals(delegate) != true))

				{
					principals.removeElement(curuser);
				} // end elseif {}

			} // end if {}

			else // insert
			{
				addElementNoDup(principals, delegate);

				// cleanup the old ones
				cleanupPrincipals();
			} // end else{}

			PersistenceServerHelper.manager.update(this);

			trx.commit();

			trx = null;
		} // endtry{}

		catch (WTPropertyVetoException pve) {

			if (logger.isDebugEnabled()) {

				logger.debug(pve.getLocalizedMessage(), pve);
			}

			throw new WfException(pve);
		} // endcatch(WTPropertyVetoException pve)

		catch (PersistenceException wte) {

			if (logger.isDebugEnabled()) {

				logger.debug(wte.getLocalizedMessage(), wte);
			}

			throw new WfException(wte);
		} // endcatch(PersistenceException wte)

		finally {
			if (trx != null) {

				trx.rollback();
			} // end if trx is not null

			else

			{
				if (getActivityTemplate().isSendNotification()) {
					sendNotification(workItem, delegate);
				} // endif

			} // end else{}

		} // end finally {}

		if (logger.isTraceEnabled()) {

			logger.trace("   delegate - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end delegate()

	// old BLOBs will automatically be converted to new BLOBs if those
	// fields are null.

	protected void initOldBlobs() throws WfException

	{
		Transaction trx = new Transaction();

		try {
			trx.start();

			WTPrincipalReference value = null;

			Enumeration workItemEn = getWorkItems();

			WorkItem workItem = null;

			WTPrincipal workOwner = null;

			Vector prinVec = new Vector();

			// With no work items, the first listed principal becomes the assignee. elementAt(0)
			// throws on an empty list. With no list at all, the responsible party is used unless
			// that account is disabled.
			if (workItemEn.hasMoreElements() == false)

			{
				// get from this list

				Vector principalVector = null;
				if ((principalVector = getPrincipals()) != null) {

					value = (WTPrincipalReference) principalVector.elementAt(0);
				} // endif

				else {
					workOwner = WfEngineHelper.service.getResponsible((WfAssignedActivity) getSource().getObject());
					if (workOwner.isDisabled()) {
						throw new WfException("43");
					}
					value = WTPrincipalReference.newWTPrincipalReference(workOwner);

				} // endelse

			} // end if {}

			else if (workItemEn.hasMoreElements()) // just take the first
													// one.

			{
				workItem = (WorkItem) workItemEn.nextElement();

				workOwner = (WTPrincipal) OwnershipHelper.getOwner(workItem);
				if (workOwner == null) {
					workOwner = (WTPrincipal) WfEngineHelper.service
							.getResponsible((WfAssignedActivity) getSource().getObject());
					if (workOwner.isDisabled()) {
						throw new WfException("43");
					}
				}

				value = WTPrincipalReference.newWTPrincipalReference(workOwner);

				prinVec.addElement(value);

				setPrincipals(prinVec);
			} // end elseif {}

			WfPrincipalAssignee assignee = new WfPrincipalAssignee();

			assignee.setPrincipal(value);

			assignee.setRequired(true);

			// The rebuilt assignee is always required and holds a single principal.
			setAssignee(assignee);

			// the update will update all of the

			// fields (including the blob)

			PersistenceServerHelper.manager.update(this);

			trx.commit();

			trx = null;
		} // endtry{}

		catch (PropertyVetoException pve) {

			if (logger.isDebugEnabled()) {

				logger.debug(pve.getLocalizedMessage(), pve);
			}

			throw new WfException(pve);
		} // endcatch(PropertyVetoException pve)

		catch (PersistenceException pe) {

			if (logger.isDebugEnabled()) {

				logger.debug(pe.getLocalizedMessage(), pe);
			}

			throw new WfException(pe);
		} // endcatch(PersistenceException pe)

		catch (WTException wte) {

			if (logger.isDebugEnabled()) {

				logger.debug(wte.getLocalizedMessage(), wte);
			}

			throw new WfException(wte);
		} // endcatch(WTException wte)

		finally {
			if (trx != null) {

				trx.rollback();
			} // end if {}

		} // end finally {}

	} // end initOldBlobs()

	// ////////////////////////////////////////
	// TASK BASED RIGHTS (TBR) METHODS //
	// ////////////////////////////////////////

	private void setTeamRights(final WTPrincipalReference thisUserRef, final WorkItem workItem) throws WTException

	{
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.setTeamRights: pRef = " + thisUserRef.getName());

		} // endif (logger.isTraceEnabled() )

		WTPrincipal previousWTP = null;

		try {
			WTPrincipal admin = SessionHelper.manager.getAdministrator();
			previousWTP = SessionContext.setEffectivePrincipal(admin);

			// project link workflows are skipped
			WTContainer wtContainer = (WTContainer) getParentProcess().getContainerReference().getObject();
			if (wtContainer instanceof Project2) {
				if (logger.isTraceEnabled()) {
					logger.trace("   setTeamRights - OUT: project link workflow");

				}
				return;
			} // endif

			// get a lock on the team.
			Team team = (Team) WfEngineServerHelper.lock((Team) getParentProcess().getTeamId().getObject());

			// The vector is sized for 2 but holds three permissions; a Vector grows as needed.
			Vector permissions = new Vector(2);
			permissions.add(AccessPermission.CREATE);
			permissions.add(AccessPermission.MODIFY);
			permissions.add(AccessPermission.READ);

			WTPrincipal user = (WTPrincipal) OrganizationServicesHelper.manager
					.getPrincipal((ObjectIdentifier) thisUserRef.getKey());

			String workKey = "WI" + getOid(workItem).getId();

			AccessControlHelper.manager.addPermissions(team, thisUserRef, permissions, AdHocAccessKey.WNC_WORK_ITEM,
					getOid(workItem).getId());

			PersistenceServerHelper.manager.update(team);
		} // endtry{}

		catch (WTException wte) {

			if (logger.isDebugEnabled()) {

				logger.debug(wte.getLocalizedMessage(), wte);
			} // endif

			throw new WfException(wte);
		} // endcatch(WTException wte)

		finally {
			SessionContext.setEffectivePrincipal(previousWTP);
		} // end finally {}

		if (logger.isTraceEnabled()) {

			logger.trace("WfAssignment.setTeamRights - OUT");
		} // endif (logger.isTraceEnabled() )

	} // end setTeamRights()

	protected void revokeTeamRights(final WorkItem workItem) throws WTException

	{
		// project link workflows are skipped
		WTContainer wtContainer = (WTContainer) getParentProcess().getContainerReference().getObject();
		if (wtContainer instanceof Project2) {
			return;
		} // endif

		// get a lock on the team.
		Team team = (Team) WfEngineServerHelper.lock((Team) getParentProcess().getTeamId().getObject());

		Vector permissions = new Vector(2);
		permissions.add(AccessPermission.MODIFY);
		permissions.add(AccessPermission.READ);

		WTPrincipalReference thisUserRef = WTPrincipalReference
				.newWTPrincipalReference((WTPrincipal) OwnershipHelper.getOwner(workItem));

		String workKey = "WI" + PersistenceHelper.getObjectIdentifier(workItem).getId();

		AccessControlHelper.manager.removePermissions(team, thisUserRef, permissions, AdHocAccessKey.WNC_WORK_ITEM,
				getOid(workItem).getId());

		PersistenceServerHelper.manager.update(team);

	} // end revokeTeamRights(final WorkItem workItem)

	/**
	 * Returns the calendar delegate of the given principal for the current day, or
	 * null if there is none.
	 * 
	 */
	protected WTPrincipalReference checkDelegation(WTPrincipalReference thisUserRef) throws WfException {
		logger.debug("   WfAssignment.checkDelegation - IN");
		WTPrincipalReference calServiceDelegate = null;

		Calendar startCalendar;
		Calendar startCalendarLocal = Calendar.getInstance();
		Calendar endCalendarLocal = Calendar.getInstance();

		// Determine Calendar
		try {
			logger.debug("   WfAssignment.checkDelegation usePreferredTimeZone:" + usePreferredTimeZone);
			if (usePreferredTimeZone) {
				TimeZone userPreferredTimeZone = WfCalendarUtils.getPreferredTimeZone(thisUserRef);
				if (userPreferredTimeZone != null) {
					logger.debug(
							"   WfAssignment.checkDelegation - userPreferredTimeZone is:"
									+ userPreferredTimeZone.getDisplayName());
					startCalendar = Calendar.getInstance(userPreferredTimeZone);
				} else {
					logger.debug("   WfAssignment.checkDelegation - userPreferredTimeZone is null.using default timezone:");
					startCalendar = Calendar.getInstance();
				}

			} else {
				startCalendar = Calendar.getInstance();
			}
			logger.debug("WfAssignment.checkDelegation - calendar Date:" + startCalendar.get(Calendar.DAY_OF_MONTH)
					+ " Month::" + startCalendar.get(Calendar.MONTH) + "Year::" + startCalendar.get(Calendar.YEAR));

			// Find epoch dates for starttime,endtime
			startCalendarLocal.clear();
			endCalendarLocal.clear();
			// The current day in the user's preferred time zone (when enabled) gives the calendar
			// values. The window is then built in the server's default zone, from 00:00:00 to
			// 23:59:59 of that date.
			startCalendarLocal.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
					startCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			endCalendarLocal.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
					startCalendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

			calService = ServiceFactory.getService(CalendarService.class);
			calServiceDelegate = calService.getDelegate(thisUserRef, startCalendarLocal.getTime().getTime(),
					endCalendarLocal.getTime().getTime());
		} catch (WTException wte) {
			if (logger.isTraceEnabled()) {
				if (logger.isDebugEnabled()) {

					logger.debug(wte.getLocalizedMessage(), wte);
				} // endif
			} // endif
			throw new WfException(wte);
		} // endcatch

		logger.debug("   WfAssignment.checkDelegation - OUT");
		return calServiceDelegate;

	} // end checkDelegation(final WTPrincipalReference thisUserRef)

	private boolean ignoreRole(WfAssignee assignee, WfActivity activity) throws WTException

	{
		boolean ignore = false;

		// only optional role based assignments can be ignored

		if (!(assignee.isRequired()) && assignee instanceof WfRoleAssignee) {
			WTContainer container = activity.getContainer();

			if (container instanceof Project2) {

				ignore = true;
			} // end if {}

			else {

				ignore = activity.getEventConfiguration().isIgnoreUnresolvedRole();
			} // end else{}

		} // end if {}

		return ignore;
	}

	protected WorkItem createWorkItem(WTPrincipal workOwner) throws WTException {
		return WorkItem.newWorkItem(workOwner);
	}

	private WorkItem createAWorkItem(final WTPrincipalReference person) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.createAWorkItem - IN: " + person.getName());

		} // endif (logger.isTraceEnabled() )

		int role_set = 0;

		WfAssignee wfAssignee = getAssignee();
		Role role = null;

		if (wfAssignee instanceof WfRoleAssignee) {
			role = ((WfRoleAssignee) wfAssignee).getRole();
			role_set = 1;
		} // end if

		// non-role based
		if (role_set == 0) {
			role = findRole(person, null);
		} // endif (role_set == 0)

		WorkItem workItem = null;

		if (role != null) {
			workItem = addWorkItem(role, person);
		} // endif (role != null)

		else {
			workItem = addWorkItem(Role.toRole(DEFAULT_ROLE), person);
		} // endelse

		WorkflowServerHelper.service.setTaskBasedRights(workItem, person);

		boolean sendNotification = getActivityTemplate().isSendNotification();

		WTPrincipalReference delegatePrincipalReference = checkDelegation(person);

		// Unlike createWorkItems, this path also sends the delegate a notification, on top of the
		// one delegate() sends after it commits.
		if (delegatePrincipalReference != null) {
			workItem.setOrigOwner(
					WTPrincipalReference.newWTPrincipalReference((wt.org.WTPrincipal) OwnershipHelper.getOwner(workItem)));
			delegate(workItem, (WTPrincipal) delegatePrincipalReference.getObject(), activity);

			if (sendNotification) {
				sendNotification(workItem, delegatePrincipalReference);
			}
		} // endif (delegatePrincipalReference != null) {
		// Send notification if the activity template requests it
		else if (sendNotification) {
			sendNotification(workItem, person);
		} // end else if (sendNotification) {

		if (logger.isTraceEnabled()) {
			logger.trace("=> WfAssignment.createAWorkItem - OUT:" + person.getName());

		} // endif (logger.isTraceEnabled() )

		return workItem;
	}

	private static ObjectIdentifier getOid(final Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof ObjectReference) {
			return (ObjectIdentifier) ((ObjectReference) obj).getKey();
		} else {
			return PersistenceHelper.getObjectIdentifier((Persistable) obj);
		} // endelse

	} // end getOid()

	private void transferAdHocPermissions(WorkItem workItem, WTPrincipalReference fromPrincipal,
			WTPrincipalReference toPrincipal) throws WTException {
		WTPrincipal admin = null;

		// Runs without access checks as the administrator; the previous enforcement flag and
		// principal are put back in finally.
		boolean classPrivilege = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			admin = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
			/*
			 * Get the Primary Business Object; nothing to transfer if it is not set or
			 * is not ad hoc controlled
			 */
			PersistentReference primaryBusinessObjectReference = workItem.getPrimaryBusinessObject();
			Persistable persistablePrimaryBusinessObject = null;

			if (primaryBusinessObjectReference == null || primaryBusinessObjectReference.toString() == null) {
				return;
			}
			persistablePrimaryBusinessObject = primaryBusinessObjectReference.getObject();

			if (persistablePrimaryBusinessObject == null
					|| !(persistablePrimaryBusinessObject instanceof AdHocControlled)) {
				return;
			}

			/*
			 * Use the WNC_LIFECYCLE permissions of the previous principal; if there are
			 * none, use its WNC_WORK_ITEM permissions for this work item
			 */
			EnumeratorVector permissions = new EnumeratorVector();
			EnumeratorVector fromPermissions = AccessControlHelper.manager.getPermissions(
					(AdHocControlled) persistablePrimaryBusinessObject, fromPrincipal, AdHocAccessKey.WNC_LIFECYCLE);

			EnumeratorVector toPermissions = AccessControlHelper.manager.getPermissions(
					(AdHocControlled) persistablePrimaryBusinessObject, toPrincipal, AdHocAccessKey.WNC_LIFECYCLE);

			// If from Access Permissions does not have permissions then set permissions
			if (fromPermissions.size() == 0) {
				permissions = AccessControlHelper.manager.getPermissions(
						(AdHocControlled) persistablePrimaryBusinessObject, fromPrincipal, AdHocAccessKey.WNC_WORK_ITEM,
						getOid(workItem).getId());

			} else {
				permissions.addAll(fromPermissions);
			}
			/*
			 * Collect the permissions into a Vector for the access control call and
			 * into a PermissionSet for the work item's permission map
			 */
			Vector permissionVector = new Vector();
			PermissionSet permissionSet = new PermissionSet();

			while (permissions.hasMoreElements()) {
				AccessPermission permission = (AccessPermission) permissions.nextElement();
				permissionVector.add(permission);
				permissionSet.addPermission(permission.toString());
			}

			if (!permissionVector.isEmpty()) {
				WTObject workspaceObject = (WTObject) WfEngineServerHelper.lock(persistablePrimaryBusinessObject);
				VariablePermissionTable map = workItem.getVariablePermissionMap();
				if (map == null) {
					map = new VariablePermissionTable();
				}

				/*
				 * Remove the work item permissions of the previous principal: all of them
				 * when they were taken from the work item key, otherwise those recorded in
				 * the permission map
				 */
				if (fromPermissions.size() == 0) {
					AccessControlHelper.manager.removePermissions((AdHocControlled) workspaceObject,
							AdHocAccessKey.WNC_WORK_ITEM, getOid(workItem).getId());
				}
				if (fromPermissions.size() != 0) {
					PermissionSet permissionSet4Map = (PermissionSet) map.get(getOid(workspaceObject));
					Vector permissionVector4Map = new Vector();
					if (permissionSet4Map != null) {
						Enumeration permissionsMapEnumeration = permissionSet4Map.getPermissions();
						while (permissionsMapEnumeration.hasMoreElements()) {
							AccessPermission permission = (AccessPermission) permissionsMapEnumeration.nextElement();
							permissionVector4Map.add(permission);
							permissionSet4Map.addPermission(permission.toString());
						}
						if (permissionVector4Map.size() != 0) {
							AccessControlHelper.manager.removePermissions((AdHocControlled) workspaceObject,
									fromPrincipal, permissionVector4Map, AdHocAccessKey.WNC_WORK_ITEM,
									getOid(workItem).getId());
						}

					}

				}

				/*
				 * Grant the permissions to the new principal for this work item and merge
				 * them into the permission map
				 */

				AccessControlHelper.manager.addPermissions((AdHocControlled) workspaceObject, toPrincipal,
						permissionVector, AdHocAccessKey.WNC_WORK_ITEM, getOid(workItem).getId());

				PermissionSet permissionSet4Map = (PermissionSet) map.get(getOid(workspaceObject));
				Enumeration permissionsMapEnumeration = permissionSet.getPermissions();
				if (permissionSet4Map != null) {
					while (permissionsMapEnumeration.hasMoreElements()) {
						AccessPermission permission = (AccessPermission) permissionsMapEnumeration.nextElement();
						// New permissions are merged into any existing set for the business object
						// in the map, so earlier entries are kept.
						if (!permissionSet4Map.hasPermission(permission.toString())) {
							permissionSet4Map.addPermission(permission.toString());
						}
					}
					map.put(getOid(workspaceObject), permissionSet4Map);
				} else {
					map.put(getOid(workspaceObject), permissionSet);
				}
				workItem.setVariablePermissionMap(map);
				PersistenceServerHelper.manager.update(workspaceObject, false);

			}
		} // end try{}
		catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		finally {

			SessionServerHelper.manager.setAccessEnforced(classPrivilege);
			admin = SessionContext.setEffectivePrincipal(admin);
		}

	}

	protected boolean isOffered() throws WTException

	{

		if (logger.isTraceEnabled()) {

			logger.trace("=> WfAssignment.isOffered");
		} // endif (logger.isTraceEnabled() )

		Enumeration enum1 = null;

		int count = 0;

		int numWIs = 0;

		WfCompletionPolicy policy = getAssignee().getCompletionPolicy();

		WfCompletionType completionName = policy.getName();

		int ballotCount = policy.getValue();

		boolean isOffered = false;

		enum1 = getBallots();

		while (enum1.hasMoreElements())

		{
			enum1.nextElement();

			count++;
		} // end while {}

		// count the potential work items

		enum1 = getWorkItems();

		while (enum1.hasMoreElements()) {
			WorkItem wi = (WorkItem) enum1.nextElement();
			// Only POTENTIAL items count as offered. ANY needs at least one; NUMBER needs at least
			// as many as the policy value.
			if (wi != null && wi.getStatus() == WfAssignmentState.POTENTIAL) {
				numWIs++;
			}
		} // end while {}

		if (completionName == wt.workflow.work.WfCompletionType.ANY)

		{
			if (numWIs > 0) {
				isOffered = true;
			} // end if {}

		} // end if {}

		else if (completionName == wt.workflow.work.WfCompletionType.NUMBER)

		{
			if (numWIs >= ballotCount) {
				isOffered = true;
			} // end if {}

		} // end elseif {}

		if (logger.isDebugEnabled()) {
			logger.debug("   WfAssignment.isOffered - OUT: " + isOffered);

		} // endif (logger.isDebugEnabled() )

		return isOffered;
	} // end isOffered()

	private void createWorkItemsOnUnaccept(final WfAssignedActivity current, List listO) throws WfException

	{
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfAssignment.createWorkItemsOnUnaccept: " + current.getName());
		} // endif (logger.isDebugEnabled() )

		int role_set = 0;
		boolean unacceptFlag = false;
		setActivity(current);

		Transaction trx = new Transaction();

		try {
			trx.start();

			WTPrincipalReference newPrincipalReference = null;

			WfAssignee wfAssignee = getAssignee();
			Role role = null;

			setPrincipals(resolveAssignee(getActivityTemplate()));

			Vector assignedPrincipals = (Vector) principals.clone();

			// if wfassignee is role based then find role from activity definition not the
			// execution else non-role based
			if (wfAssignee instanceof WfRoleAssignee) {
				role = ((WfRoleAssignee) wfAssignee).getRole();
				role_set = 1;
			} // end if
			Enumeration iProps = assignedPrincipals.elements();

			while (iProps.hasMoreElements()) {
				newPrincipalReference = (WTPrincipalReference) iProps.nextElement();
				Iterator itr = listO.iterator();

				while (itr.hasNext()) {
					WorkItem workItem = (WorkItem) itr.next();
					Role oldRole = null;
					WTPrincipalReference oldPrincipalReference = null;
					oldRole = workItem.getRole();
					oldPrincipalReference = workItem.getOwnership().getOwner();
					if (role_set != 0) {
						// Principals who already own one of the given work items (for the same
						// role when the role is fixed) are dropped. unacceptFlag stops an empty
						// list from falling back to default participants.
						if (role.equals(oldRole) && oldPrincipalReference.equals(newPrincipalReference)) {
							// skip principals that already own one of the given work items
							principals.remove(newPrincipalReference);
							unacceptFlag = true;

						} // end if
					} // end if
					else {
						if (oldPrincipalReference.equals(newPrincipalReference)) {
							// skip principals that already own one of the given work items
							principals.remove(newPrincipalReference);
							unacceptFlag = true;
						} // end if
					} // end else
				} // end while(itr.hasNext())
			} // end while (iProps.hasMoreElements())

			// Now retrieve the changedPrincipals vector and proceed
			assignedPrincipals = (Vector) principals.clone();
			if (logger.isDebugEnabled()) {
				logger.debug("   principal count = " + principals.size());
			} // endif (logger.isDebugEnabled() )

			Enumeration iProp = assignedPrincipals.elements();
			while (iProp.hasMoreElements()) {
				newPrincipalReference = (WTPrincipalReference) iProp.nextElement();

				if (role_set == 0) {
					role = findRole(newPrincipalReference, null);
				} // endif (role_set == 0)

				WorkItem workItem = null;

				if (role != null) {
					workItem = addWorkItem(role, newPrincipalReference);
				} // endif (role != null)

				else {
					workItem = addWorkItem(Role.toRole(DEFAULT_ROLE), newPrincipalReference);
				} // endelse

				WorkflowServerHelper.service.setTaskBasedRights(workItem, newPrincipalReference);

				boolean sendNotification = getActivityTemplate().isSendNotification();

				WTPrincipalReference deligatePrincipalReference = checkDelegation(newPrincipalReference);

				if (deligatePrincipalReference != null) {
					workItem.setOrigOwner(
							WTPrincipalReference.newWTPrincipalReference((WTPrincipal) OwnershipHelper.getOwner(workItem)));

					delegate(workItem, (WTPrincipal) deligatePrincipalReference.getObject(), activity);

				} // endif (deligatePrincipalReference != null) {
					// Send notification if the activity template requests it
				else if (sendNotification) {
					sendNotification(workItem, newPrincipalReference);
				} // end else if (sendNotification) {

				workItem = null;
				newPrincipalReference = null;
				deligatePrincipalReference = null;
			} // end while (iProp.hasMoreElements())

			// Only when nothing was resolved and no principal was skipped do the default
			// participant and responsible party fallbacks run, as in createWorkItems.
			if (principals.isEmpty() && !unacceptFlag) {

				if (ignoreRole(wfAssignee, getActivity())) {
					setStatus(WfAssignmentState.COMPLETED);

					setComplete(true);
				} // endif (ignoreRole(wfAssignee, getActivity())) {

				else {
					// Take care of unresolved role based participants
					try {
						current.setInstructions(current.getInstructions() + "\n"

								+ WTMessage.getLocalizedMessage(wt.workflow.work.workResource.class.getName(),
										"33", null));

					} // endtry{}

					catch (WTPropertyVetoException wpe) {
						throw new WfException(wpe);
					} // endcatch(WTPropertyVetoException wpe)

					// Create WorkItem for default participants
					Enumeration participants = current.getDefaultParticipants();

					WTPrincipalReference ref = null;

					WorkItem workItem = null;

					// Is there any ACTIVE default participants?

					boolean lostControl = true;

					while (participants.hasMoreElements()) {

						// get default participant
						ref = (WTPrincipalReference) participants.nextElement();

						// is this participant active?
						if (ref.isDisabled() != true) {

							// At least one participant is ACTIVE
							lostControl = false;

							// clone reference as getDefaultParticipants() returns
							// a transient object
							ref = WTPrincipalReference.newWTPrincipalReference(ref);

							if (role != null) {
								workItem = addWorkItem(role, ref);
							} // endif (role != null)

							else {
								workItem = addWorkItem(Role.toRole(DEFAULT_ROLE), ref);
							} // endelse

							if (getActivityTemplate().isSendNotification()) {
								sendNotification(workItem, ref);
							} // end if

							WorkflowServerHelper.service.setTaskBasedRights(workItem, ref);
						} // end if (ref.isDisabled() == false)

					} // end while {}

					// if no participants specified, send to responsible party
					if (lostControl) {
						// find responsible party
						WTPrincipalReference userref = WTPrincipalReference.newWTPrincipalReference(
								WfEngineHelper.service.getResponsible((WfAssignedActivity) getSource().getObject()));

						if (userref != null) {
							// add item

							if (role != null && !userref.isDisabled()) {

								workItem = addWorkItem(role, userref);
							} // endif (role != null)
							else {
								// send it to the administrator of the container
								WTContainer wtContainer = current.getContainer();

								WTGroup administrators = wtContainer.getAdministrators();

								if (null != administrators) {
									Enumeration enumeration = administrators.members();

									if (null != enumeration && enumeration.hasMoreElements()) {
										WTPrincipalReference administrator = WTPrincipalReference
												.newWTPrincipalReference(((WTPrincipal) enumeration.nextElement()));

										workItem = addWorkItem(Role.toRole(DEFAULT_ROLE), administrator);

									} // endif(null != enumeration &&
										// enumeration.hasMoreElements())

								} // endif(null != administrators)

							} // endelse
						} // end if {}

					} // endif(lostControl)

				} // endelse

				// if the WfAssignee is a required role, send notification (if appropriate)
				if (wfAssignee instanceof WfRoleAssignee && wfAssignee.isRequired()
						&& getActivity().getEventConfiguration().isIgnoreUnresolvedRole()) {
					sendNoWINotification();
				} // endif (wfAssignee instanceof WfRoleAssignee...)

			} // end if (principals.isEmpty())

			trx.commit();

			trx = null;
		} // endtry{}

		catch (PropertyVetoException pe) {

			throw new WfException(pe);
		} // endcatch(PropertyVetoException pe)

		catch (PersistenceException pe) {

			throw new WfException(pe);
		} // endcatch(PersistenceException pe)

		catch (NotificationException ne) {

			throw new WfException(ne);
		} // endcatch(NotificationException ne)

		catch (WTException wte) {

			throw new WfException(wte);
		} // endcatch(WTException wte)

		finally {
			if (trx != null) {

				trx.rollback();
			} // endif (trx != null)

		} // end finally {}

		logger.debug("   WfAssignment.createWorkItemsOnUnaccept - OUT");
	} // end createWorkItemsOnUnaccept()

	/**
	 * Method to get all the assignment events
	 *
	 */

	protected Vector<String> getAssignmentEvent() throws WTException

	{
		Vector eventVector = new Vector();
		if (logger.isDebugEnabled()) {
			logger.debug("IN WfAssignment.getAssignmentEvent assignment:");
		}

		// Events are collected from every ballot, duplicates included, unlike getAllEvents.
		Enumeration enum1 = getBallots();
		while (enum1.hasMoreElements())

		{
			Vector eventList = ((WfBallot) enum1.nextElement()).getEventList();
			if (!eventList.isEmpty())
				for (Object event : eventList) {
					eventVector.add(event);
				}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("OUT WfAssignment.getAssignmentEvent eventVector:" + eventVector);
		}

		return eventVector;

	}

}
