/*
 * Holds the details of one workflow event and writes HTML fragments about it into an output stream
 * for notification content. The details are the message, time, previous state, source and parent
 * ids, work item id and delegation details. Each public renderer takes (Properties, Locale,
 * OutputStream) and reads fields set beforehand through the setters or restored by readExternal.
 * Most renderers reload persisted objects by id through PersistenceHelper, and getProcess resolves
 * the process from the event source or its parent. When a lookup fails, a localized message is
 * written instead. The object is also externalized as a version marker, the superclass state and
 * then its own fields in a fixed order; readVersion picks a reader by that marker.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.enterprise.BasicTemplateProcessor;
import wt.facade.netmarkets.NetmarketsCommand;
import wt.facade.netmarkets.NetmarketsHref;
import wt.facade.netmarkets.NetmarketsType;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.URLFactory;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;
import wt.util.utilResource;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;
import wt.workflow.work.WfHtmlFormat;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkItemLink;
import wt.workflow.work.workResource;
import wt.workflow.worklist.WorkflowProcessName;

/**
 * Takes getPrintWriter, getContextObj, setContextObj, useProcessorService and its own externalized
 * state from BasicTemplateProcessor; this class's stream is written after, or nested around, that
 * state.
 */
public class WfTemplateProcessor extends BasicTemplateProcessor implements Externalizable {

	private static final String RESOURCE = "wt.workflow.engine.engineResource";
	/**
	 * Used as the logger name and in the InvalidClassException message raised for an unknown local
	 * marker.
	 */
	private static final String CLASSNAME = WfTemplateProcessor.class.getName();
	/**
	 * Free text printed HTML-encoded by getMessage; while null, getMessage writes nothing.
	 */
	private String eventMessage;
	/**
	 * Formatted by getTime with the pattern stored under key 3 of utilResource for the caller's
	 * locale.
	 */
	private Timestamp eventTime;
	/**
	 * Externalized as its string value and rendered in the reader's locale by getState.
	 */
	private WfState previousState;
	/**
	 * Id of the workflow execution object the event came from; getProcess tries it first and
	 * getDeadline reads its deadline.
	 */
	private ObjectIdentifier eventSourceId;
	/**
	 * Id of the process the event source belongs to; getProcess falls back to it when the source
	 * is gone or is not itself a process, and the parent-process rows write only when it is set.
	 */
	private ObjectIdentifier eventSourceParentId;
	/**
	 * Message key in engineResource for the project-link title row; getTitleKey substitutes 37
	 * when it is empty.
	 */
	private String titleKey;
	/**
	 * When true, both parent-process row methods write nothing and getPJLNotificationTitleRow
	 * writes its title row.
	 */
	private boolean projectLinkStyle = false;
	/**
	 * Id of the work item behind the task rows; each task-row method writes nothing while it is
	 * null.
	 */
	private ObjectIdentifier workItemId = null;

	/**
	 * Delegation details kept as text that is already formatted; the delegation renderers print
	 * them as they stand, and getDesignatedDelegateRow builds a mailto link from the calendar
	 * owner's name and email.
	 */
	private String startDateForDelegation;
	private String endDateForDelegation;
	private String currentCalendarOwner;
	private String delegate;
	private String delegatingUser;
	private String currentCalendarOwnerEmail;
	private String delegateEmail;
	private String delegatingUserEmail;
	private String dateOfDelegation;
	/**
	 * In getProcessManagerURL, true selects the WorkflowProcessName value and false selects the
	 * overview download URL from getLightWeightProcessURL.
	 */
	private boolean orgAdminFlag = false;

	/**
	 * Class-descriptor id used by Java serialization; the layout of the externalized fields is
	 * versioned separately by the markers below.
	 */
	static final long serialVersionUID = 1;

	/**
	 * Marker that writeExternal puts first in the stream and on which readVersion dispatches to
	 * the reader for the current layout.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 6866366136016281628L;
	/**
	 * Marker of a layout with the same field list as the current one; readOldVersion reads those
	 * fields without reading any superclass state first.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 2642554434088941710L;

	/*******************************************************************************************************************
	 * Static logger of this class. The method isDebugEnabled() can be used to check whether debug logging is enabled.
	 */
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Writes the marker, then the superclass state, then the fields in alphabetical order.
	 * readVersion6866366136016281628L reads them back in exactly this order, so adding, removing
	 * or reordering a field needs a new marker and a matching reader, or existing streams are read
	 * into the wrong fields.
	 */
	@Override
	public void writeExternal(final ObjectOutput output) throws java.io.IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(currentCalendarOwner);
		output.writeObject(currentCalendarOwnerEmail);
		output.writeObject(dateOfDelegation);
		output.writeObject(delegate);
		output.writeObject(delegateEmail);
		output.writeObject(delegatingUser);
		output.writeObject(delegatingUserEmail);
		output.writeObject(endDateForDelegation);
		output.writeObject(eventMessage);
		output.writeObject(eventSourceId);
		output.writeObject(eventSourceParentId);
		output.writeObject(eventTime);
		output.writeBoolean(orgAdminFlag);
		// previousState is stored as its string value rather than as an object, with null kept as
		// null; every reader turns the string back into a WfState.
		output.writeObject(previousState == null ? null : previousState.getStringValue());
		output.writeBoolean(projectLinkStyle);
		output.writeObject(startDateForDelegation);
		output.writeObject(titleKey);
		output.writeObject(workItemId);
	}

	/**
	 * Reads the leading marker and passes it to readVersion with both flags false, because this is
	 * the outermost read and the superclass state has not yet been consumed.
	 */
	@Override
	public void readExternal(final ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		readVersion(this, input, input.readLong(), false, false);
	}

	/**
	 * Dispatches on the marker: the current marker and the -7820983345846785710L layout have their
	 * own readers, and any other value goes to readOldVersion. superStream true means a subclass
	 * is reading through this class. localClassSerialForm true means the superclass state is
	 * already read and only this class's fields follow. Returns false only when the superclass
	 * reader reports that it cannot handle the marker.
	 */
	protected boolean readVersion(final WfTemplateProcessor in_this, final ObjectInput input, final long serialForm, final boolean superStream, final boolean localClassSerialForm)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		boolean result = true;
		if (serialForm == EXTERNALIZATION_VERSION_UID) {
			result = readVersion6866366136016281628L(input, serialForm, localClassSerialForm);
		}
		else if (serialForm == -7820983345846785710L) {
			result = readVersion_7820983345846785710L(input, serialForm, localClassSerialForm);
		}
		else {
			result = readOldVersion(input, serialForm, superStream, localClassSerialForm);

			// old stream formats get rewritten in the current format
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return result;
	}

	/**
	 * The old-format marker is read field by field, like the current layout but with no superclass
	 * state. Any other marker is taken to be the superclass's. If superclass state was already
	 * read (localClassSerialForm), the marker is unknown and InvalidClassException follows.
	 * Otherwise the superclass reads its own layout for that marker.
	 */
	private boolean readOldVersion(final ObjectInput input, final long serialForm, final boolean superStream, final boolean localClassSerialForm) throws java.io.IOException,
			java.lang.ClassNotFoundException {
		boolean result = true;
		if (serialForm == OLD_FORMAT_VERSION_UID) {
			this.currentCalendarOwner = (java.lang.String) input.readObject();
			this.currentCalendarOwnerEmail = (java.lang.String) input.readObject();
			this.dateOfDelegation = (java.lang.String) input.readObject();
			this.delegate = (java.lang.String) input.readObject();
			this.delegateEmail = (java.lang.String) input.readObject();
			this.delegatingUser = (java.lang.String) input.readObject();
			this.delegatingUserEmail = (java.lang.String) input.readObject();
			this.endDateForDelegation = (java.lang.String) input.readObject();
			this.eventMessage = (java.lang.String) input.readObject();
			this.eventSourceId = (ObjectIdentifier) input.readObject();
			this.eventSourceParentId = (ObjectIdentifier) input.readObject();
			this.eventTime = (java.sql.Timestamp) input.readObject();
			this.orgAdminFlag = input.readBoolean();
			// Read as a String because writeExternal stores previousState by its string value;
			// older streams may hold a display string instead.
			String displayString = (String) input.readObject();
			try {
				this.previousState = (WfState) EnumeratedTypeUtil.toEnumeratedType(displayString);
			}
			catch (WTInvalidParameterException e1) {
				// The value is translated - display value. Let's try to translate
				// this to string value.
				this.previousState = WfState.toWfState(displayString);
			}
			this.projectLinkStyle = input.readBoolean();
			this.startDateForDelegation = (java.lang.String) input.readObject();
			this.titleKey = (java.lang.String) input.readObject();
			this.workItemId = (ObjectIdentifier) input.readObject();
		}
		else {
			if (localClassSerialForm) {
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + serialForm
						+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}
			result = super.readVersion(this, input, serialForm, false, false);
			// A second marker for this class follows only when the superclass accepted the marker,
			// this call is not nested from a subclass, and the superclass layout is not its
			// current one. For example, an older superclass marker M makes super.readVersion read
			// the superclass fields for M. A second long, say the current marker, is then read,
			// and readVersion6866366136016281628L skips super.readExternal because
			// localClassSerialForm is true.
			if (result /* super supports readVersion */&& !superStream /* not super invoked recursively from subclass */
			&& serialForm != BasicTemplateProcessor.EXTERNALIZATION_VERSION_UID) {
				readVersion(this, input, input.readLong(), false, true);
			}
		}
		return result;
	}

	public String getEventMessage() {
		return this.eventMessage;
	}

	public void setEventMessage(final String eventMessage) {
		this.eventMessage = eventMessage;
	}

	public Timestamp getEventTime() {
		return this.eventTime;
	}

	public void setEventTime(final Timestamp eventTime) {
		this.eventTime = eventTime;
	}

	public WfState getPreviousState() {
		return this.previousState;
	}

	public void setPreviousState(final WfState previousState) {
		this.previousState = previousState;
	}

	public ObjectIdentifier getEventSourceId() {
		return this.eventSourceId;
	}

	public void setEventSourceId(final ObjectIdentifier eventSourceId) {
		this.eventSourceId = eventSourceId;
	}

	public ObjectIdentifier getEventSourceParentId() {
		return this.eventSourceParentId;
	}

	public void setEventSourceParentId(final ObjectIdentifier eventSourceParentId) {
		this.eventSourceParentId = eventSourceParentId;
	}

	/**
	 * An empty key falls back to 37, so getPJLNotificationTitleRow still has an engineResource key
	 * to look up.
	 */
	public String getTitleKey() {
		if (this.titleKey.length() > 0) {
			return this.titleKey;
		}
		else {
			// default title key
			return "37";
		}
	}

	public void setTitleKey(final String titleKey) {
		this.titleKey = titleKey;
	}

	public boolean isProjectLinkStyle() {
		return this.projectLinkStyle;
	}

	public void setProjectLinkStyle(final boolean projectLinkStyle) {
		this.projectLinkStyle = projectLinkStyle;
	}

	/**
	 * @return Returns the workItemId.
	 */
	public ObjectIdentifier getWorkItemId() {
		return this.workItemId;
	}

	/**
	 * @param workItemId
	 *            The workItemId to set.
	 */
	public void setWorkItemId(final ObjectIdentifier workItemId) {
		this.workItemId = workItemId;
	}

	/**
	 * @return the startDateForDelegation
	 */
	public String getStartDateForDelegation() {
		return this.startDateForDelegation;
	}

	/**
	 * @param startDateForDelegation
	 *            the startDateForDelegation to set
	 */
	public void setStartDateForDelegation(final String startDateForDelegation) {
		this.startDateForDelegation = startDateForDelegation;
	}

	/**
	 * @return the endDateForDelegation
	 */
	public String getEndDateForDelegation() {
		return this.endDateForDelegation;
	}

	/**
	 * @param endDateForDelegation
	 *            the endDateForDelegation to set
	 */
	public void setEndDateForDelegation(final String endDateForDelegation) {
		this.endDateForDelegation = endDateForDelegation;
	}

	/**
	 * @return the currentCalendarOwner
	 */
	public String getCurrentCalendarOwner() {
		return this.currentCalendarOwner;
	}

	/**
	 * @param currentCalendarOwner
	 *            the currentCalendarOwner to set
	 */
	public void setCurrentCalendarOwner(final String currentCalendarOwner) {
		this.currentCalendarOwner = currentCalendarOwner;
	}

	/**
	 * @return the delegate
	 */
	public String getDelegate() {
		return this.delegate;
	}

	/**
	 * @param delegate
	 *            the delegate to set
	 */
	public void setDelegate(final String delegate) {
		this.delegate = delegate;
	}

	/**
	 * @return the delegatingUser
	 */
	public String getDelegatingUser() {
		return this.delegatingUser;
	}

	/**
	 * @param delegatingUser
	 *            the delegatingUser to set
	 */
	public void setDelegatingUser(final String delegatingUser) {
		this.delegatingUser = delegatingUser;
	}

	/**
	 * @return the currentCalendarOwnerEmail
	 */
	public String getCurrentCalendarOwnerEmail() {
		return this.currentCalendarOwnerEmail;
	}

	/**
	 * @param currentCalendarOwnerEmail
	 *            the currentCalendarOwnerEmail to set
	 */
	public void setCurrentCalendarOwnerEmail(final String currentCalendarOwnerEmail) {
		this.currentCalendarOwnerEmail = currentCalendarOwnerEmail;
	}

	/**
	 * @return the delegateEmail
	 */
	public String getDelegateEmail() {
		return this.delegateEmail;
	}

	/**
	 * @param delegateEmail
	 *            the delegateEmail to set
	 */
	public void setDelegateEmail(final String delegateEmail) {
		this.delegateEmail = delegateEmail;
	}

	/**
	 * @return the delegatingUserEmail
	 */
	public String getDelegatingUserEmail() {
		return this.delegatingUserEmail;
	}

	/**
	 * @param delegatingUserEmail
	 *            the delegatingUserEmail to set
	 */
	public void setDelegatingUserEmail(final String delegatingUserEmail) {
		this.delegatingUserEmail = delegatingUserEmail;
	}

	/**
	 * @return the dateOfDelegation
	 */
	public String getDateOfDelegation() {
		return this.dateOfDelegation;
	}

	/**
	 * @param dateOfDelegation
	 *            the dateOfDelegation to set
	 */
	public void setDateOfDelegation(final String dateOfDelegation) {
		this.dateOfDelegation = dateOfDelegation;
	}

	/**
	 * Does nothing; this processor handles no requests.
	 */
	public void handleRequest(final HTTPRequest request, final HTTPResponse response) {
	}

	/**
	 * Writes one HTML-encoded line, or nothing when no message is set.
	 */
	public void getMessage(final Properties parms, final Locale locale, final OutputStream out) {
		if (this.eventMessage != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			pw.println(HTMLEncoder.encodeForHTMLContent(this.eventMessage));
			pw.flush();
		}
	}

	/**
	 * The date pattern is looked up in the caller's locale, so the same event time is rendered in
	 * each reader's own format; with no event time nothing is written.
	 */
	public void getTime(final Properties parms, final Locale locale, final OutputStream out) {
		final ResourceBundle res_ = ResourceBundle.getBundle(utilResource.class.getName(), locale);

		final String formatString = res_.getString("3");

		if (this.eventTime != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			pw.println(HTMLEncoder.encodeForHTMLContent(WTStandardDateFormat.format(getEventTime(), formatString)));
			pw.flush();
		}
	}

	/**
	 * Writes the previous state's display text for the given locale, HTML-encoded; with no
	 * previous state nothing is written.
	 */
	public void getState(final Properties parms, final Locale locale, final OutputStream out) {
		// Log the in params.
		if (logger.isInfoEnabled()) {
			logger.info("=> get state - IN: locale = " + locale);
		}

		if (this.previousState != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			final String localizedStateValue = this.previousState.getDisplay(locale);

			pw.println(HTMLEncoder.encodeForHTMLContent(localizedStateValue));
			pw.flush();
		}
	}

	/**
	 * Reloads the parent process by id so its current name is printed; if the reload throws,
	 * message 2 from workResource is written in its place.
	 */
	public void getParentProcess(final Properties parms, final Locale locale, final OutputStream out) {
		if (this.eventSourceParentId != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			try {
				final WfProcess parent = (WfProcess) PersistenceHelper.manager.refresh(this.eventSourceParentId);
				pw.println(HTMLEncoder.encodeForHTMLContent(parent.getName()));
				pw.flush();
			}
			catch (final WTException wte) {
				pw.println(WTMessage.getLocalizedMessage(workResource.class.getName(), "2", null, locale));
				pw.flush();
			}
		}
	}

	/**
	 * Reloads the event source as a WfExecutionObject and prints its deadline using the pattern
	 * under utilResource key 3. A source without a deadline writes nothing, and a failed reload
	 * writes message 2 and logs the exception.
	 */
	public void getDeadline(final Properties parms, final Locale locale, final OutputStream out) {
		final ResourceBundle res = ResourceBundle.getBundle(utilResource.class.getName(), locale);
		final String formatString = res.getString("3");

		final PrintWriter pw = getPrintWriter(out, locale);
		try {
			final WfExecutionObject deadlineObject = (WfExecutionObject) PersistenceHelper.manager.refresh(this.eventSourceId);
			final Timestamp deadline = deadlineObject.getDeadline();
			if (deadline != null) {
				pw.println(WTStandardDateFormat.format(deadline, formatString));
				pw.flush();
			}
		}
		catch (final WTException wte) {
			pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "2", null, locale)));
			pw.flush();
			logger.error("", wte);
		}

	}

	/**
	 * Resolves the process through getProcess and writes message 2 when there is none.
	 * Organization administrators get the WorkflowProcessName value, others the result of
	 * getLightWeightProcessURL. Only text that isUrl accepts as http or https is wrapped in a link
	 * labelled with message 61; anything else, such as the fallback message from
	 * getLightWeightProcessURL, is printed as it is.
	 */
	public void getProcessManagerURL(final Properties parms, final Locale locale, final OutputStream out) {
		// use locale, if it's present

		final PrintWriter pw = getPrintWriter(out, locale);

		final WfProcess proc = getProcess();
		if (proc == null) {
			// deleted process
			pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "2", null, locale)));
			pw.flush();
		}
		else {
			final WorkflowProcessName processName = new WorkflowProcessName();
			processName.setProcess(proc);

			String taskName = "";

			if (getOrganizationAdminFlag()) {
				taskName = processName.getValue();
			}
			else {
				taskName = getLightWeightProcessURL(proc, locale);
			}
			if (isUrl(taskName)) {
				pw.println("<A HREF=\"" + HTMLEncoder.encodeForHTMLContent(taskName) + "\">"
						+ WTMessage.getLocalizedMessage(engineResource.class.getName(), "61", null, locale) + "</A>");
			}
			else {
				pw.println(taskName);
			}
			pw.flush();
		}
	}

	/**
	 * Writes message 2 when no process resolves; otherwise HTML-encodes the process name value and
	 * passes it through stripHtmlFormat, which keeps only the text between its first two double
	 * quotes when there are any.
	 */
	public void getProcessManagerURLPlain(final Properties parms, final Locale locale, final OutputStream out) {
		final PrintWriter pw = getPrintWriter(out, locale);
		final WfProcess proc = getProcess();
		if (proc == null) {
			// deleted process
			pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "2", null, locale)));
			pw.flush();
		}
		else {
			final WorkflowProcessName processName = new WorkflowProcessName();
			processName.setProcess(proc);
			pw.println(stripHtmlFormat(HTMLEncoder.encodeForHTMLContent(processName.getValue())));
			pw.flush();
		}
	}

	/**
	 * The parent is reloaded only to confirm it can still be read, and a failure writes message 2
	 * instead of the row. The link itself comes from getProcessManagerURL, which resolves the
	 * process from the event source first and from the parent only after that.
	 */
	public void getParentProcessRow(final Properties parms, final Locale locale, final OutputStream out) {
		if (!isProjectLinkStyle() && this.eventSourceParentId != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			try {
				final WfProcess parent = (WfProcess) PersistenceHelper.manager.refresh(this.eventSourceParentId);
				pw.println("<tr><td align=\"right\" valign=\"top\" nowrap><font face=\"Arial, Helvetica, sans-serif\">");
				pw.println("<b>" + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), "31", null, locale))
						+ "</b></font></td>");
				pw.println("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">");
				// Flushes so the opening of the row is already in out before getProcessManagerURL
				// writes through its own writer; otherwise the pieces could land out of order.
				pw.flush();
				getProcessManagerURL(parms, locale, out);
				pw.println("</font></td></tr>");
				pw.flush();
			}
			catch (final WTException wte) {
				pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "2", null, locale)));
				pw.flush();
			}
		}
	}

	/**
	 * Writes a full-width title row only in project-link style with a known event source; the text
	 * is the engineResource message under getTitleKey.
	 */
	public void getPJLNotificationTitleRow(final Properties parms, final Locale locale, final OutputStream out) {
		final PrintWriter pw = getPrintWriter(out, locale);
		if (this.eventSourceId != null && isProjectLinkStyle()) {
			pw.println("<tr><td colspan=\"2\" bgcolor=\"#124280\"><font color=\"#FFFFFF\" face=\"Arial, Helvetica, sans-serif\">");
			pw.println("<b>" + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), getTitleKey(), null, locale))
					+ "</b></font></td></tr>");
			pw.flush();
		}
	}

	/**
	 * Reloads the work item to confirm it still exists, then writes a row labelled with message 39
	 * whose value cell getOverdueTaskURL fills; a failed reload writes message 137 instead.
	 */
	public void getOverdueTaskRow(final Properties parms, final Locale locale, final OutputStream out) {
		if (this.workItemId != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			try {
				final WorkItem deletedWI = (WorkItem) PersistenceHelper.manager.refresh(this.workItemId);
				pw.println("<tr><td align=\"right\" valign=\"top\" nowrap><font face=\"Arial, Helvetica, sans-serif\">");
				pw.println("<b>" + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), "39", null, locale))
						+ "</b></font></td>");
				pw.println("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">");
				// Flushed before the nested call for the same ordering reason as in
				// getParentProcessRow.
				pw.flush();
				getOverdueTaskURL(parms, locale, out);
				pw.println("</font></td></tr>");
				pw.flush();
			}
			catch (final WTException wte) {
				pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "137", null, locale)));
				pw.flush();
			}
		}
	}

	/**
	 * Links to the work item through redirecttoworkitem.jsp under the base href, passing the work
	 * item's id string as paramWorkitemId. The link text is the name of the activity that is the
	 * work item's source, and both URL and name are HTML-encoded.
	 */
	public void getOverdueTaskURL(final Properties parms, final Locale locale, final OutputStream out) {
		if (this.workItemId != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			try {
				final WorkItem deletedWI = (WorkItem) PersistenceHelper.manager.refresh(this.workItemId);
				final WfActivity deletedActivity = (WfActivity) deletedWI.getSource().getObject();
				deletedActivity.getContainerReference();
				String taskURL = "";
				taskURL = new URLFactory().getBaseHREF() + "netmarkets/jsp/workflow/redirecttoworkitem.jsp?" + "paramWorkitemId="
						+ deletedWI.getPersistInfo().getObjectIdentifier().getStringValue();
				pw.println("<A id=\"WfTProcessor02\" HREF=\"" + HTMLEncoder.encodeForHTMLContent(taskURL) + "\">"
						+ HTMLEncoder.encodeForHTMLContent(deletedActivity.getName()) + "</A>");
				pw.flush();
			}
			catch (final WTException wte) {
				pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "137", null)));
				pw.flush();
			}
		}
	}

	/**
	 * Prints dateOfDelegation HTML-encoded, exactly as it was set; no date formatting is applied
	 * here.
	 */
	public void getDelegationDate(final Properties parms, final Locale locale, final OutputStream out) {
		// take the submission date/stamp

		final PrintWriter pw = getPrintWriter(out, locale);
		pw.println(HTMLEncoder.encodeForHTMLContent(this.dateOfDelegation));
		pw.flush();
	}

	/**
	 * Writes a title row with message 48, then a row whose text is message 46 with a mailto link
	 * to the current calendar owner as its sole argument. A closing anchor tag is appended after
	 * the message text.
	 */
	public void getDesignatedDelegateRow(final Properties parms, final Locale locale, final OutputStream out) {
		final PrintWriter pw = getPrintWriter(out, locale);
		pw.println("<tr><td colspan=\"2\" bgcolor=\"#124280\"><font color=\"#FFFFFF\" face=\"Arial, Helvetica, sans-serif\">");
		pw.println("<b>" + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), "48", null, locale))
				+ "</b></font></td></tr>");
		pw.flush();

		// HtmlUtil builds the link from the owner's email address and uses the owner's name as the
		// link text.
		final String hypLnkVal = HtmlUtil.createLink("mailto:" + this.currentCalendarOwnerEmail, null, this.currentCalendarOwner);
		final Object[] args = { hypLnkVal };

		// <tr>
		pw.println("<tr> ");

		// <td align="right" valign="top" nowrap>
		pw.println("   <td align=\"right\" valign=\"top\" colspan=2 nowrap> ");

		// <font face="Arial, Helvetica, sans-serif">
		pw.println("      <font face=\"Arial, Helvetica, sans-serif\"> ");

		// hyperLinkURL</a>
		pw.println(WTMessage.getLocalizedMessage(engineResource.class.getName(), "46", args, locale) + "</a>");

		// </font>
		pw.println("      </font> ");

		// </td>
		pw.println("   </td> ");

		// </tr>
		pw.println(" </tr> ");
		pw.flush();
	}

	/**
	 * Prints "start - end"; with no end date, message 47 from engineResource takes the place of
	 * the end, giving "S - " followed by that message.
	 */
	public void getDelegationPeriod(final Properties parms, final Locale locale, final OutputStream out) {
		// From/To

		final PrintWriter pw = getPrintWriter(out, locale);
		if (this.endDateForDelegation != null) {
			pw.println(this.startDateForDelegation + " - " + this.endDateForDelegation);
		}
		else {
			pw.println(this.startDateForDelegation + " - "
					+ HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), "47", null, locale)));
		}
		pw.flush();
	}

	/**
	 * Prints delegatingUser HTML-encoded, as set.
	 */
	public void getDelegatedBy(final Properties parms, final Locale locale, final OutputStream out) {
		final PrintWriter pw = getPrintWriter(out, locale);
		pw.println(HTMLEncoder.encodeForHTMLContent(this.delegatingUser));
		pw.flush();
	}

	/**
	 * Reads the current layout. super.readExternal runs only when readOldVersion has not already
	 * consumed the superclass state, and the fields then follow in writeExternal's order.
	 */
	private boolean readVersion6866366136016281628L(final ObjectInput input, final long serialForm, final boolean localClassSerialForm) throws java.io.IOException,
			java.lang.ClassNotFoundException {
		if (!localClassSerialForm) {
			super.readExternal(input);
		}
		this.currentCalendarOwner = (java.lang.String) input.readObject();
		this.currentCalendarOwnerEmail = (java.lang.String) input.readObject();
		this.dateOfDelegation = (java.lang.String) input.readObject();
		this.delegate = (java.lang.String) input.readObject();
		this.delegateEmail = (java.lang.String) input.readObject();
		this.delegatingUser = (java.lang.String) input.readObject();
		this.delegatingUserEmail = (java.lang.String) input.readObject();
		this.endDateForDelegation = (java.lang.String) input.readObject();
		this.eventMessage = (java.lang.String) input.readObject();
		this.eventSourceId = (ObjectIdentifier) input.readObject();
		this.eventSourceParentId = (ObjectIdentifier) input.readObject();
		this.eventTime = (java.sql.Timestamp) input.readObject();
		this.orgAdminFlag = input.readBoolean();
		String displayString = (String) input.readObject();
		try {
			this.previousState = (WfState) EnumeratedTypeUtil.toEnumeratedType(displayString);
		}
		catch (WTInvalidParameterException e1) {
			// The value is translated - display value. Let's try to translate this to string value.
			this.previousState = WfState.toWfState(displayString);
		}
		this.projectLinkStyle = input.readBoolean();
		this.startDateForDelegation = (java.lang.String) input.readObject();
		this.titleKey = (java.lang.String) input.readObject();
		this.workItemId = (ObjectIdentifier) input.readObject();
		return true;
	}

	/**
	 * Reads an older layout without the delegation fields and orgAdminFlag, so those keep their
	 * defaults of null and false. The remaining fields come in that layout's own order, which
	 * differs from the current one.
	 */
	private boolean readVersion_7820983345846785710L(final ObjectInput input, final long serialForm, final boolean localClassSerialForm) throws java.io.IOException,
			java.lang.ClassNotFoundException {
		if (!localClassSerialForm) {
			super.readExternal(input);
		}
		this.eventMessage = (java.lang.String) input.readObject();
		this.eventSourceId = (ObjectIdentifier) input.readObject();
		this.eventSourceParentId = (ObjectIdentifier) input.readObject();
		this.eventTime = (java.sql.Timestamp) input.readObject();
		String displayString = (String) input.readObject();
		try {
			this.previousState = (WfState) EnumeratedTypeUtil.toEnumeratedType(displayString);
		}
		catch (WTInvalidParameterException e1) {
			// The value is translated - display value. Let's try to translate this to string value.
			this.previousState = WfState.toWfState(displayString);
		}
		this.projectLinkStyle = input.readBoolean();
		this.titleKey = (java.lang.String) input.readObject();
		this.workItemId = (ObjectIdentifier) input.readObject();
		return true;
	}

	/**
	 * Finds the process this event belongs to: the event source itself when it is a WfProcess,
	 * otherwise the process under the parent id. A source that no longer exists also falls through
	 * to the parent. Any other WTException, or no parent id, yields null, which callers treat as a
	 * deleted process.
	 */
	private WfProcess getProcess() {

		try {
			WfProcess proc = null;
			try {
				final WfExecutionObject evt = (WfExecutionObject) PersistenceHelper.manager.refresh(this.eventSourceId);
				if (evt instanceof WfProcess) {
					proc = (WfProcess) evt;
					return proc;
				}
			}
			catch (final ObjectNoLongerExistsException onlee) {
				// eventSource no longer exists, check for parent
			}

			if (this.eventSourceParentId != null) {
				proc = (WfProcess) PersistenceHelper.manager.refresh(this.eventSourceParentId);
				return proc;
			}
		}
		catch (final WTException wte) {
			// process cannot be read
		}
		return null;
	}

	/**
	 * Returns the text between the first two double quotes; for example, an anchor with HREF="u"
	 * gives u. A string with fewer than two quotes is returned unchanged, because the search for
	 * the closing quote returns -1.
	 */
	private String stripHtmlFormat(final String href) {
		final int start = href.indexOf('\"');
		if (start + 1 == -1) {
			return href;
		}
		else {

			final int end = href.indexOf('\"', start + 1);
			if (end == -1) {
				return href;
			}
			return href.substring(start + 1, end);
		}
	}

	/**
	 * Makes the resolved process, possibly null, the context object so that
	 * WorkProcessorService.projectLinkAttributes renders against it. The original context is then
	 * restored so later template calls see it again.
	 */
	public void projectLinkAttributes(final Properties parms, final Locale locale, final OutputStream out) {
		final Object originalContext = getContextObj();
		setContextObj(getProcess());
		final Properties props = new Properties();
		props.put("service", "wt.workflow.work.WorkProcessorService");
		props.put("method", "projectLinkAttributes");

		useProcessorService(props, locale, out);
		setContextObj(originalContext);
	}

	// DL Task Assignment
	public void getTaskOwnerRow(final Properties parms, final Locale locale, final OutputStream out) {
		String principalName = null;

		if (this.workItemId != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			try {

				final WorkItem deletedWI = (WorkItem) PersistenceHelper.manager.refresh(this.workItemId);
				final WfAssignedActivity assignedActivity = (WfAssignedActivity) deletedWI.getSource().getObject();
				final Enumeration enum1 = assignedActivity.getAssignments();

				Object obj = null;
				WTPrincipal principal = null;
				WfAssignment assignment = null;
				Role role = null;
				WTPrincipalReference principalReference = null;
				WorkItem item = null;
				String roleDisplayString = null;
				String lastRoleDisplayString = "";
				// Output is buffered, so a WTException part way through writes only message 2
				// instead of a partial table; a WTRuntimeException is logged and writes nothing.
				final StringBuffer html_text = new StringBuffer();

				/*
				 * Collect the output in one StringBuffer and print it in a single "println".
				 */
				html_text.append("<tr><td align=\"right\" valign=\"top\" nowrap><font face=\"Arial, Helvetica, sans-serif\">");
				html_text.append("<b> " + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), "40",
						null, locale)) + "</b></font></td>");

				while (enum1.hasMoreElements()) {
					obj = enum1.nextElement();

					assignment = (WfAssignment) obj;

					final Enumeration wkItems = PersistenceHelper.manager.navigate(assignment, "workItem", WorkItemLink.class, true);

					while (wkItems.hasMoreElements()) {
						item = (WorkItem) wkItems.nextElement();

						// display the pending work items only
						if (!item.isComplete()) {
							// get the role for this workItem
							role = item.getRole();
							if (role != null) {

								roleDisplayString = role.getDisplay();
								// lastRoleDisplayString starts empty, so the first role found
								// fills the value cell of the label row.
								if (lastRoleDisplayString.equalsIgnoreCase("")) {
									html_text.append("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">"
											+ HTMLEncoder.encodeForHTMLContent(roleDisplayString));
									html_text.append("</font></td></tr>");
								}
								else if (!lastRoleDisplayString.equalsIgnoreCase(roleDisplayString)) {
									html_text.append("<tr><td align=\"right\" valign=\"top\" nowrap></td>");
									html_text.append("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">"
											+ HTMLEncoder.encodeForHTMLContent(roleDisplayString));
									html_text.append("</font></td></tr>");
								}
								lastRoleDisplayString = roleDisplayString;
							}

							// get the roleOwner for this workItem
							principalReference = item.getOwnership().getOwner();

							principal = (WTPrincipal) principalReference.getObject();

							principalName = principal.getIdentity();

							html_text.append("<tr><td align=\"right\" valign=\"top\" nowrap></td>");
							html_text
									.append("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
											+ HTMLEncoder.encodeForHTMLContent(principalName));
							html_text.append("</font></td></tr>");

						}
					}
				}
				pw.println(html_text);
				pw.flush();
			}
			catch (final WTException wte) {
				pw.println(WTMessage.getLocalizedMessage(workResource.class.getName(), "2", null, locale));
				pw.flush();

			}
			catch (final WTRuntimeException wtr) {
				logger.error("", wtr);
			}
		}
	}

	/**
	 * Same row as getOverdueTaskRow, but the value cell holds the activity name as plain encoded
	 * text instead of a link.
	 */
	public void getOverdueTaskRowNoLink(final Properties parms, final Locale locale, final OutputStream out) {
		if (this.workItemId != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			try {
				final WorkItem deletedWI = (WorkItem) PersistenceHelper.manager.refresh(this.workItemId);
				final WfActivity deletedActivity = (WfActivity) deletedWI.getSource().getObject();
				pw.println("<tr><td align=\"right\" valign=\"top\" nowrap><font face=\"Arial, Helvetica, sans-serif\">");
				pw.println("<b>" + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), "39", null, locale))
						+ "</b></font></td>");
				pw.println("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">");
				pw.println(HTMLEncoder.encodeForHTMLContent(deletedActivity.getName()));
				pw.println("</font></td></tr>");
				pw.flush();
			}
			catch (final WTException wte) {
				pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "137", null, locale)));
				pw.flush();
			}
		}
	}

	/**
	 * Writes a row with label 41 and the display text of the work item's role. A work item without
	 * a role writes nothing, and a failed reload writes message 137.
	 */
	public void getOwnerRole(final Properties parms, final Locale locale, final OutputStream out) {
		if (this.workItemId != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			try {
				final WorkItem deletedWI = (WorkItem) PersistenceHelper.manager.refresh(this.workItemId);
				final Role role = deletedWI.getRole();

				if (role != null) {
					pw.println("<tr><td align=\"right\" valign=\"top\" nowrap><font face=\"Arial, Helvetica, sans-serif\">");
					pw.println("<b> "
							+ HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), "41", null,
									locale)));
					pw.println("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">" + HTMLEncoder.encodeForHTMLContent(role.getDisplay()));
					pw.println("</font></td></tr>");
					pw.flush();
				}
			}
			catch (final WTException wte) {
				pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "137", null, locale)));
				pw.flush();
			}
		}
	}

	/**
	 * Writes the parent-process row (label 31) with the process name as plain text. The process
	 * comes from getProcess, so it can be the event source itself rather than the parent. When no
	 * process resolves, message 2 fills the cell, and the row is still written.
	 */
	public void getParentProcessRowNoLink(final Properties parms, final Locale locale, final OutputStream out) {
		if (!isProjectLinkStyle() && this.eventSourceParentId != null) {
			final PrintWriter pw = getPrintWriter(out, locale);
			pw.println("<tr><td align=\"right\" valign=\"top\" nowrap><font face=\"Arial, Helvetica, sans-serif\">");
			pw.println("<b>" + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), "31", null, locale))
					+ "</b></font></td>");
			pw.println("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">");
			pw.flush();
			final WfProcess proc = getProcess();
			if (proc == null) {
				pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "2", null, locale)));
			}
			else {
				final String processName = proc.getName();
				pw.println(HTMLEncoder.encodeForHTMLContent(processName));
			}
			pw.println("</font></td></tr>");
			pw.flush();
		}
	}

	/**
	 * Returns the flag indicating if the user is a member of the organization administrator group.
	 * 
	 * @return true if this user is in the group, false otherwise
	 */
	public boolean getOrganizationAdminFlag() {
		return this.orgAdminFlag;
	}

	/**
	 * Set the flag indicating if the user is a member of the organization administrator group.
	 * 
	 */

	public void setOrganizationAdminFlag(final boolean isOrgAdmin) {
		this.orgAdminFlag = isOrgAdmin;
	}

	/**
	 * Returns a download URL for the overview of the process template, or message 62 when none is
	 * produced. The business object is read first with access checks in force, and if that throws,
	 * no overview is looked up. Otherwise access enforcement is switched off for the template
	 * lookup and restored in the finally block. The overview for the locale string, such as en_US,
	 * is preferred over the one stored under "default".
	 */
	public String getLightWeightProcessURL(final WfProcess thatProcess, final Locale locale) {

		String taskName = "";
		boolean bsiUsers = false;
		boolean gotWfTemplate = true;
		boolean enforced = true;

		// only continue if the business object, when present, can be read
		try {
			// getObject forces a read, so a business object that cannot be read surfaces here as
			// an exception.
			if (thatProcess.getBusinessObjectReference(new ReferenceFactory()) != null) {
				thatProcess.getBusinessObjectReference(new ReferenceFactory()).getObject();
			}
		}
		catch (final Exception e) {
			gotWfTemplate = false;
		}

		if (gotWfTemplate) {
			try {
				enforced = SessionServerHelper.manager.setAccessEnforced(false);
				try {

					final WfProcessTemplate thisTemplate = (WfProcessTemplate) thatProcess.getTemplate().getObject();

					final ApplicationData lastEffectiveAppData = WfDefinerHelper.service.getProcessOverview(thisTemplate, "default");
					final ApplicationData overviewAppData = WfDefinerHelper.service.getProcessOverview(thisTemplate, locale.toString());

					if ((overviewAppData != null) && (lastEffectiveAppData != null)) {
						taskName = generateDownloadURL(overviewAppData, thisTemplate);
						bsiUsers = true;
					}
					else if (overviewAppData != null) {
						taskName = generateDownloadURL(overviewAppData, thisTemplate);
						bsiUsers = true;
					}
					else if (lastEffectiveAppData != null) {
						taskName = generateDownloadURL(lastEffectiveAppData, thisTemplate);
						bsiUsers = true;
					}
				}
				finally {
					SessionServerHelper.manager.setAccessEnforced(enforced);

				}
			}
			catch (final WTException wte) {
				// A failed lookup is reported on standard error and leaves bsiUsers false, so the
				// fallback message is returned.
				System.err.println("WfTemplateProcessor.getLightWeightProcessURL exception: " + wte);
			}
		}

		if (!bsiUsers) {
			taskName = WTMessage.getLocalizedMessage(engineResource.class.getName(), "62", null, locale);

		}
		return taskName;

	}

	/**
	 ** Method to get the Deadline wfclient Label for an activity
	 ** 
	 **/
	public void getDeadLineLabel(final Properties parms, final Locale locale, final OutputStream out) {

		final PrintWriter pw = getPrintWriter(out, locale);
		try {

			pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(), "53", null, locale)));
			pw.flush();
		}
		catch (final WTRuntimeException wtr) {

			pw.println(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "2", null, locale)));
			pw.flush();
		}
	}

	/**
	 * Writes a row labelled with message 71 holding the process's primaryBusinessObject context
	 * variable. In classic style the object is linked, using the href that stripHtmlFormat pulls
	 * out of WfHtmlFormat's anchor. Otherwise only message 18 from wt.access.accessResource is
	 * shown, in the session locale rather than the locale argument. With no process or no such
	 * variable the value cell stays empty.
	 */
	public void getPBOLinkPlain(final Properties parms, final Locale locale, final OutputStream out, final boolean enableClassicStyle) {
		if (logger.isDebugEnabled()) {
			logger.debug("==>WfTemplateProcessor getPBOLinkPlain START");
		}
		final PrintWriter pw = getPrintWriter(out, locale);
		// Access enforcement is off for the whole body so the process and its business object can
		// be read regardless of the current user's rights; the finally block restores the previous
		// setting.
		final boolean prev_enforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			final StringBuffer html_text = new StringBuffer();
			html_text.append("<tr><td align=\"right\" valign=\"top\" nowrap><font face=\"Arial, Helvetica, sans-serif\">");
			html_text.append("<b>" + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(),
					"71", null, locale)) + "</b></font></td>");
			html_text.append("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">");
			// getProcess may return null, in which case no business object is shown.
			final WfProcess proc = getProcess();
			final WTObject pbo = proc == null ? null : (WTObject) proc.getContext().getValue("primaryBusinessObject");
			if (pbo != null) {
				if (enableClassicStyle) {
					final String pboHref = WfHtmlFormat.createObjectLinkNoImage(pbo, null, locale);
					html_text.append("<A HREF=\"" + stripHtmlFormat(pboHref) + "\">"
							+ HTMLEncoder.encodeForHTMLContent(pbo.getDisplayIdentity().getLocalizedMessage(locale)) + "</A>");
				}
				else {
					html_text.append(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage("wt.access.accessResource",
							"18", null, SessionHelper.getLocale())));
				}
			}
			html_text.append("</font></td></tr>");
			pw.println(html_text.toString());
			pw.flush();
		}
		catch (WTException e) {
			pw.flush();
			logger.error("exception occured in WfTemplateProcessor.getPBOLinkPlain : ", e);
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(prev_enforced);
			if (logger.isDebugEnabled()) {
				logger.debug("==>WfTemplateProcessor.getPBOLinkPlain END");
			}
		}
	}

	/**
	 * Writes a row linking to the process manager for this process; a process that cannot be
	 * found writes message "2".
	 */
	public void getProcessManagerLink(final Properties parms, final Locale locale, final OutputStream out) {
		if (logger.isDebugEnabled()) {
			logger.debug("==>WfTemplateProcessor.getProcessManagerLink START");
		}
		final PrintWriter pw = getPrintWriter(out, locale);
		try {
			final StringBuffer html_text = new StringBuffer();
			html_text.append("<tr><td align=\"right\" valign=\"top\" nowrap><font face=\"Arial, Helvetica, sans-serif\">");
			html_text.append("<b>" + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(engineResource.class.getName(),
					"72", null, locale)) + "</b></font></td>");
			html_text.append("<td align=\"left\" valign=\"top\"><font face=\"Arial, Helvetica, sans-serif\">");
			final WfProcess proc = getProcess();
			if (proc == null) {
				html_text.append(HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage(workResource.class.getName(), "2", null, locale)));
			}
			else {
				// NetmarketsHref builds the link that opens the process manager for this process;
				// the link is inserted as returned, while the name is HTML-encoded.
				final NetmarketsHref netmarketsHref = new NetmarketsHref(NetmarketsType.workflow, NetmarketsCommand.openProcessManager, proc);
				final String link = netmarketsHref.getHrefNew();
				final String processName = proc.getName();
				html_text.append("<A HREF=\"" + link + "\">" + HTMLEncoder.encodeForHTMLContent(processName) + "</A>");
			}
			html_text.append("</font></td></tr>");

			pw.println(html_text.toString());
			pw.flush();
		}
		catch (WTException e) {
			pw.flush();
			logger.error("exception occured in WfTemplateProcessor.getProcessManagerLink : ", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("==>WfTemplateProcessor.getProcessManagerLink END");
		}
	}

	/**
	 * Builds the codebase, then /servlet/ProcessOverviewDownloadServlet?appData= followed by the
	 * application data id, then &processTmpl= followed by the template id. Any exception is
	 * printed, and the string built up to that point is returned, which is empty if the failure
	 * came before the first assignment.
	 */
	private String generateDownloadURL(final ApplicationData aObject, final WfProcessTemplate pTmpObject) {
		String baseCodeBase;
		String downloadServletURL = "";

		try {

			final WTProperties properties = WTProperties.getServerProperties();
			baseCodeBase = properties.getProperty("wt.server.codebase");

			downloadServletURL = baseCodeBase + "/servlet/ProcessOverviewDownloadServlet?";

			downloadServletURL = downloadServletURL + "appData=" + aObject.getPersistInfo().getObjectIdentifier().toString();

			downloadServletURL = downloadServletURL + "&processTmpl=" + pTmpObject.getPersistInfo().getObjectIdentifier().toString();

		}
		catch (final Exception wte) {
			wte.printStackTrace();
		}

		return downloadServletURL;
	}

	/**
	 * Checks whether a String is an http or https URL.
	 * 
	 */
	private static boolean isUrl(final String s) {
		try {
			final URL u = new URL(s);
			final String protocol = u.getProtocol();
			if (protocol.equals("http")) {
				return true;
			}
			else if (protocol.equals("https")) {
				return true;
			}
			return false;
		}
		catch (final MalformedURLException e) {
			return false;
		}
	}

	public static final long EXTERNALIZATION_VERSION_UID_62602 = 3934554735450692816L;
	private static final String NOTIFICATION_TYPE = "notificationType";
	private static final String ABORT_NOTIFICATION = "abortNotification";
	private static final String APPROACHING_DEADLINE_NOTIFICATION = "approachDeadlineNotification";
	private static final String COMPLETE_NOTIFICATION = "completionNotification";
	private static final String EXCEPTION_NOTIFICATION = "exceptionNotification";
	private static final String OVERDUE_NOTIFICATION = "overdueNotification";
	private static final String DEFAULT_NOTIFICATION = "defaultNotification";
}
