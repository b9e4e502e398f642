package wt.folder;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the folder package.
 */
@RBUUID("wt.folder.folderResource")
public class folderResource extends WTListResourceBundle {

	/**
	 * {0} is the object that was to be filed.
	 */
	@RBEntry("\"{0}\" can not be filed in a folder.")
	public static final String NOT_FOLDERED = "1";

	/**
	 * {0} is the folder path that was looked up.
	 */
	@RBEntry("The folder \"{0}\" was not found.")
	public static final String FOLDER_NOT_FOUND = "12";

	/**
	 * Messages are found by these key values, so each key must stay unique within this bundle.
	 */
	@RBEntry("The cabinet of this object could not be found.")
	public static final String CABINET_NOT_FOUND = "41";
}
