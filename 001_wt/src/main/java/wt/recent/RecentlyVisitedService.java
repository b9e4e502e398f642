/*
 * Declares the remote operations on per-user recent lists: adding containers, objects, workspaces
 * or custom stack entries by object or by ObjectIdentifier, reading whole stacks or their latest
 * entry, and reading or setting stack sizes. Several add methods come in a void form and in a form
 * taking returnStack that returns a Vector.
 */
package wt.recent;

import java.util.Vector;

import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainer;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * Keeps, per user, the stacks of recently visited objects and containers, and named custom stacks.
 * The stacks are held in a cache and stored as RecentUpdate rows.
 *
 * @see StandardRecentlyVisitedService
 */
@RemoteInterface
public interface RecentlyVisitedService {

	void addRecentlyVisitedContainer(WTContainer wtc) throws WTException;

	/**
	 * The containerType argument selects which container stack is used, as in the getters and size
	 * methods that also take it.
	 */
	void addRecentlyVisitedContainer(WTContainer wtc, String containerType) throws WTException;

	/**
	 * The returnStack overloads return a raw Vector whose element type the signature does not
	 * state.
	 */
	Vector addRecentlyVisitedContainer(WTContainer wtc, boolean returnStack) throws WTException;

	void addRecentlyVisitedObject(WTObject a) throws WTException;

	Vector addRecentlyVisitedObject(WTObject a, boolean returnStack) throws WTException;

	ObjectVisitedInfo getLastVisitedContainer() throws WTException;

	ObjectVisitedInfo getRecentlyVisitedContainer(String containerType) throws WTException;

	Vector getRecentlyVisitedContainerStack(String containerType) throws WTException;

	ObjectVisitedInfo getRecentlyVisitedObject() throws WTException;

	Vector getRecentlyVisitedObjectStack() throws WTException;

	/**
	 * The className overloads take a class name string next to, or in place of, the stack name.
	 */
	Vector getRecentlyVisitedObjectStack(String className) throws WTException;

	void setLastVisitedContainer(WTContainer wtc) throws WTException;

	/**
	 * Container stack sizes are set per container type, while the object stack has the single size
	 * set by setRecentlyVisitedObjectStackSize.
	 */
	void setRecentlyVisitedContainerStackSize(int size, String containerType) throws WTException;

	void setRecentlyVisitedObjectStackSize(int size) throws WTException;

	int getRecentlyVisitedContainerStackSize(String containerType) throws WTException;

	int getRecentlyVisitedObjectStackSize() throws WTException;

	void addCustomStackObject(WTObject a, String customStackName) throws WTException;

	Vector addCustomStackObject(WTObject a, String customStackName, boolean returnStack) throws WTException;

	ObjectVisitedInfo getLatestCustomStackObject(String customStackName) throws WTException;

	Vector getCustomStack(String customStackName) throws WTException;

	Vector getCustomStack(String className, String customStackName) throws WTException;

	Vector listCustomStacks() throws WTException;

	/**
	 * Boolean wrappers are used here, so the argument and the result may be null.
	 */
	void setBypassRecentList(Boolean bypass) throws WTException;

	Boolean getBypassRecentList() throws WTException;

	void addRecentlyVisitedObjectByOid(ObjectIdentifier oid) throws WTException;

	Vector addRecentlyVisitedObjectByOid(ObjectIdentifier oid, boolean returnStack) throws WTException;

	void addRecentlyVisitedContainerByOid(ObjectIdentifier oid) throws WTException;

	Vector addRecentlyVisitedContainerByOid(ObjectIdentifier oid, boolean returnStack) throws WTException;

	void addCustomStackObjectByOid(ObjectIdentifier oid, String customStackName) throws WTException;

	Vector addCustomStackObjectByOid(ObjectIdentifier oid, String customStackName, boolean returnStack) throws WTException;

	/**
	 * Takes an array of identifiers in one call; removeCustomStackObjectsByOid is its counterpart
	 * for the same stack name.
	 */
	void addCustomStackObjectsByOid(ObjectIdentifier[] oids, String customStackName) throws WTException;

	/**
	 * Unlike the other add methods, this one takes the user as an argument, together with a
	 * WTCollection instead of single objects.
	 */
	void addCustomStackObjects(WTCollection objs, String customStackName, WTPrincipal user) throws WTException;

	void removeCustomStackObjectsByOid(ObjectIdentifier[] oids, String customStackName) throws WTException;

	Vector getFromDB(String containerType) throws WTException;

	boolean checkExistsInCustomStack(ObjectIdentifier oid, String stackName) throws WTException;

	void addRecentlyVisitedWorkspace(EPMWorkspace workspace) throws WTException;

	/**
	 * This stack getter is the only one whose Vector declares its element type, ObjectVisitedInfo.
	 */
	Vector<ObjectVisitedInfo> getRecentlyVisitedWorkspaceStack() throws WTException;

	Vector getAllRecentlyVisitedContexts() throws WTException;
}
