package wt.part;

import wt.util.WTException;

/**
 * Validates the find numbers of usage links (registered in service.properties).
 */
public interface ValidateFindNumbersDelegate {

	/**
	 * Checks a batch of links in one call, and a failed check is reported as a WTException.
	 */
	public void validateFindNumbers(WTPartUsageLink[] links) throws WTException;

	public void validateFindNumber(WTPartUsageLink link) throws WTException;

	/** Validates find numbers given as strings, all for the same parent. */
	public void validateFindNumbers(String[] findNumbers) throws WTException;
}
