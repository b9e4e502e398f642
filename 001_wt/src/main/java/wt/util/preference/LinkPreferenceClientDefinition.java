package wt.util.preference;

import java.util.Iterator;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * This class is used to parse and store the Preference Client Definition
 * associated with the PreferenceDefinition XML element. Sample <csvPreferenceDefinition handler="xxx.xxx.xxx.XXXPropertyHandler">
    <csvdefaultValue>http://localhost/Windchill/loadFiles/</csvdefaultValue>
    <csvdescription>Specifies locations used to look for remote resource files.</csvdescription>
    <csvname>com.ptc.windchill.qualityagent.loader.remoteFileLocations</csvname>
  </csvPreferenceDefinition>
  <!--
      link this preference definition to the following preference client
  -->
  <csvLinkPreferenceClientDefinition handler="wt.preference.steps.LinkDefinedPreferenceClientHandler">
    <csvname>com.ptc.windchill.qualityagent.loader.remoteFileLocations</csvname>
    <csvclientName>default</csvclientName>
  </csvLinkPreferenceClientDefinition>
 */
public class LinkPreferenceClientDefinition {
    /**
     * Throws NullPointerException if the csvname or csvclientName child is missing. The handler
     * attribute may be absent and is then null.
     */
    public LinkPreferenceClientDefinition(Element linkPreferenceDefElement) {
        this.setHandler_attribute(linkPreferenceDefElement.attributeValue(HANDLER_ATTRIBUTE_NAME));
        this.setName(linkPreferenceDefElement.element(NAME_TAG).getText());
        this.setClientName(linkPreferenceDefElement.element(CLIENT_NAME_TAG).getText());
    }

    /**
     * Builds a new detached element from the current fields on each call; it is not the element
     * the definition was parsed from.
     */
    public Element getElement() {
        Element ele = DocumentFactory.getInstance().createElement(LINK_PREFERENCE_CLIENT_DEFINITION_TAG);
        ele.addAttribute(HANDLER_ATTRIBUTE_NAME, getHandler_attribute());

        //Add all Elements
        return addLinkPreferenceClientElements(ele);
    }

    private Element addLinkPreferenceClientElements(Element parent) {
        // Child order is csvname then csvclientName, matching the file layout shown above.
        parent.add(getNameAsElement());
        parent.add(getClientNameAsElement());

        return parent;
    }

    protected static final String LINK_PREFERENCE_CLIENT_DEFINITION_TAG = "csvLinkPreferenceClientDefinition";
    protected static final String NAME_TAG = "csvname";
    protected static final String CLIENT_NAME_TAG = "csvclientName";
    protected static final String HANDLER_ATTRIBUTE_NAME = "handler";

    private String name;
    private String clientName;
    private String handler_attribute;

    /**
     * @return the handler_attribute
     */
    public String getHandler_attribute() {
        return handler_attribute;
    }

    /**
     * @param handler_attribute the handler_attribute to set
     */
    public void setHandler_attribute(String handler_attribute) {
        this.handler_attribute = handler_attribute;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    private Element getNameAsElement() {
        Element ele = DocumentFactory.getInstance().createElement(NAME_TAG);
        // addText with a null name would fail, so getElement needs a name to be set first.
        ele.addText(this.getName());

        return ele;
    }

    /**
     * @param name the name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getClientName() {
        return clientName;
    }

    private Element getClientNameAsElement() {
        Element ele = DocumentFactory.getInstance().createElement(CLIENT_NAME_TAG);
        ele.addText(this.getClientName());

        return ele;
    }

    /**
     * @param clientName the clientName to set
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    @Override
    public String toString() {
        String rtnVal = "";

        Element linkPreferenceClientDefinition = this.getElement();
        // The output starts with the tag and handler, then one tab-indented line per child, such
        // as "csvname: x".
        rtnVal = rtnVal.concat(linkPreferenceClientDefinition.getName() + " " + HANDLER_ATTRIBUTE_NAME + "=" + linkPreferenceClientDefinition.attributeValue(HANDLER_ATTRIBUTE_NAME));

        for (Iterator<Element> emt = linkPreferenceClientDefinition.elements().iterator(); emt.hasNext();) {
            Element nextEle = emt.next();
            rtnVal = rtnVal.concat("\n\t" + nextEle.getName() + ": " + nextEle.getText());
        }

        return rtnVal;
    }
}
