/*
 * Turns the QML of a report template into the parameter objects an adhoc report form needs, and
 * stores and reloads users' saved criteria for that form. Build methods parse the template XML to
 * a DOM, walk its select elements, parameters and conditions, and produce ParameterTemplate or
 * ParameterConstant entries whose internal names come from getInternalName and are made distinct
 * by getUniqueName. getUpdatedParameterMap repeats those builds so submitted values keyed by
 * internal name can be renamed to display names. Saved-report methods query ReportCriteria records
 * and write JSON arrays to a JSP writer, and buildSoftTypeList runs its type lookup on the method
 * server.
 */
package wt.query.template;

import com.ptc.core.meta.common.IdentifierComparator;
import com.ptc.core.meta.common.MetaDataHelper;
import com.ptc.core.meta.common.TypeIdentifier;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wt.fc.EnumeratedType;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.httpgw.URLFactory;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.pds.StatementSpec;
import wt.pom.UniquenessException;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.qml.IntrospectionUtil;
import wt.query.qml.QMLHelper;
import wt.query.qml.SoftQueryUtil;
import wt.query.qml.Util;
import wt.session.SessionHelper;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.DOMXMLSource;
import wt.util.xml.xslt.XMLSource;

/**
 * Builds Parameter Templates and Parameter Constants from a ReportTemplate for managing user input
 * of run time parameter values, and manages saved report criteria for adhoc reports.
 */
public class ReportTemplateAdhocHelper {
	
   /**
    * Class name that the client side of buildSoftTypeList passes to RemoteMethodServer.invoke so
    * the call reaches the nested Server class.
    */
   private static final String SERVER_CLASSNAME = Server.class.getName();
   /**
    * True when this code runs inside the method server; buildSoftTypeList then calls Server
    * directly instead of making a remote call.
    */
   static final boolean SERVER = RemoteMethodServer.ServerFlag;
   /**
    * Resource bundle used with message key "0" when a failure from the remote call has to be
    * wrapped in a WTException.
    */
   private static final String FC_RESOURCE = "wt.fc.fcResource";
   private static final Logger LOGGER = LogR.getLogger("wt.query.template");

   /**
    * Form fields that describe page state or the saved report itself rather than query criteria;
    * saveReportData drops them before storing criteria, and getSavedReportData skips them when
    * sending criteria back to the page.
    */
   private static final List<String> hiddenFields = Arrays.asList("adhocPageDesignator",
   													   "criteriaPanelPinned",         
   													   "oid",                         
   													   "savedReportLoadedOid",        
   													   "autoLoadSavedReport",         
   													   "savedReportOwner",            
   													   "savedReportName",             
   													   "showOnlyMyReports",           
   													   "legacyMode",
   													   "format",               
   													   "delegateName",         
   													   "xsl1",                 
   													   "xsl2");                
														
	/**
	 * Build a Map of Class objects for each column in the report template.
	 * Classes that cannot be loaded, and soft type properties, map to Object.class.
	 */
	public static Map<String, Class> buildSelectTypeMap (XMLSource xmlSource) throws WTException {
		Element element = null;
		try {
			DOMXMLSource domSource = ReportTemplateHelper.convertToDOM(xmlSource);
			Node thisNode = domSource.getNode();
			NodeList selectList = Util.getAllSelectElements(thisNode);
			
			Map <String, Class> selectTypeMap = new HashMap<String, Class>();
			// A null node list counts as zero select elements, so a template with no select clause
			// yields an empty map rather than failing.
			int numSelect = (selectList == null) ? 0 : selectList.getLength();
			for (int i = 0; i < numSelect; i++) {
				element = (Element) selectList.item(i);
				Class clazz = Object.class;

				String name = null;
				String typeName = null;
				// For a function the heading and declared type come from the function element
				// itself, but element then moves to its first nested column so the property lookup
				// below works against a real column.
				if (element.getTagName().equals("function")) {
					name = element.getAttribute("heading");
					typeName = element.getAttribute("type");
					NodeList selectColumnList = element.getElementsByTagName("column");
					if (selectColumnList != null && selectColumnList.getLength() > 0) {
						element = (Element) selectColumnList.item(0);
					}
				} else {
					name = element.getAttribute("heading");
					typeName = element.getAttribute("type");
				}

				// DOM getAttribute returns an empty string for an absent attribute, so a
				// non-object element with no type still goes to Class.forName, fails and stays
				// Object.class; only an object element without a type falls through to the
				// property lookup.
				if (typeName != null && (!typeName.equals("") || !element.getTagName().equals("object"))) {
					try {
						clazz = Class.forName(typeName);
					} catch (ClassNotFoundException e) {
						// Leave clazz as Object.class
						LOGGER.trace("buildSelectTypeMap() exception loading class: name=" + typeName, e);
					}
				} else {
					// The property type is read from the class of the from-clause entry whose
					// alias matches this element; soft type attributes are skipped and keep
					// Object.class.
					String attr = element.getAttribute("propertyName");
					Element stringElement = Util.getAliasedFromElement(thisNode, element.getAttribute("alias"));
					if (!SoftQueryUtil.isSoftType(attr)) {
						clazz = IntrospectionUtil.getPropertyType(Util.getFromClass(stringElement), attr);
					}
				}
				// Keys are column headings, so when two select elements share a heading the later
				// one replaces the earlier entry.
				selectTypeMap.put(name, clazz);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("buildSelectTypeMap(): map=" + selectTypeMap);
			}
			return selectTypeMap;
			
		} catch (SAXException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Builds a column parameter template for each select element. Duplicate internal names
	 * are made unique by appending a number.
	 * @throws WTException 
	 */
	public static ParameterTemplate[] buildColumnParameterTemplates (XMLSource xmlSource) throws WTException {
		ParameterTemplate[] params = null;;
        Element element = null;
        String internalName = null;
        NodeList selectList = null;
        NodeList conditionList = null;
        ArrayList<String>  paramList= new ArrayList<String>();
        try{
				DOMXMLSource domSource = ReportTemplateHelper.convertToDOM(xmlSource);
				Node thisNode = domSource.getNode();
				// Find all conditions that have parameterTargets,
				conditionList = Util.getConditionsWithParameters(thisNode);
				// Find all select elements
				selectList = Util.getAllSelectElements(thisNode);
				// The result has one entry per select element, in select order, and is null rather
				// than empty when there are none.
				int numSelect = (selectList == null) ? 0 : selectList.getLength();
				if (numSelect == 0) {
					params = null;
				} else {
					params = new ParameterTemplate[numSelect];
				}
				for (int i = 0; i < numSelect; i++) {
					element = (Element) selectList.item(i);
					// Each template is matched against the parameterized conditions so it can pick
					// up a default value and operator for its column.
					params[i] = buildColumnParameterTemplate(element, conditionList, selectList);
					internalName =params[i].getInternalName();
	                 // paramList holds the internal names accepted so far; a repeat gets a numeric
	                 // suffix, e.g. a second "Name" becomes "Name1" and a third "Name2".
	                 if (!paramList.contains(internalName))
		                {
		                    paramList.add(internalName);
		                }
		              else{
		              	internalName = getUniqueName(internalName, paramList);
		              	params[i].setInternalName(internalName);
		              	paramList.add(internalName);
		              } 
		               
				}
			} catch (SAXException e) {
				throw new WTException(e);
			}
			catch(WTPropertyVetoException e1){
				throw new WTException(e1);
			}
		
		return params;
	}
	
	/**
	 * Rebuilds the mapping between parameter names and internal names from the template XML and
	 * renames the entries of the given parameter map from internal names to parameter names.
	 * Handles the case where user parameters and column parameters have the same name.
	 * 
	 */
	public static HashMap<String,String> getUpdatedParameterMap (ReportTemplate template, HashMap<String,String> parameterMap) throws WTException {
		Element element = null;
		String internalName = null;
		NodeList selectList = null;
		NodeList conditionList = null;
		HashMap<String,String> paramMap = new HashMap<String,String>();
		
		XMLSource xmlSource = template.getXMLSource();
		
		ParameterTemplate[] pTemplates = null;
		int numTemplates = 0;
		DOMXMLSource domSource = null;
		
		// Read before parsing so the same legacy flag is used when the user parameter templates
		// are rebuilt further down.
		boolean legacy = isLegacyMode(template);

		try {
			domSource = ReportTemplateHelper.convertToDOM(xmlSource);
			Node thisNode = domSource.getNode();
			// Find all conditions that have parameterTargets,
			conditionList = Util.getConditionsWithParameters(thisNode);
			// Find all select elements
			selectList = Util.getAllSelectElements(thisNode);
		} catch (SAXException e) {
			throw new WTException(e);
		}

		
		int numSelect = (selectList == null) ? 0 : selectList.getLength();
		if (numSelect == 0) {
			pTemplates = null;
		} else {
			pTemplates = new ParameterTemplate[numSelect];
		}
		// Repeats the column template build and suffixing of buildColumnParameterTemplates, so
		// each heading maps to the same internal name the form was generated with; paramMap maps
		// heading to internal name.
		for (int i = 0; i < numSelect; i++) {
			element = (Element) selectList.item(i);
			pTemplates[i] = buildColumnParameterTemplate(element, conditionList, selectList);
			internalName = pTemplates[i].getInternalName();
			if (!paramMap.containsValue(internalName)) {
				paramMap.put(pTemplates[i].getName(), internalName);
				
			} else {
				try {
					// Uniqueness is checked against internal names already mapped, not against
					// headings, matching the suffix order used when the form was built.
					internalName = getUniqueName(internalName, new ArrayList(paramMap.values()));
					pTemplates[i].setInternalName(internalName);
					paramMap.put(pTemplates[i].getName(), internalName);
				} catch (WTPropertyVetoException e1) {
					throw new WTException(e1);
				}
			}
		}
		// Snapshot of the column headings, taken before user parameters are added, used to spot a
		// user parameter whose name is also a column heading.
		List<String> exists = Arrays.asList(paramMap.keySet().toArray(new String[] {}));

		// User parameter templates are rebuilt with the legacy flag so their internal names match
		// the ones the form used.
		pTemplates = buildParameterTemplates(xmlSource, legacy);
		numTemplates = (pTemplates == null) ? 0 : pTemplates.length;
		// check to make sure all parameters in the XML are  in parameter map
		for (int n = 0; n < numTemplates; n++) {
			// A user parameter whose name equals a column heading but whose internal name differs
			// is keyed by its internal name, so it keeps its own entry instead of being renamed to
			// the column; any other parameter not yet keyed by name is added as name to internal
			// name.
			boolean processInNode = false;
			// user parameter named like a column parameter but with a different internal name
			if (!paramMap.containsValue(pTemplates[n].getInternalName())
					&& !pTemplates[n].getName().equals(pTemplates[n]
							.getInternalName())
					&& exists.contains(pTemplates[n].getName())) {
				paramMap.put(pTemplates[n].getInternalName(), pTemplates[n].getInternalName());
				processInNode = true;
			} else if (!paramMap.containsKey(pTemplates[n].getName())) {
				paramMap.put(pTemplates[n].getName(), pTemplates[n].getInternalName());
				processInNode = true;
			}
			// For newly mapped parameters whose default ends in "|in", a submitted value such as
			// "A|B|C" is rewritten to "A,B,C" under the same internal name.
			if(processInNode){
				if (pTemplates[n].getDefaultValue().endsWith("|in")) {
					String wcValue = parameterMap.get(pTemplates[n].getInternalName());
					if (wcValue.indexOf("|") > -1) {
						wcValue = wcValue.replaceAll("\\|", "\\,");
						parameterMap.put(pTemplates[n].getInternalName(), wcValue);
					}
				}
			}
		}
		/*For parameter matching criteria being saved and in case matching column parameter, want to display names as defined by
		* user.In following code we check if column parameter and user parameter both have same name so in this case
		* the user parameter suffix is retained so we need to make mapping between parameter name to internal name for display.
		*/
		List<String> suffix=Arrays.asList("checked", "constraint","StartDate","EndDate");
		// Renames submitted entries from internal names to display names, including the suffixed
		// companion fields; e.g. with heading "Part Number" mapped to "Part_Number", keys
		// "Part_Number" and "Part_NumberStartDate" become "Part Number" and "Part
		// NumberStartDate". The given map is changed in place and returned.
		for(String param: paramMap.keySet()){
			String intName= paramMap.get(param);
			// k is a live view of parameterMap's keys, so it reflects the removals and insertions
			// made inside this loop.
			Set k =parameterMap.keySet();
		    if(k.contains(intName)){
		    	parameterMap.put(param,parameterMap.remove(intName));
		    }
		    for(String sfx : suffix){
		    	if(k.contains(intName+sfx)){
		    		parameterMap.put(param+sfx,parameterMap.remove(intName+sfx));
		    	}
		    }
		}
		return parameterMap;
	}
	
	
	/**
	 * Builds parameter constants for conditions with constants or null operators. Duplicate internal
	 * names are made unique by appending a number.
	 * @throws WTException 
	 * 
	 */
	public static ParameterConstant[] buildColumnParameterConstants (XMLSource xmlSource) throws WTException {
        NodeList conditionList = null;
        NodeList nullList = null;
        NodeList selectList = null;
        ParameterConstant params[] = null;
        try{
				DOMXMLSource domSource = ReportTemplateHelper.convertToDOM(xmlSource);
				Node thisNode = domSource.getNode();
				// Constants come from two sources: conditions comparing a column with a constant
				// value, and conditions using a null operator.
				conditionList = Util.getConditionsWithConstants(thisNode);
				nullList = Util.getConditionsWithNullOperator(thisNode);
				selectList = Util.getAllSelectElements(thisNode);
			} catch (SAXException e) {
				throw new WTException(e);
			}
			int condConstCount = (conditionList == null) ? 0 : conditionList.getLength();
			int nullCount = (nullList == null) ? 0 : nullList.getLength();
			ArrayList<String>  colList= new ArrayList<String>();
			ArrayList<ParameterConstant> pList = new ArrayList<ParameterConstant>();
			// Conditions for which buildColumnParameterConstant returns null, such as ones with no
			// column or function on either side, are left out.
			if(condConstCount>0){
				for(int i=0;i<condConstCount;i++){
					ParameterConstant pConstant = buildColumnParameterConstant((Element)conditionList.item(i), selectList);
					if(pConstant != null){
						pList.add(pConstant);
					}
				}
			}
		  if(nullCount>0){
			  for(int i=0;i<nullCount;i++){
				ParameterConstant pConstant = buildColumnParameterConstant((Element)nullList.item(i), selectList);
				if(pConstant != null){
					pList.add(pConstant);
				}
			 }
		   }
		  // Null is returned instead of an empty array when no condition produced a constant.
		  params = (pList.size() < 1) ? null : new ParameterConstant[pList.size()];
		  if(params != null){
			  pList.toArray(params);
			  // Internal names are made distinct in list order, constant conditions first and
			  // null-operator conditions after, with the same numeric suffix scheme as the
			  // templates.
			  for(int j=0;j<pList.size();j++){
				  if (!colList.contains(params[j].getInternalName())){
				    colList.add(params[j].getInternalName());
				  }
			  else{
				String internalName = params[j].getInternalName();
				String uniqueNme = getUniqueName(internalName, colList);
				params[j].setInternalName(uniqueNme);
				colList.add(uniqueNme);
				}
			  }
		  }
		return params;
	}

	/**
	 * Builds the parameter template for a select element and its matching parameterized condition, if any.
	 * @param element
	 * @param conditionList
	 * @param selectList
	 * @return
	 * @throws WTException 
	 */
	public static ParameterTemplate buildColumnParameterTemplate(Element element, NodeList conditionList, NodeList selectList) throws WTException {
		ParameterTemplate param = new ParameterTemplate();
		String attName = null;
		String attType = null;
		String colName = null;
		String heading = null;
		Element paramElement = null;
		String operator = null;
		String defaultValue = null;
		Element colParentElement = null;
		NodeList operatorList = null;
		NodeList aliasedColumnList = null;
		boolean conflict = false;

		
		// Heading and declared type come from the select element; a function is then replaced by
		// its first nested column so matching against conditions compares column data and alias.
		if (element.getTagName().equals("function")) {
			heading = element.getAttribute("heading");
			attType = element.getAttribute("type");
			NodeList selectColumnList = element.getElementsByTagName("column");
			if (selectColumnList != null && selectColumnList.getLength() > 0) {
				element = (Element) selectColumnList.item(0);
			}
		} else {
			heading = element.getAttribute("heading");
			attType = element.getAttribute("type");
		}

		Element selectElement = element;
		colName = QMLHelper.getChildNodeData(selectElement);
		// The external form of the column is stored as the template's enumeration identifier.
		String internalForm = SoftQueryUtil.buildExternalForm(element);
		String columnAlias = selectElement.getAttribute("alias");
		int numcond = (conditionList == null) ? 0 : conditionList.getLength();
		// Conditions are scanned in document order; the first whose leading column has the same
		// data and alias as this select column supplies the parameter, and the scan stops there.
		if (numcond > 0 && colName != null) {
			for (int i = 0; i < numcond; i++) {
				colParentElement = (Element) conditionList.item(i);
				aliasedColumnList = Util.getColumnElements(colParentElement);
				int aliasedColumnCount = (aliasedColumnList == null) ? 0 : aliasedColumnList
						.getLength();
				if (aliasedColumnCount > 0) {
					Element aliasedColElement = (Element) aliasedColumnList.item(0);
					String dataname = QMLHelper.getChildNodeData(aliasedColElement);
					if (dataname != null && dataname.equals(colName) &&
						aliasedColElement.getAttribute("alias")
							.equals(columnAlias)) {
						// match found. Process the corresponding parameter 
						Element parameterTarget = QMLHelper.getParameterTargetFromCondition(aliasedColElement,colParentElement);
						if (parameterTarget != null) {
							String paramName = parameterTarget.getAttribute("name");
							// The operator comes from the condition's operator descendant, falling
							// back to its last inOperator when there is none.
							operatorList = Util.getOperatorDescendant(colParentElement);
							int numOperators = (operatorList == null) ? 0 : operatorList.getLength();
							if (numOperators > 0) {
								Element operatorElement = (Element) operatorList.item(0);
								operator = operatorElement.getAttribute("type");
							}else{
								NodeList inOperatorList = null;
								inOperatorList = Util.getNodeList(colParentElement, "descendant::inOperator[last()]");
								numOperators = (inOperatorList == null) ? 0 : inOperatorList.getLength();
								if(numOperators > 0){
									Element operatorElement = (Element) inOperatorList.item(0);
									operator = operatorElement.getAttribute("type");
								}								
							}
							// The default value is the text of the first child element of the
							// parameter definition found for this name.
							Element q = Util.getParameterElement(element, paramName);
							if (q != null) {
								paramElement = Util.getFirstChildElement(q);
								if (paramElement != null) {
									defaultValue = QMLHelper.getChildNodeData(paramElement);
								}
							}
						}
						// Corresponding column found and processed. So get out of for loop.
						break;
					} else {
						// Check for param-match with a different column.
						Element tempConElem = QMLHelper.getParameterTargetFromCondition(aliasedColElement, colParentElement);
						if (tempConElem != null && tempConElem.getAttribute("name").equals(heading)) {
							// We have a conflict. The same parameter is referencing two different columns
							conflict = true;
						}
					}
				}
			}
		}
		try {
			// An empty heading becomes a single space, which getInternalName turns into "Z_".
			if(heading != null && !heading.isEmpty()){
				param.setName(heading);
			}else{
				heading = " ";
				param.setName(heading);
			}
				
			attName = getInternalName(heading);
			
			param.setInternalName(attName);
			param.setType(attType);
			param.setEnumerationIdentifier(internalForm);
			/*
			 * Script and constant elements, and conflicting parameters, get an empty type.
			 * A conflict also gets the "illegalParameterMatch" default value.
			 */ 
			String elementName = element.getNodeName();
			if(elementName.equals("script") || elementName.equals("constant") || conflict){
				param.setType("");
				if(conflict)
					param.setDefaultValue("illegalParameterMatch");
			}
			// The operator is appended only when it differs from the default for the column type:
			// for a java.lang.String column a default "abc" with operator "like" stays "abc",
			// while with "equal" it becomes "abc|equal". This runs after the conflict marker is
			// set and replaces it when a default value was found.
			if (paramElement != null && defaultValue != null) {
				if (operator != null) {
					String attrType = element.getAttribute("type");
					String defaultOperator = getDefaultOperatorType(attrType);
					if (operator.equals(defaultOperator)) {
						param.setDefaultValue(defaultValue.trim());
					} else {
						param.setDefaultValue(defaultValue.trim() + "|" + operator.trim());

					}
				} else {
					param.setDefaultValue(defaultValue.trim());
				}
				// isMacro is parsed with Boolean semantics, so any value other than "true"
				// ignoring case, including a missing attribute, gives false.
				param.setMacro(new Boolean(paramElement.getAttribute("isMacro")));
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

		return param;
	}
	
	/**
	 * Reports whether the merged QML of the template defines at least one parameter element.
	 */
	public static boolean reportTemplateHasParameters(XMLSource xmlSource) throws WTException {
		DOMXMLSource mergedQml = null;
		NodeList parameterList = null;
		// Parameters are counted in the merged QML rather than the raw template, unlike the
		// select-element methods above.
		mergedQml = QMLHelper.getMergedQml(null, xmlSource);
		try {
			// Make a list of all the parameter nodes in the document
			parameterList = Util.getParameterElements(mergedQml.getNode());
		} catch (SAXException e) {
			throw new WTException(e);
		}
		int numparams = (parameterList == null) ? 0 : parameterList.getLength();
		if (numparams > 0) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * Builds a parameter template for each parameter of the merged QML. Duplicate internal names
	 * are made unique by appending a number.
	 * @throws WTException 
	 */
	protected static ParameterTemplate[] buildParameterTemplates(XMLSource xmlSource, boolean legacy) throws WTException{
		ParameterTemplate[] params = null;
		NodeList parameterList = null;
		NodeList selectList = null;
		DOMXMLSource domSource = null;
		DOMXMLSource mergedQml = null;
		Node thisNode = null;
		String internalName=null;
		ArrayList<String>  paramList= new ArrayList<String>();
		// Parameter definitions are read from the merged QML, while select elements and parameter
		// targets are read from the template's own DOM.
		mergedQml = QMLHelper.getMergedQml(null, xmlSource);
		
        //Check whether Compound conditions exists 
		NodeList compoundConditionsList = null;
		boolean hasCompound = true;
		
		try {
			domSource = ReportTemplateHelper.convertToDOM(xmlSource);
			thisNode = domSource.getNode();//no relevance of merged qm..so use the actual one
			// Make a list of all the parameter nodes in the document
			parameterList = Util.getParameterElements(mergedQml.getNode());
			// Make a list of all the select clause elements.
			selectList = Util.getAllSelectElements(thisNode);
			
			compoundConditionsList = Util.getNodeList(thisNode, "compound");
			if (compoundConditionsList != null && compoundConditionsList.getLength() > 0) 
			{
				hasCompound = true;
			}
		} catch (SAXException e) {
			throw new WTException(e);
		}

		// One template per parameter, in merged QML order; null when there are no parameters.
		int numParams = (parameterList == null) ? 0 : parameterList.getLength();
		if (numParams == 0) {
			params = null;
		} else {
			params = new ParameterTemplate[numParams];
		}
		for (int i = 0; i < numParams; i++) {
			params[i] = buildParameterTemplate(
				(Element) parameterList.item(i), 
				thisNode,					// the merged QML no longer holds the parameter targets
				selectList,
				parameterList,
				legacy,
				hasCompound
				);
			internalName = params[i].getInternalName();
			 // Same suffixing as the column templates: a repeated internal name "Qty" becomes
			 // "Qty1", then "Qty2", checked against names already accepted in this call.
			 if (!paramList.contains(internalName))
			{
				paramList.add(internalName);
			}
			else
			{
				try {
					internalName = getUniqueName(internalName, paramList);
					params[i].setInternalName(internalName);
					paramList.add(internalName);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				
			}
		}
		return params;
	}
	
	
	/**
	 * Build a ParameterTemplate for a Parameter. Check to see if the parameter is connected to a column. If it is connected 
	 * the parameter takes the heading of the column.
	 * This only applies to non-legacy mode templates.
	 * @param element
	 * @param thisNode
	 * @param selectList
	 * @param parameterList
	 * @param legacy
	 * @param hasCompound
	 * @return
	 * @throws WTException
	 */
	private static ParameterTemplate buildParameterTemplate(Element element, Node thisNode, NodeList selectList, NodeList parameterList, boolean legacy, boolean hasCompound) throws WTException {
		ParameterTemplate param = new ParameterTemplate();
		String name = element.getAttribute("name");
		String internalSource= name;
		
		String type = element.getAttribute("type");
		Element q = Util.getFirstChildElement(element);
		String operator = null;
		String defaultValue = null;
		String attName = null;
		String attType = null;
		String colName = null;
		Element colParentElement = null;
		NodeList operatorList = null;
		NodeList columnList = null;
		Node oneParam = null;
		boolean conflict = false;
		boolean connected = false;
		boolean embeddedNode =false;
		boolean joinedCondition = false;
		//Enumerator string
		String enumString =null; 
		// All parameter targets in the template carrying this parameter's name; more than one
		// while hasCompound is false is a conflict, otherwise the first target is the one used.
		NodeList nodeList = Util.getParameterTargetDescendantsForName(thisNode,element.getAttribute("name"));
		if((nodeList.getLength() > 1) && !hasCompound){
			conflict = true;
		}else{
			oneParam = nodeList.item(0);
		}
		if (!conflict) {
			// The enclosing condition of the target supplies the operator and the column: the last
			// operator descendant or, failing that, the last inOperator, and the first column
			// element.
			colParentElement = Util.findParentElement((Element)oneParam, "condition");
			//Check whether parameter is from an embedded condition
			embeddedNode = QMLHelper.isParameterEmbedded((Element)oneParam);
			operatorList = Util.getNodeList(colParentElement, "descendant::operator[last()]");
			int numOperators = 0;
			numOperators = (operatorList == null) ? 0 : operatorList.getLength();
			if (numOperators > 0) {
				Element operatorElement = (Element) operatorList.item(0);
				operator = operatorElement.getAttribute("type");
			}else{
				NodeList inOperatorList = null;
				inOperatorList = Util.getNodeList(colParentElement, "descendant::inOperator[last()]");
				numOperators = (inOperatorList == null) ? 0 : inOperatorList.getLength();
				if(numOperators > 0){
					Element operatorElement = (Element) inOperatorList.item(0);
					operator = operatorElement.getAttribute("type");
				}
			}
			columnList = Util.getColumnElements(colParentElement);
			if (columnList!= null) {
				Element cElem = (Element) columnList.item(0);
				if (cElem != null) {
					// attName holds the column alias here, not an internal name; together with
					// colName it identifies the column for matching against the select list.
					enumString = SoftQueryUtil.buildExternalForm(cElem);
					colName = QMLHelper.getChildNodeData(cElem);
					attName = cElem.getAttribute("alias");
					attType = cElem.getAttribute("type");
				}
			}
		}
		// Checking the schema_attributes against the column parameters
		// Do this only if it is  a non-legacy mode and not conflicting.
		if (! legacy && ! conflict) {
			String columnHeading = null;
			int selectCount = (selectList == null) ? 0 : selectList.getLength();
			for (int k = 0; k < selectCount; k++) {
				Element column = (Element) selectList.item(k);
				columnHeading = null;
				if (column.getTagName().equals("function")) {
					columnHeading = column.getAttribute("heading");
					NodeList selectColumnList = column.getElementsByTagName("column");
					if (selectColumnList != null && selectColumnList.getLength() > 0) {
						column = (Element) selectColumnList.item(0);
					}
				}
				if (columnHeading == null) {
					columnHeading = column.getAttribute("heading");
				}
				String dataname = null;
				if (column.getFirstChild() != null) {
					dataname = QMLHelper.getChildNodeData(column);
				}
				String schemaAttribute = column.getAttribute("alias");
				// only if attName and colName match the alias and data of the select column
				if (schemaAttribute != null && dataname != null && attName != null && colName != null
					&& attName.equals(schemaAttribute) && colName.equals(dataname)) {

  					if (columnHeading.equals(name) && embeddedNode) {
						connected = true;
					}
					else {
						// joinedCondition is true when a parameter listed earlier already targets
						// the same column; such a parameter keeps its own name as internal source
						// while showing the column heading.
						joinedCondition = columnMatchesOtherParameters(thisNode, column, parameterList, oneParam);
						if(! columnHeading.equals(name) && !embeddedNode){
							name = columnHeading;
							
							if(!joinedCondition)
								internalSource = columnHeading;
						}
					}
					break;
				}
			}
		}
		
		try {
			if(name  != null && !name .isEmpty()){
				param.setName(name);
			}else{
				name = " ";
				param.setName(name);
			}
			
			// Other parameters go through getInternalName, so a source name "Part Name" becomes
			// the internal name "Part_Name".
			if (joinedCondition || legacy || embeddedNode) { 
				// joined, legacy or embedded parameters keep the name as is
				param.setInternalName(internalSource);

			} else {
				param.setInternalName(getInternalName(internalSource));
			}
			
			param.setType(type);
			param.setEnumerationIdentifier(enumString);
			// A declared type of java.lang.Object, or one getDataType cannot map, is replaced by
			// the column's type attribute, or by java.lang.String when no column was found.
			if (param.getType().equals("java.lang.Object") || getDataType(param.getType()) == null) {
				if (attType != null) {
					param.setType(attType);
				} else {
					param.setType("java.lang.String");
				}
			}
			// The default value is the text of the parameter's first child element, and its
			// isMacro attribute is read with Boolean semantics.
			if (q != null) {
				defaultValue = QMLHelper.getChildNodeData(q);
				if (defaultValue != null) {
					param.setDefaultValue(defaultValue.trim());
					param.setMacro(new Boolean(q.getAttribute("isMacro")));
				}
			}
			// The stored default always carries an operator part: "10" with operator "equal" gives
			// "10|equal", an operator alone gives "|equal", a value alone gives "10|NONE", and
			// neither gives "|NONE".
			if ((defaultValue != null) && (operator != null)) {
				param.setDefaultValue(defaultValue.trim()+ "|" + operator.trim());
			}else if(operator != null){				
				param.setDefaultValue("|" + operator.trim());
			}
			else if(defaultValue != null){
				param.setDefaultValue(defaultValue.trim()+ "|" + "NONE");
			}
			else{
				param.setDefaultValue("|NONE");
			}			
			// A connected parameter gets the marker value last, so it replaces any default set
			// above.
			if (connected){
				param.setDefaultValue("illegalParameterMatch");
			}
		} catch (WTPropertyVetoException exc) {
			throw new WTException(exc);
		}
		return param;
	}
	
	/**
	 * Walks the parameters in list order, using each one's first target, and returns true as soon
	 * as that target's condition ends with a column matching columnElement. It returns false on
	 * reaching a parameter with the same name as oneParam, so only parameters listed before it
	 * count; false also when none match.
	 */
	private static boolean columnMatchesOtherParameters(Node thisNode, Element columnElement, NodeList parameterList, Node oneParam)throws WTException{
		NodeList nodeList;
		Element  node_C ;
		Element  node_conElem;
		NodeList columnList;
		int numParam = (parameterList == null) ? 0 : parameterList.getLength();
		for (int k = 0; k < numParam; k++) {
			node_C = (Element)parameterList.item(k);
			nodeList = Util.getParameterTargetDescendantsForName(thisNode, node_C.getAttribute("name"));  //get all of the parameter targets for this parameter
			
			node_C= (Element)nodeList.item(0);
			if(node_C.getAttribute("name").equals (((Element)oneParam).getAttribute("name"))){
				return false;
			}
			Node para_column  = Util.findParentElement(node_C, "condition");  //get the parent condition element
			// The last column descendant of the condition is the one compared.
			columnList = Util.getNodeList(para_column, "descendant::column[last()]");  //finds last column node
			if(columnList != null) {
				node_conElem = (Element) columnList.item(0);
				if ( node_conElem != null) { 
					//check to ensure that the columns are the same
					boolean match = QMLHelper.columnsMatch(columnElement, node_conElem);
					if(match){
						return true;  
					}
				}	
			}
		}
		return false;
	}
	
	/**
	 * This method determines if the XML is a legacy mode template. 
	 * @param template
	 * @return true if the template is in legacy mode, otherwise false
	 * @throws WTException
	 */
	public static boolean isLegacyMode(ReportTemplate template) throws WTException {
		XMLSource source = template.getXMLSource();
		Node thisNode = null;
		
		boolean legacyMode = false;
		try {
			DOMXMLSource domSource = ReportTemplateHelper.convertToDOM(source);
			
			thisNode = domSource.getNode();
			
			Element element	= Util.getQmlElement(thisNode);
			// Legacy mode is either declared by a true legacyMode attribute on the qml element or
			// implied by any compound element in the template.
			legacyMode = (Boolean.valueOf(element.getAttribute("legacyMode"))).booleanValue();
			if (!legacyMode) {
				NodeList compoundElements = Util.getElements(thisNode, "compound");
				legacyMode = (compoundElements.getLength() > 0);
			}
		} catch (SAXException e) {
			throw new WTException(e);
		}
		return legacyMode;
	}
	
	/**
	 * generates a ParameterConstant object for this template element
	 * @param conditionElement
	 * @param selectList
	 * @return ParameterConstant or null
	 * @throws WTException 
	 */
	public static ParameterConstant buildColumnParameterConstant(Element conditionElement, NodeList selectList) throws WTException {
		ParameterConstant pConstant = new ParameterConstant();
		Element comparisonElement = null;
		String colName = null;
		Element dataChild =  null;
		String value = null;
		Element lhs = null;
		Element rhs = null;
		String schemaAttribute=null;
		
		// The children at positions 0 and 2 are treated as the two sides of the comparison;
		// whichever side starts with a function or column names the constant, and the other side
		// supplies the value.
		lhs = Util.getChildElementAt(conditionElement, 0);
		rhs = Util.getChildElementAt(conditionElement, 2);
		dataChild = Util.getChildElementAt(lhs, 0);
		// A function names the constant by its heading, or by its name when the heading is empty;
		// dataChild is cleared so no select-list matching is done for it.
		if (dataChild.getTagName().equals("function")) {
			colName = dataChild.getAttribute("heading");
			if (colName == null || colName.isEmpty())
				colName = dataChild.getAttribute("name");
			dataChild=null;
			comparisonElement = rhs;
		} else if (dataChild.getTagName().equals("column")) {
			colName = dataChild.getAttribute("heading");
			value = QMLHelper.getChildNodeData(dataChild);
			comparisonElement = rhs;
			schemaAttribute = dataChild.getAttribute("alias");
		} else {
			comparisonElement = lhs;
			dataChild = Util.getChildElementAt(rhs, 0);
			if (dataChild.getTagName().equals("function")) {
				colName = dataChild.getAttribute("heading");
				if (colName == null || colName.isEmpty())
					colName = dataChild.getAttribute("name");
				dataChild=null;
			} else if (dataChild.getTagName().equals("column")) {
				colName = dataChild.getAttribute("heading");
				value = QMLHelper.getChildNodeData(dataChild);
				schemaAttribute = dataChild.getAttribute("alias");
			} else {
				// Neither side holds a function or column, so no constant can be named.
				return null;
		   	}
		}
		if(colName != null && !colName.isEmpty()){
			pConstant.setName(colName);
		}else{
			colName = " ";
			pConstant.setName(colName);
		}
		pConstant.setInternalName(getInternalName(colName));
		// A plain operator is used as is; an inOperator is mapped so "in" becomes "equal" and
		// "notIn" becomes "notEqual".
		Element opElement = Util.findChildElement(conditionElement,"operator");
		if(opElement != null){			
			pConstant.setOperand(opElement.getAttribute("type"));
		}
		else{
			opElement = Util.findChildElement(conditionElement,"inOperator");
			if(opElement != null){
				String operand = opElement.getAttribute("type"); //in/notIn
				if(operand != null && operand.equals("in"))
					operand = "equal";
				else if(operand != null && operand.equals("notIn"))
					operand = "notEqual";
				pConstant.setOperand(operand);
			}
		}
		
		boolean oneMoreLoop = false;
		
		// oneMoreLoop records whether a value or null operator was found; the value is the text of
		// a constant, or of the first constant inside a delimitedList.
		Element comparisonChild =  Util.getChildElementAt(comparisonElement,0);
		if(comparisonChild != null && comparisonChild.getTagName().equals("constant")){
			pConstant.setValue(comparisonChild.getTextContent());
			oneMoreLoop = true;
		}
		else if(comparisonChild != null && comparisonChild.getTagName().equals("delimitedList")){
			//to set in/!in multiple comma separated values as constant here, we get constant values under delimitedList element
			Element inDelimited =  Util.getChildElementAt(comparisonChild,0);
			if(inDelimited != null && inDelimited.getTagName().equals("constant")){
				pConstant.setValue(inDelimited.getTextContent());
				oneMoreLoop = true;
			}
		}
		// Without a constant, a nullOperator child of the condition supplies the operand instead,
		// leaving the value unset.
		if(!oneMoreLoop){
			if(Util.getElementsWithTag(comparisonElement, "nullOperator") != null){
			    opElement = Util.findChildElement(conditionElement,"nullOperator");
			    if(opElement != null){
					pConstant.setOperand(opElement.getAttribute("type"));
					oneMoreLoop = true;
				}
			}
	   	}
		
		// A condition with neither a constant nor a null operator yields no constant.
		if(!oneMoreLoop){
			return null;
		}
		
		//If LHS or optional RHS is a simple column then match its schema_id with the select columns
		// ...so that pConstant name will be same to be shown on the template dialog.
		if(dataChild != null){
			int aliasCount = (selectList == null) ? 0 : selectList.getLength();
			String columnHeading = null;
			for(int i=0;i<aliasCount;i++){				
				Element selectNode = (Element) selectList.item(i);
				if(selectNode != null){
					columnHeading = null;
					if (selectNode.getTagName().equals("function")) {
						columnHeading = selectNode.getAttribute("heading");
						NodeList selectColumnList = selectNode.getElementsByTagName("column");
						if (selectColumnList != null && selectColumnList.getLength() > 0) {
							selectNode = (Element) selectColumnList.item(0);
						}
					}
					if (columnHeading == null) {
						columnHeading = selectNode.getAttribute("heading");
					}
					String schemaAttribute1 = selectNode.getAttribute("alias");
					String dataname = null;
					if (selectNode.getFirstChild() != null) {
						 dataname = QMLHelper.getChildNodeData(selectNode);
					}
					if (schemaAttribute1 != null && schemaAttribute != null && value != null && dataname != null
						&& schemaAttribute.equals(schemaAttribute1) && value.equals(dataname)) {
						if(!colName.equals(columnHeading)){
							pConstant.setName(columnHeading);							
							pConstant.setInternalName(getInternalName(columnHeading));
						}
						break;
						
					}
				}			
			}
		}
		
		return pConstant;
	}
	
	/**
	 * generates a ArrayList object containing column headers of Functions defined in the template.
	 * @param xmlSource
	 * @return ArrayList of the function headings
	 * @throws WTException 
	 */
	public static ArrayList buildFunctionList(XMLSource xmlSource) throws WTException {
		ArrayList columnList = new ArrayList();
		Element functionNode = null;
		try {
			DOMXMLSource domSource = ReportTemplateHelper.convertToDOM(xmlSource);
			Node thisNode = domSource.getNode();
			// Every function element in the template is counted, not only those in the select
			// clause, and each heading is added even when empty.
			NodeList nodeList = Util.getElements(thisNode, "function");
			int funcCount = (nodeList == null) ? 0 : nodeList.getLength();
			String attrName = null;
			for (int i = 0; i < funcCount; i++) {
				functionNode = (Element) nodeList.item(i);
				if (functionNode != null) {
					attrName = functionNode.getAttribute("heading");
					if (attrName != null) 
						columnList.add(attrName);
				}
			}
			return columnList;
		} catch (SAXException e) {
			throw new WTException(e);
		}


	}
	
	/**
	 * generates a ArrayList object marking the composite constructs used in the template
	 * @param xmlSource
	 * @return ArrayList holding "or", "negatedCondition" and "subQuery" when present
	 * @throws WTException 
	 */
	public static ArrayList buildCompositeConditionList(XMLSource xmlSource) throws WTException {
		ArrayList<String> columnList = new ArrayList<String>();
		Element condElement = null;
		NodeList nodeList = null;
		try {
			DOMXMLSource domSource = ReportTemplateHelper.convertToDOM(xmlSource);
			Node thisNode = domSource.getNode();
			nodeList = Util.getElements(thisNode, "compositeCondition");
			int condCount = (nodeList == null) ? 0 : nodeList.getLength();
			// Only the first or-type compositeCondition is needed, so "or" appears at most once;
			// the list may then also hold "negatedCondition" and "subQuery", in that order.
			for (int i = 0; i < condCount; i++) {
				condElement = (Element) nodeList.item(i);
				if (condElement != null) {
					String name = condElement.getAttribute("type");
					if (name != null && name.equals("or")) {
						columnList.add("or");
						break;
					}
				}
			}
			//Two cases need to deal with
			//1. If user has used 'Not In' for sub-query then  <negatedCondition> key-word will appear in XML
			//2. If criteria has only sub-query we need to append 'subQuery' in columnList
			NodeList negatedConList = Util.getElements(thisNode, "negatedCondition");
			  int compCount = (negatedConList == null) ? 0 : negatedConList.getLength();
			  if(compCount>0)
			  {
					columnList.add("negatedCondition");
			  }
			  
			  NodeList subQueryConNode = Util.getElements(thisNode, "subQuery");
			  compCount = (subQueryConNode == null) ? 0 : subQueryConNode.getLength();
			  if(compCount>0)
			  {
					columnList.add("subQuery");
			  }
			  
			
			
			return columnList;
		} catch (SAXException e) {
			throw new WTException(e);
		}
	}
	
	
	 /**
	  * generates a ArrayList object containing the headings or parameter names of the columns in "or" conditions
	  * @param xmlSource
	  * @return ArrayList of unique headings or parameter names
	  * @throws WTException 
      */
	public static ArrayList buildOrConditionList(XMLSource xmlSource) throws WTException {
		ArrayList<String> columnList = new ArrayList<String>();
		Element condElement = null;
		NodeList nodeList = null;
		NodeList compCondList = null;
		NodeList selectList = null;
		String headingOrParameterName = null;
		try {
			DOMXMLSource domSource = ReportTemplateHelper.convertToDOM(xmlSource);
			Node thisNode = domSource.getNode();
			selectList = Util.getAllSelectElements(thisNode);

			// Find all conditions that have parameterTargets,
			nodeList = Util.getConditionsWithParameters(thisNode);
			
			//		Get all compositeCondition list
			compCondList = Util.getElements(thisNode, "compositeCondition");
			int condCount = (compCondList == null) ? 0 : compCondList.getLength();
			for (int j = 0; j < condCount; j++) {
				condElement = (Element) compCondList.item(j);
				if (condElement != null) {
					String name = condElement.getAttribute("type");
					NodeList columnNodes = null;
					Element element = null;
					int columnCount = 0;
					// Every column under an or-type compositeCondition, including nested ones,
					// contributes one label.
					if (name != null && name.equals("or")) {
						columnNodes = Util.getElementsWithTag(condElement, "column");
						columnCount = (columnNodes == null) ? 0 : columnNodes.getLength();
						for (int k = 0; k < columnCount; k++) {
							element = (Element) columnNodes.item(k);
							
							// Passing columnList lets the lookup skip parameter names already
							// collected, and the contains check keeps the result free of
							// duplicates.
							headingOrParameterName = getSelectClauseOrParamHeading(element, columnList, selectList, nodeList);
							
							if(!(columnList.contains(headingOrParameterName))){
								columnList.add(headingOrParameterName);
							}
						}
					}
				}
			}
			return columnList;
		} catch (SAXException e) {
			throw new WTException(e);
		}
	}
	
	/** This method retrieves the headings from select clause and parameter names from condition clause
	 *  a method parameter is condition clause linked with column element then get the corresponding headings from select clause
	 *  with help of column element
	 * @param element
	 * @param uniqueParameterName
	 * @param selectList
	 * @param conditionList
	 * @return
	 * @throws WTException
	 */
	public static String getSelectClauseOrParamHeading(Element element,ArrayList uniqueParameterName,NodeList selectList,NodeList conditionList) throws WTException{
		
		String columnAlias = element.getAttribute("alias");
		String column = QMLHelper.getChildNodeData(element);
		
		String heading = element.getAttribute("heading");
		int selectCount = (selectList == null) ? 0 : selectList.getLength();
		String headingOrParameterName = heading;
		String columnHeading = null;
		// First pass: a select column with the same alias and data gives its select heading, using
		// the function's heading for a function, and returns at once.
		for (int i = 0; i < selectCount; i++) {
			Element selectNode = (Element) selectList.item(i);
			columnHeading = null;
			if (selectNode.getTagName().equals("function")) {
				columnHeading = selectNode.getAttribute("heading");
				NodeList selectColumnList = selectNode.getElementsByTagName("column");
				if (selectColumnList != null && selectColumnList.getLength() > 0) {
					selectNode = (Element) selectColumnList.item(0);
				}
			}
			if (columnHeading == null) {
				columnHeading = selectNode.getAttribute("heading");
			}
			String schemaAttribute = selectNode.getAttribute("alias");
			String dataname = null;
			if (selectNode.getFirstChild() != null) {
				dataname = QMLHelper.getChildNodeData(selectNode);
			}
			if (columnAlias != null && column != null && columnAlias.equals(schemaAttribute) && column.equals(dataname)) {
				if (!heading.equals(columnHeading)) {
					headingOrParameterName = columnHeading;					
				}
				return headingOrParameterName;
				
			}
		
		}
		//headingOrParameterName from condition clause
		int numcond = (conditionList == null) ? 0 : conditionList.getLength();
		Element parameterTarget = null;
		NodeList parameterTargetList = null;
		Element element1;
		Element colParentElement = null;
		NodeList aliasedColumnList = null;
		String compOrHeading;
		if (numcond > 0 && column != null) {
			for (int i = 0; i < numcond; i++) {
				colParentElement = (Element) conditionList.item(i);
				aliasedColumnList = Util.getColumnElements(colParentElement);
				int aliasedColumnCount = (aliasedColumnList == null) ? 0 : aliasedColumnList.getLength();
				if (aliasedColumnCount > 0) {
					 element1 = (Element) aliasedColumnList.item(0);
					String dataname = QMLHelper.getChildNodeData(element1);
					if (dataname != null && dataname.equals(column) &&
							element1.getAttribute("alias")
								.equals(columnAlias)) {
						parameterTargetList = Util.getParameterTargetDescendants(colParentElement);
						int numParams = (parameterTargetList == null) ? 0 : parameterTargetList.getLength();
						if (numParams > 0) {
							parameterTarget = (Element) parameterTargetList.item(0);
							compOrHeading = parameterTarget.getAttribute("name");
							if (!uniqueParameterName.contains(compOrHeading))
							{
								headingOrParameterName = compOrHeading;
								return headingOrParameterName;
							}
							
						}
					}
				}
			}
		}
		// With no match in either pass the column's own heading attribute is returned, which may
		// be empty.
		return headingOrParameterName;					
	}
	
	/**
	 * Returns a collection of all the SQL fields in the ReportTemplate
	 * @param template
	 * @return
	 */
	public static ArrayList getAllFields(ReportTemplate template) {
		XMLSource xmlSource = null;
		ParameterTemplate pts[] = null;
		ArrayList fieldList= new ArrayList();
		try {
			xmlSource = template.getXMLSource();
			if(xmlSource != null){
				pts = buildColumnParameterTemplates(xmlSource);
				String name = null;
				for(int i=0; i<pts.length; i++){
					name = pts[i].getName();
					//this condition is to avoid adding internally managed field names
					if (!name.startsWith("$$ADHOC") && !name.startsWith("$$DIVIDER") &&
						!(name.endsWith("$$type") ||
						  name.endsWith("$$objectId") ||
						  name.endsWith("$$branchId") || 
						  name.endsWith("$$email"))) {
						fieldList.add(name);
					}
				}
			}
		} catch (WTException e) {
			//do nothing
		}
		// A WTException while building the templates leaves the list as filled so far, so callers
		// get an empty or partial list instead of an error.
		return fieldList;
	}
	
	/**
	 * This method maps the java types to query datatypes
	 * @param attrType
	 * @return
	 */
	public static String getDataType(String attrType){
		// attrType must be non-null, since each test calls equals on it.
		String dataType = null;
		if (attrType.equals("java.sql.Timestamp") || attrType.equals("java.util.Date") || attrType.equals("java.sql.Date"))
			dataType = "date";
		else if (attrType.equals("long") || attrType.equals("java.lang.Long")
				|| attrType.equals("byte") || attrType.equals("java.lang.Byte")
				|| attrType.equals("short") || attrType.equals("java.lang.Short")
				|| attrType.equals("int") || attrType.equals("java.lang.Integer")
				|| attrType.equals("double") || attrType.equals("java.lang.Double")
				|| attrType.equals("float") || attrType.equals("java.lang.Float")
				|| attrType.equals("java.lang.Number") || attrType.equals("java.math.BigDecimal") 
				|| attrType.equals("wt.units.FloatingPointWithUnits") || attrType.equals("com.ptc.core.meta.common.FloatingPoint"))
			dataType = "number";
		else if (attrType.equals("java.lang.String") || attrType.equals("String")
				|| attrType.equals("com.ptc.core.meta.common.Hyperlink"))
			dataType = "string";
		else if (attrType.equals("java.lang.Boolean") || attrType.equals("boolean"))
			dataType = "boolean";
		else {			
			// Any other type that loads and extends EnumeratedType maps to its own class name;
			// anything else, including classes that fail to load, gives null.
			Class c;
			try {
				c = Class.forName(attrType);
				if (EnumeratedType.class.isAssignableFrom(c))
					dataType = attrType;
			} catch (Exception e) {
				// do nothing
			}
		}
		return dataType;
	}
	
	/**
	 * This method is to get the operator type based on given attribute type
	 * @param attrType
	 * @return
	 */
	public static String getDefaultOperatorType(String attrType){		
		String operator="";
		// E.g. java.util.Date gives "BETWEEN", int or java.lang.Boolean give "equal",
		// java.lang.String gives "like"; an enumerated or unmapped type gives the empty string.
		String dataType = getDataType(attrType);
		if (dataType != null) {
			if (dataType.equals("date"))
				operator = "BETWEEN";
			else if (dataType.equals("number") || dataType.equals("boolean"))
				operator = "equal";
			else if (dataType.equals("string")) 
				operator = "like";
		}
		return operator;

	}
	
	/**
	 *  based on service name return the default output format
	 */
	protected static String getDefaultOutputFormat(ReportTemplate report) {
		XSLSpec xslSpec = null; 
		String serviceName=null;
		xslSpec = report.getXSLSpec();
		// Only a DelegationXSLSpec2 carries a service name; any other spec, or none, yields
		// "HTML".
		if (xslSpec != null) {
			if (xslSpec instanceof DelegationXSLSpec2) {
				serviceName = ((DelegationXSLSpec2)xslSpec).getServiceName();
			}
		}
		if (serviceName == null) {
			serviceName = "HTML";
		}
		return serviceName;
	}
	
	/**
	 * This method returns the URL for the Adhoc Run Form.
	 * @param ReportTemplate template
	 */
	public static URL getAdhocFormURL(ReportTemplate template)  throws WTException {
		if(template == null)
		   return null;
	
		URLFactory urlf = new URLFactory();
		// The template's string form is passed as the oid parameter together with
		// action=AdhocReport.
		HashMap extraParams = new HashMap(2);
		extraParams.put("action", "AdhocReport");
		extraParams.put("oid", template.toString());
		URL runReportAdhoc = urlf.getURL("wtcore/jsp/report/runReportAdhoc.jsp", extraParams);
		return runReportAdhoc;
	}
	
	/**
	 * This method returns the URL for the Adhoc Report Criteria page of the query builder.
	 * @param ReportTemplate template
	 */
	public static URL getAdhocFormURLForQueryBuilder(ReportTemplate template)  throws WTException {
		if(template == null)
		   return null;
	
		URLFactory urlf = new URLFactory();
		// Same as getAdhocFormURL but for the criteria page, with showResultsFirst=true in place
		// of the action parameter.
		HashMap extraParams = new HashMap(2);
		extraParams.put("showResultsFirst", "true");
		extraParams.put("oid", template.toString());
		URL runReportAdhoc = urlf.getURL("wtcore/jsp/report/adhocReportCriteria.jsp", extraParams);
		return runReportAdhoc;
	}
	/**
	 * Returns the subtypes of the type named by oid as branch id to localized label, in sorted
	 * order. Inside the method server it calls Server directly; elsewhere it invokes
	 * Server.buildSoftTypeList remotely by name.
	 */
	public static LinkedHashMap buildSoftTypeList(String oid, Locale locale) throws WTException {
		  
      if (SERVER) {
         return Server.buildSoftTypeList(oid, locale);
      } else {
         LinkedHashMap result = null;
         try {
            final RemoteMethodServer rms = RemoteMethodServer.getDefault(); 
            final Class[] argTypes = { String.class, Locale.class } ;
            final Object[] args = { oid, locale };
            result = (LinkedHashMap) 
			rms.invoke("buildSoftTypeList", SERVER_CLASSNAME, null, argTypes, args);

         } catch (InvocationTargetException ite) {
            // A WTException raised on the server is rethrown unchanged; anything else, like a
            // RemoteException, is wrapped with the method name as message argument.
            Throwable t = ite.getTargetException();
            if (t instanceof WTException) 
               throw (WTException) t;
            else
               throw new WTException(t, FC_RESOURCE, "0", new Object[] { "buildSoftTypeList"});
         } catch (RemoteException re) {
            throw new WTException(re, FC_RESOURCE, "0", new Object[] { "buildSoftTypeList"});
         }
         return result;
      }
   }
	
	/**
	 * Server-side half of buildSoftTypeList; it implements RemoteAccess so the outer class can
	 * target it by class name through RemoteMethodServer.invoke.
	 */
	public static class Server implements RemoteAccess {
		protected static LinkedHashMap buildSoftTypeList(String oid, Locale locale) throws WTException {
			LinkedHashMap foundTypes = new LinkedHashMap();
			TypeIdentifier typeIdentifier = (TypeIdentifier)MetaDataHelper.buildIdentifierFromString(oid);
			TypeIdentifier[] subtypes = TypedUtility.getSubtypes(typeIdentifier,false,false,null);
			// Subtypes are sorted with IdentifierComparator and the LinkedHashMap keeps that order
			// for the caller.
			Arrays.sort(subtypes, new IdentifierComparator());
			for (int i=0; i<subtypes.length; i++) {
				TypeIdentifier subtype = subtypes[i];
				String label = TypedUtility.getLocalizedTypeName(subtype).getLocalizedMessage(locale);
				label = formatSoftTypeName(subtype.getTypename(), label);
				TypeDefinitionReference typeDefRef = TypedUtility.getTypeDefinitionReference(subtype.getTypename());
				// Subtypes without a type definition reference or key are skipped; the key's
				// branch id becomes the map key, so a later subtype with the same branch id
				// replaces the earlier label.
				if(typeDefRef != null && typeDefRef.getKey() != null){
					foundTypes.put(TypedUtility.getTypeDefinitionReference(subtype.getTypename()).getKey().getBranchId(), label);
				}
			}
			return foundTypes;
		}
	}

	/**
	 * Counts the "|"-separated levels of name and prefixes label with "..." once per level after
	 * the second: "A|B" leaves the label unchanged, "A|B|C" gives "...Label", "A|B|C|D" gives
	 * "......Label".
	 */
	private static String formatSoftTypeName(String name, String label) {
		StringTokenizer tokenizer = new StringTokenizer(name, "|");
		int i = 0;
		while(tokenizer.hasMoreTokens()) {
			// Prefix an ellipsis for every type level beyond the second
			if(i > 1) {
				label = "..."+label;
			}
			tokenizer.nextToken();
			i++;
		}
		return label;
	}
	
	
	/* This method converts any string to an internal name.
	 * For example, "abc-zxy%$hjk" is changed to "abc-zxy_$hjk"
	 */
	private static String getInternalName(String rawReplaceName) {
	    //This method will replace the char except A-Z,a-z,$,numeric and - _ : .
	    //with _
		
		StringBuilder builder = new StringBuilder();
		String replaceWith = "_";
		
		// A null or empty name becomes "Z", so the result is never empty.
		if (rawReplaceName == null || rawReplaceName.isEmpty()) {
			rawReplaceName = "Z";
		}
		
		// prefix 'Z' unless the name starts with a letter or, when longer than one character, has a '$' among its first two characters
		if(((rawReplaceName.length() ==1) || ((rawReplaceName.charAt(0) != '$') &&  (rawReplaceName.charAt(1) != '$')) ) && !Character.isLetter(rawReplaceName.charAt(0))){
			builder.append('Z');	
		}
		char c;
		// Each character outside letters, digits and - _ : . $ becomes "_": "1st Qty" gets the "Z"
		// prefix and becomes "Z1st_Qty", while "$$ADHOC x" keeps its start and becomes
		// "$$ADHOC_x".
		for(int i=0; i<rawReplaceName.length(); i++) {
			c = rawReplaceName.charAt(i);
			if (! (Character.isLetterOrDigit(c) || (c == '-') || (c == '_') || (c == ':') || (c == '.') || (c == '$'))) {
				c = replaceWith.charAt(0);
			}
			builder.append(c);
		}
		return builder.toString();
	}
	
	/**
	 * Appends the smallest count from 1 upward that gives a name not in nameList: with "Name" and
	 * "Name1" taken, "Name" yields "Name2". The base itself is never returned, and a null or empty
	 * name uses "_" as base, giving "_1" first; callers here add the result to the list
	 * themselves.
	 */
	private static String getUniqueName(String internalName, List nameList){
		
		boolean found = false;
		if(internalName == null || internalName.length() < 1)
			internalName = "_";
	    String base = new String(internalName);
			int count = 1;
			while(!found) {
			  internalName = base + Integer.toString(count);
			  if(nameList.contains(internalName)) {
				count++;
			   
			  } else {
				found = true;
			  }
			}
			return internalName;
	}
	
	/**
	 * Returns the saved criteria for this template last modified by the current session principal,
	 * skipping entries without a name, sorted by name with String.compareTo so uppercase names
	 * sort before lowercase. Any failure is rethrown wrapped in a WTException.
	 */
	public static ArrayList<ReportCriteria> getSavedReportList(ReportTemplate template) throws WTException {
		ArrayList<ReportCriteria> reportCriteriaList = new ArrayList<ReportCriteria>();
		try {
			//Get all previously saved Criteria records
			QuerySpec querySpec= new QuerySpec(ReportCriteria.class);
			SearchCondition sc = new SearchCondition(ReportCriteria.class, "reportTemplateReference.key", "=", PersistenceHelper.getObjectIdentifier(template)); 
			// Index 0 refers to the single ReportCriteria class in the query spec.
			querySpec.appendWhere(sc, new int[] { 0 }); 
			
			//First, get that wt.org.WTPrincipal object
			WTPrincipal wtprincipal = SessionHelper.getPrincipal();

			//Append additional condition to restrict search to owner's user object
			querySpec.appendAnd(); 
			SearchCondition savedCritCond = new SearchCondition(ReportCriteria.class, "modifier.key.id", "=", wtprincipal.getPersistInfo().getObjectIdentifier().getId());
			querySpec.appendWhere(savedCritCond, new int[] { 0 });
			
			QueryResult qrReportCriteria = PersistenceHelper.manager.find((StatementSpec) querySpec);
			ReportCriteria reportCriteriaEntry;
			while (qrReportCriteria.hasMoreElements()) {
				reportCriteriaEntry = (ReportCriteria) qrReportCriteria.nextElement();
				//Check to exclude the null entries
				if(reportCriteriaEntry.getName() != null)
					reportCriteriaList.add(reportCriteriaEntry);
			}
			//Sort the list by entry names
			Collections.sort(reportCriteriaList, new Comparator<ReportCriteria>() {
				public int compare(ReportCriteria r1, ReportCriteria r2) {
					return r1.name.compareTo(r2.name);
				}
			});
		} catch (java.lang.Exception e) {
			throw new WTException(e);
		} 
		return reportCriteriaList;
	}
	
	/**
	 * Writes a JSON array for the saved-report picker: a SAVED_REPORTS_CREATED_BY_ME header with
	 * id "0", then the current principal's entries or a NO_SAVED_REPORTS entry, and unless
	 * onlyMine is true a SAVED_REPORTS_SHARED_WITH_ME header followed by other users' entries or
	 * NO_SAVED_REPORTS.
	 */
	public static void getLoadReportData(JspWriter out, ReportTemplate template, String onlyMine) throws WTException, JSONException, IOException {
	   	ArrayList<ReportCriteria> mySavedList = new ArrayList<ReportCriteria>();
	   	ArrayList<ReportCriteria> theirSavedList = new ArrayList<ReportCriteria>();
		ReportCriteria reportCriteriaEntry;
		ArrayList<JSONObject> listForJson = new ArrayList<JSONObject>();
		
		// Any value other than "true" ignoring case, including null, also shows entries saved by
		// others.
		Boolean showOnlyMine = new Boolean(onlyMine);
		
		//First, get that wt.org.WTPrincipal object
	   WTPrincipal wtprincipal = SessionHelper.getPrincipal();
	   
			try {
				//Get all previously saved Criteria records
				QuerySpec querySpec = new QuerySpec(ReportCriteria.class);
				SearchCondition sc = new SearchCondition(ReportCriteria.class, "reportTemplateReference.key", "=", PersistenceHelper.getObjectIdentifier(template)); 
				querySpec.appendWhere(sc, new int[] { 0 }); 
				
				//Append additional condition to restrict search to owner's user object
				if(showOnlyMine) {
			  	   querySpec.appendAnd(); 
			  	   SearchCondition savedCritCond = new SearchCondition(ReportCriteria.class, "modifier.key.id", "=", wtprincipal.getPersistInfo().getObjectIdentifier().getId());
			  	   querySpec.appendWhere(savedCritCond, new int[] { 0 });
				}
				
				QueryResult qrReportCriteria = PersistenceHelper.manager.find((StatementSpec) querySpec);
				while (qrReportCriteria.hasMoreElements()) {
					reportCriteriaEntry = (ReportCriteria) qrReportCriteria.nextElement();
					//Check to exclude the null entries
					if(reportCriteriaEntry.getName() != null)
						mySavedList.add(reportCriteriaEntry);
				}
				//Sort the list by entry names
				Collections.sort(mySavedList, new Comparator<ReportCriteria>() {
					public int compare(ReportCriteria r1, ReportCriteria r2) {
						return r1.name.compareTo(r2.name);
					}
				});
				
				// The sorted list is split by modifier: entries modified by someone else move to
				// theirSavedList, and both lists keep name order.
				for (ReportCriteria reportCrit : mySavedList) {
					if (!wtprincipal.equals(reportCrit.getModifier().getPrincipal())) {
						theirSavedList.add(reportCrit);
					}
				}
				
				mySavedList.removeAll(theirSavedList);
				
				JSONObject json;
				
				// SAVED_REPORTS_CREATED_BY_ME
				json = new JSONObject();
				json.put("id", "0");
				json.put("name", "SAVED_REPORTS_CREATED_BY_ME");
				listForJson.add(json);
		 	
				// No ones saved Criteria records found
				if(mySavedList.size() < 1) {
					json = new JSONObject();
					json.put("id", "0");
					json.put("name", "NO_SAVED_REPORTS");
					listForJson.add(json);
				} else {
					int i, l = mySavedList.size();
					for (i = 0;  i < l; i++) {
						json = new JSONObject();
						// Ids are the numeric object identifiers as strings and names are
						// URL-encoded as UTF-8, so the page has to decode them.
						json.put("id", String.valueOf(mySavedList.get(i).getPersistInfo().getObjectIdentifier().getId()).toString());
						json.put("name", URLEncoder.encode(mySavedList.get(i).getName(), "UTF-8"));
						listForJson.add(json);
					}
				}
						
				if (!showOnlyMine) {
					json = new JSONObject();
					json.put("id", "0");
					json.put("name", "SAVED_REPORTS_SHARED_WITH_ME");
					listForJson.add(json);
					 	
					// No ones saved Criteria records found
					if(theirSavedList.size() < 1) {
						json = new JSONObject();
						json.put("id", "0");
						json.put("name", "NO_SAVED_REPORTS");
						listForJson.add(json);
					} else {
						int i, l = theirSavedList.size();
						for (i = 0;  i < l; i++) {
							json = new JSONObject();
							json.put("id", String.valueOf(theirSavedList.get(i).getPersistInfo().getObjectIdentifier().getId()).toString());
							json.put("name", URLEncoder.encode(theirSavedList.get(i).getName(), "UTF-8"));
							listForJson.add(json);
						}
					}
				}
	
			} catch (java.lang.Exception e) {
				throw new WTException(e);
			} 
			// The JSON is written only after the query succeeds; a failure is thrown before
			// anything reaches the writer.
			out.write(listForJson.toString());
	}
	
	/**
	 * Writes the saved criteria with the given id as a JSON array of name/value objects: first the
	 * loaded id, the URL-encoded name and whether the current principal is its modifier, then each
	 * stored criterion. Writes "[]" when no record has that id.
	 */
	public void getSavedReportData(JspWriter out, Long reportID) throws JSONException, IOException, QueryException, WTException {
		ArrayList<JSONObject> listForJson = new ArrayList<JSONObject>();
		Long[] oids = {reportID};

		QuerySpec qs = new QuerySpec(ReportCriteria.class);
		qs.appendWhere(new SearchCondition(new ClassAttribute(ReportCriteria.class, "thePersistInfo.theObjectIdentifier.id"), 
				"IN",
				new ArrayExpression(oids)), 
				new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);	
		ReportCriteria obj;
		JSONObject json;
		// Only the first result is used, as the query selects a single object id.
		if(qr.hasMoreElements() ) {
			obj = (ReportCriteria)qr.nextElement();
			HashMap hm = obj.getCriteria();
			
			json = new JSONObject();
			json.put("name", "savedReportLoadedOid");
			json.put("value", obj.getPersistInfo().getObjectIdentifier().getId());
			listForJson.add(json);
			
			json = new JSONObject();
			json.put("name", "savedReportName");
			json.put("value", URLEncoder.encode(obj.getName(), "UTF-8"));
			listForJson.add(json);
			
			WTPrincipal wtprincipal = SessionHelper.getPrincipal();
			WTPrincipal rptOwner = obj.getModifier().getPrincipal();
			json = new JSONObject();
			json.put("name", "savedReportOwner");
			if (wtprincipal.equals(rptOwner)) {
				json.put("value", "true");
			} else {
				json.put("value", "false");
			}
			listForJson.add(json);
			
			//List of last used options of the criteria page for auto load  
			Set hbm_key = hm.keySet();	
			Iterator it = hbm_key.iterator();

			while(it.hasNext()) {
				String key = (String)it.next();
				String value = (String)hm.get(key);
				
				// Entries with an empty key or value and the page-state fields in hiddenFields are
				// not sent back; keys and values are URL-encoded, and stored values are read as
				// strings.
				if (key.isEmpty() || value.isEmpty() || hiddenFields.contains(key)) {
					continue;
				}
				
				key = URLEncoder.encode(key, "UTF-8");
				value = URLEncoder.encode(value, "UTF-8");
				
				json = new JSONObject();
				json.put("name", key);
				json.put("value", value);
				listForJson.add(json);
			}
		}
		
		out.write(listForJson.toString());
	}

	/**
	 * Stores the form data as a new ReportCriteria for the template and writes a JSON array
	 * reporting success, the new record's id and an owner flag, or success false with a
	 * URL-encoded error message.
	 */
	public static void saveReportData(JspWriter out, String strData, ObjectReference reportTemplateRef) throws WTException, IOException, JSONException {
		ArrayList<JSONObject> listForJson = new ArrayList<JSONObject>();
		JSONObject json = new JSONObject();
		HashMap criteria = new HashMap();
		boolean error = false;
		String errorMsg = null;
		String reportName = null;
		String reportDescription = null;
		// strData is split on "&" before each pair is URL-decoded, so encoded "&" and "=" inside a
		// value survive; only the first "=" separates name from value, and a pair with no name is
		// ignored.
		StringTokenizer tokenizer = new StringTokenizer(strData, "&");
        while (tokenizer.hasMoreTokens()) {
            String nvpair = URLDecoder.decode(tokenizer.nextToken(), "UTF-8");
            int loc = nvpair.indexOf("=");
            if (loc > 0) {
                String name = nvpair.substring(0, loc);
                String value = nvpair.substring(loc + 1);
                
                // The name and description are captured before the empty and hidden checks;
                // savedReportName is in hiddenFields, so it goes only to the record's name, while
                // a non-empty description is also kept in criteria.
                if (name.equals("savedReportName")) {
                	reportName = value.trim();
                } else if (name.equals("savedReportDescription")) {
                	reportDescription = value;
                }
                
                // skip empty values
                if (value.isEmpty())
                    continue;
            	
            	// exclude some fixed fields from the criteria page
            	if (hiddenFields.contains(name))
            	    continue;

                criteria.put(name, value);
            }
        }

        try {
        	String reportOid;
        	ReportCriteria crit = ReportCriteriaHelper.createReportCriteria(reportTemplateRef, reportName, reportDescription, criteria);
		    reportOid = new Long(crit.getPersistInfo().getObjectIdentifier().getId()).toString();
        	
    		json = new JSONObject();
			json.put("name", "success");
			json.put("value", "true");
			listForJson.add(json);
			
    		json = new JSONObject();
			json.put("name", "savedReportLoadedOid");
			json.put("value", reportOid);
			listForJson.add(json);
			
			String reportOwner = "false";

    		json = new JSONObject();
			json.put("name", "savedReportOwner");
			json.put("value", reportOwner);
			listForJson.add(json);
		} catch (WTPropertyVetoException wtpve) {
			error = true;
			errorMsg = wtpve.getLocalizedMessage();
		} catch (UniquenessException ue) {
			error = true;
			errorMsg = ue.getLocalizedMessage();
			
			json = new JSONObject();
			json.put("name", "uniqueError");
			json.put("value", true);
			listForJson.add(json);
		} catch (WTException ne) {
			error = true;
			errorMsg = ne.getLocalizedMessage();
		} catch (JSONException je) {
			error = true;
			errorMsg = je.getLocalizedMessage();
		} 
        
        // The error entries are appended after whatever the list already holds, and the array is
        // written in both the success and failure cases.
        if (error) {
        	json = new JSONObject();
			json.put("name", "success");
			json.put("value", "false");
			listForJson.add(json);
        	
			json = new JSONObject();
			json.put("name", "errorMessage");
			json.put("value", URLEncoder.encode(errorMsg, "UTF-8"));
			listForJson.add(json);
        }
       
        out.write(listForJson.toString());
	}
	
	/**
	 * Replaces the criteria, and the name when one is sent, of the saved record with the given id,
	 * then writes success true, or success false with a URL-encoded error message; writes "[]"
	 * when no record has that id. savedCriteriaID must be a decimal number.
	 */
	public static void modifyReportData(JspWriter out, String dataString, String savedCriteriaID) throws JSONException, IOException, QueryException, WTException {
		Long[] oids = {new Long(savedCriteriaID)};
		HashMap criteria = new HashMap();
		ArrayList<JSONObject> listForJson = new ArrayList<JSONObject>();
		JSONObject json;
		
		QuerySpec qs= new QuerySpec(ReportCriteria.class);
		qs.appendWhere(new SearchCondition(new ClassAttribute(ReportCriteria.class, "thePersistInfo.theObjectIdentifier.id"), 
				"IN",
				new ArrayExpression(oids)), 
				new int[] { 0 });
		
		boolean error = false;
		String errorMsg = null;
		String savedReportName = null;
		try {
			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
			if (qr.hasMoreElements()) {
				ReportCriteria rc = (ReportCriteria) qr.nextElement();
				
				StringTokenizer tokenizer = new StringTokenizer(dataString, "&");

		        while (tokenizer.hasMoreTokens()) {
		            String nvpair = URLDecoder.decode(tokenizer.nextToken(), "UTF-8");
		            int loc = nvpair.indexOf("=");
		            // Unlike saveReportData, fields in hiddenFields are kept here; only empty
		            // values are dropped, and the whole criteria map is replaced.
		            if (loc > 0) {
		                String name = nvpair.substring(0, loc);
		                String value = nvpair.substring(loc + 1);
		                if (value.isEmpty()) continue;
		                criteria.put(name, value);
		                if (name.equals("savedReportName")) {
		                	savedReportName = value.trim();
		                }
		            }
		        }
		        rc.setCriteria(criteria);
		        if ( savedReportName != null ) {
		            rc.setName(savedReportName);
		        }
		        SessionHelper.getPrincipal();
		        // When the record's modifier is the session principal it is written with
		        // PersistenceServerHelper.manager.update; otherwise
		        // PersistenceHelper.manager.modify is used.
		        if (rc.getModifier().equals(SessionHelper.manager.getPrincipalReference())) {
		        	PersistenceServerHelper.manager.update(rc);
		        } else {
				    PersistenceHelper.manager.modify(rc);
		        }
		        
		        json = new JSONObject();
		        json.put("name", "success");
		        json.put("value", "true");
		        listForJson.add(json);
		        
			}
		} catch (WTPropertyVetoException wtpve) {
			error = true;
			errorMsg = wtpve.getLocalizedMessage();
		} catch (WTException ne) {
			error = true;
			errorMsg = ne.getLocalizedMessage();
		} 
		
		if (error) {
        	json = new JSONObject();
			json.put("name", "success");
			json.put("value", "false");
			listForJson.add(json);
        	
			json = new JSONObject();
			json.put("name", "errorMessage");
			json.put("value", URLEncoder.encode(errorMsg, "UTF-8"));
			listForJson.add(json);
        }

		out.write(listForJson.toString());
	}
		
	 }
