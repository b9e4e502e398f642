/*
 * Represents an inclusive range of release ids, read from and written to XML. A null bound becomes
 * the matching infinite release id, so both bounds are never null and lower never exceeds upper.
 * asDom writes an infinite bound as an empty element, which createFrom reads back as null and so
 * as the same infinity.
 */
package wt.util.version;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wt.util.range.RangeException;

import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

/**
 * The release ids from a lower to an upper bound, both included; an open end is one of the
 * infinite release ids. In XML: a "VersionRange" element holding a "LowerBound" and an
 * "UpperBound" element, each holding a "Version" element (absent for an open end).
 */
public final class ReleaseIdRange
{
	public static final String RANGE_ELEMENT_NAME = "VersionRange";
	public static final String LOWER_BOUND_ELEMENT_NAME = "LowerBound";
	public static final String UPPER_BOUND_ELEMENT_NAME = "UpperBound";

	private final ReleaseId lowerBound;
	private final ReleaseId upperBound;

	public ReleaseIdRange(ReleaseId lowerBound, ReleaseId upperBound) throws RangeException
	{
		this.lowerBound = (lowerBound == null) ? ReleaseId.NEGATIVE_INFINITY : lowerBound;
		this.upperBound = (upperBound == null) ? ReleaseId.POSITIVE_INFINITY : upperBound;
		// Fields are set first so the message shows the normalized bounds; equal bounds pass,
		// giving a one-release range.
		if (this.lowerBound.compareTo(this.upperBound) > 0)
			throw new RangeException("Empty release range: " + this);
	}

	public static ReleaseIdRange createFrom(Element element) throws RangeException, ReleaseIdException
	{
		return new ReleaseIdRange(bound(element, LOWER_BOUND_ELEMENT_NAME), bound(element, UPPER_BOUND_ELEMENT_NAME));
	}

	private static ReleaseId bound(Element element, String name) throws ReleaseIdException
	{
		// getElementsByTagName searches all descendants and only the first match is used; a
		// missing bound or Version element yields null, an open end.
		NodeList bounds = element.getElementsByTagName(name);
		if (bounds.getLength() == 0)
			return null;
		NodeList versions = ((Element) bounds.item(0)).getElementsByTagName(ReleaseIdSet.VERSION_ELEMENT_NAME);
		if (versions.getLength() == 0)
			return null;
		return ReleaseId.createFrom(((Element) versions.item(0)).getAttribute(ReleaseIdSet.VERSION_NUMBER_ATTRIBUTE_NAME));
	}

	public Element asDom(Document document)
	{
		Element element = document.createElement(RANGE_ELEMENT_NAME);
		element.appendChild(boundAsDom(document, LOWER_BOUND_ELEMENT_NAME, lowerBound));
		element.appendChild(boundAsDom(document, UPPER_BOUND_ELEMENT_NAME, upperBound));
		return element;
	}

	private static Element boundAsDom(Document document, String name, ReleaseId bound)
	{
		Element element = document.createElement(name);
		// Compared by identity with the infinity constants, so only those objects get an empty
		// bound element.
		if (bound != ReleaseId.NEGATIVE_INFINITY && bound != ReleaseId.POSITIVE_INFINITY)
			element.appendChild(bound.asDOM(document));
		return element;
	}

	public ReleaseId getLowerBound()
	{
		return lowerBound;
	}

	public ReleaseId getUpperBound()
	{
		return upperBound;
	}

	/** Whether the release id lies between the bounds. */
	public boolean contains(ReleaseId releaseId)
	{
		// Both ends are inclusive, and null gives false; with lower = upper = r, only ids
		// comparing equal to r are contained.
		return releaseId != null && lowerBound.compareTo(releaseId) <= 0 && releaseId.compareTo(upperBound) <= 0;
	}

	public boolean equals(Object obj)
	{
		return (obj instanceof ReleaseIdRange) && ((ReleaseIdRange) obj).lowerBound.equals(lowerBound)
				&& ((ReleaseIdRange) obj).upperBound.equals(upperBound);
	}

	/**
	 * Built from both bounds, like equals, so equal ranges share a hash.
	 */
	public int hashCode()
	{
		return lowerBound.hashCode() * 31 + upperBound.hashCode();
	}

	public String toString()
	{
		return "[" + lowerBound + ", " + upperBound + "]";
	}
}
