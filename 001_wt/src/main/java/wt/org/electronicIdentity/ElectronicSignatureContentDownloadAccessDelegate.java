package wt.org.electronicIdentity;

import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessDelegate;
import wt.content.ContentHolder;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTUser;
import wt.util.WTException;

public class ElectronicSignatureContentDownloadAccessDelegate extends ContentDownloadAccessDelegate{

    /**
     * The list must hold at least one entry, and the first must be an ElectronicSignature. An
     * empty list fails on index 0 before the type check.
     */
    public boolean hasAccess(ApplicationData appData,
            ContentHolder[] contentHolderList, ContentHolder contentHolder)
            throws WTException {
        boolean access = false;
        /**
         * The first entry of the list must be an ElectronicSignature
         */
        ContentHolder assignee=contentHolderList[0];
        
       /**
         * This delegate is specific to the ElectronicSignature class, so if the first entry is not an ElectronicSignature then throw an Illegal argument exception
         */
        if(!(assignee instanceof ElectronicSignature)){
             throw new IllegalArgumentException("Error: Inappropriate call to ElectronicSignatureContentDownloadAccessDelegate ");
        }
        
        /**
         * In case context is not a WTUser, check download access of the users linked through UserElectronicIDLink to the matching container
         */
        if(!(contentHolder instanceof WTUser)){
            // Only the first list entry equal to contentHolder is checked. If contentHolder is not
            // in the list, access stays false.
            for(int i=0;i<contentHolderList.length;i++){
                ContentHolder secondaryContainer = contentHolderList[i];
                if(contentHolder.equals(secondaryContainer)){
                    QueryResult qr =PersistenceHelper.manager.navigate(secondaryContainer, "user", UserElectronicIDLink.class);
                    while(qr.hasMoreElements() && !access){
                        WTUser user=(WTUser)qr.nextElement();
                        access= hasDownloadAccess(user, appData);
                        
                    }
                    break;
                }
            }
        }else{
            // A user gets access if linked to any list entry and holding download access. The loop
            // stops at the first grant.
            WTUser currentUser=  (WTUser)contentHolder;
            /**
             * In case of an wtUser, directly look for existence of UserElectronicIDLink
             */
            for(int i=0;i<contentHolderList.length;i++){
                    
                    ContentHolder secondaryContainer = contentHolderList[i];
                    if(access){
                        break;
                    }
                    QueryResult qr =PersistenceHelper.manager.find(UserElectronicIDLink.class, currentUser, "user", secondaryContainer);
                    if(qr.hasMoreElements()){
                        access= access || hasDownloadAccess(currentUser,appData);
                    }              
            }
        }
        
        return access;
    }

}
