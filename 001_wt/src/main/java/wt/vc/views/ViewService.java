package wt.vc.views;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.VersionReference;

/**
** ViewService is a service interface for views. This service encapsulates APIs to
** create and evolve a view tree, and to handle variations.
**/
@RemoteInterface
public interface ViewService 
{
    /**
	** Creates a branch of the management class for the specified new view.
	**
    ** @param mgmtCls, the view manageable object to branch
	** @param newViewId, the name of the new view
	** @return ViewManageable, the new iteration for the management class
	**/
	public ViewManageable newBranchForView(ViewManageable mgmtCls, String newViewId)
													throws WTPropertyVetoException, WTException, ViewException;

	/**
	** Creates a branch of the management class for the specified new view.
	**
    ** @param mgmtCls, the view manageable object to branch
	** @param newViewOid, the ObjectIdentifier for the new view
	** @return ViewManageable, the new iteration for the management class
	**/
	public ViewManageable newBranchForView(ViewManageable mgmtCls, ObjectIdentifier newViewOid)
													throws WTPropertyVetoException, WTException, ViewException;

	/**
	** Creates a branch of the management class for the specified new view.
	**
    ** @param mgmtCls, the view manageable object to branch
    ** @param newViewId, the new view
	** @return ViewManageable, the new iteration for the management class
	**/
	public ViewManageable newBranchForView(ViewManageable mgmtCls, View newViewId)
													throws WTPropertyVetoException, WTException, ViewException;

	/**
	** Creates a branch of the management class for the specified new view and variations.
	**
    ** @param mgmtCls, the view manageable object to branch
	** @param newViewId, the name of the new view
	** @param newVariation1, the variation assigned to this branch view
	** @param newVariation2, the variation assigned to this branch view
	** @return ViewManageable, the new iteration for the management class
	**/
	public ViewManageable newBranchForViewAndVariations(ViewManageable mgmtCls, String newViewId,
				Variation1 newVariation1,
				Variation2 newVariation2)
				throws WTPropertyVetoException, WTException, ViewException;

	/**
	** Creates a branch of the management class for the specified new view and variations.
	**
    ** @param mgmtCls, the view manageable object to branch
	** @param newViewOid, the ObjectIdentifier for the new view
	** @param newVariation1, the variation assigned to this branch view
	** @param newVariation2, the variation assigned to this branch view
	** @return ViewManageable, the new iteration for the management class
	**/
	public ViewManageable newBranchForViewAndVariations(ViewManageable mgmtCls, ObjectIdentifier newViewOid,
				Variation1 newVariation1,
				Variation2 newVariation2)
				throws WTPropertyVetoException, WTException, ViewException;

	/**
	** Creates a branch of the management class for the specified new view and variations.
	**
    ** @param mgmtCls, the view manageable object to branch
    ** @param newViewId, the new view
	** @param newVariation1, the variation assigned to this branch view
	** @param newVariation2, the variation assigned to this branch view
	** @return ViewManageable, the new iteration for the management class
	**/
	public ViewManageable newBranchForViewAndVariations(ViewManageable mgmtCls, View newViewId,
				Variation1 newVariation1,
				Variation2 newVariation2)
				throws WTPropertyVetoException, WTException, ViewException;

	/**
	** Returns a View by name.
	**
	** @param viewName, the name of the view
	** @return View, the view object
	**/
	public View getView(String viewName) throws WTException, ViewException;

	/**
	** Returns a View by id.
	**
	** @param viewId, the ObjectIdentifier of the view
	** @return View, the view object
	**/
	public View getView(ObjectIdentifier viewId) throws WTException, ViewException;

    /**
    ** Returns the parent view.
    **
    ** @param theView, the view for which the parent is being queried
    ** @return View, the parent view object
    **/
	public View getParent(View theView) throws WTException, ViewException;

    /**
    ** Returns the parent views up the tree until there are no more parents.
    **
    ** @param theView, the view for which the parents are being queried
    ** @return View[], the set of parents
    **/
	public View[] getAllParents(View theView) throws WTException, ViewException;

	/**
	** Returns true if the parentView is a parent of the childView.
	**
	** @param parentView, the view being assessed as a parent
	** @param childView, the view being assessed as a child of the parent
	** @return boolean, true if parentView is a parent of childView
	**/
	public boolean isParentOf(View parentView, View childView) throws WTException, ViewException;

    /**
    ** Returns the child views of this view.
    **
    ** @param parentView, the view for which the children are being queried
    ** @return View[], the child views
    **/
	public View[] getChildren (View parentView) throws WTException, ViewException;

    /**
    ** Returns all the children of a view down the tree until there are no more children.
    **
    ** @param parentView, the view for which the children are being queried
    ** @return View[], the set of children
    **/
	public View[] getAllChildren (View parentView) throws WTException, ViewException;

	/**
	** Returns true if the childView is a child of the parentView.
	**
	** @param childView, the view being assessed as a child
	** @param parentView, the view being assessed as a parent of the child	
	** @return boolean, true if childView is a child of parentView
	**/
	public boolean isChildOf (View childView, View parentView) throws WTException, ViewException;
	
    /**
	** Returns true if the sibling is in the same view tree.
	**
	** @param sibling, 	the sibling being queried
	** @param theView, 	the view from which the sibling check is being made
	** @return boolean, 	true if sibling is in the same view tree
    **/
	public boolean isSiblingOf (View sibling, View theView) throws WTException, ViewException;

	/**
	** Returns true if the mbrView is in the same view tree as the theView.
	**
	** @param mbrView, 		the view being tested for membership in a view tree
	** @param theView, 		the view whose view tree is checked for mbrView
	** @return boolean, 	true if mbrView is in the same view tree
    **/
	public boolean isMemberOf (View mbrView, View theView) throws WTException, ViewException;

    /**
    ** Returns all the views that are configured into the system.
    **
	** @return View[], 	the set of views 
	**/
	public View[] getAllViews () throws WTException, ViewException;

    /**
    ** Returns all views that are root views in the system.
    **
	** @return View[], 	the set of root views. 
	**/
	public View[] getAllRootViews () throws WTException, ViewException;
	
	/**
	** Inserts a view into the view tree between two views.
	**
	** @param middle, the view to insert
	** @param lowerView, the view below the inserted view
	** @param upperView, the view above the inserted view
	** @exception ViewException
	**/
	public void insert(View middle, View lowerView, View upperView)
							throws WTException, ViewException;
    /**
	** Gets the views that are valid to be assigned to the given iteration.
    **
    ** @param theManageable, the view manageable object from which the view list is obtained
    ** @return View[], 	the view set. 
	** @exception ViewException
	**/
	
	public View[] getEligibleViews (ViewManageable theManageable) throws WTException, ViewException;

	/**
	** Reassigns the master to the given view.
	** 
    ** @param master, the master being reassigned
    ** @param toView, the view to assign to
	** @exception ViewException
	**/
	public void reassignView (Mastered master, ViewReference toView) throws WTException, ViewException;

	/**
	** Updates the variation assignment for the given iteration.
	**
    ** @param theManageable, the view manageable object whose variations are updated
    ** @param var1, the variation in the first variation dimension
    ** @param var2, the variation in the second variation dimension
	**/
	public void updateVariations (ViewManageable theManageable, Variation1 var1,
								Variation2 var2)
								throws WTPropertyVetoException, WTException, ViewException;

	/**
	** Retrieves the iterations that are in the view and variation path of the given iteration.
	** @param iter the iteration
	** @param queryUnderlying whether underlying components are to be retrieved
	** @return WTCollection the iterations in the view and variations
	**/
	public WTCollection getAllIterationsInViewAndVariations (ViewManageable iter, boolean queryUnderlying)
														throws WTException, WTPropertyVetoException;
	/**
	** Retrieves the iterations of the master that are in the given view and variations.
	** @param theClass the class type
	** @param master the master
	** @param theView the view against which the master is being queried
	** @param aVar1 the variation against which the master is being queried
	** @param aVar2 the variation against which the master is being queried
	** @param queryUnderlying whether underlying components are to be retrieved
	** @return WTCollection the iterations in the view and variations
	**/
	public WTCollection getAllIterationsInViewAndVariations (Class theClass, Mastered master,
								ViewReference theView, Variation1 aVar1, 
								Variation2 aVar2, boolean queryUnderlying)
								throws WTException, WTPropertyVetoException;
	
	/**
	* Whether variations are enabled for the container.
	* @param container WTContainerRef
	* @return boolean Whether variations are enabled.
	* @throws WTException
	**/
	public boolean areVariationsEnabled(WTContainerRef container)throws WTException;

	/**
	* Whether Single Level Revision/Label is enabled.
	* @param wtc WTContainerRef
	* @return boolean Whether Single Level Revision/Label is enabled.
	* @throws WTException
	**/
	public boolean isSingleLevelRevisionLabelMode(WTContainerRef wtc)
	throws WTException;
	
	/**
	* Whether single level Revision/Label mode applies to the given view manageable.
	* @param viewable ViewManageable
	* @return boolean Whether single level Revision/Label mode applies.
	* @throws WTException
	**/
	public boolean isSingleLevelRevisionLabelMode(ViewManageable viewable)
	throws WTException;
	
	/**
	* Returns the level of the view in the view tree.
	* @param theView View
	* @return int the level of the view in the view tree
	* @throws ViewException
	* @throws WTException
	**/
	public int getViewLevel(View theView)throws ViewException,WTException;
	 
	
	/**
	* This method will get the successor version that is included in current View and Variation.
	* @param r WTReference
	* @param theView ViewReference
	* @param theVar1 Variation1
	* @param theVar2 Variation2
	* @return VersionReference
	* @throws WTException
	**/
	public VersionReference getSuccessorVersionInViewVariations(WTReference r,
	      ViewReference theView, Variation1 theVar1, Variation2 theVar2)
	      throws WTException;
	
	/**
	* This method will get the predecessor version that is included in current View and Variation.
	* @param r WTReference
	* @param theView ViewReference
	* @param theVar1 Variation1
	* @param theVar2 Variation2
	* @return ObjectReference
	* @throws WTException
	**/
	public ObjectReference getPredecessorVersionInViewVariations(WTReference r,
	      ViewReference theView, Variation1 theVar1, Variation2 theVar2)
	      throws WTException;
	
}
