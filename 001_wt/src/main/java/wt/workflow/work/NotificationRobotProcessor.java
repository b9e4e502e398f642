package wt.workflow.work;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.facade.netmarkets.NetmarketsCommand;
import wt.facade.netmarkets.NetmarketsHref;
import wt.facade.netmarkets.NetmarketsType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.StringOutputStream;
import wt.htmlutil.TemplateName;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.session.SessionServerHelper;
import wt.templateutil.processor.HTTPState;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;
import wt.util.utilResource;
import wt.workflow.WorkflowNotificationTemplateProcessor;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfProcess;
import wt.workflow.worklist.WorkflowProcessName;

/**
 * Generates notification content for a workflow activity using HTML templates.
 */
public class NotificationRobotProcessor extends WorkflowNotificationTemplateProcessor {
    /**
     * Java serialization version; the externalized layout is versioned separately by the
     * EXTERNALIZATION_VERSION_UID constants below.
     */
    static final long serialVersionUID = 1;
    /**
     * Stream version for the layout that ends with the external-recipient flag and stores the body
     * with writeUTF.
     */
    public static final long EXTERNALIZATION_VERSION_UID_PRE_X24M030 = -20070208L;
    /**
     * Version that writeExternal always writes. readVersion reads its fields directly, and any
     * other value goes to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -240200208L;
    /**
     * Stream version for the layout that ends after the message template name, with no
     * external-recipient flag.
     */
    public static final long EXTERNALIZATION_VERSION_UID_X05 = -20060510L;
    /**
     * Stream version for the oldest layout, which has only the activity reference string and the
     * body.
     */
    public static final long OLD_FORMAT_VERSION_UID = -5902781739769734455L;

    private static final String CLASSNAME = NotificationRobotProcessor.class.getName();

    private String body;
    /**
     * Default template name. It is appended to "workNotification/" when handleRequest builds the
     * HTML template.
     */
    private String msg_template = "NotificationRobot";
    /**
     * When true, the link writers print display identifiers or plain names instead of links.
     */
    private boolean isExternalRecipient = false;

    protected static String CODEBASE;

    private static final String INSTRUCTIONS = "instructions";
    private static final String PRIMARY_BUS_OBJ = "primaryBusinessObject";

    // HTML Attributes
    protected static final String TABLE_ATTRIBUTES = " BORDER=0 WIDTH=\"90%\" ALIGN=CENTER CELLPADDING=3 ";
    protected static final String TABLE_HEAD_ATTRIBUTES = " bgcolor=\"#000000\" ALIGN=LEFT VALIGN=TOP ";
    protected static final String TABLE_HEAD_FONT = " FACE=Arial COLOR=white ";
    protected static final String TABLE_DATA_ATTRIBUTES = " BGCOLOR=\"#E3E3CF\" ALIGN=LEFT VALIGN=TOP ";
    protected static final String TABLE_DATA_FONT = "<font face=\"arial,helvetica\" size=\"3\">";

    // Blank Space
    protected static final String BLANK_SPACE = "&nbsp;";
    private static final String RESOURCE = "wt.workflow.work.workResource";
    private static final ResourceBundle rb ;
    private static final ResourceBundle dateFormatRB ;
    private static String[] dateFormats;

    static {
        try {
            // Falls back to an empty codebase if the property is unset.
            CODEBASE = WTProperties.getLocalProperties().getProperty("wt.server.codebase", "");
            // The bundles are bound to the locale of the context that loads the class, not to each
            // recipient's locale.
            rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
            dateFormatRB = ResourceBundle.getBundle("wt.query.dateHelperResource", WTContext.getContext().getLocale());
            dateFormats = dateFormatRB.getStringArray("day");
        }
        catch (Throwable t) {
            // Any failure here leaves the class unusable, because later uses fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(t);
        }
    }

    // De-serialize according to the stream's externalization version
    public void readExternal(java.io.ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
        // Every stream starts with a version long, which selects the field layout that follows.
        long newVersionUID = input.readLong();
        readVersion(this, input, newVersionUID, false, false);
    }

    /**
     * Returns true for every format that is accepted. An unknown version never returns, because
     * readOldVersion throws InvalidClassException.
     */
    protected boolean readVersion(NotificationRobotProcessor _this, java.io.ObjectInput input, long serialVer, boolean superInvoked, boolean readSV)
    throws IOException, java.lang.ClassNotFoundException {
        boolean needPostProcessarrayNull = false;
        if (serialVer != EXTERNALIZATION_VERSION_UID) {
            needPostProcessarrayNull = readOldVersion(input, serialVer, superInvoked, readSV);
        } else {
            // Must read in exactly the order writeExternal writes: reference string, body object,
            // template name, flag.
            actRefStr = input.readUTF();
            Object object = input.readObject();
            // The body is written with writeObject, so a null body arrives as null and is stored
            // as an empty string.
            if (object != null) {
                body = object.toString();
            } else {
                body = "";
            }
            msg_template = input.readUTF();
            isExternalRecipient = input.readBoolean();
            needPostProcessarrayNull = true;
        }
        return needPostProcessarrayNull;
    }


    /**
     * Reads the legacy layouts. Any field a layout lacks keeps its field initializer, so the
     * template stays "NotificationRobot" and the flag stays false.
     */
    private boolean readOldVersion(java.io.ObjectInput input, long serialVer, boolean superInvoked, boolean readSV)
    throws IOException, java.lang.ClassNotFoundException {
        boolean pnrptOld = false;
        // The oldest layout holds only the reference string and the body.
        if (serialVer == OLD_FORMAT_VERSION_UID) {
            pnrptOld = true;
            ReferenceFactory refFactory = new ReferenceFactory();
            actRefStr = input.readUTF();
            body = input.readUTF();
        } else if (serialVer == EXTERNALIZATION_VERSION_UID_X05) {
            pnrptOld = true;
            ReferenceFactory refFactory = new ReferenceFactory();
            actRefStr = input.readUTF();
            body = input.readUTF();
            msg_template = input.readUTF();
        } else if (serialVer == EXTERNALIZATION_VERSION_UID_PRE_X24M030) {
            pnrptOld = true;
            ReferenceFactory refFactory = new ReferenceFactory();
            actRefStr = input.readUTF();
            body = input.readUTF();
            msg_template = input.readUTF();
            isExternalRecipient = input.readBoolean();
            return pnrptOld;
        } else {
            // Any version not listed above is rejected.
            throw new InvalidClassException(CLASSNAME,
                                            "Local class not compatible: stream classdesc externalizationVersionUID = " + serialVer
                                            + " local class externalizationVersionUID = " + EXTERNALIZATION_VERSION_UID_X05);
        }
        return pnrptOld;
    }

    /**
     * The field order here is the contract with readVersion, and changing it requires a new
     * version constant plus a reader branch. Only the reference string is stored, not the
     * activity, which getActivity resolves again after reading.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // writeUTF throws NullPointerException if no activity has been set, since actRefStr is
        // then null.
        output.writeUTF(actRefStr);
        output.writeObject(body);
        output.writeUTF(msg_template);
        output.writeBoolean(isExternalRecipient);
    }

    public NotificationRobotProcessor() {
    }

    public NotificationRobotProcessor(Object contextObj) {
        // contextObj must be a WfActivity, or a ClassCastException is thrown.
        setActivity((WfActivity) contextObj);
    }

    public NotificationRobotProcessor(Object contextObj, String body) {
        setContextObj(contextObj);
        setActivity((WfActivity) contextObj);
        setBody(body);
    }

    public NotificationRobotProcessor(Object contextObj, String body, String tmpl) {
        setContextObj(contextObj);
        setActivity((WfActivity) contextObj);
        setBody(body);
        setMsgTemplate(tmpl);
    }

    public NotificationRobotProcessor(Object contextObj, String body, String tmpl, boolean isExternalRecipient) {
        setContextObj(contextObj);
        setActivity((WfActivity) contextObj);
        setBody(body);
        setMsgTemplate(tmpl);
        setExternalRecipient(isExternalRecipient);
    }

    /**
     * Returns null. The template is built in handleRequest from msg_template instead.
     */
    public HTMLTemplate getTemplate(Vector languages) throws WTException {
        return null;
    }

    /**
     * @return the work item object
     */
    public Object getContextObj() {
        // After deserialization only actRefStr is present, so the activity and its process are
        // resolved from it on first access.
        if ((super.getContextObj() == null) && (actRefStr != null)) {
            try {
                ReferenceFactory refFactory = new ReferenceFactory();
                activity = (WfActivity) refFactory.getReference(actRefStr).getObject();
                process = activity.getParentProcess();
            } catch (WTException e) {
                // Lookup failures are rethrown unchecked so this getter keeps its signature.
                throw new WTRuntimeException(e);
            }
            setContextObj(activity);
        }
        return getActivity();
    }

    /**
     * Returns the wfActivity object reference.
     * @return wfActivity
     */
    public WfActivity getActivity() {
        // If the activity reference string is not null, build the object reference for this.
        if ((activity == null) && (actRefStr != null)) {
            try {
                ReferenceFactory refFactory = new ReferenceFactory();
                activity = (WfActivity) refFactory.getReference(actRefStr).getObject();
                process = activity.getParentProcess();
            } catch (WTException e) {
                throw new WTRuntimeException(e);
            }
            setContextObj(activity);
        } else {
            if (super.getContextObj() != null) {
                if (super.getContextObj() instanceof WfActivity) {
                    this.setActivity((WfActivity) super.getContextObj());
                }
            }
        }
        return activity;
    }

    /**
     * Keeps the reference string, the activity, its parent process and the context object in step.
     * A null activity fails on getParentProcess.
     */
    public void setActivity(WfActivity activity) {
        try {
            ReferenceFactory refFactory = new ReferenceFactory();
            // The reference string is what survives externalization.
            actRefStr = refFactory.getReferenceString(activity);
            this.activity = activity;
            process = activity.getParentProcess();
            setContextObj(activity);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }

    }

    /**
     * Renders msg_template for the activity named by the "oid" request parameter, with the
     * template localized to the browser's Accept-Language preferences.
     */
    public void handleRequest(HTTPRequest req, HTTPResponse res) throws WTException {
        logger.debug("*-> NotificationRobotProcessor.handleRequest - IN");

        HTMLTemplate templ = null;

        //Get the request values as properties
        java.util.Properties wtProps = req.splitQueryString();

        String objectid = wtProps.getProperty("oid");
        wtProps.getProperty("action");
        //there must be an objectID, so if not construct an error
        if (objectid == null) {
            // A missing oid is answered with HTTP 400 and an exception carrying resource key "12".
            res.setStatus(400);
            logger.info(rb.getString("12"));
            throw new WTException(RESOURCE, "12", null);
        }

        //construct the accept-language preferences
        //ie {fr_CA} or {en_US}
        Vector acceptLanguages = null;

        try {
            String aLangStr = req.getProperty("cgi.http_accept_language");
            acceptLanguages = LanguagePreference.getAcceptLanguagePreferences(aLangStr);

            //set the activity
            ReferenceFactory rf = new ReferenceFactory();
            WfActivity x = (WfActivity) rf.getReference(objectid).getObject();
            setActivity(x);
        } catch (Exception e) {
            logger.error( rb.getString("34") );
            WTException wte = new WTException(RESOURCE, "34", null);
            throw wte;
        }

        try {
            String templateName = msg_template;
            //create HTMLTemplate
            templ = new HTMLTemplate(TemplateName.getWindchill("workNotification/" + templateName));
            templ.init(acceptLanguages);
            templ.process(res.getOutputStream(), this);
        } catch (IOException e) {
            throw new WTException(e);
        }

        logger.debug("    handleRequest - OUT");
    }

    /**
     * processName returns the process name.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     *@throws WTException on any failure.
     */
    public void processName(Properties args, Locale locale, java.io.OutputStream out) throws WTException {

        //get the output stream
        PrintWriter printWriter = getPrintWriter(out, locale);

        //get the process
        WfProcess process = getProcess();

        //write out the process name
        printWriter.println(process.getNameForNotification());


        //flush the writer
        printWriter.flush();
    }


    /**
     * activityName returns the workitem name.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     *@throws WTException on any failure.
     */
    public void activityName(Properties args, Locale locale, java.io.OutputStream out) throws WTException {

        //get the output stream
        PrintWriter printWriter = getPrintWriter(out, locale);

        //get the workitem name
        WfActivity activity = getActivity();

        //write out the workitem name
        printWriter.println(activity.getName());


        //flush the writer
        printWriter.flush();
    }

    /**
     * activityDescription returns the workitem description.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     *@throws WTException on any failure.
     */
    public void activityDescription(Properties args, Locale locale, java.io.OutputStream out) throws WTException {

        //get the output stream
        PrintWriter printWriter = getPrintWriter(out, locale);

        //get the workitem description
        WfActivity activity = getActivity();

        //write out the workitem description
        printWriter.println(hideBlanks(activity.getDescription()));


        //flush the writer
        printWriter.flush();
    }

    /**
     * activityDescriptionPlain returns the workitem description.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     *@throws WTException on any failure.
     */
    public void activityDescriptionPlain(Properties args, Locale locale, java.io.OutputStream out) throws WTException {

        //get the output stream
        PrintWriter pw = getPrintWriter(out, locale);

        //get the workitem description
        WfActivity activity = getActivity();
        // The plain variant writes one space for a null description, where the HTML variant writes
        // &nbsp;.
        String description = activity.getDescription();
        if ( description != null ) {
            pw.println(description);
        }
        else {
            pw.println( " " );
        }

        pw.flush();
    }


    /**
     * processDescription returns the process description.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     *@throws WTException on any failure.
     */
    public void processDescription(Properties args, Locale locale, java.io.OutputStream out) throws WTException {

        //get the output stream
        PrintWriter printWriter = getPrintWriter(out, locale);

        //get the process
        WfProcess process = getProcess();

        //write out the process description
        printWriter.println(hideBlanks(process.getDescription()));


        //flush the writer
        printWriter.flush();
    }

    /**
     * processDescriptionPlain returns the process description.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     *@throws WTException on any failure.
     */
    public void processDescriptionPlain(Properties args, Locale locale, java.io.OutputStream out) throws WTException {

        //get the output stream
        PrintWriter pw = getPrintWriter(out, locale);

        //get the process
        WfProcess process = getProcess();
        String description = process.getDescription();
        if( description != null )
            pw.println(description);
        else
            pw.println( " " );

        pw.flush();
    }


    /**
     * messageText returns the comment for the workitem.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     *@throws WTException on any failure.
     */
    public void messageText(Properties args, Locale locale, java.io.OutputStream out) throws WTException {

        //get the output stream
        java.io.PrintWriter printWriter = getPrintWriter(out, locale);

        //get the instruction
        String instructions = body;

        // The HTML variant translates the stored instruction text, while messageTextPlain writes
        // the body unchanged.
        instructions = WorkflowHtmlUtil.getTranslatedInstruction(instructions);

        //write out the instruction
        printWriter.println(instructions);

        //flush the writer
        printWriter.flush();
    }

    /**
     * messageTextPlain returns the comment for the workitem.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     *@throws WTException on any failure.
     */
    public void messageTextPlain(Properties args, Locale locale, java.io.OutputStream out) throws WTException {

        //get the output stream
        java.io.PrintWriter printWriter = getPrintWriter(out, locale);

        //get the instruction
        String instructions = body;

        //write out the instruction
        printWriter.println(instructions);

        //flush the writer
        printWriter.flush();
    }

    /**
     * primaryBusinessObjectLink writes the primary bus obj for the process/workitem.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     */
    public void primaryBusinessObjectLink(Properties args, Locale locale, java.io.OutputStream out) {
        // Writes the process's primaryBusinessObject as a link for internal recipients, or as its
        // display identifier for external ones. Nothing is written when the variable is null.
        if (logger.isDebugEnabled())
            logger.debug("==>NotificationRobotProcessor.primaryBusinessObjectLink START");
        //get the output stream
        PrintWriter printWriter = getPrintWriter(out, locale);
        boolean origEnfStatus = false;
        //to resolve the assocaited object we need to have enforcement off
        try {
            // Access enforcement is turned off so the object can be resolved whatever the
            // recipient's rights are. The finally block restores the previous setting.
            origEnfStatus = SessionServerHelper.manager.setAccessEnforced(false);
            //external recipients get the display identifier, others a link
            WTObject obj = (WTObject) getProcess().getContext().getValue(PRIMARY_BUS_OBJ);
            if (obj != null) {
                // A StringOutputStream marks a subject-line render, which gets only the object's
                // name and no markup.
                if (out instanceof StringOutputStream) {
                    if (logger.isDebugEnabled())
                        logger.debug("NotificationRobotProcessor.primaryBusinessObjectLink is called from subject hence returning pbo name");
                    getPrimaryBusinessObjectName(args, locale, out);
                } else {
                    boolean toExternalUser = false;
                    if (isExternalRecipient) {
                        toExternalUser = true;
                    }
                    if (!toExternalUser) {
                        String s = WfHtmlFormat.createObjectLinkNoImage(obj, null, locale);
                        //put the string in printwriter
                        printWriter.println(s);
                    } else
                        printWriter.println(obj.getDisplayIdentifier());
                    printWriter.flush();
                }
            }
        } catch (WTException ex) {
            // On failure a localized placeholder (key "21") is written in place of the object.
            printWriter.println(rb.getString("21"));
            //flush the writer
            printWriter.flush();
            logger.error("The following exception occurred fetching the target object: ", ex);
        } finally {
            //restore the enforcement to original condition
            SessionServerHelper.manager.setAccessEnforced(origEnfStatus);
            if (logger.isDebugEnabled())
                logger.debug("==>NotificationRobotProcessor.primaryBusinessObjectLink END");
        }
    }

    /**
     * primaryBusinessObjectLinkPlain writes the primary bus obj for the process/workitem.
     *@param args properties for the notification.
     *@param locale for the recipient.
     *@param out stream for the generated text/html.
     */
    public void primaryBusinessObjectLinkPlain(Properties args, Locale locale, java.io.OutputStream out) {
        // Plain-text counterpart: the link target is written without anchor markup.
        if (logger.isDebugEnabled())
            logger.debug("==>NotificationRobotProcessor.primaryBusinessObjectLinkPlain START");
        //get the output stream
        PrintWriter pw = getPrintWriter(out, locale);
        // Unlike the HTML variant, enforcement is switched off before the try block, so the
        // finally block always restores a value that was actually returned.
        boolean origEnfStatus = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            //external recipients get the display identifier, others the link target
            WTObject obj = (WTObject) getProcess().getContext().getValue(PRIMARY_BUS_OBJ);
            if (obj != null) {
                if (out instanceof StringOutputStream) {
                    if (logger.isDebugEnabled())
                      logger.debug("NotificationRobotProcessor.primaryBusinessObjectLinkPlain is called from subject hence returning pbo name");
                    getPrimaryBusinessObjectName(args, locale, out);
                } else {
                    boolean toExternalUser = false;
                    if (isExternalRecipient) {
                       toExternalUser = true;
                    }
                    if (!toExternalUser) {
                       String s = WfHtmlFormat.createObjectLinkNoImage(obj, null, locale);
                       // Reduces the generated anchor to the text of a quoted attribute; see
                       // stripHtmlFormat.
                       pw.println(stripHtmlFormat(s));
                    } else
                      pw.println(obj.getDisplayIdentifier());
                    pw.flush();
               }
            }
        } catch (WTException ex) {
            pw.println(rb.getString("21"));
            //flush the writer
            pw.flush();
            logger.error("The following exception occurred fetching the target object: ", ex);
        } finally {
            //restore the enforcement to original condition
            SessionServerHelper.manager.setAccessEnforced(origEnfStatus);
            if (logger.isDebugEnabled())
                logger.debug("==>NotificationRobotProcessor.primaryBusinessObjectLinkPlain END");
        }
    }

    //----------- setX methods ---------------------
    public void setBody(String body) {
        this.body = body;
    }

    public void setMsgTemplate(String msg_template) {
        this.msg_template = msg_template;
    }

    public void setExternalRecipient(boolean isExternalRecipient) {
        this.isExternalRecipient = isExternalRecipient;
    }

    public void getProcessManagerURL(Properties args, Locale locale, java.io.OutputStream out) throws WTException {
        PrintWriter printWriter = getPrintWriter(out, locale);

        WfProcess process = getProcess();
        String href = null;
        //create an href
        NetmarketsHref ahref = new NetmarketsHref(NetmarketsType.workflow, NetmarketsCommand.openProcessManager, process);
        href = ahref.getHrefNew();

        //create a link
        String name = process.getName();

        String linkTo = null;
        linkTo = HtmlUtil.createLink(href, linkTo, name);

        printWriter.println(linkTo);
        printWriter.flush();
    }

    /**
     * External recipients get only the process name, while others get the bare process manager
     * URL.
     */
    public void getProcessManagerURLPlain(Properties args, Locale locale, java.io.OutputStream out) throws WTException {

        PrintWriter pw = getPrintWriter(out, locale);
        if( isExternalRecipient ) {
            WorkflowProcessName wpn = new WorkflowProcessName();
            wpn.setActivity(getActivity());
            pw.println( wpn.getProcess().getName() );
        }
        else{
            WfProcess process = getProcess();
            //create an href
            NetmarketsHref ahref = new NetmarketsHref(NetmarketsType.workflow, NetmarketsCommand.openProcessManager, process);
            String str = ahref.getHrefNew();
            pw.println( str );
        }

        //write object to client
        pw.flush();
    }

    public void getProcessOverviewURL(Properties args, Locale locale, java.io.OutputStream out) {
        PrintWriter printWriter = getPrintWriter(out, locale);

        if (isExternalRecipient) {
            printWriter.println(ResourceBundle.getBundle(wt.workflow.engine.engineResource.class.getName(), locale).getString("62"));
        } else {
            //prints out the process overview link for internal users
            printWriter.println(getProcessOverViewUrl(getProcess(), locale, false));
        }

        //write object to client
        printWriter.flush();
    }

    /**
     * Always passes true, so the output is the bare overview URL with no anchor, for external
     * recipients too.
     */
    public void getProcessOverviewURLPlain(Properties args, Locale locale, java.io.OutputStream out) {
        PrintWriter printWriter = getPrintWriter(out, locale);
        printWriter.println(getProcessOverViewUrl(getProcess(), locale, true));

        //write object to client
        printWriter.flush();
    }

    /**
     * Delegates to WorkProcessorService.projectLinkAttributes, with the process as context object,
     * and then puts the previous context object back. Subject renders write nothing.
     */
    public void projectLinkAttributes(Properties properties, Locale locale,
                                      OutputStream outputStream) {
        if (logger.isDebugEnabled())
            logger.debug("==>NotificationRobotProcessor.projectLinkAttributes START");
        if (outputStream instanceof StringOutputStream) {
           if (logger.isDebugEnabled())
             logger.debug("NotificationRobotProcessor.projectLinkAttributes is not supported for subject");
        } else {
        Object obj = getContextObj();
        setContextObj(getProcess());
        Properties workPrintProps = new Properties();
        workPrintProps.put("service", "wt.workflow.work.WorkProcessorService");
        workPrintProps.put("method", "projectLinkAttributes");

        if (isExternalRecipient) {
           // Tells the service to render for an external recipient.
           workPrintProps.put("external", "true");
        }
        useProcessorService(workPrintProps, locale, outputStream);
        setContextObj(obj);
      }
      if (logger.isDebugEnabled())
          logger.debug("==>NotificationRobotProcessor.projectLinkAttributes END");
    }
    //----------------------------------------------------------------private methods

    private String stripHtmlFormat(String origString) {
        if (logger.isDebugEnabled())
            logger.debug("*-> NotificationRobotProcessor.stripHtmlFormat: " + origString);
        String rtnString = null;

        // Returns the contents of the first pair of double quotes, or the contents of the second
        // pair if there is one. For `<a href="U">x</a>` it returns U. For `<a href="U" title="T">`
        // it returns T. A string with fewer than two quotes is returned unchanged.
        int index = origString.indexOf((int) '\"');
        if (index == -1)
            return origString;

        int nextIndex = origString.indexOf((int) '\"', index+1);
        if (nextIndex == -1)
            return origString;
        else
            rtnString = origString.substring(index+1, nextIndex);

        index = origString.indexOf((int) '\"', nextIndex+1);
        if (index != -1) {
            nextIndex = origString.indexOf((int) '\"', index+1);
            if (nextIndex != -1)
                rtnString = origString.substring(index+1, nextIndex);
        }

        if (logger.isDebugEnabled())
            logger.debug("   stripHtmlFormat - OUT: " + rtnString);
        return rtnString;
    }

    /**
     * Makes a description safe to show in HTML. Null or empty becomes &nbsp;, and each newline is
     * kept with <BR> added after it. For example, "a\nb" becomes "a\n<BR>b".
     */
    protected String hideBlanks(String desc) {
        String formattedDesc = null;

        if (desc == null) {
            formattedDesc = BLANK_SPACE;
        }

        else if (desc.equals("")) {
            formattedDesc = BLANK_SPACE;
        }

        else if (desc.indexOf('\n') == -1) {
            formattedDesc = desc;
        }

        else {
            StringBuffer bodyBuf = new StringBuffer();
            int oldpos = 0;
            int pos = 0;
            // The loop ends once no further newline is found; the remaining tail is appended after
            // the loop.
            while (pos != -1) {
                pos = desc.indexOf('\n', oldpos);
                if (pos != -1) {
                    bodyBuf.append(desc.substring(oldpos, pos+1) + "<BR>");
                    oldpos = pos+1;
                }
            }
            bodyBuf.append(desc.substring(oldpos));
            formattedDesc = bodyBuf.toString();
        }
        return formattedDesc;
    }

    /**
     * Calls the "method" named in props on a fresh instance of the "service" class, passing
     * (props, locale, out). The class needs a public no-argument constructor.
     */
    protected void useProcessorService(Properties props, Locale locale, OutputStream out) {
        // call service based upon properties
        try {
            String serviceName = props.getProperty("service");
            String method = props.getProperty("method");
            Class classClass = Class.forName(serviceName);
            Class[] argsClass = {java.util.Properties.class, java.util.Locale.class, java.io.OutputStream.class};
            Object[] argsObject = {props, locale, out};
            Object object = classClass.newInstance();
            if (object instanceof WorkProcessorService) {
                // A WorkProcessorService gets a copy of this processor's state, while a
                // notification template processor shares the same state object.
                HTTPState context = new HTTPState();
                context.setContextAction(getState().getContextAction());
                context.setContextClassName(getState().getContextClassName());
                context.setContextObj(getState().getContextObj());
                ((WorkProcessorService) object).setState(context);
            } else if (object instanceof BasicNotificationTemplateProcessor) {
                ((BasicNotificationTemplateProcessor) object).setState(getState());
            }

            java.lang.reflect.Method meth = classClass.getMethod(method, argsClass);

            meth.invoke(object, argsObject);
        }
        catch (java.lang.ClassNotFoundException e) {
            logger.debug("", e);
        }
        catch (java.lang.InstantiationException e) {
            logger.debug("", e);
        }
        catch (java.lang.IllegalAccessException e) {
            logger.debug("", e);
        }
        catch (java.lang.reflect.InvocationTargetException e) {
            logger.debug("", e);
        }
        catch (java.lang.NoSuchMethodException e) {
            logger.debug("", e);
        }
        catch (wt.util.WTPropertyVetoException e) {
            logger.debug("", e);
        }
    }


    public String getTitleKey() {
    	return "125";
    }

    public String getResourceClassName() {
    	return workResource.class.getName();
    }

    /**
     *
     * Creates the URL (or the link, unless includeTags is set) to the Process Overview
     * of the given process.
     *
     */
    public String getProcessOverViewUrl(WfProcess process, java.util.Locale locale, boolean includeTags) {
        // Returns the URL of the template's process overview when includeTags is true, or an
        // anchor around it when false. If access or lookup fails, it returns engine message "62".
        ResourceBundle engineRb = ResourceBundle.getBundle(wt.workflow.engine.engineResource.class.getName(), locale);
        try {
            boolean hasPermission = true;
            String processOverviewURLForDefaultLocale = "";
            // Fetching the business object serves as a permission probe. Any exception, such as no
            // read access, skips the overview and falls through to message "62".
            try {
                if (process.getBusinessObjectReference(new ReferenceFactory()) != null)
                    process.getBusinessObjectReference(new ReferenceFactory()).getObject();
            } catch (Exception ex) {
                hasPermission = false;
            }
            if (hasPermission) {
                // The template and its overview content are read with enforcement off, and the
                // previous setting is restored in the finally block.
                boolean b = SessionServerHelper.manager.setAccessEnforced(false);

                try {
                    WfProcessTemplate pt = (WfProcessTemplate) process.getTemplate().getObject();
                    ApplicationData processOverviewdefault = WfDefinerHelper.service.getProcessOverview(pt, "default");
                    ApplicationData processOverview = WfDefinerHelper.service.getProcessOverview(pt, locale.toString());

                    String message = engineRb.getString("61"); //process overview message

                    // The overview for the recipient's locale wins over the "default" one, and the
                    // default is used only when the locale has none. When neither exists, the URL
                    // stays empty.
                    if (processOverview !=null && processOverviewdefault!=null) {
                        processOverviewURLForDefaultLocale = processOverview.getViewContentURL(pt).toExternalForm();
                    } else if (processOverview != null) {
                        processOverviewURLForDefaultLocale = processOverview.getViewContentURL(pt).toExternalForm();
                    } else if (processOverviewdefault != null) {
                        processOverviewURLForDefaultLocale = processOverviewdefault.getViewContentURL(pt).toExternalForm();
                    }
                    if (includeTags) {
                        return processOverviewURLForDefaultLocale;
                    }
                    String text = null;
                    text = HtmlUtil.createLink(processOverviewURLForDefaultLocale, text, message);
                    return text;
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(b);
                }
            }
        } catch (WTException e2) {
            // WTExceptions are printed to stderr, and the method then falls back to message "62".
            System.err.println("WfTemplateProcessor.getLightWeightProcessURL exception: " + e2);
        }

        return engineRb.getString("62");
    }

    /**
     * Writes the deadline of the parent process of the activity.
     * 
     * @param args properties for the notification.
     * @param locale for the recipient.
     * @param out stream for the generated text/html.
     * @throws WTException on any failure.
     */
    public void getDeadline(Properties args, Locale locale, OutputStream out) throws WTException {
        
        // Date pattern comes from utilResource key "3" in the recipient's locale.
        String fmtStr = ResourceBundle.getBundle(utilResource.class.getName(), locale).getString("3");
        if ( activity == null ){
            activity = getActivity();
        }
        WTObject object = null;
        Timestamp date = null;
        try {
            // The process is refreshed by its identifier so that the current stored deadline is
            // read, not a cached one.
            object = activity.getParentProcess();
            ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(object);
            date = ((WfExecutionObject)PersistenceHelper.manager.refresh(oi)).getDeadline();
        } catch (ObjectNoLongerExistsException e) {
            if (VERBOSE) {
                e.printStackTrace(System.err);
            }
        } catch (WTException e) {
            if (VERBOSE) {
                e.printStackTrace(System.err);
            }
        }
        // Nothing is written when the process has no deadline or could not be read.
        if ( date != null ) {
            processValues(locale, out, WTStandardDateFormat.format(date, fmtStr));
        }
    }


}
