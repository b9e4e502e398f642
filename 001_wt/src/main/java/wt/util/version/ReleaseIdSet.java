package wt.util.version;

import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wt.util.range.RangeException;

/**
 * Represents a set of {@link com.ptc.windchill.instassm.ReleaseId ReleaseIds}.
 * <p>
 * A <code>ReleaseIdSet</code> can include any particular release one by one,
 * or a range of releases, or a collection of both. To exclude a specific
 * release, use the <code>exclude</code> API. Then, to determine if a specified
 * release is included in the set, use the <code>contains</code> API. Note that
 * the exclusion of a release will always override any inclusion.
 * <p>
 * A <code>ReleaseIdSet</code> object can be created from an XML DOM
 * {@link org.w3c.dom.Element Element} by passing the <code>VersionSet</code>
 * element to the {@link #createFrom createFrom} API. The element looks like:
 *
 * <pre>
 * &lt;VersionSet&gt;
 *   &lt;IncludedVersions&gt;
 *     &lt;Version number='...'/&gt;
 *     &lt;VersionRange&gt;...&lt;/VersionRange&gt;
 *   &lt;/IncludedVersions&gt;
 *   &lt;ExcludedVersions&gt;
 *     &lt;Version number='...'/&gt;
 *     &lt;VersionRange&gt;...&lt;/VersionRange&gt;
 *   &lt;/ExcludedVersions&gt;
 * &lt;/VersionSet&gt;
 * </pre>
 */
public class ReleaseIdSet {
	/**
	 * The name of the XML <code>Element</code> that is wraps all included and
	 * excluded version IDs and ranges.
	 */
	public static final String VERSION_SET_ELEMENT_NAME = "VersionSet";

	/**
	 * The name of the XML <code>Element</code> that wraps all included version
	 * IDs and ranges.
	 */
	public static final String VERSIONS_INCLUDED_ELEMENT_NAME = "IncludedVersions";

	/**
	 * The name of the XML <code>Element</code> that wraps all excluded version
	 * IDs and ranges.
	 */
	public static final String VERSIONS_EXCLUDED_ELEMENT_NAME = "ExcludedVersions";

	/**
	 * The name of the XML <code>Element</code> used to represent version IDs.
	 */
	public static final String VERSION_ELEMENT_NAME = "Version";

	/**
	 * The name of the XML attribute used to store and retrieve version ID
	 * numbers.
	 */
	public static final String VERSION_NUMBER_ATTRIBUTE_NAME = "number";

	/**
	 * An <code>ArrayList</code> of those version IDs which are included.
	 */
	private ArrayList includedReleaseIds;

	/**
	 * An <code>ArrayList</code> of those version ranges which are included.
	 */
	private ArrayList includedReleaseIdRanges;

	/**
	 * An <code>ArrayList</code> of those version IDs which are explicitly
	 * excluded.
	 */
	private ArrayList excludedReleaseIds;

	/**
	 * An <code>ArrayList</code> of those version ranges which are explicitly
	 * excluded.
	 */
	private ArrayList excludedReleaseIdRanges;

	/**
	 * Stores the minumum included version that matches every assembly ID
	 * represented in this set.
	 */
	private volatile HashMap minimumIncludedReleaseIds = null;

	/**
	 * Stores the set's computed hash code.
	 */
	private Integer cachedHashCode = null;

	/**
	 * Stores the non-modifiable set of this set's distinct assembly IDs.
	 */
	private volatile Set distinctAssemblyIds = null;

	/**
	 * Creates an empty set.
	 */
	public ReleaseIdSet() {
		// Initial capacity 5 only sizes the lists; they grow as needed.
		includedReleaseIds = new ArrayList(5);
		includedReleaseIdRanges = new ArrayList(5);
		excludedReleaseIds = new ArrayList(5);
		excludedReleaseIdRanges = new ArrayList(5);
	}

	/**
	 * Factory method to create a <code>ReleaseIdSet</code> object from an XML
	 * <code>Element</code>.
	 * <p>
	 * Duplicated entries in the XML <code>Element</code> are added only once.
	 * 
	 * @param element
	 *            The XML DOM element to create this object from.
	 * @return A <code>ReleaseIdSet</code> object whose state matches that
	 *         contained in the XML <code>Element</code> who's reference was
	 *         passed into this method.
	 * @throws RangeException
	 *             If any of the XML <code>Elements</code>' ranges are
	 *             incorrect.
	 * @throws ReleaseIdException
	 *             If any of the XML <code>Elements</code>' release IDs are
	 *             incorrect.
	 */
	public static ReleaseIdSet createFrom(Element element) throws RangeException, ReleaseIdException {
		// Inclusions load before exclusions, so an ID in both ends up excluded, since exclude()
		// removes it from the included list.
		final ReleaseIdSet newSet = new ReleaseIdSet();

		loadIncludedReleaseIds(element, newSet);
		loadExcludedReleaseIds(element, newSet);

		return newSet;
	}

	/**
	 * Loads the XML <code>Element</code>'s included release IDs and ranges
	 * into the given set.
	 * 
	 * @param element
	 *            The XML <code>Element</code> to load the
	 *            <code>ReleaseIdSet</code> state from.
	 * @param set
	 *            The <code>ReleaseIdSet</code> object to load this state in
	 *            to.
	 * @throws RangeException
	 *             If any of the XML <code>Elements</code>' ranges are
	 *             incorrect.
	 * @throws ReleaseIdException
	 *             If any of the XML <code>Elements</code>' version IDs are
	 *             incorrect.
	 */
	private static void loadIncludedReleaseIds(final Element element, final ReleaseIdSet set)
			throws RangeException, ReleaseIdException {
		final NodeList elemList = element.getElementsByTagName(VERSIONS_INCLUDED_ELEMENT_NAME);

		// Only the first IncludedVersions element is read; any further ones are ignored.
		if (elemList.getLength() >= 1)
			forEachReleaseIdAndReleaseIdRangeIn((Element) elemList.item(0),
					new ForEachReleaseIdAndRangeCallback() {
						public void forReleaseId(ReleaseId id) {
							set.include(id);
						}

						public void forReleaseIdRange(ReleaseIdRange idRange) {
							set.include(idRange);
						}
					});
	}

	/**
	 * Loads the XML <code>Element</code>'s excluded release IDs and ranges
	 * into the given set.
	 * 
	 * @param element
	 *            The XML <code>Element</code> to load the
	 *            <code>ReleaseIdSet</code> state from.
	 * @param set
	 *            The <code>ReleaseIdSet</code> object to load this state in
	 *            to.
	 * @throws RangeException
	 *             If any of the XML <code>Elements</code>' ranges are
	 *             incorrect.
	 * @throws ReleaseIdException
	 *             If any of the XML <code>Elements</code>' version IDs are
	 *             incorrect.
	 */
	private static void loadExcludedReleaseIds(Element element, final ReleaseIdSet set)
			throws RangeException, ReleaseIdException {
		final NodeList elemList = element.getElementsByTagName(VERSIONS_EXCLUDED_ELEMENT_NAME);

		if (elemList.getLength() >= 1)
			forEachReleaseIdAndReleaseIdRangeIn((Element) elemList.item(0),
					new ForEachReleaseIdAndRangeCallback() {
						public void forReleaseId(ReleaseId id) {
							set.exclude(id);
						}

						public void forReleaseIdRange(ReleaseIdRange idRange) {
							set.exclude(idRange);
						}
					});
	}

	/**
	 * Exposes a specified XML <code>Element</code>'s individual
	 * <code>ReleaseId</code> entries and entry ranges through a
	 * {@link ForEachReleaseIdAndRangeCallback callback}.
	 * 
	 * @param element
	 *            The XML <code>Element</code> to which to target the callback.
	 * @param callback
	 *            The callback that will be called once per release ID
	 *            <code>Element</code>, and per release ID range
	 */
	private static void forEachReleaseIdAndReleaseIdRangeIn(Element element,
			ForEachReleaseIdAndRangeCallback callback) throws RangeException, ReleaseIdException {
		// getElementsByTagName searches all descendants, so Version elements nested inside a
		// VersionRange are picked up here too.
		NodeList includedElements = element.getElementsByTagName(VERSION_ELEMENT_NAME);

		for (int eli = 0; eli < includedElements.getLength(); ++eli) {
			final Element versionElem = (Element) includedElements.item(eli);
			final String versionIdString = versionElem.getAttribute(VERSION_NUMBER_ATTRIBUTE_NAME);
			ReleaseId id;

			// A blank or missing number attribute gives a null ID, which is skipped and not
			// stored.
			if (versionIdString.trim().length() > 0)
				id = ReleaseId.createFrom(versionIdString);
			else
				id = (ReleaseId) null;

			if (id != null)
				callback.forReleaseId(id);
		}

		includedElements = element.getElementsByTagName("VersionRange");

		// Ranges are handled after single IDs, but the order does not change the result because
		// include and exclude only check for duplicates.
		for (int eli = 0; eli < includedElements.getLength(); ++eli)
			callback.forReleaseIdRange(ReleaseIdRange.createFrom((Element) includedElements.item(eli)));
	}

	/**
	 * Converts this object to an XML <code>Element</code>.
	 * 
	 * @param document
	 *            The document with which to use to create the resulting XML
	 *            <code>Element</code>.
	 * @return An XML <code>Element</code> who's state matches that of this
	 *         object.
	 */
	public Element asDom(Document document) {
		return asDom(document, VERSION_SET_ELEMENT_NAME);
	}

	/**
	 * Converts this object to an XML <code>Element</code> with the given
	 * node name.
	 * 
	 * @param document
	 *            The document with which to use to create the resulting XML
	 *            <code>Element</code>.
	 * @param nodeName
	 *            The node name to use for the returned <code>Element</code>
	 * @return An XML <code>Element</code> who's state matches that of this
	 *         object.
	 */
	public synchronized Element asDom(Document document, String nodeName) {
		final Element element = document.createElement(nodeName);

		// With nothing included an empty text node stands in for IncludedVersions, so the element
		// is never left without children.
		if (includedReleaseIds.size() + includedReleaseIdRanges.size() > 0) {
			Element includedElement = document.createElement(VERSIONS_INCLUDED_ELEMENT_NAME);
			element.appendChild(includedElement);

			Iterator iter = includedReleaseIds.iterator();

			while (iter.hasNext())
				includedElement.appendChild(((ReleaseId) iter.next()).asDOM(document));

			iter = includedReleaseIdRanges.iterator();

			while (iter.hasNext())
				includedElement.appendChild(((ReleaseIdRange) iter.next()).asDom(document));
		}
		else
			element.appendChild(document.createTextNode(""));

		if (excludedReleaseIds.size() + excludedReleaseIdRanges.size() > 0) {
			Element excludedElement = document.createElement(VERSIONS_EXCLUDED_ELEMENT_NAME);
			element.appendChild(excludedElement);

			Iterator iter = excludedReleaseIds.iterator();

			while (iter.hasNext())
				excludedElement.appendChild(((ReleaseId) iter.next()).asDOM(document));

			iter = excludedReleaseIdRanges.iterator();

			while (iter.hasNext())
				excludedElement.appendChild(((ReleaseIdRange) iter.next()).asDom(document));
		}

		return element;
	}

	/**
	 * Adds a single, specific <code>ReleaseId</code> to this set.
	 */
	public synchronized void include(ReleaseId releaseId) {
		// contains() uses equals, which keeps each ID only once, as createFrom promises for
		// duplicates.
		if (!includedReleaseIds.contains(releaseId))
			includedReleaseIds.add(releaseId);

		// Including an ID cancels an earlier explicit exclusion of that same ID, but not an
		// excluded range covering it.
		excludedReleaseIds.remove(releaseId);
		// Any change must clear the caches, or the hash code, minimums and assembly IDs would
		// describe the old contents.
		clearCachedValues();
	}

	/**
	 * Adds a <code>ReleaseIdRange</code> to this set.
	 */
	public synchronized void include(ReleaseIdRange range) {
		if (!includedReleaseIdRanges.contains(range))
			includedReleaseIdRanges.add(range);

		// Only an identical excluded range is dropped; overlapping excluded ranges still win in
		// contains().
		excludedReleaseIdRanges.remove(range);
		clearCachedValues();
	}

	/**
	 * Adds a single, specific <code>ReleaseId</code> to the set of excluded
	 * version IDs.
	 * 
	 * @param releaseId
	 *            The release ID to exclude from this set.
	 */
	public synchronized void exclude(ReleaseId releaseId) {
		if (!excludedReleaseIds.contains(releaseId))
			excludedReleaseIds.add(releaseId);

		// Removes only an exact match from the included list; included ranges still cover the ID,
		// but contains() rejects it because exclusion is checked.
		includedReleaseIds.remove(releaseId);
		clearCachedValues();
	}

	/**
	 * Adds a <code>ReleaseIdRange</code> to the set of excluded version IDs.
	 * 
	 * @param range
	 *            The range to exclude from this set.
	 */
	public synchronized void exclude(ReleaseIdRange range) {
		if (!excludedReleaseIdRanges.contains(range))
			excludedReleaseIdRanges.add(range);

		includedReleaseIdRanges.remove(range);
		clearCachedValues();
	}

	/**
	 * Checks to see if the given <code>ReleaseId</code> is contained by this
	 * set.
	 * <p>
	 * A <code>ReleaseId</code> is contained by this set when it is included
	 * and not excluded.
	 * 
	 * @param releaseId
	 *            The <code>ReleaseId</code> to check for.
	 * @return <code>true</code> if the given <code>ReleaseId</code> is
	 *         contained by this set.
	 */
	public synchronized boolean contains(ReleaseId releaseId) {
		// Exclusion always wins: an ID inside an included range and an excluded range is not
		// contained.
		return (isIncluded(releaseId) && !isExcluded(releaseId));
	}

	/**
	 * Checks to see if the given <code>ReleaseId</code> is included by this
	 * set.
	 * 
	 * @param releaseId
	 *            The <code>ReleaseId</code> to check for.
	 * @return <code>true</code> if the given <code>ReleaseId</code> is
	 *         included.
	 */
	public boolean isIncluded(ReleaseId releaseId) {
		// Ranges are checked first and the loop stops at the first match; not synchronized, so
		// callers other than contains() read the lists without the lock.
		Iterator iter = includedReleaseIdRanges.iterator();
		boolean iscontained = false;

		while (!iscontained && iter.hasNext())
			iscontained = ((ReleaseIdRange) iter.next()).contains(releaseId);

		if (!iscontained) {
			iter = includedReleaseIds.iterator();

			while (!iscontained && iter.hasNext())
				iscontained = releaseId.equals((ReleaseId) iter.next());
		}

		return iscontained;
	}

	/**
	 * Checks to see if the given <code>ReleaseId</code> is specifically
	 * excluded or lies in any excluded range of this set.
	 * 
	 * @param releaseId
	 *            The <code>ReleaseId</code> to check for.
	 * @return <code>true</code> if the given <code>ReleaseId</code> is
	 *         excluded.
	 */
	public boolean isExcluded(ReleaseId releaseId) {
		Iterator iter = excludedReleaseIdRanges.iterator();
		boolean isExcluded = false;
		int i = 0;

		while (!isExcluded && iter.hasNext())
			isExcluded = ((ReleaseIdRange) iter.next()).contains(releaseId);

		if (!isExcluded) {
			iter = excludedReleaseIds.iterator();

			while (!isExcluded && iter.hasNext())
				isExcluded = releaseId.equals(iter.next());
		}

		return isExcluded;
	}

	/**
	 * Returns an unmodifiable set of the distinct assembly IDs represented
	 * in the included version IDs and range bounds of this set.
	 * <p>
	 * Note that the representation of an "assembly ID" is depeneded upon the
	 * implementation of the {@link ReleaseId#getAssemblyId() getAssemblyId}
	 * API.
	 * 
	 * @return An unmodifiable set containing those assembly IDs represented in
	 *         this set.
	 */
	public Set getDistinctIncludedAssemblyIds() {
		// Check whether we have already obtained the list of distinct assembly IDs
		Set result = distinctAssemblyIds;
		if (result == null) {
			// We haven't yet retrieved the list, so we need to synchronize to
			// avoid concurrent access, but then we need to check again now that
			// we're synchronized
			synchronized (this)	{
				// Checked again under the lock because another thread may have built the set while
				// this one waited.
				result = distinctAssemblyIds;
				if (result == null) {
					// OK, now we're really sure
					HashSet set = new HashSet(11);
					ReleaseId lowerBound, upperBound;
	
					// First, we add the distinct assemblies from the included version IDs
					for (Iterator iter = includedReleaseIds.iterator(); iter.hasNext();) 
						set.add(((ReleaseId) iter.next()).getAssemblyId());
	
					// Next, we add the distinct assemblies from included version ID ranges...
					for (Iterator iter = includedReleaseIdRanges.iterator(); iter.hasNext();) {
						final ReleaseIdRange range = (ReleaseIdRange) iter.next();
	
						// We only pull out explicit version bounds, not infinite ones.
						lowerBound = range.getLowerBound();
						// Infinite bounds are compared by identity with the shared constants; they
						// have no real assembly, so they are skipped.
						if ((lowerBound != null) && (lowerBound != ReleaseId.POSITIVE_INFINITY)
								&& (lowerBound != ReleaseId.NEGATIVE_INFINITY)) {
							set.add(lowerBound.getAssemblyId());
						}
	
						// We only pull out explicit version bounds, not infinite ones.
						upperBound = range.getUpperBound();
						if ((upperBound != null) && (upperBound != ReleaseId.POSITIVE_INFINITY)
								&& (upperBound != ReleaseId.NEGATIVE_INFINITY)) {
							set.add(upperBound.getAssemblyId());
						}
					}
	
					// The set is built locally and published through the volatile field only when
					// complete, so unsynchronized readers never see it half-filled.
					result = Collections.unmodifiableSet(set);
					distinctAssemblyIds = result;
				}
			}
		}

		return result;
	}

	/**
	 * Returns the minimum included ReleaseId (from the included IDs and the
	 * lower bounds of the included ranges) for the given assembly.
	 * 
	 * @return A <code>ReleaseId</code> that applies to the specified assembly.
	 */
	public ReleaseId getMinimumIncludedReleaseId(String assemblyId) {
		// Check whether we are ready to use the previously computed values
		HashMap result = minimumIncludedReleaseIds;
		if (result == null) {
			synchronized (this) {
				// First, double check that we are the first in here
				result = minimumIncludedReleaseIds;
				if (result == null) {
					// Fill a local map and publish it only once it is complete
					HashMap minimums = new HashMap(11);
					String lastAssemblyId;
					ReleaseId lastVersionId;
					ReleaseId versionId;

					// First, we check the full versions
					for (Iterator iter = includedReleaseIds.iterator(); iter.hasNext();) {
						versionId = (ReleaseId) iter.next();
						// We need to uppercase the assemblyID because .equals is
						// case sensistive.
						lastAssemblyId = versionId.getAssemblyId().toUpperCase();
						lastVersionId = (ReleaseId) minimums.get(lastAssemblyId);

						if (lastVersionId == null || versionId.compareTo(lastVersionId) < 0) {
							// No entry for this assembly ID in the hash,
							// or it was less then what is there, so make it
							// the entry
							minimums.put(lastAssemblyId, versionId);
						}
					}

					// Next, we check the lower bounds of the ranges
					for (Iterator iter = includedReleaseIdRanges.iterator(); iter.hasNext();) {
						final ReleaseIdRange range = (ReleaseIdRange) iter.next();

						versionId = range.getLowerBound();
						// A null lower bound gives a null key; if a null key is already present
						// the next line would call compareTo on null.
						lastAssemblyId = (versionId == null) ? null : versionId
								.getAssemblyId().toUpperCase();
						lastVersionId = (ReleaseId) minimums.get(lastAssemblyId);

						// An infinite lower bound is not skipped here, unlike in
						// getDistinctIncludedAssemblyIds, so it can become the minimum for its
						// assembly.
						if (lastVersionId == null || versionId.compareTo(lastVersionId) < 0) {
							minimums.put(lastAssemblyId, versionId);
						}
					}

					// Published only once complete, so readers outside the lock never see a partly
					// filled map.
					minimumIncludedReleaseIds = minimums;
					result = minimums;
				}
			}
		}

		// Returns null for an assembly with no included ID or range lower bound; a null assemblyId
		// throws.
		return (ReleaseId) result.get(assemblyId.toUpperCase());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		// Lists appear in insertion order, so two sets with the same members added in different
		// orders give different strings and hash codes.
		buffer.append('{').append(includedReleaseIds.toString()).append(
				includedReleaseIdRanges.toString()).append(
				excludedReleaseIds.toString()).append(
				excludedReleaseIdRanges.toString()).append('}');

		return buffer.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public synchronized int hashCode() {
		if (cachedHashCode == null)
			cachedHashCode = new Integer(this.toString().hashCode());

		return cachedHashCode.intValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// Equality is identity, so hashCode's content-based value only needs to match for the same
		// object.
		return (this == o);
	}

	/**
	 * Clears any cached values that were computed during query activity.
	 * Clearing these values results in them being re-computed the next time
	 * they are request.
	 */
	private synchronized void clearCachedValues() {
		minimumIncludedReleaseIds = null;
		cachedHashCode = null;
		distinctAssemblyIds = null;
	}
	
	/**
	 * Returns true if this set has a lower bound, that is, if it does not
	 * contain <code>ReleaseId.NEGATIVE_INFINITY</code>.
	 * 
	 * @return true if the set is bounded on the lower end.
	 */
	public boolean hasLowerBounding() {
		// Uses contains(), so an excluded negative infinity also counts as bounded.
		return !contains(ReleaseId.NEGATIVE_INFINITY);
	}

	/**
	 * Returns true if this set has an upper bound, that is, if it does not
	 * contain <code>ReleaseId.POSITIVE_INFINITY</code>.
	 * 
	 * @return true if the set is bounded on the upper end.
	 */
	public boolean hasUpperBounding() {
		return !contains(ReleaseId.POSITIVE_INFINITY);
	}

	/**
	 * Specifies a callback that can be made for each XML
	 * <code>Element</code> that represents a release ID or a release ID
	 * range. These callbacks are made when an XML <code>Element</code> is
	 * parsed by the calling class.
	 */
	private interface ForEachReleaseIdAndRangeCallback {
		/**
		 * The callback to call for each XML <code>Element</code> representing
		 * a release ID.
		 * 
		 * @param releaseId
		 *            The <code>ReleaseId</code> object that represents the
		 *            parsed element.
		 */
		public void forReleaseId(ReleaseId releaseId);

		/**
		 * Applies this callback to each XML <code>Element</code> representing
		 * a release ID range.
		 * 
		 * @param releaseIdRange
		 *            The <code>ReleaseIdRange</code> that was parsed from the
		 *            range represented by the XML <code>Element</code>.
		 */
		public void forReleaseIdRange(ReleaseIdRange releaseIdRange);
	}
}
