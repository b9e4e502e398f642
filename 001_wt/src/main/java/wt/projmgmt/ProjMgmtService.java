/*
 * Declares the remote project-management service contract: it emits keyed events and content-view
 * events, copies a container under a new name with instance attributes and a worklist, answers two
 * yes/no queries, and returns a container's sync-users group. Every call may throw WTException.
 */
package wt.projmgmt;

import wt.inf.container.WTContainerRef;
import wt.inf.template.ContainerCopyInstanceAttributes;
import wt.inf.template.ContainerCopyWorklist;
import wt.method.RemoteInterface;
import wt.org.WTGroup;
import wt.util.WTException;

@RemoteInterface
public abstract interface ProjMgmtService
{
  public abstract void emitEvent(String eventKey, Object eventTarget, Object eventData)
    throws WTException;

  public abstract void emitViewContentEvent(String contentId)
    throws WTException;

  public abstract WTContainerRef copyContainer(WTContainerRef sourceContainerRef, ContainerCopyInstanceAttributes instanceAttributes, ContainerCopyWorklist worklist, String name)
    throws WTException;

  public abstract boolean isSaveAsNewProject()
    throws WTException;

  public abstract boolean isProgramContainer(WTContainerRef containerRef)
    throws WTException;

  public abstract WTGroup getProjSyncUsersGroup(WTContainerRef containerRef)
    throws WTException;
}
