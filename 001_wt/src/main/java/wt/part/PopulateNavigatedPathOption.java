package wt.part;

/**
 * Options of PartPathService.populateNavigatedPaths: create the path occurrences that are not
 * stored yet, and skip the look-up of existing paths.
 */
public enum PopulateNavigatedPathOption {
	/**
	 * Either option may be passed alone or with the other.
	 */
	CREATE_PATH_OCC,
	SKIP_EXISTING_PATH_CHECK
}
