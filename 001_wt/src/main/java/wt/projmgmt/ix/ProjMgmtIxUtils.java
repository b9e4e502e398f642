package wt.projmgmt.ix;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.pdmlink.ProductIXUtils;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectPlan;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.TimeToElapse;

/**
 * Static helpers of the project management import/export handlers: the project helpers of
 * ProductIXUtils plus the owner, risk, member, base project data and copy summary parts.
 * <p>
 * NOTE: don't instantiate this class; the methods are static.
 */
public class ProjMgmtIxUtils extends ProductIXUtils {

    private static final String RESOURCE = "wt.ixb.handlers.netmarkets.NMIxResources";

    /** MethodContext key of the copy summary: local id of the original -> its copy. */
    public static final String COPY_SUMMARY_KEY = "wt.projmgmt.ix.copySummary";

    private static final boolean IMPORT_DYN_ATTRS;

    static {
        try {
            // Read once, when the class loads; the default is true when the property is unset.
            IMPORT_DYN_ATTRS = WTProperties.getLocalProperties().getProperty("wt.projmgmt.ix.importDynAttrs", true);
        } catch (Throwable t) {
            // If the properties cannot be read, the class fails to load, and every later use of it
            // fails too.
            throw new ExceptionInInitializerError(t);
        }
    }

    /** Fails unless the element's tag is one of the given tags. */
    public static void checkTags(IxbElement e, String[] tags) throws WTException {
        // An empty tags array always fails. The message then names "" as the expected tag.
        for (int i = 0; i < tags.length; i++) {
            if (hasTag(e, tags[i]))
                return;
        }
        // The message gives the first expected tag and the actual tag, which is null when e is
        // null.
        throw new WTException(RESOURCE, "1", new Object[] { tags.length > 0 ? tags[0] : "", e == null ? null : e.getTag() });
    }

    /** Writes <ownerInfo><owner>name</owner></ownerInfo> when the object has an owner. */
    public static void exportOwner(ExecutionObject eo, IxbElement e, Exporter exporter) throws WTException {
        WTPrincipal owner = OwnershipHelper.getOwner(eo);
        // When there is no owner, nothing is written, and setOwner then falls back to the
        // importing user.
        if (owner != null)
            e.addElement(ProjMgmtConstants.OWNER_INFO).addValue(ProjMgmtConstants.OWNER, owner.getName());
    }

    /**
     * Gives the object the owner named in <ownerInfo>, when that principal exists here; else (no
     * owner written, as in a template) the user who imports it.
     */
    public static ExecutionObject setOwner(ExecutionObject eo, IxbElement e, Importer importer) throws WTException {
        IxbElement info = e.getElement(ProjMgmtConstants.OWNER_INFO);
        String name = info == null ? null : info.getValue(ProjMgmtConstants.OWNER);
        WTPrincipal owner = null;
        // A blank name counts as absent. The name is trimmed before the lookup.
        if (name != null && name.trim().length() > 0)
            owner = ProjectIXUtils.getPrincipalByName(importer.getTargetContainerRef(), name.trim());
        // A name with no principal in the target container also falls back to the session
        // principal.
        if (owner == null)
            owner = SessionHelper.manager.getPrincipal();
        eo.setOwnership(Ownership.newOwnership(owner));
        return eo;
    }

    public static void exportRiskValue(ExecutionObject eo, IxbElement e, Exporter exporter) throws WTException {
        if (eo.getRiskValue() != null)
            e.addElement("riskValue").addAttribute("value", eo.getRiskValue().toString());
    }

    public static void exportRiskDescription(ExecutionObject eo, IxbElement e, Exporter exporter) throws WTException {
        if (eo.getRiskDescription() != null)
            e.addValue("riskDescription", eo.getRiskDescription());
    }

    /** The e-mail written in the <userInfo> of a resource reference for the user, or null. */
    public static String getMemberEmail(IxbElement refElem, String userName) throws WTException {
        IxbElement info = refElem == null ? null : refElem.getElement(ProjMgmtConstants.USER_INFO);
        // With a null userName, any userInfo is accepted. Otherwise the written name must equal it
        // exactly, case included.
        if (info == null || (userName != null && !userName.equals(info.getValue("name"))))
            return null;
        String email = info.getValue(ProjMgmtConstants.USER_EMAIL);
        // A blank e-mail is returned as null; anything else is returned trimmed.
        return email == null || email.trim().length() == 0 ? null : email.trim();
    }

    /** The user of the given name in the import's target container, or null. */
    public static WTUser getMemberUser(IxbElement refElem, String userName, Importer importer) throws WTException {
        if (userName == null)
            return null;
        WTContainerRef containerRef = importer.getTargetContainerRef();
        WTPrincipal principal = ProjectIXUtils.getPrincipalByName(containerRef, userName);
        // A principal that is not a user, such as a group, gives null.
        return principal instanceof WTUser ? (WTUser) principal : null;
    }

    /** Reads <BaseProjectData> (category, business unit, site) into the project. */
    public static Project2 importBaseProjectInfo(Project2 project, IxbElement e, Importer importer) throws WTException {
        // The tag is checked before anything is set. Absent parts leave the project's current
        // values in place.
        checkTag(e, ProjMgmtConstants.BASE_PROJECT_DATA);
        try {
            IxbElement category = e.getElement(ProjMgmtConstants.CATEGORY);
            if (category != null)
                project.setCategory(getProjectCategory(category));
            String unit = e.getValue(ProjMgmtConstants.BUSINESS_UNIT);
            if (unit != null)
                project.setBusinessUnit(unit.trim());
            String site = e.getValue("site");
            if (site != null)
                project.setBusinessLocation(site.trim());
        } catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
        }
        return project;
    }

    /** Whether the dynamic attributes of imported objects are imported (not in a preview). */
    public static boolean importDynAttrs(Importer importer) {
        // Both conditions must hold: the property allows it and the import is not a light preview.
        return IMPORT_DYN_ATTRS && !importer.isLightPreview();
    }

    /** Sets the duration of the object when one is given. */
    public static ExecutionObject setDuration(ExecutionObject eo, TimeToElapse duration) throws WTException {
        // A null duration returns the same object untouched, without calling the service.
        return duration == null ? eo : ProjExecHelper.service.setDuration(eo, duration);
    }

    /**
     * Records, for the summary of a project copy, which object the original of the given local id
     * became.
     */
    public static void contributeToCopySummaryEvent(IxbElement localIdEl, Persistable copy) {
        MethodContext context = MethodContext.getContext();
        // The map lives in the MethodContext: it is created on first use and shared by later calls
        // in the same context.
        Map summary = (Map) context.get(COPY_SUMMARY_KEY);
        if (summary == null) {
            summary = new HashMap();
            context.put(COPY_SUMMARY_KEY, summary);
        }
        // A null element gives a null key. A local id seen twice keeps only the later copy.
        summary.put(localIdEl == null ? null : localIdEl.getValue(), copy);
    }

    /** The plans of the project. */
    public static QueryResult getPlans(Project2 project) throws WTException {
        QuerySpec qs = new QuerySpec(ProjectPlan.class);
        qs.appendWhere(new SearchCondition(ProjectPlan.class, "projectReference.key", "=",
                PersistenceHelper.getObjectIdentifier(project)), new int[] { 0 });
        return PersistenceHelper.manager.find(qs);
    }

    /** The time written as "yyyy-mm-dd hh:mm:ss[.f...]", or null when there is none or it cannot be read. */
    public static Timestamp stringToTimeStamp(String s, Importer importer) throws WTException {
        // Surrounding whitespace is removed before parsing.
        return stringToTimeStamp(s == null ? null : s.trim());
    }
}
