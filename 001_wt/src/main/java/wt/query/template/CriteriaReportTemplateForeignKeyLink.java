/*
 * Persistent link from saved ReportCriteria to their ReportTemplate. The annotation makes criteria
 * role A and reportTemplate role B with cardinality one, stored in the ReportCriteria table, with
 * this class holding role A.
 */
package wt.query.template;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.Externalizable;

import wt.util.WTException;

/**
 * The link held in the ReportCriteria table (its report template reference) between saved
 * criteria and their report template.
 */
@GenAsBinaryLink(
        superClass = wt.fc.ForeignKeyLink.class,
        roleA = @GeneratedRole(name = "criteria", type = ReportCriteria.class),
        roleB = @GeneratedRole(name = "reportTemplate", cardinality = Cardinality.ONE, type = ReportTemplate.class),
        tableProperties = @TableProperties(tableName = "ReportCriteria"),
        myRoleIsRoleA = true)
public class CriteriaReportTemplateForeignKeyLink extends _CriteriaReportTemplateForeignKeyLink implements Externalizable {

    static final long serialVersionUID = 1;

    /**
     * The link is created empty and then given its criteria and template by initialize; any
     * WTException from initialize is passed on to the caller.
     */
    public static CriteriaReportTemplateForeignKeyLink newCriteriaReportTemplateForeignKeyLink(ReportCriteria criteria,
            ReportTemplate reportTemplate) throws WTException {
        CriteriaReportTemplateForeignKeyLink instance = new CriteriaReportTemplateForeignKeyLink();
        instance.initialize(criteria, reportTemplate);
        return instance;
    }
}
