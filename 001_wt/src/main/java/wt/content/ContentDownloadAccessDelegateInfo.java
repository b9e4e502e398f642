package wt.content;

/**
 * One content item to check for download access: the item, the holders it is reached through,
 * and the holder (the guardian) whose access governs it.
 */
public class ContentDownloadAccessDelegateInfo {

    private final ApplicationData appData;
    /**
     * The array is kept as given, not copied, so later changes by the caller show through
     * getTargetObjects.
     */
    private final ContentHolder[] targetObjects;
    private final ContentHolder guardian;

    /**
     * No argument is checked here; any of them may be null.
     */
    public ContentDownloadAccessDelegateInfo(ApplicationData appData, ContentHolder[] targetObjects, ContentHolder guardian) {
        this.appData = appData;
        this.targetObjects = targetObjects;
        this.guardian = guardian;
    }

    public ApplicationData getAppData() {
        return appData;
    }

    public ContentHolder[] getTargetObjects() {
        return targetObjects;
    }

    public ContentHolder getGuardian() {
        return guardian;
    }
}
