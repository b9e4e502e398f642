package wt.occurrence;

import javax.vecmath.Matrix4d;

/**
 * An object that names an occurrence by the path to it: the ids of the occurrences along the path
 * and the path before the last one.
 */
public interface PathToOccurrence {

	public String getOccID();

	public long getPathID();

	public String getPathIDString();

	public String[] getOccIDSequence();

	/**
	 * A 4x4 matrix of doubles from javax.vecmath.
	 */
	public Matrix4d getTransform();

	/**
	 * Returns the path before the last occurrence of this one.
	 */
	public PathToOccurrence getSubPathToOccurrence();
}
