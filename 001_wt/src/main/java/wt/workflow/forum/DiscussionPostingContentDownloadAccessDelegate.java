package wt.workflow.forum;

import wt.access.AccessControlled;
import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessDelegate;
import wt.content.ContentHolder;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.vc.VersionReference;

/**
 * Determines whether the logged in user has access to the  
 * content attachments of a discussion posting.
 * 
 */
public class DiscussionPostingContentDownloadAccessDelegate  extends ContentDownloadAccessDelegate{       	
		
	/**
     * Determine whether the logged in user has download access to the  
     * content items attached to a discussion posting.
     * <p>
     * An IllegalArgumentException is thrown if the first content holder passed
     * to this delegate is not a discussion posting.
     *
     * @param  context  the content item to download
     * @return  true if the logged in user has download access
     */
    public boolean hasAccess( ApplicationData context, ContentHolder[] elementType, ContentHolder name) throws WTException
    {    	
    	boolean result = false;
    	ContentHolder contentHolder = null;
    	/* Several content holders may be passed in, so pick
    	 * the one that has to be checked. 
    	 */
    	if(!(elementType[0] instanceof wt.workflow.forum.DiscussionPosting)){
			throw new IllegalArgumentException("Error: Inappropriate call to DiscussionPostingContentDownloadAccessDelegate ");
		} else{
			// The holder to check is the one equal to name. If none matches, access is denied.
			for(int i =0 ; i < elementType.length; i++){
        		if(name.equals(elementType[i])){
        			contentHolder = elementType[i];
        			break;
        		}
        	}	
		}
		if(contentHolder != null){
			DiscussionPosting dp = (DiscussionPosting)contentHolder;
	    	// ForumUtil decides whether the posting's subject is version-based or object-based,
	    	// and the matching reference is resolved. If the chosen reference is null, a
	    	// NullPointerException is thrown.
	    	WTReference ref = ForumUtil.getSubject(dp, true);
	    	Persistable subjectItem = null;
	    	if (ref instanceof VersionReference) {
	    		subjectItem = dp.getSubjectVersionReference().getObject();
	    	} else {
	    		subjectItem = dp.getSubjectObjectReference().getObject();
	    	}

			// Subjects that are not access-controlled always allow the download.
			if(subjectItem instanceof AccessControlled){
				result = hasDownloadAccess((AccessControlled)subjectItem, context);
			}else{
				result = true;
			}
		}    	
		return result;
    }
}
