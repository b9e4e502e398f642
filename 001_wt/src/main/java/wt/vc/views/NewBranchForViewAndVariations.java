/*
 * Builds a new version of a view-manageable object that is placed in a target view and optional
 * variations. The constructor stores the inputs and runs validation, which both rejects illegal
 * requests and sets the mode flags (single-level labels, variations enabled, same view level) that
 * creation later reads. newBranchForViewAndVariations then takes the single-level or multi-level
 * path and stamps the target view and variations on the result. Service lookups go through
 * protected accessors, so a subclass can supply other services.
 */
package wt.vc.views;

import wt.access.AccessControlHelper;
import wt.access.AccessControlManager;
import wt.access.AccessPermission;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManager;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerService;
import wt.series.MultilevelSeries;
import wt.series.SeriesException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.LatestVersionsHelper;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionControlService;
import wt.vc.VersionIdentifier;
import wt.vc.Versionable;
import wt.vc.Versioned;

public class NewBranchForViewAndVariations {
	private static final String RESOURCE = "wt.vc.views.viewsResource";

	/**
	 * Fixed per instance; when true, the multi-level path branches straight from the source and
	 * ignores any version already in the target view and variations.
	 */
	private final boolean CLASSIC_MODE;

	private ViewManageable viewManageable;

	private View newView;

	private Variation1 newVariation1;

	private Variation2 newVariation2;

	/**
	 * Set only by validation, together with the next two flags; creation reads them and never
	 * recomputes them.
	 */
	private boolean variationsEnabled;

	private boolean sameViewLevel;

	private boolean isSingleLevelRevIdMode;

	protected NewBranchForViewAndVariations(ViewManageable viewManageable, View newView, Variation1 newVariation1, Variation2 newVariation2, boolean classicMode)
			throws WTException {
		this.viewManageable = viewManageable;
		this.newView = newView;
		this.newVariation1 = newVariation1;
		this.newVariation2 = newVariation2;
		CLASSIC_MODE = classicMode;
		// Validation must run before any creation method, because it is what fills the flags those
		// methods read.
		validateNewBranchForViewAndVariations();
	}

	/**
	 * Only builds and labels the object; nothing in this method saves it.
	 */
	protected ViewManageable newBranchForViewAndVariations() throws WTException, WTPropertyVetoException {
		ViewManageable newViewManageable = null;
		if (isSingleLevelRevIdMode) {
			newViewManageable = getSingleLevelRevIdNewViewManageable();
		} else {
			newViewManageable = getMultiLevelRevIdNewViewManageable();
		}
		// Applied last, so both paths end with the same target placement whatever view and
		// variations the created object held before.
		newViewManageable.setView(ViewReference.newViewReference(newView));
		newViewManageable.setVariation1(newVariation1);
		newViewManageable.setVariation2(newVariation2);
		return newViewManageable;
	}

	/**
	 * Copies the source, then takes its label series from the latest revision already in the
	 * target view and variations: with none, the series is reset to its start; with one that
	 * differs from the source, it is incremented; when the source is itself that latest revision,
	 * the series is reused unchanged. That revision also becomes the predecessor.
	 */
	private ViewManageable getSingleLevelRevIdNewViewManageable()
			throws WTException, VersionControlException, WTPropertyVetoException, SeriesException {
		ViewManageable newViewManageable = (ViewManageable) getVersionControlService().newVersionable(viewManageable);
		Versionable latestIteration = new LatestVersionsHelper().getLatestRevisionOfVersionInViewVariations(viewManageable,
				ViewReference.newViewReference(newView), newVariation1, newVariation2);
		if (newViewManageable instanceof Versioned) {
			MultilevelSeries newSeries = null;
			if (latestIteration == null) {
				newSeries = ((Versioned) newViewManageable).getVersionIdentifier().getSeries();
				newSeries.reset();
			} else {
				newSeries = ((Versioned) latestIteration).getVersionIdentifier().getSeries();
				if (!viewManageable.equals(latestIteration)) {
					newSeries.increment();
				}
			}
			VersionControlServerHelper.setVersionIdentifier((Versioned) newViewManageable,
					VersionIdentifier.newVersionIdentifier(newSeries), false);
		}
		if (latestIteration != null) {
			VersionControlServerHelper.setPredecessor(newViewManageable, ObjectReference.newObjectReference(latestIteration));
		}
		return newViewManageable;
	}

	/**
	 * In non-classic mode an existing version in the target view and variations becomes the base,
	 * and the source is recorded as the merge point.
	 */
	private ViewManageable getMultiLevelRevIdNewViewManageable() throws WTException, VersionControlException, WTPropertyVetoException, SeriesException {
		ViewManageable newViewManageable = null;
		if (CLASSIC_MODE) {
			if (viewManageable instanceof Versioned) {
				newViewManageable = (ViewManageable) getVersionControlService().newBranch((Versioned) viewManageable);
			} else {
				newViewManageable = (ViewManageable) getVersionControlService().newVersionable(viewManageable);
			}
		} else {
			ViewManageable latestInNewViewVarnt = (ViewManageable) new LatestVersionsHelper().getLatestRevisionOfVersionInViewVariations(
					viewManageable, ViewReference.newViewReference(newView), newVariation1, newVariation2);
			if (latestInNewViewVarnt == null) {
				if (viewManageable instanceof Versioned) {
					newViewManageable = (ViewManageable) getVersionControlService().newBranch((Versioned) viewManageable);
				} else {
					newViewManageable = (ViewManageable) getVersionControlService().newVersionable(viewManageable);
				}
			} else if (viewManageable instanceof Versioned) {
				MultilevelSeries viewManageableMS = VersionControlHelper.getVersionIdentifier((Versioned) viewManageable).getSeries();
				MultilevelSeries newViewManageableMS = VersionControlHelper.getVersionIdentifier((Versioned) latestInNewViewVarnt)
						.getSeries();
				// Rejects a source whose series is older than the target's latest, and an equal
				// series when the views are siblings or the same view; a child-view request with
				// equal series passes.
				if ((viewManageableMS.lessThan(newViewManageableMS)) || (viewManageableMS.equals(newViewManageableMS) && (sameViewLevel)))
					throw new WTException("wt.vc.views.viewsResource", "14", null);
				// The new version grows from the target's latest, but its version info is taken
				// from a branch of the source, so the label follows the source's series.
				newViewManageable = (ViewManageable) getVersionControlService().newVersion((Versioned) latestInNewViewVarnt);
				ViewManageable plcVersn = (ViewManageable) getVersionControlService().newBranch((Versioned) viewManageable);
				((Versioned) newViewManageable).setVersionInfo(((Versioned) plcVersn).getVersionInfo());
				newViewManageable.getControlBranch().setMergePoint(ObjectReference.newObjectReference(viewManageable));
			} else {
				newViewManageable = (ViewManageable) getVersionControlService().newVersionable(latestInNewViewVarnt);
				newViewManageable.getControlBranch().setMergePoint(ObjectReference.newObjectReference(viewManageable));
			}
		}
		// Only sibling or same-view requests with variations enabled get their series adjusted by
		// toLeft and reapplied; child-view branches keep the label that branching gave them.
		if (viewManageable instanceof Versioned) {
			Versioned versioned = (Versioned) newViewManageable;
			if (variationsEnabled) {
				if (sameViewLevel) {
					MultilevelSeries series = VersionControlHelper.getVersionIdentifier(versioned).getSeries();
					series.toLeft();
					VersionControlServerHelper.setVersionIdentifier(versioned, VersionIdentifier.newVersionIdentifier(series), false);
				}
			}
			newViewManageable = (ViewManageable) versioned;
		}
		return newViewManageable;
	}

	protected void validateNewBranchForViewAndVariations() throws WTException {
		isSingleLevelRevIdMode = getViewService().isSingleLevelRevisionLabelMode(viewManageable);
		WTContainerRef containerRef = null;
		// Objects that are not WTContained pass a null container reference to the variations
		// check.
		if (viewManageable instanceof WTContained) {
			containerRef = getWTContainerService().getOrgContainerRef((WTContained) viewManageable);
		}
		variationsEnabled = getViewService().areVariationsEnabled(containerRef);
		if (variationsEnabled == false) {
			// Variations may only be given when the container enables them.
			if ((newVariation1 != null) || (newVariation2 != null)) {
				throw new ViewException(RESOURCE, "26", null);
			}
		}
		if (this.getViewExists(newView) == false) {
			throw new ViewException(RESOURCE, "1", null);
		}
		// Checked after the existence tests, so a missing view is reported before any access
		// failure.
		getAccessControlManager().checkAccess(viewManageable, AccessPermission.NEW_VIEW_VERSION);
		View oldView = ViewHelper.getView(viewManageable);
		if (oldView == null)
			throw new ViewException(RESOURCE, "11", null);
		// True when the new view is a sibling of the old view or the same view.
		sameViewLevel = getViewService().isSiblingOf(oldView, newView) || PersistenceHelper.isEquivalent(oldView, newView);
		// A child view is always allowed; otherwise variations must be enabled and the views must
		// be on the same level. Example: sibling views with variations disabled fail with the
		// first error here.
		if (getViewService().isChildOf(oldView, newView) == false) {
			Object[] arguments = { newView.getName(), oldView.getName() };
			if (variationsEnabled == false) {
				throw new ViewException(RESOURCE, "2", arguments);
			}
			if (sameViewLevel == false) {
				throw new ViewException(RESOURCE, "24", arguments);
			}
		}
	}

	/**
	 * Looks the view up by its object identifier, so a view that is not persisted counts as
	 * missing.
	 */
	private boolean getViewExists(View view) throws WTException {
		return (getViewService().getView(PersistenceHelper.getObjectIdentifier(view)) != null);
	}

	protected ViewService getViewService() {
		return ViewHelper.service;
	}

	protected VersionControlService getVersionControlService() {
		return VersionControlHelper.service;
	}

	protected WTContainerService getWTContainerService() {
		return WTContainerHelper.service;
	}

	protected AccessControlManager getAccessControlManager() {
		return AccessControlHelper.manager;
	}

	protected PersistenceManager getPersistenceManager() {
		return PersistenceHelper.manager;
	}
}
