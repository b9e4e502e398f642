package wt.part;

import java.io.Serializable;

/**
 * The outcome of creating the uses occurrences of a structure: how many occurrences were created,
 * and whether the walk stopped at the limit of levels.
 */
public class CreateUsesOccurrencesResult implements Serializable {
	private static final long serialVersionUID = 1;

	/**
	 * A long, so counts beyond Integer.MAX_VALUE do not overflow.
	 */
	private long numOccurrencesCreated;
	/**
	 * True means the count covers only the levels walked before the limit.
	 */
	private boolean maxLevelsLimitReached;

	public long getNumOccurrencesCreated() {
		return numOccurrencesCreated;
	}

	public void setNumOccurrencesCreated(long numOccurrencesCreated) {
		this.numOccurrencesCreated = numOccurrencesCreated;
	}

	public boolean isMaxLevelsLimitReached() {
		return maxLevelsLimitReached;
	}

	public void setMaxLevelsLimitReached(boolean maxLevelsLimitReached) {
		this.maxLevelsLimitReached = maxLevelsLimitReached;
	}
}
