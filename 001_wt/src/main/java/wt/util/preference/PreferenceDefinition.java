/*
 * Holds one preference definition read from a dom4j element and can rebuild an equivalent element
 * from its fields. The constructor looks up child elements by fixed tag names. Eight of them are
 * read unconditionally, and six optional ones are read only when present. getElement builds a new
 * element carrying the handler attribute, then appends child elements in a fixed order and omits
 * any optional field that is null. Setters change fields after reading, so later calls to
 * getElement or toString reflect those edits, while the element passed to the constructor is never
 * modified.
 */
package wt.util.preference;

import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class PreferenceDefinition
{
   /**
    * Assigned only in the constructor and has no setter, so a definition's name cannot change
    * after it is read.
    */
   private String name;
   private String category;
   private String displayName;
   private String description;
   private String longDescription;
   private String defaultValue;
   private String handler;
   private String visability;
   private String handler_attribute;
   private String defaultComments;
   private String clientOverride;
   private String clientDelegate;
   private String clientData;
   private String showIfInstalled;
   private String hideIfInstalled;

   /**
    * The same tag constants drive both reading and writing, so a definition read and then written
    * back keeps its child tag names.
    */
   protected static final String NAME_TAG = "csvname";
   protected static final String CATEGORY_TAG = "csvcategoryName";
   protected static final String DISPLAY_NAME_TAG = "csvdisplayName";
   protected static final String DESCRIPTION_TAG = "csvdescription";
   protected static final String LONG_DESCRIPTION_TAG = "csvlongDescription";
   protected static final String HANDLER_TAG = "csvhandler";
   protected static final String DEFAULT_VALUE_TAG = "csvdefaultValue";
   protected static final String VISABILITY_TAG = "csvvisibility";
   protected static final String DEFAULT_COMMENTS_TAG = "csvdefaultComments";
   protected static final String CLIENT_OVERRIDE_TAG = "csvclientOverride";
   protected static final String CLIENT_DELEGATE_TAG = "csvclientDelegate";
   protected static final String CLIENT_DATA_TAG = "csvclientData";
   protected static final String SHOW_IF_INSTALLED_TAG = "csvshowIfInstalled";
   protected static final String HIDE_IF_INSTALLED_TAG = "csvhideIfInstalled";
   /**
    * Root tag for elements built by getElement; the constructor does not check the tag of the
    * element it is given.
    */
   protected static final String PREFERENCE_DEFINITION_TAG = "csvPreferenceDefinition";
   protected static final String HANDLER_ATTRIBUTE_NAME = "handler";
	
   /**
    * Each of the eight unguarded lookups calls getText on the result of element(), which is null
    * when the child is missing, so an element lacking any of those tags fails here. A missing
    * handler attribute leaves handler_attribute null.
    */
   public PreferenceDefinition(Element anElement)
   {  
      setHandler_attribute(anElement.attributeValue(HANDLER_ATTRIBUTE_NAME));
      setCategory(anElement.element(CATEGORY_TAG).getText());
      setDefaultValue(anElement.element(DEFAULT_VALUE_TAG).getText());
      setDescription(anElement.element(DESCRIPTION_TAG).getText());
      setDisplayName(anElement.element(DISPLAY_NAME_TAG).getText());
      setHandler(anElement.element(HANDLER_TAG).getText());
      setLongDescription(anElement.element(LONG_DESCRIPTION_TAG).getText());
      // Set directly because no setter exists for the name.
      name = anElement.element(NAME_TAG).getText();
      setVisability(anElement.element(VISABILITY_TAG).getText());
      // Optional children are checked before reading, and each absent one leaves its field null.
      // addPreferenceElements later uses that null to leave the child out.
      if (anElement.element(DEFAULT_COMMENTS_TAG) != null)
          setDefaultComments(anElement.element(DEFAULT_COMMENTS_TAG).getText());
      if (anElement.element(CLIENT_OVERRIDE_TAG) != null)
          setClientOverride(anElement.element(CLIENT_OVERRIDE_TAG).getText());
      if (anElement.element(CLIENT_DELEGATE_TAG) != null)
          setClientDelegate(anElement.element(CLIENT_DELEGATE_TAG).getText());
      if (anElement.element(CLIENT_DATA_TAG) != null)
          setClientData(anElement.element(CLIENT_DATA_TAG).getText());
      if (anElement.element(SHOW_IF_INSTALLED_TAG) != null)
    	  setShowIfInstalled(anElement.element(SHOW_IF_INSTALLED_TAG).getText());
      if (anElement.element(HIDE_IF_INSTALLED_TAG) != null)
    	  setHideIfInstalled(anElement.element(HIDE_IF_INSTALLED_TAG).getText());

   }
   
   /**
    * Every call creates a fresh, detached element through the shared DocumentFactory, so repeated
    * calls never share nodes and callers may attach the result anywhere.
    */
   public Element getElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(PREFERENCE_DEFINITION_TAG);
      anElement.addAttribute(HANDLER_ATTRIBUTE_NAME, getHandler_attribute());
      // addPreferenceElements fills in and returns the same element instance.
      anElement = addPreferenceElements(anElement);
      return anElement;

   }

   /**
    * Output order is name, visibility, category, display name, description, long description,
    * default value, handler, then the optional tags. This differs from the constructor's read
    * order, which does not matter because reading goes by tag name. An optional field set to an
    * empty string is still written as an empty child, because only null is skipped.
    */
   private Element addPreferenceElements(Element anElement)
   {
      anElement.add(getNameAsElement()); 
      anElement.add(getVisabilityAsElement()); 
      anElement.add(getCategoryAsElement()); 
      anElement.add(getDisplayNameAsElement()); 
      anElement.add(getDescriptionAsElement()); 
      anElement.add(getLongDescriptionAsElement()); 
      anElement.add(getDefaultValueAsElement()); 
      anElement.add(getHandlerAsElement()); 
      // Null checks go through the getters, so a value set through a setter after construction
      // also decides whether the child is written.
      if (getDefaultComments() != null)
         anElement.add(getDefaultCommentsAsElement());
      if (getClientOverride() != null)
         anElement.add(getClientOverrideAsElement());
      if (getClientDelegate() != null)
         anElement.add(getClientDelegateAsElement());
      if (getClientData() != null)
         anElement.add(getClientDataAsElement());
      if (getShowIfInstalled() != null)
    	  anElement.add(getShowIfInstalledAsElement());
      if (getHideIfInstalled() != null)
    	  anElement.add(getHideIfInstalledAsElement());
      
      return anElement;
   }
	
   public String getHandler_attribute()
   {
      return handler_attribute;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Each AsElement helper creates a detached element named by its tag constant, with the current
    * field value as its text. For example, a name of "a" gives a csvname element with text "a".
    */
   private Element getNameAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(NAME_TAG);
      anElement.addText(getName());
      return anElement;
   }

   public String getCategory()
   {
      return category;
   }

   private Element getCategoryAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(CATEGORY_TAG);
      anElement.addText(getCategory());
      return anElement;
   }

   public void setCategory(String string)
   {
      category = string;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   private Element getDisplayNameAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(DISPLAY_NAME_TAG);
      anElement.addText(getDisplayName());
      return anElement;
   }

   public void setDisplayName(String string)
   {
      displayName = string;
   }

   public String getDescription()
   {
      return description;
   }

   private Element getDescriptionAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(DESCRIPTION_TAG);
      anElement.addText(getDescription());
      return anElement;
   }
   
   public void setDescription(String string)
   {
      description = string;
   }

   public String getLongDescription()
   {
      return longDescription;
   }

   private Element getLongDescriptionAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(LONG_DESCRIPTION_TAG);
      anElement.addText(getLongDescription());
      return anElement;
   }
   
   public void setLongDescription(String string)
   {
      longDescription = string;
   }

   public String getDefaultValue()
   {
      return defaultValue;
   }

   private Element getDefaultValueAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(DEFAULT_VALUE_TAG);
      anElement.addText(getDefaultValue());
      return anElement;
   }
   
   public void setDefaultValue(String string)
   {
      defaultValue = string;
   }

   public String getHandler()
   {
      return handler;
   }

   private Element getHandlerAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(HANDLER_TAG);
      anElement.addText(getHandler());
      return anElement;
   }
   
   public void setHandler(String string)
   {
      handler = string;
   }

   /**
    * The getter, setter and field spell the name "visability", while the tag constant's value uses
    * "visibility"; callers must use the method names as written.
    */
   public String getVisability()
   {
      return visability;
   }

   private Element getVisabilityAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(VISABILITY_TAG);
      anElement.addText(getVisability());
      return anElement;
   }
   
   public void setVisability(String string)
   {
      visability = string;
   }

   /**
    * Only getElement writes this value, as the handler attribute of the root element.
    */
   public void setHandler_attribute(String string)
   {
      handler_attribute = string;
   }

   public String getDefaultComments()
   {
      return defaultComments;
   }

   private Element getDefaultCommentsAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(DEFAULT_COMMENTS_TAG);
      anElement.addText(getDefaultComments());
      return anElement;
   }

   /**
    * Setting a non-null value makes getElement include the csvdefaultComments child even if the
    * source element had none.
    */
   public void setDefaultComments(String string)
   {
      defaultComments = string;
   }

   public String getClientOverride()
   {
      return clientOverride;
   }

   private Element getClientOverrideAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(CLIENT_OVERRIDE_TAG);
      anElement.addText(getClientOverride());
      return anElement;
   }

   public void setClientOverride(String string)
   {
      clientOverride = string;
   }

   public String getClientDelegate()
   {
      return clientDelegate;
   }

   private Element getClientDelegateAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(CLIENT_DELEGATE_TAG);
      anElement.addText(getClientDelegate());
      return anElement;
   }
   
   public void setClientDelegate(String string)
   {
      clientDelegate = string;
   }

   public String getClientData()
   {
      return clientData;
   }

   private Element getClientDataAsElement()
   {
      Element anElement = DocumentFactory.getInstance().createElement(CLIENT_DATA_TAG);
      anElement.addText(getClientData());
      return anElement;
   }
   
   public void setClientData(String string)
   {
      clientData = string;
   }

   public String getShowIfInstalled()
   {
	      return showIfInstalled;
   }

   private Element getShowIfInstalledAsElement()
   {
	      Element anElement = DocumentFactory.getInstance().createElement(SHOW_IF_INSTALLED_TAG);
	      anElement.addText(getShowIfInstalled());
	      return anElement;
   }
	   
   /**
    * Same null-means-omitted rule as the other optional fields: a null value drops
    * csvshowIfInstalled from the rebuilt element.
    */
   public void setShowIfInstalled(String string)
   {
       showIfInstalled = string;
   }

   public String getHideIfInstalled()
   {
	      return hideIfInstalled;
   }

   private Element getHideIfInstalledAsElement()
   {
	      Element anElement = DocumentFactory.getInstance().createElement(HIDE_IF_INSTALLED_TAG);
	      anElement.addText(getHideIfInstalled());
	      return anElement;
   }
	   
   public void setHideIfInstalled(String string)
   {
       hideIfInstalled = string;
   }

   /**
    * Output comes from a freshly built element rather than the fields, so its line order matches
    * getElement. For example, with a handler attribute of "X" and a name of "a", the text starts
    * with "csvPreferenceDefinition handler=X" followed by a newline, a tab, and "csvname: a".
    */
   public String toString()
   {
      String str = "";
      Element anElement = getElement();
      // attributeValue returns null when there is no handler value, and string concatenation then
      // prints "handler=null".
      str = str.concat(anElement.getName() + " " + HANDLER_ATTRIBUTE_NAME + "=" + anElement.attributeValue(HANDLER_ATTRIBUTE_NAME));
      // elements() returns only the direct child elements, one per written field, so omitted
      // optional fields produce no line.
      List children = anElement.elements();
      Iterator iter = children.iterator();
      Element child;
      while (iter.hasNext()) {
         child = (Element)iter.next();
         str = str.concat("\n\t" + child.getName() + ": " + child.getText());    
      }
      
      return str;
   }
}
