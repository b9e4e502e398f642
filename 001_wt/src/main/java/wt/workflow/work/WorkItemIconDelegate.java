package wt.workflow.work;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.IconDelegate;
import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.util.IconSelector;
import wt.util.WTException;

/**
 * <BR>
 * <BR>
 * Provides the icon delegate for WorkItems. Based on the completedBy field a different icon will be displayed.
 * If an object was not set or was not a WorkItem(for example TypeInstance for the WorkItem trying to inflate at the client side in order to render the icon) and if the attribute requested was not available in the 
 * underlying object then inflation will be done to get the completedBy value so that it is used in rendering the icon. 
 * 
 * @see wt.fc.IconDelegate
 * 
 */
public class WorkItemIconDelegate extends IconDelegate {
    private static final String RESOURCE = "wt.workflow.work.workResource";
    private static final String CLASSNAME = WorkItemIconDelegate.class
            .getName();
    
    private static final String COMPLETED_ICON = "netmarkets/images/completedWork.gif";
        
    private static AttributeTypeIdentifier COMPLETED_BY_ATI;
    
    private static Logger log = LogR.getLogger(CLASSNAME);
    
    static {
    	try {
			// completedBy is resolved once when the class loads. A failure here makes the class
			// unusable, because it raises ExceptionInInitializerError.
			COMPLETED_BY_ATI = (AttributeTypeIdentifier)getIdentifier("completedBy", WorkItem.class.getName());
			
    	} catch (Exception ee) {
			ExceptionInInitializerError exc = new ExceptionInInitializerError(
					"Error in the static.initialization "
							+ CLASSNAME);
			log.error("Error in the static.initialization "
					+ CLASSNAME, ee);
			throw exc;
    	}
    }
    
    @Override
    public IconSelector getStandardIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
        IconSelector selector = null;
        
        ObjectParams param = null;
        
        WTObject obj              = (WTObject) super.getObject(false);
        TypeInstance typeInstance = getTypeInstanceObject();
        
        // A full WorkItem is preferred, and the type instance is used only when no WorkItem is
        // available.
        if ( obj != null && obj instanceof WorkItem){
        	param = new ObjectParams((WorkItem)obj);
        }
        else if (typeInstance != null){
            //Populate this object only with values from final values container identified with ATIs.
            param = new ObjectParams(typeInstance);
            
            // When inflation is required, the object is fetched again with forceInflate set to
            // true. That WorkItem then takes priority over the type instance, and anything other
            // than a WorkItem falls back to the standard icon.
            if(inflateRequired()){
                //This empty container has to be filled even if it need to inflate the object.
                //Hence getObject needs to be called again with forceInflate = true.
                obj = super.getObject(true);
                log.warn("Inflated Persistable for TypeInstance as WorkItemIconDelegate didn't get Needed attributes ");
                if( obj != null && obj instanceof WorkItem ){
                	param.reSetObject((WorkItem)obj);
                }
                else{
                    //Workitem could not be get inflated with ATIs and hence the param should be set to null so
                    //that standard icon is used.
                    param  = null;
                }
            }
        }

        // A non-null completedBy, as set by setComplete, selects the completed icon. Otherwise the
        // superclass chooses the icon.
        if ((param  != null) && (param.getCompletedBy() != null)) {
            selector = new IconSelector(COMPLETED_ICON, true);
        }

        if (selector == null) {
            selector = super.getStandardIconSelector();
        }
        return selector;
    }

    public IconSelector getOpenIconSelector() throws WTException,
            IllegalAccessException, InvocationTargetException {
        // Open and standard icons are always the same for work items.
        return getStandardIconSelector();
    }
    
    //Inner class that will populate either from Persistable or from container that contains ATIs. 
    private static class ObjectParams {
        WorkItem workItem        = null;
        TypeInstance typeInstance = null;
    
        ObjectParams(final WorkItem o){
            if(o != null){
                workItem  = o;
            }
        }
        ObjectParams(final TypeInstance o){
            if(o != null){
                typeInstance = o;
            }
        }        
        
        void reSetObject(final WorkItem o){
            if(o != null){
            	workItem    = o;
            }
        }
        
        /**
         * One of the two sources is always set, because each constructor call site passes a
         * non-null value. The work item wins when both are present.
         */
        String getCompletedBy(){
        	 if(workItem != null){
             	return workItem.getCompletedBy();
             }
             return (String)typeInstance.get(COMPLETED_BY_ATI);
    	}
    }
    
    @Override
    protected void initAttributes(Set<AttributeTypeIdentifier> attrs_){
        super.initAttributes(attrs_);
        // Asking for completedBy here lets type instances carry it, so getCompletedBy can read it
        // without a persisted object.
        attrs_.add(COMPLETED_BY_ATI);
    }
}
