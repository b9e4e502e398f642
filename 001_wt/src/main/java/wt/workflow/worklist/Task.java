/*
 * Renders the HTML shown in a worklist's task column for one work item, along with the column's
 * localized header. getValue starts from the escaped activity name and then chooses plain text, a
 * red suspended marker or a link. That choice depends on the activity state, whether the session
 * principal owns the item, and the container type. The codebase and the required-item image path
 * are read once in the static block and joined into the image URL placed before required items.
 */
package wt.workflow.worklist;

import org.apache.log4j.Logger;

import wt.facade.netmarkets.NetmarketsHref;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.GatewayURL;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.projmgmt.admin.Project2;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfState;

public class Task extends WorkListField {
    private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
    private static String REQUIRED_GIF;
    private static String CODEBASE;
    private static boolean VERBOSE;
    private static final Logger logger;

    static {
        Task.REQUIRED_GIF = "wt/clients/images/required.gif";
        Task.VERBOSE = false;
        logger = LogR.getLogger(Task.class.getName());
        try {
            // Any failure reading local properties stops class loading through
            // ExceptionInInitializerError.
            final WTProperties wtproperties = WTProperties.getLocalProperties();
            Task.VERBOSE = wtproperties.getProperty("wt.workflow.verbose", false);
            Task.CODEBASE = wtproperties.getProperty("wt.server.codebase", "");
        } catch (Throwable throwable) {
            throw new ExceptionInInitializerError(throwable);
        }
    }

    @Override
    public String getValue() {
        try {
            final WfActivity wfActivity = this.getActivity();
            final WTPrincipal owner = OwnershipHelper.getOwner(this.getWorkItem());
            final WTPrincipal userPrincipal = SessionHelper.manager.getPrincipal();
            String s = "&nbsp;";
            if (wfActivity instanceof WfActivity) {
                s = escapeHtml(wfActivity.getName());
            }
            // A suspended activity shows its name in red with localized message 80 appended, and
            // it is never linked, whoever owns it.
            if (wfActivity.getState().equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED)) {
                final WTMessage wtMessage = new WTMessage("wt.workflow.worklist.worklistResource", "80", null);
                s = "<font color=red>" + s + "&nbsp" + wtMessage.getLocalizedMessage(this.getLocale()) + "</font>";
                return s;
            }
            // Only the owning user, or a member of the owning group, gets a link; anyone else sees
            // the plain escaped name.
            if (owner instanceof WTUser) {
                if (!owner.equals(userPrincipal)) {
                    return s;
                }
            } else if (!((WTGroup) owner).isMember(userPrincipal)) {
                return s;
            }
            final String idAttribute = "id=" + HtmlUtil.createTrailId("PDML", "TasksList", "TextLink", this.getWorkItem());
            // Items in a Project2 container link through a fully qualified Netmarkets href built
            // from the work item's object identifier, and they never get the required-item image.
            if (((WTContained) this.getActivity()).getContainerReference().getContainer() instanceof Project2) {
                final ReferenceFactory referenceFactory = new ReferenceFactory();
                final NetmarketsHref wtObjectHref = new NetmarketsHref(referenceFactory.getReference(this.getWorkItem().getPersistInfo().getObjectIdentifier().getStringValue()));
                wtObjectHref.setFullyQualified(true);
                s = HtmlUtil.createLink(wtObjectHref.getHref(), idAttribute, s);
                return s;
            }
            String trailName = "";
            if (this.getWorkItem().isRequired()) {
                final String string = Task.CODEBASE + "/" + Task.REQUIRED_GIF;
                trailName = trailName.concat("<IMG SRC=\"").concat(string).concat("\" border=\"0\">&nbsp");
            }
            trailName += HtmlUtil.createLink(GatewayURL.getAuthenticatedGateway(null).getURL(this.getWorkItem().getTaskURLPathInfo()).toExternalForm(), idAttribute, s);
            return trailName;
        } 
        catch (WTException wte) {
            // Any WTException in the steps above is logged and yields localized message 79 in
            // place of the column HTML.
            Task.logger.error("Exception occurred getting the Task for: " + this.getWorkItem(), wte);
            final WTMessage wtMessage2 = new WTMessage("wt.workflow.worklist.worklistResource", "79", null);
            return wtMessage2.getLocalizedMessage(this.getLocale());
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities so an activity name cannot add
     * markup; for example, Tom's <A&B> becomes Tom&#39;s &lt;A&amp;B&gt;. A null argument is
     * returned as null.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getColumnName() {
        // The header text is localized message 40 for this field's locale.
        final WTMessage wtMessage = new WTMessage("wt.workflow.worklist.worklistResource", "40", null);
        return wtMessage.getLocalizedMessage(this.getLocale());
    }
}
