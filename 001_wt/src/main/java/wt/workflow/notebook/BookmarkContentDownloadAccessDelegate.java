package wt.workflow.notebook;

import wt.access.AccessControlled;
import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessDelegate;
import wt.content.ContentHolder;
import wt.fc.Persistable;
import wt.org.WTUser;
import wt.util.WTException;

/**
 The implementation of ContentDownloadAccessDelegate for downloading
 primary content for Bookmark.  This ContentDownloadAccessDelegate 
 returns true if the download is permitted for the containingObject
 of this bookmark.  False otherwise.
**/

public class BookmarkContentDownloadAccessDelegate extends
		ContentDownloadAccessDelegate {

	/**
	 * Returns true if the download is permitted for the containingObject of
	 * this bookmark.  False otherwise.
	 * @param cached the content item to be downloaded
	 * @param items an array of content holders to be downloaded
	 * @param item the content holder of the specified content item to be
	 * downloaded
	 * @return true if the download is permitted for the containingObject of
	 * this bookmark, false otherwise
	 * @see wt.content.ContentDownloadAccessDelegate
	 */
	public boolean hasAccess(ApplicationData cached, ContentHolder items[], ContentHolder item) throws WTException {

		boolean access = false;
		// Only the first element is type-checked; every element is later cast to Bookmark, so a
		// mixed array passes here and fails on the cast.
		if (!(items[0] instanceof Bookmark)) {
			throw new IllegalArgumentException("Error: Inappropriate call to BookmarkContentDownloadAccessDelegate ");
		}
		int i = 0;
		//find the Bookmark for which we want to check if it has access
		wt.content.ContentHolder myItem = null;
		// The holder passed in must appear in the array, matched by equals(); if it is absent,
		// myItem stays null and access is denied.
		for (i = 0; i < items.length; i++) {
			if (item.equals(items[i])) {
				myItem = items[i];
				break;
			}
		}

		Object subject = null;
		if (myItem != null) {
			NotebookLink notebookLink = NotebookUtil.getSubject(((Bookmark) myItem).getParent(), true);
			subject = notebookLink.getObject();
			// A notebook whose subject is a user always grants download, with no check against the
			// content.
			if (subject instanceof WTUser) {
				access = true;
			} else if (subject instanceof wt.access.AccessControlled) {
				// Any other subject that is not access controlled leaves access false.
				access = hasDownloadAccess((AccessControlled) subject, cached);
			}
		}
		return access;
	}
}
