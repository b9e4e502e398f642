package wt.part;

import java.util.HashMap;
import java.util.Locale;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.templateutil.processor.HTTPState;
import wt.templateutil.processor.NavBarURLActionDelegate;
import wt.templateutil.processor.NavBarURLActionDelegateHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class RemoveESIAssociationFromPartURLActionDelegate extends RemoveESIAssociationFromPartActionDelegate implements NavBarURLActionDelegate {
	/**
	 * These fields are never read here; all state is kept in the helper.
	 */
	private String actionName = null;
	private String classURL = null;
	private String resourceBundle = null;
	private String resourceKey = null;
	protected NavBarURLActionDelegateHelper helper = new NavBarURLActionDelegateHelper();

	
	 /**
	   * Retrieves the action name from nav bar entry.
	   *
	   * @return - String - action name.
	   **/
	public String getActionName(){
		return helper.getActionName();
	}

	 /**
	   * No class url is provided.
	   *
	   * @return - always null.
	   **/
	public String getClassURL(){
		// A class URL is never supplied, and setClassURL discards any value passed in.
		return null;
	}

	/**
	   * The given class url is ignored.
	   *
	   * @see   #getClassURL
	   **/
	public void setClassURL(String cl) throws WTPropertyVetoException{
	}


	/**
	   * Builds the javascript url that removes the association between the
	   * parent part and the given object.
	   *
	   * @return - String.
	   **/
	 public String URL(Object object) throws WTException{
		// When no part is set, the parent is resolved from the "parentPartStr" form value of the
		// current HTTP state; this needs setState to have been called first.
		if (part == null){
			String stringPart = getState().getFormData().getProperty("parentPartStr");
			ObjectIdentifier objectIdentifier = ObjectIdentifier.newObjectIdentifier(stringPart);
			part = (WTPart)(ObjectReference.newObjectReference(objectIdentifier)).getObject();
		}
		ReferenceFactory factory = new ReferenceFactory();
		String partStr =  factory.getQueryString(part);
		String addingComponentStr = factory.getQueryString((Persistable)object);	
		// Both query strings go straight into single-quoted JavaScript arguments, so their format
		// must not contain a single quote.
		return "javascript:removeESIAssociationFromPart('"+partStr+"','"+addingComponentStr+"')";
	}
	/**
	   * Retrieves the URL label from nav bar entry.
	   *
	   * @return - String - Label of nav bar entry.
	   * @param  Locale
	   **/
	public String getURLLabel (Locale locale){
		return helper.getURLLabel(locale);
	}


	/**
	   * Answers the question "does this class respond to any URLs for the
	   *  given map and object?"
	   *
	   * @param The HashMap instance associated with the menu entry.
	   * @param The object from which to extract information.
	   * @return - boolean.
	   **/
	public boolean isURLProvider(HashMap hm, Object obj) {
		return helper.isURLProvider(hm, obj);
	}

	public void setResourceKey (String s) {
		helper.setResourceKey(s);
	}

	public void setResourceBundleStr (String sBundle) {
		helper.setResourceBundleStr(sBundle);
	}

	public  RemoveESIAssociationFromPartURLActionDelegate() {
		// The helper is built again here, replacing the one made by the field initializer.
		helper = new NavBarURLActionDelegateHelper();
	}


	public void setState(HTTPState state) {
	   helper.setState(state);
	}


	public HTTPState getState() {
		return helper.getState();
	}

	public void setActionName(String str) {
		try  {
			helper.setActionName(str);
		}
		catch(WTPropertyVetoException wtpve)  {
			// A vetoed action name is only printed, so the helper keeps its earlier value and the
			// caller is not told.
			wtpve.printStackTrace();
		}
	}


	public void setMethod(String str) {
		helper.setMethod(str);
	}
}
