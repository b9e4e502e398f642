/*
 * Groups the installed modules, temporary patches and locales under one WindchillVersion element
 * that has no attributes or value of its own. getElement and getChildElements walk the same three
 * optional members in the same order (modules, patches, locales) and skip any that are null. As a
 * result, the dom4j tree and the WAReportElement tree carry the same children.
 */
package wt.phonehome.reports.elements;

import com.ptc.wa.report.WAReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class WindchillVersion implements WAReportElement
{
	private final String WINDCHILL_VERSION_ELEMENT_NAME="WindchillVersion";
	
	private InstalledModules					installedModules;
	private InstalledLocales					installedLocales;
	private InstalledTempPatches				installedTempPatches;
	
	public InstalledLocales getInstalledLocales() 
	{
		return installedLocales;
	}
	
	public InstalledModules getInstalledModules() 
	{
		return installedModules;
	}
	
	public InstalledTempPatches getInstalledTempPatches() 
	{
		return installedTempPatches;
	}
	
	public void setInstalledLocales(InstalledLocales installedLocales) 
	{
		this.installedLocales = installedLocales;
	}
	public void setInstalledModules(InstalledModules installedModules) 
	{
		this.installedModules = installedModules;
	}
	public void setInstalledTempPatches(InstalledTempPatches installedTempPatches) 
	{
		this.installedTempPatches = installedTempPatches;
	}

	public Element getElement()
	{
		// This method only nests the children; each child builds its own element.
		Element element = DocumentFactory.getInstance().createElement(WINDCHILL_VERSION_ELEMENT_NAME);
		
		if(getInstalledModules() != null){
			element.add(getInstalledModules().getElement());
		}
		if(getInstalledTempPatches() != null){
			element.add(getInstalledTempPatches().getElement());
		}
		if(getInstalledLocales() != null){
			element.add(getInstalledLocales().getElement());
		}
		return element;
	}

	@Override
	public String getWAElementName() {
		return WINDCHILL_VERSION_ELEMENT_NAME;
	}

	@Override
	public Object getWAElementValue() {
		return null;
	}

	@Override
	public Map<String, Object> getWAElementAttributes() {
		return null;
	}

	@Override
	public List<WAReportElement> getChildElements() {
		 // A fresh list is built on each call. It is empty rather than null when no member is set,
		 // and it holds the member objects themselves, not copies.
		 List<WAReportElement> childs = new ArrayList<WAReportElement>();
		 if(getInstalledModules() != null)
		 {
			 childs.add(getInstalledModules());
		 }
		 
		 if(getInstalledTempPatches() != null)
		 {
			 childs.add(getInstalledTempPatches());
		 }

		 if(getInstalledLocales() != null)
		 {
			 childs.add(getInstalledLocales());
		 }

		 return childs;
	}
}
