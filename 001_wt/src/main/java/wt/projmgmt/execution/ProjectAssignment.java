/*
 * Workflow assignment owned by a project plan. On creation it copies the plan's domain and
 * container. For each person resource on the activity it creates one project work item, splits the
 * activity's total work evenly across those items, prices each one and e-mails the assignee with
 * the project owner as sender. reset returns a saved assignment to the potential state and then
 * either resets its existing work items or builds new ones through createWorkItems.
 * readVersion_3449643852328175563L and readOldVersion decode earlier externalized layouts of
 * containerReference, domainRef, inheritedDomain and planReference. The static VERBOSE flag gates
 * all console tracing.
 */
package wt.projmgmt.execution;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

import wt.admin.DomainAdministered;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.delete.DeleteHelper;
import wt.inf.container.WTContained;
import wt.notify.TemplateEmailNotification;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.prefs.PreferenceHelper;
import wt.prefs.WTPreferences;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.projmgmt.resource.Work;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.work.ActivityAssignmentLink;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;
import wt.workflow.work.WfAssignmentState;
import wt.workflow.work.WorkItem;

@GenAsPersistable(superClass = WfAssignment.class, interfaces = {
		DomainAdministered.class,
		WTContained.class }, foreignKeys = { @GeneratedForeignKey(name = "ProjectAssignmentLink", myRole = @MyRole(name = "assignment", accessors = @PropertyAccessors(setExceptions = {})), myRoleIsRoleA = false, foreignKeyRole = @ForeignKeyRole(name = "plan", type = ProjectPlan.class, constraints = @PropertyConstraints(required = true), accessors = @PropertyAccessors(setExceptions = {}))) }, versions = -3449643852328175563L)
public class ProjectAssignment extends _ProjectAssignment {

	// Read once at class load; when true, progress and errors are printed to System.out and
	// System.err.
	private static final boolean VERBOSE;

	static final long serialVersionUID = 1;

	protected static final long OLD_FORMAT_VERSION_UID = 4186859788774443082L;

	private static final long R60_EXTERNALIZATION_VERSION_UID = -4769847748759242262L;

	// Role name given to every work item this class adds.
	private static final String DEFAULT_ROLE = "ASSIGNEE";

	static {
		try {
			// Defaults to false when the property is absent; any failure while reading it aborts
			// class loading with ExceptionInInitializerError.
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.execution.verbose", false);
		} catch (Throwable throwable) {
			System.err.println("Error initializing " + ProjectAssignment.class.getName());
			throwable.printStackTrace(System.err);
			throw new ExceptionInInitializerError(throwable);
		}
	}

	public ProjectAssignment() {
	}

	/**
	 * Method to create a ProjectAssignment
	 */
	public static ProjectAssignment newProjectAssignment(ProjectPlan plan) throws WTException {
		// Runs initialize straight after construction, so the plan, domain and container are set
		// before the caller receives the object.
		ProjectAssignment association = new ProjectAssignment();
		association.initialize(plan);
		return association;
	}

	// A null plan fails with WTRuntimeException before any state changes. Otherwise, after the
	// parent's initialization, the assignment links the plan and takes on the plan's admin domain
	// and container. A veto on the container is rethrown as WTException.
	protected void initialize(ProjectPlan plan) throws WTException {
		if (plan == null)
			throw new WTRuntimeException("Host plan can't be null");

		super.initialize();

		setPlan(plan);

		setDomainRef(plan.getDomainRef());
		try {
			setContainerReference(plan.getContainerReference());
		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}

	}

	protected void deleteUncompletedWorkItems() throws WfException {
		// Do nothing. Overriding the base parent behavior so that
		// the Work Item doesn't get deleted automatically.
	}

	// Parent data is read first unless the parent is already reading. The fields that follow must
	// keep this exact order: container reference, domain reference, inherited-domain flag, plan
	// reference.
	boolean readVersion_3449643852328175563L(ObjectInput input, long version, boolean calledFromSuper)
			throws IOException, ClassNotFoundException {
		if (!calledFromSuper) {
			super_readExternal_ProjectAssignment(input);
		}
		containerReference = (wt.inf.container.WTContainerRef) input.readObject();
		domainRef = (wt.admin.AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		planReference = (wt.fc.ObjectReference) input.readObject();
		return true;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean calledFromSuper, boolean isOldFormat)
			throws IOException, ClassNotFoundException {
		boolean objectHandled = true;
		// This layout has no container reference, so containerReference is not assigned on this
		// path.
		if (version == R60_EXTERNALIZATION_VERSION_UID) {
			if (!calledFromSuper) {
				super_readExternal_ProjectAssignment(input);
			}
			domainRef = (wt.admin.AdminDomainRef) input.readObject();
			inheritedDomain = input.readBoolean();
			planReference = (wt.fc.ObjectReference) input.readObject();

		} else if (version == OLD_FORMAT_VERSION_UID) {
			// The old-format layout reads the same four fields as the current one but never reads
			// parent data first.
			containerReference = (wt.inf.container.WTContainerRef) input.readObject();
			domainRef = (wt.admin.AdminDomainRef) input.readObject();
			inheritedDomain = input.readBoolean();
			planReference = (wt.fc.ObjectReference) input.readObject();

		} else {
			// Inside an old-format retry an unknown version is fatal. Otherwise the parent tries
			// to decode it, and on a top-level read that was not the current version another
			// version long is read and dispatched with isOldFormat true.
			if (isOldFormat) {
				throw new InvalidClassException(CLASSNAME,
						"Local class not compatible: " + "stream classdesc externalizationVersionUID=" + version
								+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}
			objectHandled = super_readVersion_ProjectAssignment(this, input, version, false, false);
			if (objectHandled && (!calledFromSuper) && (version != EXTERNALIZATION_VERSION_UID)) {
				readVersion(this, input, input.readLong(), false, true);
			}
		}
		return objectHandled;
	}

	/**
	 * Creates a project work item for the given principal.
	 */
	protected WorkItem createWorkItem(WTPrincipal principal) throws WTException {
		// The new work item receives this assignment's plan as well as the principal.
		return ProjectWorkItem.newProjectWorkItem(getPlan(), principal);
	}

	protected void setActivity(WfAssignedActivity act) {
		super.setActivity(act);
	}

	protected WTPrincipalReference checkDelegation(WTPrincipalReference principalRef) throws WfException {
		return super.checkDelegation(principalRef);
	}

	protected void sendNotification(WorkItem item, WTPrincipalReference principalRef) throws WTException {
		super.sendNotification(item, principalRef);
	}

	protected TemplateEmailNotification createNotification(WorkItem item, WTPrincipalReference recippt) throws WTException {
		if (VERBOSE) {
			System.out.println("=> ProjectAssignment.createNotification: " + recippt.getName());
		}

		TemplateEmailNotification notification = super.createNotification(item, recippt);

		// Replaces the parent's subject with message key 9 of the execution resource bundle,
		// filled with the activity's container name and the activity name.
		notification.setSubjectResource("wt.projmgmt.execution.executionResource");
		notification.setSubjectMessageKey("9");

		Object[] subjectObjs = new Object[2];
		subjectObjs[0] = getActivity().getContainerName();
		subjectObjs[1] = getActivity().getName();
		notification.setSubjectInserts(subjectObjs);

		// The sender becomes the project owner's e-mail only if all of these hold: the project
		// exists, the owner is a WTUser, the address is non-null and InternetAddress accepts it.
		// Otherwise the sender is left unchanged, and a parse error is printed only when VERBOSE.
		Project2 proj = getPlan().getProject();
		if (proj != null) {
			WTPrincipal owner = proj.getOwner();
			if (owner != null && owner instanceof WTUser) {
				try {
					String address = ((WTUser) owner).getEMail();
					if (address != null) {
						InternetAddress senderInetAddress = new InternetAddress(address);
						notification.setSender(senderInetAddress.getAddress());
					}
				} catch (javax.mail.internet.AddressException exception) {
					if (VERBOSE)
						System.err.println("Error creating sender InternetAddress.\n" + exception.toString());
				}
			}
		}

		if (VERBOSE) {
			System.out.println("<= ProjectAssignment.createNotification - OUT");
		}

		return notification;
	}

	protected ProjectAssignment reset() throws WTException {
		if (VERBOSE) {
			System.out.println("=> reset: " + getIdString(this));
		}
		ProjectAssignment newAssignment = null;
		// Uses the first activity returned by navigating the activity role of
		// ActivityAssignmentLink; this happens before the transaction starts.
		ProjectActivity activity = (ProjectActivity) PersistenceHelper.manager.navigate(this, "activity", ActivityAssignmentLink.class)
				.nextElement();
		// Everything below commits together. The reference is nulled after commit, so the finally
		// block rolls back only when something threw first.
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			// The assignment is made incomplete, potential and at trip count 1, then saved. The
			// saved copy is the one returned, and its identifier drives the work-item query.
			this.setComplete(false);
			this.setStatus(WfAssignmentState.POTENTIAL);
			this.setTripCount(1);
			newAssignment = (ProjectAssignment) PersistenceHelper.manager.save(this);

			// Query to find the number of work items that exist for this
			// assignment
			QuerySpec qs = new QuerySpec(ProjectWorkItem.class);
			// Matches ProjectWorkItems whose parentWA key equals the saved assignment's
			// identifier.
			SearchCondition sc = new SearchCondition(ProjectWorkItem.class, "parentWA.key", "=",
					getId(newAssignment));
			qs.appendWhere(sc, 0);
			QueryResult results = PersistenceHelper.manager.find(qs);
			if (VERBOSE) {
				System.out.println("   # existing items = " + results.size());
			}
			if (!results.hasMoreElements()) {
				// If no work items exist for this assignment, read the person
				// resource
				// and create a new work item for them.
				createWorkItems(activity);
			} else {
				// Otherwise get all the existing work items and reset them.
				while (results.hasMoreElements()) {
					ProjectWorkItem item = (ProjectWorkItem) results.nextElement();
					item.reset();
				}
			}
			transaction.commit();
			transaction = null;
			if (VERBOSE) {
				System.out.println("   reset - OUT");
			}

		} catch (WTPropertyVetoException e) {
			// Both exception types surface as WfException, and the rollback in finally still runs.
			throw new WfException(e);
		} catch (WTException e) {
			throw new WfException(e);
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
		return newAssignment;
	}

	protected void createWorkItems(WfAssignedActivity activity) throws WfException {
		if (VERBOSE) {
			System.out.println("=> ProjectAssignment.createWorkItems: " + activity.getName());
		}
		// The activity is linked before its person resources are queried.
		setActivity(activity);
		QueryResult assignments = null;

		int count = 1;
		Work workPerResource = null;
		PersonResource personResource = null;

		Transaction transaction = new Transaction();
		try {
			transaction.start();
			// Create a work item for each person assigned to the activity.

			Vector workItems = new Vector();
			assignments = getPersonAssignments((ProjectActivity) activity);

			count = assignments.size();

			double totalW = (((ProjectActivity) activity).getTotalWork()).doubleValue();
			// Total work is split evenly: 12.0 units over 3 resources gives 4.0 each. With no
			// resources count is 0, the double division yields Infinity (NaN when total work is
			// 0), and the loop below adds no items.
			workPerResource = new Work(totalW / count);

			// The finish date comes from the activity template's duration and is shared by every
			// item.
			TimeToElapse duration = ((ProjectActivity) activity).getTemplateObject().getDuration();

			Timestamp timestamp = ((ProjectActivity) activity).getFinishDate(duration);

			while (assignments.hasMoreElements()) {
				personResource = (PersonResource) assignments.nextElement();

				WTPrincipalReference principal = personResource.getPrincipalRef();
				// Each principal is collected so that setPrincipals can record the full assignee
				// list after the loop.
				workItems.add(principal);
				ProjectWorkItem workItem = (ProjectWorkItem) addWorkItem(Role.toRole(DEFAULT_ROLE), principal);

				if (VERBOSE) {
					System.out.println("   work item = " + getIdString(workItem));
				}

				// HTML is stripped only when the ProjectLink preference enables it.
				workItem.setDescription(isStripHTMLOnTaskDescription() ? stripHTML(activity.getDescription()) : activity.getDescription());

				workItem.setTotalWork(workPerResource);
				workItem.setCurrentWorkCost(personResource.getCostPerUse());
				// Total cost is cost per use plus standard rate times the work share. With cost
				// per use 50, rate 20 and share 4.0 that is 50 + 80 = 130, while the current work
				// cost stays at 50.
				double work = personResource.getCostPerUse().doubleValue()
						+ (personResource.getStandardRate().doubleValue() * workPerResource.doubleValue());
				workItem.setTotalWorkCost(new Currency(work));

				if (VERBOSE) {
					System.out.println("   cost = " + work);
				}

				workItem.setEstimatedFinishDate(timestamp);
				ProjectWorkItem savedWorkItem = (ProjectWorkItem) PersistenceHelper.manager.save(workItem);
				if (VERBOSE) {
					System.out.println("   send notification = " + getActivityTemplate().isSendNotification());
				}
				// Notifications go out only if the activity template asks for them and the
				// activity's container is not marked for deletion.
				if (getActivityTemplate().isSendNotification() && !projectIsDeleted(activity)) {
					sendNotification(savedWorkItem, principal);
				}
			}
			// The assignment is saved once its principals are set, in the same transaction as the
			// items.
			setPrincipals(workItems);
			PersistenceHelper.manager.save(this);
			transaction.commit();
			transaction = null;
		} catch (WfException exception) {
			throw exception;
		} catch (Exception exception) {
			throw new WfException(exception);
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}

		if (VERBOSE) {
			System.out.println("   ProjectAssignment.createWorkItems - OUT: " + count);
		}
	}

	// Adds a work item under the fixed ASSIGNEE role without the cost, description and
	// notification steps of createWorkItems.
	protected WorkItem addProjectWorkItem(WTPrincipalReference principal) throws WTException {
		return addWorkItem(Role.toRole(DEFAULT_ROLE), principal);
	}

	// Method to obtain the person resources assigned to the given activity
	private QueryResult getPersonAssignments(ProjectActivity activity) throws WTException {
		QuerySpec assignments = new QuerySpec(PersonResource.class, ResourceAssignmentLink.class);
		// Navigates from the activity across ResourceAssignmentLink to the resource role,
		// returning PersonResource objects.
		return PersistenceHelper.manager.navigate(activity, "resource", assignments);
	}

	private ObjectIdentifier getId(Object object) {
		// Null input gives null; a non-Persistable argument throws ClassCastException.
		return object == null ? null : PersistenceHelper.getObjectIdentifier((Persistable) object);
	}

	private boolean projectIsDeleted(WfAssignedActivity activity) {
		// Checks the activity's container, not the activity itself.
		return DeleteHelper.isMarkedForDelete(activity.getContainer());
	}

	// Trace helper that keeps only the text after the last dot. For example, "x.y.Z:42" becomes
	// "Z:42". A string with no dot is kept whole, because lastIndexOf returns -1 and substring
	// then starts at 0.
	private String getIdString(Object object) {
		if (object == null) {
			return "null";
		}

		String buf = null;
		if (object instanceof wt.fc.ObjectReference) {
			buf = ((wt.fc.ObjectReference) object).getKey().toString();
		} else if (object instanceof wt.fc.Persistable) {
			buf = getId(object).toString();
		} else {
			buf = object.toString();
		}

		buf = buf.substring(buf.lastIndexOf('.') + 1);

		return buf;
	}

	// Parses each line on its own as HTML and keeps only its trimmed text. An IOException,
	// BadLocationException or RuntimeException returns the input unchanged.
	private String stripHTML(String input) {
		if (input == null) {
			return null;
		}

		EditorKit kit = new HTMLEditorKit();
		Document doc = kit.createDefaultDocument();

		/*
		 * Set the property not to use charset directive. otherwise the parser
		 * checks the charset directive from the document which can throw an
		 * exception.
		 */
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		try {
			StringBuffer stripped = new StringBuffer();
			String lineSeparator = System.getProperty("line.separator");
			// split treats the separator as a regex. Text that uses a different line ending from
			// the platform is therefore parsed as one line, and trailing empty lines are dropped.
			String[] lines = input.split(lineSeparator);
			for (int i = 0; i < lines.length; i++) {
				// The one document is reused, so it is cleared first to stop earlier lines' text
				// from being read again.
				doc.remove(0, doc.getLength()); // reset the document

				kit.read(new StringReader(lines[i]), doc, 0);
				// The separator goes only between lines, so there is none at the end; "<p>Check
				// <b>valve</b></p>" yields "Check valve".
				if (i > 0) {
					stripped.append(lineSeparator);
				}
				stripped.append(doc.getText(0, doc.getLength()).trim());
			}
			return stripped.toString();
		} catch (IOException ioe) {
			if (VERBOSE) {
				System.err.println("Error attempting to strip HTML characters from text (text will be unmodified): " + ioe.getMessage());
			}

			return input;
		} catch (BadLocationException ble) {
			if (VERBOSE) {
				System.err.println("Error attempting to strip HTML characters from text (text will be unmodified): " + ble.getMessage());
			}

			return input;
		} catch (RuntimeException re) {
			if (VERBOSE) {
				System.err.println("Error attempting to strip HTML characters from text (text will be unmodified): " + re.getMessage());
			}

			return input;
		}
	}

	// Reads stripHTMLOnProjectWorkItemDescription from the /ProjectLink preference node under a
	// fresh context mask, defaulting to false. createWorkItems calls it once per work item.
	private boolean isStripHTMLOnTaskDescription() {
		String[] contextMask = PreferenceHelper.createContextMask();
		WTPreferences pref = (WTPreferences) WTPreferences.root().node("/ProjectLink");
		pref.setContextMask(contextMask);

		return pref.getBoolean("stripHTMLOnProjectWorkItemDescription", false);
	}
}
