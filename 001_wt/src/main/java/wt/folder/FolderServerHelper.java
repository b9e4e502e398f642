package wt.folder;

import wt.services.ServiceFactory;

/**
 * Gives server side code access to the server interface of the folder service.
 */
public class FolderServerHelper {

    /**
     * Resolved once when the class loads, from the same service factory as FolderHelper.service.
     */
    public static final FolderServiceSvr service = (FolderServiceSvr) ServiceFactory.getService(FolderServiceSvr.class);
}
