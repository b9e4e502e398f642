package wt.navigation;

import wt.fc.collections.WTCollection;
import wt.filter.NavigationCriteria;

/**
 * A request to navigate the structures below some roots under navigation criteria, to a number of
 * levels (0 or less: all levels). Its scope, dependency tracing and collector cache settings say
 * how far a navigation may reach beyond the structure's own links; the navigation of this program
 * follows the structure's usage links.
 */
public abstract class DTRequest {

	public enum Scope { PDMLINK }

	public enum DependencyTracing { ALL, NONE }

	public enum CollectorCache { USE, DO_NOT_USE }

	private final WTCollection roots;
	private final NavigationCriteria navigationCriteria;
	private final Scope scope;
	/**
	 * A value of 0 or less means all levels. With 2, the roots' children and their children are
	 * collected.
	 */
	private final int levels;
	private final DependencyTracing dependencyTracing;
	/**
	 * By default the collector cache is used, end nodes' children are checked, unresolved masters
	 * are skipped and links are not kept.
	 */
	private CollectorCache collectorCache = CollectorCache.USE;
	private boolean childrenCheckEnabled = true;
	/**
	 * When false, a child master with no selected iteration gets no unit and is not navigated
	 * further.
	 */
	private boolean unresolvedMasterEnabled;
	/**
	 * When false, each unit's graph maps the parent straight to the end node, with no links.
	 */
	private boolean retrieveLinks;

	protected DTRequest(WTCollection roots, NavigationCriteria navigationCriteria, Scope scope, int levels, DependencyTracing dependencyTracing) {
		this.roots = roots;
		this.navigationCriteria = navigationCriteria;
		this.scope = scope;
		this.levels = levels;
		this.dependencyTracing = dependencyTracing;
	}

	public WTCollection getRoots() {
		return roots;
	}

	public NavigationCriteria getNavigationCriteria() {
		return navigationCriteria;
	}

	public Scope getScope() {
		return scope;
	}

	public int getLevels() {
		return levels;
	}

	public DependencyTracing getDependencyTracing() {
		return dependencyTracing;
	}

	public CollectorCache getCollectorCache() {
		return collectorCache;
	}

	public void setCollectorCache(CollectorCache collectorCache) {
		this.collectorCache = collectorCache;
	}

	/** Whether the navigation checks that the end nodes have children of their own. */
	public boolean isChildrenCheckEnabled() {
		return childrenCheckEnabled;
	}

	public void setChildrenCheckEnabled(boolean childrenCheckEnabled) {
		this.childrenCheckEnabled = childrenCheckEnabled;
	}

	/** Whether a child master that resolves to no iteration ends a unit as the master itself. */
	public boolean isUnresolvedMasterEnabled() {
		return unresolvedMasterEnabled;
	}

	public void setUnresolvedMasterEnabled(boolean unresolvedMasterEnabled) {
		this.unresolvedMasterEnabled = unresolvedMasterEnabled;
	}

	/** Whether the units hold the links they were navigated through. */
	public boolean isRetrieveLinks() {
		return retrieveLinks;
	}

	public void setRetrieveLinks(boolean retrieveLinks) {
		this.retrieveLinks = retrieveLinks;
	}
}
