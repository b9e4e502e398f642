package wt.navigation;

import wt.fc.collections.WTCollection;
import wt.filter.NavigationCriteria;

/**
 * A request to navigate part structures: the roots are parts, and the units may also hold the uses
 * occurrences of the usage links.
 */
public class PartRequest extends DTRequest {

	/**
	 * ALL makes DependencyHelper add each usage link's uses occurrences below the link, but only
	 * when links are retrieved.
	 */
	public enum Occurrences { ALL, NONE }

	public enum OccurrenceInfo { ALL, ONLY_USES }

	/**
	 * No occurrences unless set.
	 */
	private Occurrences occurrences = Occurrences.NONE;
	private OccurrenceInfo occurrenceInfo = OccurrenceInfo.ONLY_USES;

	public PartRequest(WTCollection parts, NavigationCriteria navigationCriteria, Scope scope, int levels, DependencyTracing dependencyTracing) {
		super(parts, navigationCriteria, scope, levels, dependencyTracing);
	}

	public Occurrences getOccurrences() {
		return occurrences;
	}

	public void setOccurrences(Occurrences occurrences) {
		this.occurrences = occurrences;
	}

	public OccurrenceInfo getOccurrenceInfo() {
		return occurrenceInfo;
	}

	public void setOccurrenceInfo(OccurrenceInfo occurrenceInfo) {
		this.occurrenceInfo = occurrenceInfo;
	}
}
