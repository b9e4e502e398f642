package wt.viewmarkup;

import java.lang.reflect.InvocationTargetException;

import wt.fc.IconDelegate;
import wt.fc.WTObject;
import wt.util.IconSelector;
import wt.util.WTException;
import wt.wvs.WVSLogger;

/**
 * 	ClashToClashReportLinkIconDelegate - Class to change icon of ClashToClashReportLink
 */
public class ClashToClashReportLinkIconDelegate extends IconDelegate 
{
	private final static WVSLogger logger = WVSLogger.getLogger(ClashToClashReportLinkIconDelegate.class, "wt.wvs.viewmarkup");

	/**
	 * Classpath-relative image paths, one for each interference type this delegate recognises.
	 */
	private final String HARD_CLASH_ICON = "wt/clients/images/wvs/hard_detection.png";
	private final String SOFT_CLASH_ICON = "wt/clients/images/wvs/soft_detection.png";
	private final String TOUCH_CLASH_ICON = "wt/clients/images/wvs/touch_detection.png";
	
	//****************************************************************************************
	//**                                                                                    **
	//**                                CONSTRUCTOR                                          **
	//**                                                                                    **
	//****************************************************************************************
	
	/**
	 * Mandatory no-arg constructor
	 * */
	public ClashToClashReportLinkIconDelegate() 
	{
	}

	//****************************************************************************************
	/**
	 *  	Overriding the getStandardIconSelector method from IconDelegate class
	 *  	Based on the TypeOfInterference i.e. HARD, SOFT and TOUCH the matching icon
	 *      is selected; for any other type the icon from the superclass is kept.
	 *  	@throws WTException if exception occurs while fetching the icons
	 *  	@throws IllegalAccessException if exception occurs while invoking the methods
	 *  	@throws InvocationTargetException if exception occurs while invoking the methods
	 *  	@returns object of type IconSelector with specific Icon selected.
	 * */
	public IconSelector getStandardIconSelector() 
	throws WTException, IllegalAccessException, InvocationTargetException 
	{
		

		// First get and store the standard icon provided by the superclass before
		// attempting to provide a custom icon.
		IconSelector iconSelector = super.getStandardIconSelector();
		
		/*
		 * Then, if there is an object, treat it as a ClashToClashReportLink and
		 * return the icon for its type of interference.  Otherwise, return whatever
		 * is in the iconSelector (if anything yet) from the super(). 
		 */
        WTObject myObject = (WTObject)super.getObject();
        // With no object, the selector from the superclass is returned unchanged.
        if (myObject != null)
        {
        	ClashToClashReportLink clashToClashReportLink = (ClashToClashReportLink)myObject;
        	// Lowercasing makes the match case-insensitive, so "HARD" and "Hard" both select the
        	// hard icon. Any other value keeps the superclass icon.
        	String typeOfInterference = clashToClashReportLink.getTypeOfInterference();
        	typeOfInterference = typeOfInterference == null ? "" : typeOfInterference.toLowerCase();

        	if (typeOfInterference.equals("hard"))
        		iconSelector = new IconSelector(HARD_CLASH_ICON, true);
        	else if (typeOfInterference.equals("soft"))
        		iconSelector = new IconSelector(SOFT_CLASH_ICON, true);
        	else if (typeOfInterference.equals("touch"))
        		iconSelector = new IconSelector(TOUCH_CLASH_ICON, true);
        }

        // Send back the result!
        return iconSelector;
	}
	//****************************************************************************************
	public IconSelector getOpenIconSelector() 
		throws WTException, IllegalAccessException, InvocationTargetException 
		{
		// Gives the same icon as the standard selector. Any exception is logged and swallowed, and
		// null is returned in that case.
		IconSelector openIconSelector = null;
		try
		{
			openIconSelector = getStandardIconSelector();
		}
		catch(Exception e)
		{
			logger.error(e.toString());
		}
		return openIconSelector;
	}
}
