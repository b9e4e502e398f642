/*
 * Renders single project values into a notification body, one value per method, for the delegate
 * returned by the inherited getContextObj. Every value method takes a properties, locale and
 * output stream triple and never reads the properties. Each one checks the runtime type of the
 * context object. When it finds a value, it prints that value as one line through the inherited
 * getPrintWriter and flushes at once. Execution values come from
 * ExecObjectEventNotificationDelegate and project values from ProjectEventNotificationDelegate,
 * and getState and getPercentComplete accept either. The class adds no fields, so externalization
 * only puts a version marker ahead of the parent's data and dispatches on it when reading.
 */
package wt.projmgmt.monitor;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import wt.events.eventNotificationDelegates.ExecObjectEventNotificationDelegate;
import wt.events.eventNotificationDelegates.ProjectEventNotificationDelegate;
import wt.fc.EvolvableHelper;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectPhase;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.resource.Currency;
import wt.util.WTException;
import wt.util.WTMessage;

public class ProjectNotificationProcessor extends wt.notify.templateProcessor.BasicNotificationTemplateProcessor
        implements java.io.Externalizable {
    private static final String RESOURCE = "wt.projmgmt.monitor.monitorResource";

    /**
     * Fully qualified name of this class, reported as the class in InvalidClassException messages
     * when a stream marker cannot be interpreted.
     */
    private static final String CLASSNAME = wt.projmgmt.monitor.ProjectNotificationProcessor.class
            .getName();

    /**
     * Java serialization UID only; the stream layout is decided by the externalization markers
     * below, not by this value.
     */
    static final long serialVersionUID = 1;

    /**
     * Written first by writeExternal; readVersion compares the first long read against it to
     * choose the current-layout reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4499440132877204671L;

    /**
     * A stream whose marker equals this value carries nothing more for this class, so
     * readOldVersion reads no further data after it.
     */
    protected static final long OLD_FORMAT_VERSION_UID =
            8359537255688478677L;

    /**
     * Prints only for an execution delegate with a non-null deadline, using Timestamp.toString.
     * The line is therefore in JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff, not the
     * resource-driven pattern of getEstimatedFinish and getStartDate. Any other context writes
     * nothing.
     */
    public void getDeadline(Properties properties, Locale locale, OutputStream outputStream)
            throws WTException {
        Timestamp deadline = null;
        Object contextObj = getContextObj();

        if (contextObj instanceof ExecObjectEventNotificationDelegate) {
            deadline = ((ExecObjectEventNotificationDelegate) contextObj).getDeadline();
        }

        if (deadline != null) {
            PrintWriter out = getPrintWriter(outputStream, locale);
            out.println(deadline);
            out.flush();
        }
    }

    /**
     * Execution delegates are tested before project delegates, so an object of both types reports
     * its execution state. The state is printed as its display text for the given locale. A null
     * state or an unrecognized context writes nothing.
     */
    public void getState(Properties properties, Locale locale, OutputStream outputStream)
            throws WTException {
        ProjectState state = null;
        Object contextObj = getContextObj();

        if (contextObj instanceof ExecObjectEventNotificationDelegate) {
            state = ((ExecObjectEventNotificationDelegate) contextObj).getExecutionState();
        } else if (contextObj instanceof ProjectEventNotificationDelegate) {
            state = ((ProjectEventNotificationDelegate) contextObj).getProjectState();
        }

        if (state != null) {
            PrintWriter out = getPrintWriter(outputStream, locale);
            out.println(state.getDisplay(locale));
            out.flush();
        }
    }

    /**
     * Reads health status from execution delegates only. Project contexts write nothing here;
     * getHealthStatus covers them.
     */
    public void getStatus(Properties properties, Locale locale, OutputStream outputStream)
            throws WTException {
        ProjectHealthStatus status = null;
        Object contextObj = getContextObj();

        if (contextObj instanceof ExecObjectEventNotificationDelegate) {
            status = ((ExecObjectEventNotificationDelegate) contextObj).getHealthStatus();
        }

        if (status != null) {
            PrintWriter out = getPrintWriter(outputStream, locale);
            out.println(status.getDisplay(locale));
            out.flush();
        }
    }

    /**
     * Always writes a line because percentage starts at zero. A delegate reporting 75 gives "75%",
     * while any other context object, including null, gives "0%".
     */
    public void getPercentComplete(Properties properties, Locale locale, OutputStream outputStream)
            throws WTException {
        int percentage = 0;
        Object contextObj = getContextObj();

        if (contextObj instanceof ExecObjectEventNotificationDelegate) {
            percentage = ((ExecObjectEventNotificationDelegate) contextObj).getPercentComplete();
        } else if (contextObj instanceof ProjectEventNotificationDelegate) {
            percentage = ((ProjectEventNotificationDelegate) contextObj).getPercentComplete();
        }

        PrintWriter out = getPrintWriter(outputStream, locale);
        out.println(percentage + "%");
        out.flush();
    }

    public void getEstimatedFinish(Properties properties, Locale locale, OutputStream outputStream)
            throws WTException {
        Timestamp estimatedFinish = null;
        Object contextObj = getContextObj();

        if (contextObj instanceof ExecObjectEventNotificationDelegate) {
            estimatedFinish = ((ExecObjectEventNotificationDelegate) contextObj).getEstimatedFinish();
        }

        // The pattern is the localized text of monitor resource entry 103, the same entry
        // getStartDate uses, so both dates share one layout per locale.
        if (estimatedFinish != null) {
            // Copies the timestamp's milliseconds into a plain Date so SimpleDateFormat formats it
            // as an ordinary instant.
            Date date = new Date();
            date.setTime(estimatedFinish.getTime());
            String formatStr = WTMessage
                    .getLocalizedMessage("wt.projmgmt.monitor.monitorResource", "103", null, locale);
            // A new formatter per call means no SimpleDateFormat state is shared between calls.
            // Since only the pattern is passed, month and day names follow the JVM default locale,
            // not the locale argument.
            SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
            PrintWriter out = getPrintWriter(outputStream, locale);
            out.println(formatter.format(date));
            out.flush();
        }
    }

    /**
     * Prints the owner's unique display identifier for an execution context with a non-null owner
     * reference. Project contexts and a missing owner write nothing.
     */
    public void getOwner(Properties properties, Locale locale, OutputStream outputStream)
            throws WTException {
        String owner = "";
        Object contextObj = getContextObj();

        if (contextObj instanceof ExecObjectEventNotificationDelegate) {
            WTPrincipalReference ownerRef =
                    ((ExecObjectEventNotificationDelegate) contextObj).getOwnerRef();
            if (ownerRef != null) {
                PrintWriter out = getPrintWriter(outputStream, locale);
                out.println(ownerRef.getUniqueDisplayIdentifier());
                out.flush();
            }
        }
    }

    // Additional methods to get at delegate information
    public void getBudget(Properties properties, Locale locale, OutputStream outputStream) {
        // The budget comes only from project delegates and is written with Currency.toString, so
        // its text is whatever Currency produces, with no locale formatting here.
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            Currency budget = ((ProjectEventNotificationDelegate) contextObj).getBudget();
            if (budget != null) {
                PrintWriter out = getPrintWriter(outputStream, locale);
                out.println(budget.toString());
                out.flush();
            }
        }
    }

    /**
     * Writes the business unit text unchanged. The line is skipped when the delegate returns null
     * or the context is not a project.
     */
    public void getBusinessUnit(Properties properties, Locale locale, OutputStream outputStream) {
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            String businessUnit = ((ProjectEventNotificationDelegate) contextObj).getBusinessUnit();
            if (businessUnit != null) {
                PrintWriter out = getPrintWriter(outputStream, locale);
                out.println(businessUnit);
                out.flush();
            }
        }
    }

    /**
     * Prints the category's display text for the locale, or nothing when the category is null or
     * the context is not a project.
     */
    public void getCategory(Properties properties, Locale locale, OutputStream outputStream) {
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            ProjectCategory category = ((ProjectEventNotificationDelegate) contextObj).getCategory();
            if (category != null) {
                PrintWriter out = getPrintWriter(outputStream, locale);
                out.println(category.getDisplay(locale));
                out.flush();
            }
        }
    }

    /**
     * The default is an empty string rather than null, so a non-project context still writes an
     * empty line. Only a project delegate returning null suppresses output.
     */
    public void getHealthDescription(Properties properties, Locale locale,
            OutputStream outputStream) {
        String healthDescription = "";
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            healthDescription = ((ProjectEventNotificationDelegate) contextObj).getHealthDescription();
        }

        if (healthDescription != null) {
            PrintWriter out = getPrintWriter(outputStream, locale);
            out.println(healthDescription);
            out.flush();
        }
    }

    /**
     * Project counterpart of getStatus. Prints the project's health status display text for the
     * locale, or nothing when it is null or the context is not a project.
     */
    public void getHealthStatus(Properties properties, Locale locale, OutputStream outputStream) {
        String status = "";
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            ProjectHealthStatus healthStatus =
                    ((ProjectEventNotificationDelegate) contextObj).getHealthStatus();

            if (healthStatus != null) {
                PrintWriter out = getPrintWriter(outputStream, locale);
                out.println(healthStatus.getDisplay(locale));
                out.flush();
            }
        }
    }

    /**
     * Prints the phase's localized display text, with the same null and non-project skipping as
     * getCategory.
     */
    public void getPhase(Properties properties, Locale locale, OutputStream outputStream) {
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            ProjectPhase phase = ((ProjectEventNotificationDelegate) contextObj).getPhase();

            if (phase != null) {
                PrintWriter out = getPrintWriter(outputStream, locale);
                out.println(phase.getDisplay(locale));
                out.flush();
            }
        }
    }

    /**
     * Always writes a line. Non-project contexts print 0, which cannot be told apart from a
     * project whose priority really is 0.
     */
    public void getPriority(Properties properties, Locale locale, OutputStream outputStream) {
        long priority = 0;
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            priority = ((ProjectEventNotificationDelegate) contextObj).getPriority();
        }

        PrintWriter out = getPrintWriter(outputStream, locale);
        out.println(priority);
        out.flush();
    }

    /**
     * Always writes a line. The empty default gives a blank line for non-project contexts, and a
     * project's number is printed as returned.
     */
    public void getProjectNumber(Properties properties, Locale locale, OutputStream outputStream) {
        String projectNumber = "";
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            projectNumber = ((ProjectEventNotificationDelegate) contextObj).getProjectNumber();
        }

        PrintWriter out = getPrintWriter(outputStream, locale);
        out.println(projectNumber);
        out.flush();
    }

    /**
     * Follows the same rule as getHealthDescription: a blank line for non-project contexts, and
     * nothing when the project's risk description is null.
     */
    public void getRiskDescription(Properties properties, Locale locale, OutputStream outputStream) {
        String riskDescription = "";
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            riskDescription = ((ProjectEventNotificationDelegate) contextObj).getRiskDescription();
        }

        if (riskDescription != null) {
            PrintWriter out = getPrintWriter(outputStream, locale);
            out.println(riskDescription);
            out.flush();
        }
    }

    /**
     * Prints the risk level's display text for the locale. Nothing is written when the level is
     * null or the context is not a project.
     */
    public void getRiskValue(Properties properties, Locale locale, OutputStream outputStream) {
        String riskValue = "";
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            ProjectRiskValue riskLevel = ((ProjectEventNotificationDelegate) contextObj).getRiskValue();

            if (riskLevel != null) {
                PrintWriter out = getPrintWriter(outputStream, locale);
                out.println(riskLevel.getDisplay(locale));
                out.flush();
            }
        }
    }

    /**
     * Same empty-default rule: non-project contexts write a blank line, and a null site from a
     * project writes nothing.
     */
    public void getSite(Properties properties, Locale locale, OutputStream outputStream) {
        String site = "";
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            site = ((ProjectEventNotificationDelegate) contextObj).getSite();
        }

        if (site != null) {
            PrintWriter out = getPrintWriter(outputStream, locale);
            out.println(site);
            out.flush();
        }
    }

    /**
     * Uses the same millisecond copy and resource-driven pattern as getEstimatedFinish, but reads
     * the date from a project delegate instead of an execution delegate.
     */
    public void getStartDate(Properties properties, Locale locale, OutputStream outputStream) {
        Timestamp startDate = null;
        Object contextObj = getContextObj();

        if (contextObj instanceof ProjectEventNotificationDelegate) {
            startDate = ((ProjectEventNotificationDelegate) contextObj).getStartDate();
        }

        if (startDate != null) {
            Date date = new Date();
            date.setTime(startDate.getTime());
            String formatStr = WTMessage
                    .getLocalizedMessage("wt.projmgmt.monitor.monitorResource", "103", null, locale);
            SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
            PrintWriter out = getPrintWriter(outputStream, locale);
            out.println(formatter.format(date));
            out.flush();
        }
    }

    /**
     * The marker must precede the parent's data, because readExternal reads the first long as this
     * class's marker before anything else.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Starts the dispatch as the outermost object, not a sub-object and without pass-through, so
     * an unknown marker may still be handed to the parent's reader.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long diskVersion = input.readLong();
        readVersion(this, input, diskVersion, false, false);
    }

    /**
     * A marker equal to EXTERNALIZATION_VERSION_UID means the current layout, and the parent's
     * data follows directly. Any other marker goes to readOldVersion. When the source is a
     * PDSObjectInput, EvolvableHelper is also notified, because the object came from a non-current
     * layout.
     */
    protected boolean readVersion(ProjectNotificationProcessor thisObj, ObjectInput input, long thisVersion, boolean passThrough, boolean thisIsSubObj) throws IOException, ClassNotFoundException {
        boolean successful = true;
        boolean localSuccessful = true;
        if (thisVersion == EXTERNALIZATION_VERSION_UID) {
            localSuccessful = this.readVersion4499440132877204671L(input, thisVersion, thisIsSubObj);
            successful = successful && localSuccessful;

        } else {
            localSuccessful = this.readOldVersion(input, thisVersion, passThrough, thisIsSubObj);
            successful = successful && localSuccessful;
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return successful;
    }


    /**
     * For OLD_FORMAT_VERSION_UID the marker was all this class wrote, so nothing more is read. For
     * any other unknown marker, a sub-object fails with InvalidClassException. The outer object
     * instead treats the marker as the parent's own and lets the parent's readVersion read its
     * data.
     */
    private boolean readOldVersion(ObjectInput input, long thisVersion, boolean passThrough, boolean thisIsSubObj) throws IOException, ClassNotFoundException {
        boolean successful = true;
        boolean localSuccessful = true;
        if (thisVersion == OLD_FORMAT_VERSION_UID) {
            // nothing is read for the old format
        } else {
            if (thisIsSubObj) {
                throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + thisVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
            } else {
                localSuccessful = super.readVersion(this, input, thisVersion, false, false);
                successful = successful && localSuccessful;
                // When the parent took a marker other than its own current one, the next long is
                // read as this class's marker and dispatched again as a sub-object. That call
                // accepts only the current or old marker, and throws for anything else. On the
                // current marker it skips the parent read, which has already happened.
                if (successful && !passThrough && thisVersion != wt.notify.templateProcessor.BasicNotificationTemplateProcessor.EXTERNALIZATION_VERSION_UID) {
                    readVersion(this, input, input.readLong(), false, true);
                }
            }
        } //version not understood by this class
        return successful;
    }

    /**
     * The current layout holds only the parent's data. It is read only for the outer object,
     * because in the sub-object path the parent has already consumed its part.
     */
    private boolean readVersion4499440132877204671L(ObjectInput input, long thisVersion, boolean thisIsSubObj) throws IOException, ClassNotFoundException {
        boolean successful = true;
        if (!thisIsSubObj) {
            super.readExternal(input);
        }
        return successful;

    }

}
