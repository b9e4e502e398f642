package com.ptc.windchill.classproxy;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerRef;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTException;

/**
 * Entry points of the project management client's helpers that the server side calls.
 */
public class ProjectManagementClassProxy {

    /**
     * Creates the plan of the project (in the project's container) under the given name.
     */
    public static ProjectPlan createPlan(String name, WTContainerRef containerRef, ObjectReference projectRef) throws WTException {
        ProjectPlan plan = ProjExecHelper.service.createProjectPlan((Project2) projectRef.getObject());
        // Renaming costs a second save, so it is done only when a name is given and differs from
        // the plan's own.
        if (name != null && !name.equals(plan.getName())) {
            plan.setName(name);
            // Keep the returned object, which replaces the unsaved one.
            plan = (ProjectPlan) PersistenceHelper.manager.save(plan);
        }
        return plan;
    }
}
