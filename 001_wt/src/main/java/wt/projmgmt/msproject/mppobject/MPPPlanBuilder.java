package wt.projmgmt.msproject.mppobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import wt.projmgmt.msproject.Constants;
import wt.projmgmt.msproject.ContentHandler;
import wt.projmgmt.msproject.TaskScope;
import wt.util.WTRuntimeException;

/**
 * <code>MPPObjectBuilder</code> implementation for constructing
 * <code>MPPPlan</code>s.
 */
public class MPPPlanBuilder extends MPPObjectBuilder
{
    /** Initial size for in-scope task map */
    private static final int MAP_INIT_CAPACITY = 10;
    /** Resource bundle for localizable exception messages */
    private static final String RESOURCE = "wt.projmgmt.msproject.msprojectResource";

    /** Construct plan builder with specified file handler */
    public MPPPlanBuilder(ContentHandler handler)
    {
        super(handler);
    }

    /**
     * Implement <code>MPPObjectBuilder</code> method; return new plan.
     */
    protected MPPObject createObject()
    {
        return new MPPPlan();
    }

    /** Get underlying plan */
    public final MPPPlan getPlan()
    {
        return (MPPPlan)getObject();
    }

    /**
     * No elements are treated as unsupported by the plan builder.
     */
    protected boolean isUnsupported(String uri, String localName, String qName)
    {
        return false;
    }

    /**
     * Only localName is compared, so any namespace or prefix matches. Each listed element closes
     * one top-level section of the project document, and any other element is not a scope end.
     */
    protected boolean isScopeEnd(String uri, String localName, String qName)
    {
        return ("OutlineCodes".equals(localName) ||
                "WBSMasks".equals(localName) ||
                "ExtendedAttributes".equals(localName) ||
                "Calendars".equals(localName) ||
                "Tasks".equals(localName) ||
                "Resources".equals(localName) ||
                "Assignments".equals(localName) ||
                "Project".equals(localName));
    }

    /** Set tasks on plan */
    public final void setTasks(Map tasks)
    {
        // Copy values from Task 0, if present, onto plan.
        Long key = new Long(0);
        // The key must be a Long; Long.equals never matches an Integer or a String, so a map keyed
        // by another type would find no Task 0.
        MPPTask t0 = (MPPTask)tasks.get(key);
        processTask0(t0);

        // Remove Task 0 from tasks map.
        if (Constants.BUILDER_VERBOSE)
        {
            System.out.println("Remove Task 0 from plan: " + this);
        }
        // Task 0's values are copied first, then it is removed so it never becomes a plan task. If
        // it reached addToStack with outline level 0 and ID 0, it would raise error 16.
        tasks.remove(key);

        // Assign tasks to plan.
        setPlan(tasks.values());
        // Parents must be set before scope filtering, because getInScopeParent walks the getParent
        // chain built here.
        setParent(tasks.values(), getPlan());
        Map inScopeTasks = getInScopeTasks(tasks, getImportInfo().getTaskScope());

        // Set only the in-scope tasks on plan.
        getPlan().setTasks(inScopeTasks);
    }

    /** Set resources on plan */
    public final void setResources(Map resources)
    {
        setPlan(resources.values());

        // Note: There are no in-scope considerations for resources.
        getPlan().setResources(resources);
    }

    /** Set assignments on plan */
    public final void setAssignments(Map assignments)
    {
        // Every assignment gets the plan reference, including ones skipped later for unknown or
        // malformed UIDs.
        setPlan(assignments.values());

        Map planTasks = getPlan().getTasks();
        Map planResources = getPlan().getResources();
        // setTasks and setResources must both run before setAssignments.
        if (planTasks == null || planResources == null)
        {
            throw new NullPointerException();
        }

        // Note: There are no in-scope considerations for resource assignments.
        assignResources(getPlan(), assignments, planTasks, planResources);
    }

    /** Give objects reference to plan */
    private final void setPlan(Collection objects)
    {
        MPPPlan plan = getPlan();
        for (Iterator i = objects.iterator(); i.hasNext();)
        {
            ((MPPObject)i.next()).setPlan(plan);
        }
    }

    /** Process Task 0 from plan. */
    private final void processTask0(MPPTask t0)
    {
        // If there is no task 0, do nothing.
        if (t0 == null)
        {
            return;
        }

        // Copy all values from t0 to plan.
        if (Constants.BUILDER_VERBOSE)
        {
            System.out.println("Copy values from Task 0 to plan: " + this);
        }
        MPPPlan plan = getPlan();
        // Task 0's keys and values must be Strings, or the casts throw ClassCastException.
        for (Iterator iter = t0.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry next = (Map.Entry)iter.next();
            String key = (String)next.getKey();
            String value = (String)next.getValue();
            if (Constants.BUILDER_VERBOSE)
            {
                System.out.println("  Add key=>value pair: " + key + "=>" + value +
                        " [Task0]");
            }
            plan.put(key, value);
        }
    }

    /** Set parent plan or task for all tasks */
    private static final void setParent(Collection tasks, MPPPlan plan)
    {
        // Sort tasks in order of appearance in plan.
        List sortedTasks = new ArrayList(tasks);
        // The stack walk in addToStack depends on tasks arriving in outline order. MPPTask must be
        // Comparable, or the sort throws ClassCastException.
        Collections.sort(sortedTasks);
        Iterator sortedIter = sortedTasks.iterator();

        // Push plan as root on task stack.
        Stack parentStack = new Stack();
        // The plan is never popped, so the stack stays non-empty and every climb in case 3 stops
        // at the plan at the latest.
        parentStack.push(plan);

        // Add all tasks to stack in order.
        if (Constants.BUILDER_VERBOSE)
        {
            System.out.println("Building parent/child relationships...");
        }
        while (sortedIter.hasNext())
        {
            MPPTask task = (MPPTask)sortedIter.next();
            addToStack(task, parentStack);
        }
        if (Constants.BUILDER_VERBOSE)
        {
            System.out.println("...done building parent/child relationships");
        }
    }

    /** Add task to task hierarchy and push onto stack */
    private static final void addToStack(MPPTask task, Stack stack)
    {
        // If stack is empty, we are missing root so throw exception.
        if (stack.isEmpty())
        {
            throw new WTRuntimeException(RESOURCE, "15", null);
        }

        // A task with outline level zero is skipped; if its ID is 0 it is
        // an error.
        int currentLevel = task.getOutlineLevel();
        // A level-zero task with a non-zero ID gets no parent and is never pushed. isInScope also
        // treats it as out of scope.
        if (currentLevel == 0)
        {
            if (task.getID() == 0)
            {
                throw new WTRuntimeException(RESOURCE, "16", new Object[] {task.getName()});
            }
            return;
        }

        // Get task currently on top of the stack.
        MPPExecutionObject currentParent = (MPPExecutionObject)stack.peek();
        // Whatever its level, a task on top of the plan becomes a child of the plan; a first task
        // at level 2 is still a direct child.
        if (currentParent instanceof MPPPlan)
        {
            // If parent is plan, the task is a direct child of the plan.
            task.setParent(currentParent);
            stack.push(task);
        }
        else if (currentParent instanceof MPPTask)
        {
            // If parent is task, get outline level for the task.
            MPPTask parentTask = (MPPTask)currentParent;
            int previousLevel = parentTask.getOutlineLevel();

            // Example with levels A=1, B=2, C=3, D=2: A goes under the plan, B under A and C under
            // B. For D, C (level 3) is popped and B (level 2) matches, so D's parent is A. A jump
            // from level 1 to level 3 makes the level-3 task a direct child of the level-1 task.
            if (previousLevel < currentLevel)
            {
                // Case 1 -- levels previousLevel,currentLevel:
                // For case where previous level is shallower than current,
                // task is a child. Set current task's parent to
                // currentParent and push it onto stack.
                task.setParent(parentTask);
                stack.push(task);
            }
            else if (previousLevel == currentLevel)
            {
                // Case 2 -- levels previousLevel,currentLevel:
                // For case where previous level is equal to current, task is a
                // sibling. Pop current parent off of stack, set current
                // task's parent to popped task's parent and push it on
                // to stack.
                task.setParent(parentTask.getParent());
                // Popping before pushing keeps one stack entry per open outline level. The
                // sibling's parent may be the plan itself.
                stack.pop();
                stack.push(task);
            }
            else
            {
                // Case 3 -- levels previousLevel,currentLevel:
                // For case where previous level is deeper than current, current
                // task could be an uncle or grandfather -- pop current
                // parent off of stack and recurse.
                stack.pop();
                // Each recursion pops one task, so depth is bounded by the stack size and ends at
                // the plan or a task of equal or shallower level.
                addToStack(task, stack);
            }
        }
        else
        {
            throw new WTRuntimeException(RESOURCE, "17", null);
        }
    }

    /**
     * From the given map of tasks, return a filtered map containing only the
     * tasks included in the given task scope. Note that only the tasks' parent
     * and predecessor objects are affected, while the task's successor objects
     * remain untouched.
     */
    private static final Map getInScopeTasks(Map tasks, TaskScope scope)
    {
        // Out-of-scope tasks keep their original parent and predecessors. Reset parents of
        // in-scope tasks always point to in-scope ancestors, so the walk in getInScopeParent gives
        // the same result in any iteration order.
        Map inScopeTasks = new HashMap(MAP_INIT_CAPACITY);
        if (Constants.BUILDER_VERBOSE)
        {
            System.out.println("Filtering tasks based on scope " + scope + "...");
        }
        for (Iterator iter = tasks.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            Object key = entry.getKey();

            MPPTask task = (MPPTask)entry.getValue();
            if (Constants.BUILDER_VERBOSE)
            {
                System.out.println("  filter task: " + task);
            }
            if (MPPPlanBuilder.isInScope(task, scope))
            {
                inScopeTasks.put(key, task);

                // Reset parent of task.
                MPPExecutionObject inScopeParent = MPPPlanBuilder.getInScopeParent(task, scope);
                task.setParent(inScopeParent);

                // Remove all current predecessors of task and add in-scope
                // predecessors.
                Map inScopePredecessors = MPPPlanBuilder.getInScopePredecessors(task, tasks,
                        scope);
                // Clearing must come after the lookup above, which reads this task's current
                // predecessors. Only in-scope tasks are cleared, and they are never recursed into,
                // so other tasks' lookups are unaffected.
                task.clearPredecessors();
                task.addAllPredecessors(inScopePredecessors);
            }
        }
        if (Constants.BUILDER_VERBOSE)
        {
            System.out.println("...done filtering tasks based on scope " + scope);
        }
        return inScopeTasks;
    }

    /**
     * Returns the very first in-scope parent of the given task. If no parent
     * is in-scope, then the plan is returned.
     */
    private static final MPPExecutionObject getInScopeParent(MPPTask task, TaskScope scope)
    {
        MPPExecutionObject possibleParent = task.getParent();
        // The walk stops at the first non-task ancestor, normally the plan, and returns it when no
        // task above is in scope.
        while (possibleParent instanceof MPPTask)
        {
            MPPTask possibleParentTask = (MPPTask)possibleParent;
            if (MPPPlanBuilder.isInScope(possibleParentTask, scope))
            {
                return possibleParent;
            }

            // Recurse up tree.
            possibleParent = possibleParentTask.getParent();
        }

        // Default.
        return possibleParent;
    }

    /**
     * Returns the map of all in-scope predecessors of the given task. An
     * out-of-scope predecessor is replaced by its own in-scope predecessors.
     */
    private static final Map getInScopePredecessors(MPPTask task, Map tasks, TaskScope scope)
    {
        Iterator predecessorIter = task.getPredecessors().entrySet().iterator();
        Map inScopePredecessors = new HashMap();
        while (predecessorIter.hasNext())
        {
            Map.Entry entry = (Map.Entry)predecessorIter.next();
            Long key = (Long)entry.getKey();

            MPPTask predecessor = (MPPTask)tasks.get(key);
            if (MPPPlanBuilder.isInScope(predecessor, scope))
            {
                if (Constants.BUILDER_VERBOSE)
                {
                    System.out.println("    found in-scope predecessor: " + predecessor);
                }
                // The stored value is the link data from the task that names this predecessor.
                // When predecessors come from several paths, putAll lets a later entry with the
                // same key replace an earlier one.
                inScopePredecessors.put(key, entry.getValue());
            }
            else
            {
                // Predecessor is not in-scope, so repeat process on all of
                // its predecessors and add any added predecessors.
                Map thesePredecessors = MPPPlanBuilder.getInScopePredecessors(predecessor, tasks,
                        scope);
                inScopePredecessors.putAll(thesePredecessors);
            }
        }
        return inScopePredecessors;
    }

    private static final boolean isInScope(MPPTask task, TaskScope scope)
    {
        boolean inScope;
        boolean isMilestone = task.isMilestone();
        boolean isSummary = task.isSummary();
        int outlineLevel = task.getOutlineLevel();
        boolean isTopLevel = (task.getOutlineLevel() == 1);
        // Task 0 (ID 0) with level 0 falls through to the scope rules below. A null or
        // unrecognised scope matches no branch, so nothing is in scope.
        if (outlineLevel == 0 && task.getID() != 0)
        {
            // A task with outline level zero other than Task 0 is never
            // in scope.
            inScope = false;
        }
        else
        {
            if (TaskScope.ALL.equals(scope))
            {
                inScope = true;
            }
            else if (TaskScope.MILESTONE_SUMMARY.equals(scope))
            {
                inScope = (isMilestone || isSummary);
            }
            else if (TaskScope.MILESTONE.equals(scope))
            {
                inScope = isMilestone;
            }
            else if (TaskScope.SUMMARY.equals(scope))
            {
                inScope = isSummary;
            }
            else if (TaskScope.TOP_MILESTONE_SUMMARY.equals(scope))
            {
                inScope = (isTopLevel && (isMilestone || isSummary));
            }
            else if (TaskScope.TOP_MILESTONE.equals(scope))
            {
                inScope = (isTopLevel && isMilestone);
            }
            else if (TaskScope.TOP_SUMMARY.equals(scope))
            {
                inScope = (isTopLevel && isSummary);
            }
            else
            {
                inScope = false;
            }
        }
        if (Constants.BUILDER_VERBOSE)
        {
            System.out.println("      task " + task + " in scope " + scope + ": " + inScope);
        }
        return inScope;
    }

    /**
     * Links each assignment to its task and resource (both looked up by
     * Long UID), assigns the resource to the task and adds the assignment
     * to the plan. Assignments with unknown or malformed UIDs, or whose task
     * does not allow resources, are skipped.
     */
    private static final void assignResources(MPPPlan plan, Map assignments,
            Map tasks, Map resources)
    {
        // Add assignments to plan and assign tasks and resources to assignments.
        Collection assignmentsCollection = assignments.values();
        for (Iterator iter = assignmentsCollection.iterator(); iter.hasNext();)
        {
            MPPAssignment assignment = (MPPAssignment)iter.next();

            // Parse resource UID.
            long resourceUID = -1;
            Long key = null;
            MPPResource resource = null;
            String assignmentResourceUID = assignment.get("ResourceUID");
            try
            {
                // Long.parseLong throws NumberFormatException on null too, so a missing
                // ResourceUID is skipped as malformed.
                resourceUID = Long.parseLong(assignmentResourceUID);
                key = new Long(resourceUID);
                resource = (MPPResource)resources.get(key);
            }
            catch (NumberFormatException nfe)
            {
                if (Constants.WARNING_VERBOSE || Constants.BUILDER_VERBOSE)
                {
                    System.out.println("  malformed assignment resource UID: " +
                            assignmentResourceUID);
                }
                continue;
            }

            // If resource associated with this assignment is not found
            // in plan, log the fact.
            if (resource == null)
            {
                if (Constants.BUILDER_VERBOSE)
                {
                    System.out.println("  resource not found: " + assignmentResourceUID);
                }
                continue;
            }

            long taskUID = -1;
            key = null;
            MPPTask task = null;
            String assignmentTaskUID = assignment.get("TaskUID");
            try
            {
                taskUID = Long.parseLong(assignmentTaskUID);
                key = new Long(taskUID);
                task = (MPPTask)tasks.get(key);
            }
            catch (NumberFormatException nfe)
            {
                if (Constants.WARNING_VERBOSE || Constants.BUILDER_VERBOSE)
                {
                    System.out.println("  malformed assignment task UID: " + assignmentTaskUID);
                }
                continue;
            }
            if (task == null)
            {
                if (Constants.BUILDER_VERBOSE)
                {
                    System.out.println("  task not found: " + assignmentTaskUID);
                }
                continue;
            }

            // If task assignment type allows for resources, then add
            // resource to assignment.
            boolean resourceAssignmentAllowed =
                    (!Constants.DROPMILESTONERESOURCE && (task.isActivity() || task.isMilestone()))
                    || (Constants.DROPMILESTONERESOURCE && (task.isActivity()));
            // Activities always accept resources. Milestones accept them only when
            // DROPMILESTONERESOURCE is false. A task that is neither is skipped silently.
            if (resourceAssignmentAllowed)
            {
                if (Constants.BUILDER_VERBOSE)
                {
                    System.out.println("  Add assignment: " + task + " [" + resource + "]");
                }
                assignment.setTask(task);
                assignment.setResource(resource);
                // Set resource on task level
                task.assignResource(resource);
                // Add assignment to plan after task added to it.
                plan.addAssignment(assignment);
            }
        }
    }
}
