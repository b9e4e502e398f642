package wt.query.template;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import wt.log4j.LogR;
import wt.query.qml.QMLHelper;
import wt.query.qml.SoftQueryUtil;
import wt.query.report.MacroExpressionProcessor;
import wt.query.report.ReportDisplayValue;
import wt.query.report.reportResource;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.DOMXMLSource;

public class ReportTemplateAdhocDisplayHelper {

    /**
     * Receives the errors raised while seeding date defaults. A conversion failure is only logged,
     * and the date field is then rendered without a preset value.
     */
    private static final Logger LOGGER = LogR.getLogger(ReportTemplateAdhocDisplayHelper.class.getName());

    /**
     * Placeholder section name for fields that come before any section marker. It is written as
     * that fieldset's id and is part of the select-all button id selectAll_BLANK_SECTION_HEADER,
     * which clearFormValues resets by that literal name.
     */
    private static final String     BLANK_SECTION_HEADER = "BLANK_SECTION_HEADER";
    /**
     * Pixel width of the operator column in every field row, whether that column holds a fixed
     * label or an operator button, so operators line up across rows.
     */
    private static final int        OPERAND_WIDTH = 120;
    /**
     * Pixel width of the value column: text, trigger and combo editors, their drop-down menus, the
     * no-subtypes message panel and the save window's name field.
     */
    private static final int        CONSTRAINT_WIDTH = 300;

    /**
     * Bundle of the template being rendered, or null when the template names none.
     * getJavascriptForAdhoc sets it and getLocalizedLabel reads it; with null, labels are returned
     * exactly as stored.
     */
    private static ResourceBundle   reportTemplateResourceRB;
    /**
     * Locale-specific adhoc criteria bundle set by getJavascriptForAdhoc. The boolean, enumeration
     * and legacy toolbar builders read this field instead of taking a bundle argument, so they
     * only work after that assignment.
     */
    private static ResourceBundle   templateResourceBundle;

    /**
     * Builds the body of the form panel config: toolbars, hidden state fields, the save window,
     * section links, one fieldset per section, summary panels and the final render call. The text
     * begins inside an open object literal and ends with "});", so it only works when appended
     * after the opening of the generatereport config. The method is synchronized because it
     * rewrites the two static bundles, and every reader of those fields is reached only from
     * inside this method, so another call cannot swap them in the middle of a build.
     */
    public static synchronized StringBuffer getJavascriptForAdhoc(ReportTemplate template, String oid, Locale locale)
            throws WTException, SAXException {
        StringBuffer jsBuffer = new StringBuffer();

        // get definition so we can build parameter list
        DOMXMLSource qmlSource = null;
        // The merged definition is the single source for every parameter, constant, function and
        // condition list built below, and for the toolbars that rebuild their own section lists.
        qmlSource = QMLHelper.getMergedQml(null, template.getXMLSource());

        // check if legacy mode - criteria panel with an output format toolbar
        boolean legacymode = ReportTemplateAdhocHelper.isLegacyMode(template);

        // Legacy output settings. ftype picks the format kind, outputFormat the delegate name, and
        // xsl1 and xsl2 the first two stylesheet URLs; outside legacy mode all four stay null.
        String ftype = null;
        String outputFormat = null;
        String xsl1 = null;
        String xsl2 = null;
        ParameterConstant[] paramConstants = null;
        ParameterTemplate[] paramColumnTemplates = null;
        // Column parameters exist only outside legacy mode. In legacy mode paramColumnTemplates
        // stays null, so its count below is zero and only input parameters are shown.
        if (!legacymode) {
            // get parameters marked as column parameters
            paramColumnTemplates = ReportTemplateAdhocHelper.buildColumnParameterTemplates(qmlSource);
        } else {
            // get output format information
            ftype = "formatDelegate";
            outputFormat = ReportTemplateAdhocHelper.getDefaultOutputFormat(template);
            // A delegation spec supplies the service name as the delegate. A URL spec switches to
            // the custom format and keeps at most its first two URLs. Any other spec, or none,
            // leaves the delegate format in place.
            XSLSpec xslSpec = template.getXSLSpec();
            if (xslSpec != null) {
                if (xslSpec instanceof DelegationXSLSpec2) {
                    ftype = "formatDelegate";
                    outputFormat = ((DelegationXSLSpec2) xslSpec).getServiceName();
                } else if (xslSpec instanceof URLXSLSpec2) {
                    ftype = "formatCustom";
                    List urls = ((URLXSLSpec2) xslSpec).getURLs();
                    if (urls != null) {
                        xsl1 = (String) urls.get(0);
                        if (urls.size() > 1) {
                            xsl2 = (String) urls.get(1);
                        }
                    }
                }
            }
            outputFormat = ReportTemplateAdhocHelper.getDefaultOutputFormat(template);
        }
        
        // need locale to access the adhoc criteria resource bundle
        ResourceBundle rb = ResourceBundle.getBundle(templateResource.class.getName(), locale);
        // Stored before any toolbar is built, because getLegacyModeOutputToolbar and the boolean
        // and enumeration builders read this static field rather than a parameter.
        templateResourceBundle = rb;
        
        // OID of the report template
        String reportTemplateOid = template.getPersistInfo().getObjectIdentifier().toString();
        // need resource bundle for resolving labels
        String resourceBundle = template.getResourceBundle();
        // Cleared first so that a bundle left over from an earlier template can never resolve this
        // template's labels.
        reportTemplateResourceRB = null;
        if (resourceBundle != null) {
            reportTemplateResourceRB = ResourceBundle.getBundle(resourceBundle, locale);
        }
        
        // Get labels used for "Select All" and "Deselect All" buttons
        String selectAll = HTMLEncoder.encodeForHTMLContent(rb.getString("SELECT_ALL"));
        // Each section's select-all button switches its text between these two labels when
        // toggled. Both are HTML-encoded once here and embedded in every button's handler.
        String deselectAll = HTMLEncoder.encodeForHTMLContent(rb.getString("DESELECT_ALL"));

        
        // variable to track whether defining the first item or not
        boolean firstItem = true;
        // variable to track whether the input parameter section still has to be opened
        boolean firstSection = true;
        // variable to track whether section is opened or not
        boolean sectionOpened = false;
        // variable to track whether a section was just opened
        boolean isNewSection = false;
        // varialbe to track whether a section has opened - for managing items
        // with no heading
        boolean blankSectionHeaderExists = false;
        // variable to track whether displaying a checkbox in front of a field
        boolean displayCheckbox = true;
        // variable to track whether to display an operator dropdown for a field
        boolean displayOperator = true;
        // no section exists in legacy mode without parameters
        String noSection = null;

        // get set of fields (columns) that can be added to the report
        int paramColumnTemplatesCount = paramColumnTemplates == null ? 0 : paramColumnTemplates.length;

        // get set of parameters that should be displayed on the criteria page
        ParameterTemplate[] paramTemplates = ReportTemplateAdhocHelper.buildParameterTemplates(qmlSource, legacymode);
        // In legacy mode these are the only entries, because no column parameters were built.
        int paramTemplatesCount = paramTemplates == null ? 0 : paramTemplates.length;
        
        // The array holds the column parameters, then the input parameters, then one reserved slot
        // for the constants section marker. Example: 5 column and 2 input parameters give 8 slots,
        // with the marker at index 7. If no marker is needed, the count drops to 7 and the last
        // slot stays null, so the loop below never reads it.
        int totalParametersCount = paramColumnTemplatesCount + paramTemplatesCount + 1;
        // one extra slot for the constants section marker
        ParameterTemplate[] pParameters = totalParametersCount == 0 ? null : new ParameterTemplate[totalParametersCount];
        
        // Names of fields whose default value is the illegalParameterMatch marker, joined as "A,
        // B". When non-null, they are listed in the warning panel at the end of the form.
        String illegalParamMatchFields = null;
        // Internal names of all column parameters. They are used to skip input parameters and
        // constants that duplicate a column, and to decide which constants belong in the constants
        // section.
        List managedParams = new ArrayList();
        for (int i = 0; i < paramColumnTemplatesCount; i++) {
            pParameters[i] = paramColumnTemplates[i];
            managedParams.add(pParameters[i].getInternalName());
            if (pParameters[i].getDefaultValue() != null 
                    && pParameters[i].getDefaultValue().equals("illegalParameterMatch")) {
                String fieldname = escapeStringForDisplay(getLocalizedLabel(pParameters[i].getName()));
                if (illegalParamMatchFields == null) 
                    illegalParamMatchFields = fieldname;
                else 
                    illegalParamMatchFields += ", " + fieldname;
            }
        }
        // if exist, appending to existing input parameters
        if (paramTemplatesCount > 0) {
            // Input parameters follow the column parameters, so index paramColumnTemplatesCount
            // holds the first input parameter. The main loop uses this boundary to switch off
            // checkboxes and operator buttons.
            System.arraycopy(paramTemplates, 0, pParameters, paramColumnTemplatesCount, paramTemplatesCount);
        }
        // Input parameters that are not also column parameters. getAllFieldsInSection skips these
        // names, so they never appear in a select-all list.
        List nonColumnParametersList = new ArrayList();
        for (int i = 0; i < paramTemplatesCount; i++) {
            ParameterTemplate pTmpl = paramTemplates[i];
            if (paramTemplates[i].getDefaultValue() != null 
                    && paramTemplates[i].getDefaultValue().equals("illegalParameterMatch")) {
                String fieldname = escapeStringForDisplay(getLocalizedLabel(paramTemplates[i].getName()));
                if (illegalParamMatchFields == null)
                    illegalParamMatchFields = fieldname;
                else
                    illegalParamMatchFields += ", " + fieldname;
            }
            String name = pTmpl.getInternalName();
            if (!managedParams.contains(name)) {
                nonColumnParametersList.add(name);
            }
        }
        // get set of constant parameters that should be displayed on the criteria page
        // if none defined, skip
        List constantsToDisplayList = new ArrayList();
        // Internal names of all column constants, whether shown in their own section or not. A row
        // with one of these names shows the constant's fixed value instead of an editor.
        List managedParamConstants = new ArrayList();
        try {
            ParameterConstant[] pcTemplates = null;
            // Constants are only built outside legacy mode, so in legacy mode the reserved slot is
            // always dropped.
            if (!legacymode) {
                // get constant parameters marked as column parameters
                pcTemplates = ReportTemplateAdhocHelper.buildColumnParameterConstants(qmlSource);
            }
            if (pcTemplates != null && pcTemplates.length > 0) {
                // paramConstants is non-null only when constants exist. The later lookups into it
                // are reached only for names in managedParamConstants or for the constants
                // section, and both of those imply this assignment.
                paramConstants = new ParameterConstant[pcTemplates.length];
                // Display in a "Constants" section at the bottom - 
                // that will be treated as an input parameter section in the construction of the panel
                for (int i = 0; i < pcTemplates.length; i++) {
                    // only look at unmanaged constants
                    paramConstants[i] = pcTemplates[i];
                    String name = pcTemplates[i].getInternalName();
                    managedParamConstants.add(name);
                    // A constant whose name matches a column parameter is shown inline in that
                    // column's row. Only the remaining constants are gathered for the separate
                    // constants section.
                    if (!managedParams.contains(name))
                        constantsToDisplayList.add(name);
                }
                if (constantsToDisplayList.size() > 0) {
                    // need to append a section seperator for the first non-managed constant parameter we find
                    // it will effectively be a part of the input parameters section
                    ParameterTemplate constantParameterTemplate = new ParameterTemplate();
                    // The marker uses the same $$ADHOCPAGESECTION: prefix as template sections.
                    // The main loop therefore opens a fieldset named CONSTANTS for it and writes
                    // every listed constant there.
                    constantParameterTemplate.setName("$$ADHOCPAGESECTION:CONSTANTS");
                    constantParameterTemplate.setInternalName("$$ADHOCPAGESECTION:CONSTANTS");
                    ParameterTemplate[] cTemplate = new ParameterTemplate[1];
                    cTemplate[0] = constantParameterTemplate;
                    // The marker goes into the reserved last slot, after every column and input
                    // parameter, so the constants fieldset is always the last one.
                    System.arraycopy(cTemplate, 0, pParameters, totalParametersCount-1, 1);
                } else {
                    // none to add (because managed), decrease count
                    totalParametersCount--;
                }
            } else {
                // no constants, drop the reserved slot
                totalParametersCount--;
            }
        } catch (WTPropertyVetoException e) {
            // Wrapped so that callers only deal with WTException; the veto can come from setting
            // the marker's names.
            throw new WTException(e);
        }

        // hasReportableFields skips null slots, so a reserved slot left empty does not matter
        // here. Legacy templates never take this exit, since they still show an output format
        // toolbar.
        if (!hasReportableFields(pParameters) && !legacymode) {
            // no fields to display
            String message = HTMLEncoder.encodeForHTMLContent(rb.getString("NO_REPORTABLE_FIELDS_MSG"));
            // Only a spacer and a message are written in place of the form, and the panel is
            // closed and rendered at once.
            jsBuffer.append("      items: [{\n");
            jsBuffer.append("            xtype: 'panel',\n");
            jsBuffer.append("            html: '<br/><br/>'\n");
            jsBuffer.append("       },{\n");
            jsBuffer.append("            xtype: 'label',\n");
            jsBuffer.append("            text: '" + message + "',\n");
            jsBuffer.append("            width: 155\n");
            jsBuffer.append("      }]\n");
            jsBuffer.append("});\n");        
            jsBuffer.append("generatereport.render('adhocReportPane');\n");        
        	return jsBuffer;
        }
        // adding the top toolbar for the formpanel
        // need to pass boolean legacymode to identify number of buttons to put on toolbar
        jsBuffer.append("         tbar : {\n");
        // Both toolbars are anchor containers whose items come from getAdhocToolbar. The top one
        // holds the main buttons; the bottom one adds select-all, or the output format controls in
        // legacy mode.
        jsBuffer.append("            xtype: 'container',\n");
        jsBuffer.append("            layout: 'anchor',\n");
        jsBuffer.append("            hideBorders: true,\n");
        jsBuffer.append("            items    : [{\n");
        // getAdhocToolbar rebuilds the column parameter list from qmlSource to find the sections,
        // independently of the arrays built above.
        jsBuffer.append(getAdhocToolbar(qmlSource, rb, "top", legacymode, ftype, outputFormat));
        jsBuffer.append("            }]\n");
        jsBuffer.append("         },\n");
        // adding the bottom toolbar for the formpanel
        jsBuffer.append("         bbar : {\n");
        jsBuffer.append("            xtype: 'container',\n");
        jsBuffer.append("            layout: 'anchor',\n");
        jsBuffer.append("            hideBorders: true,\n");
        jsBuffer.append("            items    : [{\n");
        // ftype and outputFormat are only used by the legacy branch of the bottom toolbar.
        jsBuffer.append(getAdhocToolbar(qmlSource, rb, "bottom", legacymode, ftype, outputFormat));
        jsBuffer.append("            }]\n");
        jsBuffer.append("         },\n");

        // creating forms fields from paramTemplates array
        jsBuffer.append("            items: [{\n");
        // These hidden fields carry page state with the form. clearFormValues later resets several
        // of them by the same ids, so any id changed here must also change there.
        jsBuffer.append("               xtype: 'hidden',\n");
        jsBuffer.append("               name: 'adhocPageDesignator',\n");
        jsBuffer.append("               value: 'true'\n");
        jsBuffer.append("            },{\n");
        jsBuffer.append("               xtype: 'hidden',\n");
        jsBuffer.append("               name: 'legacyMode',\n");
        // Written as the text true or false.
        jsBuffer.append("               value: '" + legacymode + "'\n");
        jsBuffer.append("            },{\n");
        jsBuffer.append("               xtype: 'hidden',\n");
        jsBuffer.append("               name: 'oid',\n");
        jsBuffer.append("               id: 'oid',\n");
        // The caller's oid is escaped for a single-quoted literal. The template oid below is
        // written as formatted by its object identifier.
        jsBuffer.append("               value: '" + escapeForJavascript(oid) + "'\n");
        jsBuffer.append("            },{\n");
        jsBuffer.append("               xtype: 'hidden',\n");
        jsBuffer.append("               name: 'reportTemplateOid',\n");
        jsBuffer.append("               id: 'reportTemplateOid',\n");
        jsBuffer.append("               value: '" + reportTemplateOid + "'\n");
        jsBuffer.append("            },{\n");
        jsBuffer.append("               xtype: 'hidden',\n");
        jsBuffer.append("               name: 'savedReportOwner',\n");
        jsBuffer.append("               id: 'savedReportOwner',\n");
        // Written as a bare boolean, unlike the quoted flags around it; clearFormValues later sets
        // the DOM value to the text false.
        jsBuffer.append("               value: false\n");
        jsBuffer.append("            },{\n");
        jsBuffer.append("               xtype: 'hidden',\n");
        jsBuffer.append("               name: 'savedReportLoadedOid',\n");
        // Starts with no value; clearFormValues resets it to an empty string.
        jsBuffer.append("               id: 'savedReportLoadedOid'\n");
        jsBuffer.append("            },{\n");
        jsBuffer.append("               xtype: 'hidden',\n");
        jsBuffer.append("               name: 'autoLoadSavedReport',\n");
        jsBuffer.append("               id: 'autoLoadSavedReport',\n");
        jsBuffer.append("               value: 'false'\n");
        jsBuffer.append("            },{\n");
        jsBuffer.append("               xtype: 'hidden',\n");
        jsBuffer.append("               name: 'showOnlyMyReports',\n");
        jsBuffer.append("               id: 'showOnlyMyReports',\n");
        jsBuffer.append("               value: 'true'\n");
        jsBuffer.append("            },{\n");
        jsBuffer.append("               xtype: 'hidden',\n");
        jsBuffer.append("               name: 'criteriaPanelPinned',\n");
        jsBuffer.append("               id: 'criteriaPanelPinned',\n");
        jsBuffer.append("               value: 'false'\n");
        jsBuffer.append("            },{\n");
        // clearFormValues resets this panel's inner HTML to the same two line breaks. It is the
        // last fixed item before the optional legacy fields and the window.
        jsBuffer.append("               xtype: 'panel',\n");
        jsBuffer.append("               id: 'ReportNamePanel',\n");
        jsBuffer.append("               html: '<br><br>',\n");
        jsBuffer.append("               boxMinHeight: '200',\n");
        jsBuffer.append("               height: '200'\n");
        // In legacy mode the chosen output format travels as hidden fields: the format kind, plus
        // either the delegate name or up to two stylesheet URLs.
        if (legacymode) {
            jsBuffer.append("           },{\n");
            jsBuffer.append("              xtype: 'hidden',\n");
            jsBuffer.append("              name: 'format',\n");
            jsBuffer.append("              id: 'format',\n");
            jsBuffer.append("              value: '" + ftype + "'\n");
            // ftype only ever holds one of the two string literals assigned above, so this
            // reference comparison matches the same constant.
            if (ftype == "formatDelegate") {
                jsBuffer.append("           },{\n");
                jsBuffer.append("              xtype: 'hidden',\n");
                jsBuffer.append("              name: 'delegateName',\n");
                jsBuffer.append("              id: 'delegateName',\n");
                if (outputFormat == null) 
                    // default when no output format is found
                    jsBuffer.append("              value: 'HTML'\n");
                else
                    jsBuffer.append("              value: '" + outputFormat + "'\n");
            } else if (ftype == "formatCustom") {
                // Each URL field is written only when the spec had that URL; xsl2 exists only for
                // specs with two or more URLs.
                if (xsl1 != null) {
                    jsBuffer.append("           },{\n");
                    jsBuffer.append("              xtype: 'hidden',\n");
                    jsBuffer.append("              name: 'xsl1',\n");
                    jsBuffer.append("              id: 'xsl1',\n");
                    jsBuffer.append("              value: '" + xsl1 + "'\n");
                }
                if (xsl2 != null) {
                    jsBuffer.append("           },{\n");
                    jsBuffer.append("              xtype: 'hidden',\n");
                    jsBuffer.append("              name: 'xsl2',\n");
                    jsBuffer.append("              id: 'xsl2',\n");
                    jsBuffer.append("              value: '" + xsl2 + "'\n");
                }
            }
        }
        // add saveLoadReportWindow that is immediately hidden, will be popped up during adhoc creation
        jsBuffer.append("            },{\n");
        // The window is an item of the form. The main toolbar's save button finds it by the id
        // saveLoadWindowId and shows it.
        jsBuffer.append(getSaveLoadWindow(template, rb));
        // get section names/titles - defined by templates that begin with specific identifier
        // returns a tab panel to go above everything
        jsBuffer.append(getSectionLinks(paramColumnTemplates));

        // In legacy mode with no input parameters the loop below runs zero times, so this fieldset
        // with its explanatory message is the only criteria item.
        if (legacymode && totalParametersCount == 0) {
            // in legacy mode, there is an output format panel but no criteria
            // add a panel saying there are no criteria
            jsBuffer.append("            xtype: 'fieldset',\n");
            String sectionHeader = HTMLEncoder.encodeForHTMLContent(rb.getString("INPUT_PARAMETER_HEADER"));
            // Both strings are HTML-encoded; the message is placed in a double-quoted literal.
            String legacyMsg = HTMLEncoder.encodeForHTMLContent(rb.getString("LEGACY_MODE_NO_INPUT_PARAMETERS"));
            jsBuffer.append("            title:'" + sectionHeader + "',\n");
            jsBuffer.append("            collapsible: true,\n");
            // section doesn't exist, pass in bogus id
            jsBuffer.append("            id: '" + noSection + "',\n");
            jsBuffer.append("            layout:'form',\n");
            jsBuffer.append("            width:'620',\n");
            jsBuffer.append("            defaults: {width: 620},\n");
            jsBuffer.append("            autoHeight: true,\n");
            jsBuffer.append("            collapsed: false,\n");
            jsBuffer.append("            items: [{\n");
            jsBuffer.append("               xtype: 'panel',\n");
            jsBuffer.append("               html: \"" + legacyMsg + "\"" + "\n");
            jsBuffer.append("            }]\n");
        }
        // Main pass over column parameters, input parameters and the constants marker, in array
        // order. Each entry is classified as hidden, a section marker, a divider, a
        // constant-backed row or an ordinary field, and is then written into the open fieldset or
        // into a new one.
        for (int j = 0; j < totalParametersCount; j++) {
            ParameterTemplate currentParam = pParameters[j];
            ParameterConstant currentConstant = null;
            boolean constantDefined = false;
            // Internal names carry the $$ markers that classify an entry; display names are used
            // only for labels and section titles.
            String paramName = currentParam.getInternalName();

            // skipNonAdhocField - variable to track whether displaying the field normally or hiding it
            boolean skipNonAdhocField = false;
            // navigation fields are only added as hidden fields
            boolean isNavigation = false;
            // dividerText and isSimpleDivider describe a divider row. section is set only when
            // this entry opens a fieldset, and sectionTitle is that fieldset's displayed title.
            String dividerText = null;
            boolean isSimpleDivider = false;
            String section = null;
            String sectionTitle = null;

            // determine if we are interested in displaying the parameter on the panel
            if (j >= paramColumnTemplatesCount) {
                // this is from the additional parameters array
                if (managedParams.contains(paramName)) {
                    // column definition parameter, don't want to display
                    skipNonAdhocField = true;
                } else {
                    // input parameters have no checkbox and no operator choice
                    displayCheckbox = false;
                    // From index paramColumnTemplatesCount on, entries are input parameters or the
                    // constants marker. These two flags are never set back to true, so every later
                    // entry is rendered without a checkbox or an operator button.
                    displayOperator = false;
                    // first input parameter opens the input parameter section
                    if (firstSection) {
                        // Only the first displayed input parameter opens the
                        // INPUT_PARAMETER_HEADER fieldset; later input parameters are appended to
                        // it.
                        sectionTitle = "INPUT_PARAMETER_HEADER";
                        section = sectionTitle;
                        firstSection = false;
                    }
                }
            }
            // identify which are to not be displayed, which are sections and which have dividers

            if (constantsToDisplayList.contains(paramName)) {
                // shown in the constants section instead
                skipNonAdhocField = true;
            } else if (managedParamConstants.contains(paramName)) {
                // Finds the constant with the same internal name and marks this row to show its
                // fixed value instead of an editor.
                for (int m = 0; m < paramConstants.length; m++) {
                    currentConstant = paramConstants[m];
                    if (currentConstant.getInternalName() != null
                            && currentConstant.getInternalName().equals(paramName)) {
                        constantDefined = true;
                        break;
                    }
                }
            } else if (paramName.startsWith("$$ADHOCPAGESECTION:")) {
                // The section id comes from the internal name and the title from the display name,
                // both with the prefix removed. getSectionLinks and the select-all buttons use the
                // same id. Example: internal name $$ADHOCPAGESECTION:general gives fieldset id
                // general.
                section = paramName.substring(new String("$$ADHOCPAGESECTION:").length());
                // section titles are resolved from the template's resource bundle
                sectionTitle = escapeStringForDisplay(
                        getLocalizedLabel(
                                currentParam.getName().substring(new String("$$ADHOCPAGESECTION:")
                                        .length())));
            } else if (paramName.startsWith("$$DIVIDER:")) {
                // $$DIVIDER: entries are handled exactly like page sections and open their own
                // fieldset.
                section = paramName.substring(new String("$$DIVIDER:").length());
                // section titles are resolved from the template's resource bundle
                sectionTitle = escapeStringForDisplay(
                        getLocalizedLabel(
                                currentParam.getName().substring(new String("$$DIVIDER:")
                                        .length())));
            } else if (paramName.startsWith("$$ADHOCDIVIDER:")) {
                // $$ADHOCDIVIDER: gives labelled text with a horizontal rule under it; the two
                // text-only prefixes below give the label without a rule.
                dividerText = currentParam.getName().substring(new String("$$ADHOCDIVIDER:").length());
                isSimpleDivider = true;
            } else if (paramName.startsWith("$$DIVIDERTEXT:")) {
                dividerText = currentParam.getName().substring(new String("$$DIVIDERTEXT:").length());
            } else if (paramName.startsWith("$$ADHOCDIVIDERTEXT:")) {
                dividerText = currentParam.getName().substring(new String("$$ADHOCDIVIDERTEXT:").length());
            } else if (paramName.startsWith("$$DIVIDERLINE") || paramName.startsWith("$$ADHOCDIVIDERLINE")) {
                // These prefixes draw only a horizontal rule, with no text.
                isSimpleDivider = true;
            } else if (isNavigationField(paramName)) {
                // type, objectId, branchId and email fields are always included as hidden checked fields
                skipNonAdhocField = true;
                // The hidden field is written with separators on both sides, directly into
                // whatever item list is open. isNavigation also keeps this entry from opening the
                // untitled section or producing a visible row.
                isNavigation = true;
                jsBuffer.append("      },{\n");
                jsBuffer.append("         xtype: 'hidden',\n");
                jsBuffer.append("         name: '" + paramName + "checked',\n");
                jsBuffer.append("         id: '" + paramName + "checked',\n");
                jsBuffer.append("         value: 'ON'\n");
                jsBuffer.append("      },{\n");
            }

            // fields before the first section go into a section without a title
            if (!sectionOpened && !skipNonAdhocField && firstItem && section == null && !isNavigation) {
                // Example: if the first entry is a plain field A, it gets section
                // BLANK_SECTION_HEADER and is written inside an untitled, non-collapsible
                // fieldset. firstItem is false afterwards, so later fields with no section of
                // their own join that fieldset.
                section = BLANK_SECTION_HEADER;
            }

            if (section != null) {
                // isNewSection tells the next plain field that this fieldset's items list was just
                // opened, so that field must not write a leading separator.
                isNewSection = true;
                List selectableFields = new ArrayList();
                String sectionDescEncoded = null;
                // The first fieldset fills the item left open by the separator that ends the
                // section links, so it starts without a separator of its own.
                if (!sectionOpened) {
                    if (!firstItem) {
                        jsBuffer.append("      },{\n");
                    }
                    sectionOpened = true;
                    isNewSection = true;
                } else {
                    // A fieldset is already open, so its items list and the fieldset object are
                    // closed before the new one starts.
                    jsBuffer.append("            }]\n");
                    jsBuffer.append("          },{\n");
                }
                jsBuffer.append("            xtype: 'fieldset',\n");
                // Built-in sections take their titles from the adhoc bundle and get no select-all
                // button, because no field list is computed for them.
                if (section.equals("INPUT_PARAMETER_HEADER") || section.equals("CONSTANTS")) {
                    sectionDescEncoded = HTMLEncoder.encodeForHTMLContent(rb.getString(section));
                    jsBuffer.append("            title:'" + sectionDescEncoded + "',\n");
                    jsBuffer.append("            collapsible: true,\n");
                } else if (!section.equals("BLANK_SECTION_HEADER")) {
                    jsBuffer.append("            title:'" + sectionTitle + "',\n");
                    jsBuffer.append("            collapsible: true,\n");
                    // Template sections and the untitled section collect the checkbox fields that
                    // their select-all button will toggle.
                    selectableFields = getAllFieldsInSection(section, pParameters, paramColumnTemplatesCount,
                            blankSectionHeaderExists, nonColumnParametersList, constantsToDisplayList);
                } else if (section.equals(BLANK_SECTION_HEADER)) {
                    jsBuffer.append("            collapsible: false,\n");
                    selectableFields = getAllFieldsInSection(section, pParameters, paramColumnTemplatesCount,
                            blankSectionHeaderExists, nonColumnParametersList, constantsToDisplayList);
                    // Set after the lookup, so getAllFieldsInSection treats leading fields as the
                    // untitled section only on this first call.
                    blankSectionHeaderExists = true;
                } else {
                    jsBuffer.append("            collapsible: false,\n");
                }
                // The fieldset id is the section name, which the section links, the page-wide
                // select-all button and clearFormValues look up.
                jsBuffer.append("            id: '" + section + "',\n");
                jsBuffer.append("            layout:'form',\n");
                jsBuffer.append("            width:'620',\n");
                jsBuffer.append("            defaults: {width: 620},\n");
                jsBuffer.append("            autoHeight: true,\n");
                jsBuffer.append("            collapsed: false,\n");
                jsBuffer.append("            items: [{\n");
                // The button switches between the select-all and deselect-all labels and sets
                // every listed field's checked checkbox to its pressed state. It ends with a
                // separator, so the next item continues the same list.
                if (selectableFields.size() > 0) {
                    jsBuffer.append("               xtype:'button',\n");
                    jsBuffer.append("               autoWidth:true,\n");
                    jsBuffer.append("               height:22,\n");
                    jsBuffer.append("               style: 'align:left;',\n");
                    jsBuffer.append("               cls: 'button-link' ,\n");
                    jsBuffer.append("               enableToggle: true,\n");
                    // button id
                    jsBuffer.append("               id: 'selectAll_" + section + "',\n");
                    jsBuffer.append("               text: '" + selectAll + "',\n");
                    jsBuffer.append("               toggleHandler: function(){\n");
                    jsBuffer.append("                  if (this.pressed) {\n");
                    jsBuffer.append("                      var checkboxSetting = true;\n");
                    jsBuffer.append("                      var buttonHtml = Ext.getCmp('selectAll_" + section
                            + "');\n");
                    jsBuffer.append("                      buttonHtml.setText('" + deselectAll + "');\n");
                    jsBuffer.append("                  } else {\n");
                    jsBuffer.append("                      var checkboxSetting = false;\n");
                    jsBuffer.append("                      var buttonHtml = Ext.getCmp('selectAll_" + section
                            + "');\n");
                    jsBuffer.append("                      buttonHtml.setText('" + selectAll + "');\n");
                    jsBuffer.append("                  }\n");
                    Iterator it = selectableFields.iterator();
                    while (it.hasNext()) {
                        String selectableFieldName = (String) it.next();
                        // Field names go inside single-quoted Ext.getCmp calls, so their single
                        // quotes are escaped.
                        String escapedFieldName= escapeStringForDisplay(selectableFieldName);
                        jsBuffer.append("                   Ext.getCmp('" + escapedFieldName
                                + "checked').setValue(checkboxSetting);\n");
                    }
                    jsBuffer.append("               }\n");
                    jsBuffer.append("            },{\n");
                }
                // For the untitled and input parameter sections, the entry that opened the
                // fieldset is itself a field, so it is written straight into the new items list.
                // Template section markers write nothing themselves.
                if (section.equals(BLANK_SECTION_HEADER) || section.equals("INPUT_PARAMETER_HEADER")) {
                    firstItem = false;
                    isNewSection = false;
                    if (dividerText != null || isSimpleDivider) {
                        // Use a special section item, to display dividers
                        // Just show a horizontal line and/or divider text in a label
                        jsBuffer.append(getJavascriptDivider(dividerText, isSimpleDivider));
                    } else if (!isNavigation) {
                        // A navigation input parameter can open the input section, but its hidden
                        // field was already written above, so nothing more is added for it.
                        jsBuffer.append(
                                getJavascriptCompositeField(currentParam, currentConstant, displayCheckbox,
                                        displayOperator, constantDefined, legacymode, locale, rb));
                    }
                } else if (section.equals("CONSTANTS")) {
                    // The constants fieldset is filled in one pass over paramConstants.
                    // isFirstConstantItem places a separator only between constants actually
                    // written, skipping those with a null name or managed by a column.
                    boolean isFirstConstantItem = true;
                    for (int m = 0; m < paramConstants.length; m++) {
                        if (paramConstants[m].getName() != null) {
                            if (!isFirstConstantItem) {
                                jsBuffer.append("      },{\n");
                            }
                            ParameterConstant currentConstantFromList = paramConstants[m];
                            // only add if not managed as a column parameter
                            if (!managedParams.contains(currentConstantFromList.getInternalName())) {
                                jsBuffer.append(getJavascriptConstant(currentConstantFromList, rb, false));
                                isFirstConstantItem = false;
                            }
                        }
                    }
                }
            } else if (!skipNonAdhocField) {
                // new object but not a new section
                if (!isNewSection) {
                    // A plain field after the first item of a fieldset is preceded by a separator.
                    // Right after a section opened, the items list is fresh and needs none.
                    if (!firstItem) {
                        jsBuffer.append("      },{\n");
                    } else {
                        firstItem = false;
                    }
                } else {
                    isNewSection = false;
                    firstItem = false;
                }
                // JSP uses these fields to assemble parameter list

                if (dividerText != null || isSimpleDivider) {
                    // Use a special section item, to display dividers
                    // Just show a horizontal line and/or divider text in a label
                    jsBuffer.append(getJavascriptDivider(dividerText, isSimpleDivider));
                } else {
                    // Plain fields, including constant-backed column rows, go through the
                    // composite field builder, which chooses the editor from the data type.
                    jsBuffer.append(
                            getJavascriptCompositeField(currentParam, currentConstant, displayCheckbox,
                                    displayOperator, constantDefined, legacymode, locale, rb));
                }
            }

        }
        // Closes the items list of the last open fieldset; the fieldset object itself is closed by
        // the separators or the final closing written below.
        if (sectionOpened) {
            jsBuffer.append("      }]\n");
        }

        // Outside legacy mode, summary panels list the functions used in the report and note OR
        // conditions, negated conditions, subselects and fields flagged as illegal parameter
        // matches.
        if (!legacymode) {
            StringBuffer complianceFunctions = null;
            // view summary of adhoc parameters
            ArrayList functions = ReportTemplateAdhocHelper.buildFunctionList(qmlSource);
            // Function names are HTML-encoded and joined with commas after the label, giving for
            // example the label followed by SUM, COUNT.
            if (functions.size() > 0) {
                complianceFunctions = new StringBuffer();
                complianceFunctions
                        .append(HTMLEncoder.encodeForHTMLContent(rb.getString("FUNCTIONS_IN_REPORT")) + " ");
                boolean start = true;
                for (Iterator it = functions.iterator(); it.hasNext();) {
                    String f = (String) it.next();
                    String f1 = HTMLEncoder.encodeForHTMLContent(f);
                    if (!start) {
                        complianceFunctions.append(", ");
                    } else {
                        start = false;
                    }
                    complianceFunctions.append(f1);
                }
                jsBuffer.append("            },{\n");
                jsBuffer.append("               xtype: 'panel',\n");
                jsBuffer.append("               html: '" + complianceFunctions + "'\n");
            }

            List orConditions = ReportTemplateAdhocHelper.buildOrConditionList(qmlSource);
            StringBuffer orFunctions = null;
            // When the functions panel was written, the notes start with a line break to set them
            // apart from it.
            if (complianceFunctions != null) {
                orFunctions = new StringBuffer("<br>");
            }
            if (orConditions.size() > 0) {
                if (orFunctions == null) {
                    orFunctions = new StringBuffer();
                }
                // The whole condition list is rendered through its toString form and then encoded.
                orFunctions.append(HTMLEncoder.encodeForHTMLContent(rb.getString("OR_CONDITION_IN_REPORT")) + " "
                        + HTMLEncoder.encodeForHTMLContent(orConditions.toString()) + "<br>");
            }
            ArrayList compositeConditionCode = ReportTemplateAdhocHelper.buildCompositeConditionList(qmlSource);
            if (compositeConditionCode.size() > 0) {
                for (Iterator it = compositeConditionCode.iterator(); it.hasNext();) {
                    String code = (String) it.next();
                    if (orFunctions == null) {
                        orFunctions = new StringBuffer();
                    }
                    // Codes other than these two add no text, although the buffer has already been
                    // created.
                    if (code.equals("negatedCondition")) {
                        // negated conditions are reported to the user
                        orFunctions.append(HTMLEncoder.encodeForHTMLContent(rb.getString("NOT_CONDITION_IN_REPORT"))
                                + "<br>");
                    } else if (code.equals("subQuery")) {
                        // sub selects are reported to the user
                        orFunctions.append(HTMLEncoder.encodeForHTMLContent(rb.getString("SUBSELECT_IN_REPORT"))
                                + "<br>");
                    }
                }
            }
            // The field names were escaped for single quotes when they were collected, and are
            // appended as they are.
            if (illegalParamMatchFields != null) {
                if (orFunctions != null) {
                    orFunctions.append("<br>");
                } else {
                    orFunctions = new StringBuffer();
                }
                orFunctions.append(HTMLEncoder.encodeForHTMLContent(rb.getString("ILLEGAL_PARAMETER_MATCH")) + " "
                        + illegalParamMatchFields + "<br>");
            }

            // All the notes go into one panel whose HTML sits in a single-quoted literal.
            if (orFunctions != null) {
                jsBuffer.append("            },{\n");
                jsBuffer.append("               xtype: 'panel',\n");
                jsBuffer.append("               html: '" + orFunctions + "'\n");
            }
        }
        // closing formpanel object
        jsBuffer.append("      }]\n");
        // finish render
        jsBuffer.append("});\n");

        // The panel is rendered into the element with id adhocReportPane.
        jsBuffer.append("generatereport.render('adhocReportPane');\n");
        return jsBuffer;
    }
    /**
     * Builds one field row as an Ext compositefield: a checkbox and label, or a label alone, then
     * an operator control and an editor chosen by data type, then hidden fields for the selected
     * values and the operator. The text starts inside an open item and leaves its final hidden
     * field open, so the caller supplies the separator or closing that follows.
     */
    private static StringBuffer getJavascriptCompositeField(ParameterTemplate currentParam,
            ParameterConstant currentConstant,
            boolean showCheckbox,
            boolean showOperator,
            boolean constantDefined,
            boolean legacymode,
            Locale locale,
            ResourceBundle rb)
                    throws WTException {
        StringBuffer jsBufferField = new StringBuffer();
        String paramNameInternal = currentParam.getInternalName();
        // The display name is resolved through the template bundle and single-quote escaped,
        // because it is embedded in JavaScript string literals.
        String paramName = escapeStringForDisplay(getLocalizedLabel(currentParam.getName()));
        String dataType = ReportTemplateAdhocHelper.getDataType(currentParam.getType());
        // Two copies of the same default are kept: defaultValue feeds the editors, while
        // optionValue may be rewritten for the hidden value field below.
        String defaultValue = getDefaultParameterValue(currentParam);
        String optionValue = getDefaultParameterValue(currentParam);
        // Validated against the operators allowed for the data type, so an operator not offered in
        // the menus falls back to the type's default operator.
        String defaultOperator = getDefaultOperandValue(currentParam, dataType, locale, true);
        // An empty operator falls back to equal so that the hidden constraint field gets a usable
        // starting value.
        if (defaultOperator.isEmpty()) {
            defaultOperator = "equal";
        }
        // enumerated fields are rendered as dropdowns
        boolean enumerated = isEnumField(currentParam);
        // these are only rendered as dropdowns
        boolean softType = false;
        // Soft type fields show the label token from their display name and never get a checkbox,
        // which matches getAllFieldsInSection leaving them out of select-all lists.
        if (isSoftTypeField(currentParam)) {
            paramName = escapeStringForDisplay(getLocalizedLabel(getSoftTypeFieldName(currentParam)));
            softType = true;
            showCheckbox = false;
        }

        // hideLabel is set because the row draws its own label item; the fixed height keeps the
        // rows aligned.
        jsBufferField.append("         xtype: 'compositefield',\n");
        jsBufferField.append("         hideLabel: true,\n");
        jsBufferField.append("         height: 22,\n");
        jsBufferField.append("         items:[{\n");

        if (!showCheckbox) {
            jsBufferField.append("            xtype: 'label',\n");
            jsBufferField.append("            id: '" + paramNameInternal + "label',\n");
            // The label text goes through the client function _getDisplayLabelText. After
            // rendering, a tooltip with the full name is registered when that text ends in an
            // ellipsis.
            jsBufferField.append(
                    "            text:  PTC.reportBuilder._getDisplayLabelText(" + "'" + paramName + "'),\n");
            jsBufferField.append("            width: 185,\n");
            jsBufferField.append("            listeners: {\n");
            jsBufferField.append("               afterrender: function() {\n");
            jsBufferField.append("                  if (PTC.reportBuilder._getDisplayLabelText(" + "'" + paramName + "'" + ").endsWith('...')) {\n");
            jsBufferField.append("                     Ext.QuickTips.register({\n");
            jsBufferField.append("                        target: '" + paramNameInternal + "label',\n");
            jsBufferField.append("                        text: '" + paramName + "',\n");
            jsBufferField.append("                        showDelay: 100\n");
            jsBufferField.append("                     });\n");
            jsBufferField.append("                  }\n");
            jsBufferField.append("               }\n");
            jsBufferField.append("            }\n");
        } else {
            // The checkbox id is the internal name followed by checked, with value ON. Section
            // select-all buttons, adhocFormFieldsSelected and clearFormValues all address it by
            // that id.
            jsBufferField.append("            xtype: 'checkbox',\n");
            jsBufferField.append("            name: '" + paramNameInternal + "checked',\n");
            jsBufferField.append("            id: '" + paramNameInternal + "checked',\n");
            jsBufferField.append("            hideLabel: true,\n");
            jsBufferField.append("            width: 15,\n");
            jsBufferField.append("            value: 'ON'\n");
            jsBufferField.append("         },{\n");
            jsBufferField.append("            xtype: 'label',\n");
            jsBufferField.append("            id: '" + paramNameInternal + "label',\n");
            jsBufferField.append(
                    "            text:  PTC.reportBuilder._getDisplayLabelText(" + "'" + paramName + "'),\n");
            jsBufferField.append("            width: 165,\n");
            jsBufferField.append("            listeners: {\n");
            jsBufferField.append("               afterrender: function() {\n");
            jsBufferField.append("                  if (PTC.reportBuilder._getDisplayLabelText(" + "'" + paramName + "'" + ").endsWith('...')) {\n");
            jsBufferField.append("                     Ext.QuickTips.register({\n");
            jsBufferField.append("                        target: '" + paramNameInternal + "label',\n");
            jsBufferField.append("                        text: '" + paramName + "',\n");
            jsBufferField.append("                        showDelay: 100\n");
            jsBufferField.append("                     });\n");
            jsBufferField.append("                  }\n");
            jsBufferField.append("               }\n");
            jsBufferField.append("            }\n");
        }

        // Editors are chosen in this order: soft type, constant, date, plain string or number,
        // boolean, enumeration. A field matching none of these gets only its label and the hidden
        // fields.
        if (softType) {
            // soft type fields are rendered as a multi-select menu
            StringBuffer sofTypeDropdown =
                    getJavascriptForSofttypeDropdown(currentParam, defaultValue, dataType, defaultOperator, locale, rb);
            jsBufferField.append(sofTypeDropdown);
            // a menu with check items keeps its selection in a hidden field
            if (sofTypeDropdown.indexOf("CheckItem") > 0) {
                enumerated = true;
            }
        } else if (constantDefined) {
            // Constant-backed rows show the operator as a label and the fixed value in a disabled
            // field, inside this same composite field.
            jsBufferField.append(getJavascriptConstant(currentConstant, rb, showCheckbox));
        } else if ((dataType != null) && dataType.equals("date")) {
            // date fields are shown as a date range, or as a single date field without operator choice
            jsBufferField.append("         },{\n");

            // get localized and encoded version of operators text
            String encodedDOperator = getLocalizedFormText(defaultOperator, rb);
            // formatDate is the Ext display format. The separate CALENDAR_PARSE_DATE pattern below
            // is what SimpleDateFormat uses to normalize the default.
            String formatDate = WTMessage.getLocalizedMessage("com.ptc.core.ui.componentRB", "EXT_DATEENTRY_FORMAT", null, locale);

            // These become the start field's maxText and the end field's minText, the messages the
            // daterange validation shows.
            String maxValueMessage = escapeStringForDisplay(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "INVALID_START_DATE", null, locale));
            String minValueMessage = escapeStringForDisplay(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "INVALID_END_DATE", null, locale));
            String startDateStr = null;
            String endDateStr = null;
            if (defaultValue != null && !defaultValue.isEmpty()) {
                String dateFormat = WTMessage.getLocalizedMessage("com.ptc.core.ui.componentRB", "CALENDAR_PARSE_DATE", null, locale);

                // set initial operator string
                defaultOperator = getDefaultOperandValue(currentParam, dataType, locale, false);
                // get default parameter data/time object
                Object paramdate = getDefaultParameterDateValue(currentParam, legacymode);
                // declare default datestring
                String defaultDateStr = null;

                // Outside legacy mode the default is normalized to the locale's parse pattern,
                // either by formatting a Date directly or by parsing and reformatting its string
                // form. A failure leaves defaultDateStr null, so the fields start empty.
                if (!legacymode) {
                    // clean the date string for seeding
                    SimpleDateFormat foundparamDateFormat = new SimpleDateFormat(dateFormat);
                    try {
                        if (paramdate.getClass().getName().equals("java.util.Date")) {
                            defaultDateStr = foundparamDateFormat.format(paramdate);
                        } else {
                            defaultDateStr = foundparamDateFormat.format(foundparamDateFormat.parse(paramdate.toString()));
                        }
                    } catch (Exception e) {
                        // log and continue without a default date
                        LOGGER.error("Error converting date for field: " + paramNameInternal + " with value " + defaultValue);
                    }
                } else {
                    // in legacy mode the value is used as is
                    defaultDateStr = paramdate.toString();
                }

                // Example: greaterThan fills only the start field. lessThanOrEqual fills only the
                // end field, and also the start field when there is a single field with no
                // operator button. Any other operator, such as BETWEEN, fills both.
                if (defaultOperator.equals("greaterThan") || defaultOperator.equals("greaterThanOrEqual")) {
                    startDateStr = defaultDateStr;
                } else if (defaultOperator.equals("lessThan") || defaultOperator.equals("lessThanOrEqual")) {
                    endDateStr = defaultDateStr;
                    if (!showOperator) // the single date field shows the start value
                        startDateStr = defaultDateStr;
                } else {
                    // set both to default
                    startDateStr = defaultDateStr;
                    endDateStr = defaultDateStr;
                }

            } else {
                // no default value, keep a one-sided range operator
                String defaultOperator2 = getDefaultOperandValue(currentParam, dataType, locale, false);
                // Without a default value, only a one-sided range operator from the template
                // replaces the validated one; anything else keeps the validated operator.
                if (defaultOperator2.equals("greaterThan") || defaultOperator2.equals("greaterThanOrEqual")) {
                    defaultOperator = defaultOperator2;
                } else if (defaultOperator2.equals("lessThan") || defaultOperator2.equals("lessThanOrEqual")) {
                    defaultOperator = defaultOperator2;
                }

            }

            // With an operator button the row shows a start and an end date linked by the
            // daterange vtype, each naming the other through startDateField and endDateField.
            if (showOperator) {
                jsBufferField.append(getJavascriptConstraintDropdown(paramNameInternal, encodedDOperator, dataType));
                jsBufferField.append("            xtype: 'compositefield',\n");
                jsBufferField.append("            name: '" + paramName + "',\n");
                jsBufferField.append("            width: 300,\n");
                jsBufferField.append("            items: [{\n");
                jsBufferField.append("               width: 142,\n");
                jsBufferField.append("               vtype: 'daterange',\n");
                jsBufferField.append("               endDateField: '" + paramNameInternal + "EndDate',\n");
                jsBufferField.append("               format: '" + formatDate + "',\n");
                jsBufferField.append("               xtype: 'datefield',\n");
                jsBufferField.append("               maxText: '" + maxValueMessage + "',\n");
                if (startDateStr != null)
                    jsBufferField.append("               value: '" + escapeForJavascript(startDateStr) + "',\n");
                jsBufferField.append("               id: '" + paramNameInternal + "StartDate',\n");
                jsBufferField.append("               name: '" + paramNameInternal + "StartDate',\n");
                jsBufferField.append("               listeners: {\n");
                // When one date is cleared, the other field's limit is removed so the range check
                // no longer blocks it. The listener also puts back the DOM input name the
                // submission uses.
                jsBufferField.append("                  change: function() {\n");
                jsBufferField.append("                     if (Ext.isEmpty(this.getValue())) {\n");
                jsBufferField.append("                         var formField = Ext.getCmp('" + paramNameInternal + "EndDate');\n");
                jsBufferField.append("                         if (formField != null) formField.setMinValue(null);\n");
                jsBufferField.append("                     }\n");
                jsBufferField.append("                    if (this.el.dom.name != '" + paramNameInternal + "StartDate') {\n");
                jsBufferField.append("                       this.el.dom.name = '" + paramNameInternal + "StartDate';\n");
                jsBufferField.append("                     }\n");
                jsBufferField.append("                  }\n");
                jsBufferField.append("               }\n");
                jsBufferField.append("            },{\n");
                jsBufferField.append("               xtype: 'label', \n");
                jsBufferField.append("               style: 'font-size:12pt;',\n");
                jsBufferField.append("               width: 6,\n");
                jsBufferField.append("               text: '-'\n");
                jsBufferField.append("            },{\n");
                jsBufferField.append("               width: 142,\n");
                jsBufferField.append("               vtype: 'daterange',\n");
                jsBufferField.append("               startDateField: '" + paramNameInternal + "StartDate',\n");
                jsBufferField.append("               format: '" + formatDate + "',\n");
                jsBufferField.append("               xtype: 'datefield',\n");
                jsBufferField.append("               minText: '" + minValueMessage + "',\n");
                if (endDateStr != null)
                    jsBufferField.append("               value: '" + escapeForJavascript(endDateStr) + "',\n");
                jsBufferField.append("               id: '" + paramNameInternal + "EndDate',\n");
                jsBufferField.append("               name: '" + paramNameInternal + "EndDate',\n");
                jsBufferField.append("               listeners: {\n");
                jsBufferField.append("                  change: function() {\n");
                jsBufferField.append("                     if (Ext.isEmpty(this.getValue())) {\n");
                jsBufferField.append("                        var formField = Ext.getCmp('" + paramNameInternal + "StartDate');\n");
                jsBufferField.append("                        if (formField != null) formField.setMaxValue(null);\n");
                jsBufferField.append("                     }\n");
                jsBufferField.append("                    if (this.el.dom.name != '" + paramNameInternal + "EndDate') {\n");
                jsBufferField.append("                       this.el.dom.name = '" + paramNameInternal + "EndDate';\n");
                jsBufferField.append("                     }\n");
                jsBufferField.append("                  }\n");
                jsBufferField.append("               }\n");
                jsBufferField.append("            }]\n");
            } else {
                // A single date field shows its operator as a fixed label; NONE or a missing
                // operator leaves that label blank.
                if (defaultOperator != null && !defaultOperator.equals("NONE")) {
                    // so now we know there is an operand that is not NONE
                    // if a single date operator to start with...use "equal" display for BETWEEN
                    if (defaultOperator.equals("BETWEEN")) {
                        defaultOperator = "equal";
                    }
                    String singleDateOperandText = getLocalizedFormText(defaultOperator, rb);
                    jsBufferField.append("            xtype:'label',\n");
                    jsBufferField.append("            text: '" + singleDateOperandText + "',\n");
                    jsBufferField.append("            width: " + OPERAND_WIDTH + "\n");
                    jsBufferField.append("         },{\n");
                } else {
                    jsBufferField.append("            xtype:'label',\n");
                    jsBufferField.append("            text: '',\n");
                    jsBufferField.append("            width: " + OPERAND_WIDTH + "\n");
                    jsBufferField.append("         },{\n");
                }
                // Outside legacy mode a date picker field is used; legacy pages get a plain text
                // field, and the date is entered as text.
                if (!legacymode) {
                    jsBufferField.append("            xtype: 'datefield',\n");
                    jsBufferField.append("            vtype: 'daterange',\n");
                    jsBufferField.append("            fieldLabel: '" + paramName + "',\n");
                    jsBufferField.append("            format: '" + formatDate + "',\n");
                    jsBufferField.append("               listeners: {\n");
                    jsBufferField.append("                  change: function() {\n");
                    jsBufferField.append("                     if (Ext.isEmpty(this.getValue())) {\n");
                    jsBufferField.append("                         var formField = Ext.getCmp('" + paramNameInternal + "');\n");
                    jsBufferField.append("                     }\n");
                    jsBufferField.append("                    if (this.el.dom.name != '" + paramNameInternal + "') {\n");
                    jsBufferField.append("                       this.el.dom.name = '" + paramNameInternal + "';\n");
                    jsBufferField.append("                     }\n");
                    jsBufferField.append("                  }\n");
                    jsBufferField.append("               },\n");
                } else {
                    jsBufferField.append("            xtype:'textfield',\n");
                    jsBufferField.append("            height: 20,\n");
                }
                jsBufferField.append("               width: 300,\n");
                jsBufferField.append("               id        : '" + paramNameInternal + "',\n");
                // The single field shows startDateStr, which for lessThan operators also holds the
                // default when there is no operator button.
                jsBufferField.append("               name      : '" + paramNameInternal + "'");
                // default value provided
                if (startDateStr == null) {
                    jsBufferField.append("\n");
                } else {
                    jsBufferField.append(",\n             value: '" + escapeForJavascript(startDateStr) + "'\n");
                }
            }
        } else if (dataType != null && !enumerated && (dataType.equals("string") || dataType.equals("number"))) {
            // Plain strings and numbers get a text field. Enumerated fields are excluded by the
            // branch condition, so they fall through to the dropdown branch.
            jsBufferField.append("         },{\n");
            if (showOperator) {
                jsBufferField.append(getJavascriptConstraintDropdown(paramNameInternal,
                        getLocalizedFormText(defaultOperator, rb),
                        dataType));
            } else {
                // might not be localized
                if (defaultOperator != null) {
                    // Without an operator button the operator appears as a fixed label, localized
                    // when the bundle has the key.
                    String singleTextOperandText = getLocalizedFormText(defaultOperator, rb);
                    jsBufferField.append("            xtype:'label',\n");
                    jsBufferField.append("            text: '" + singleTextOperandText + "',\n");
                    jsBufferField.append("            width: " + OPERAND_WIDTH + "\n");
                    jsBufferField.append("         },{\n");
                } else {
                    jsBufferField.append("            xtype:'label',\n");
                    jsBufferField.append("            text: '',\n");
                    jsBufferField.append("            width: " + OPERAND_WIDTH + "\n");
                    jsBufferField.append("         },{\n");
                }

            }
            // Number fields get the number vtype. The change listener restores the DOM name only
            // when the value is empty or numeric.
            if (dataType.equals("number")) {
                jsBufferField.append("            vtype: 'number',\n");
                jsBufferField.append("            listeners: {\n");
                jsBufferField.append("               change: function() {\n");
                jsBufferField.append("                 if (Ext.isEmpty(this.getValue()) || !isNaN(this.getValue())) {\n");
                jsBufferField.append("                    if (this.el.dom.name != '" + paramNameInternal + "') {\n");
                jsBufferField.append("                       this.el.dom.name = '" + paramNameInternal + "';\n");
                jsBufferField.append("                     }\n");
                jsBufferField.append("                  }\n");
                jsBufferField.append("               }\n");
                jsBufferField.append("            },\n");
            }
            jsBufferField.append("            xtype:'textfield',\n");
            jsBufferField.append("            width: " + CONSTRAINT_WIDTH + ",\n");
            jsBufferField.append("            height: 20,\n");
            jsBufferField.append("            id: '" + paramNameInternal + "',\n");
            jsBufferField.append("            name: '" + paramNameInternal + "',\n");
            jsBufferField.append("            fieldLabel: '" + paramName + "'\n");
            // The value is escaped for a single-quoted literal and comes after the label property,
            // hence the leading comma.
            if (defaultValue != null)
                jsBufferField.append("            , value: '" + escapeForJavascript(defaultValue) + "'\n");
        } else if (dataType != null && dataType.equals("boolean")) {
            // Booleans are marked enumerated so that, outside legacy mode, a hidden field keeps
            // the selection made in their trigger menu.
            jsBufferField.append(getJavascriptForBoolean(paramNameInternal,
                    defaultValue,
                    defaultOperator,
                    locale,
                    legacymode));
            enumerated = true;
        } else if (enumerated) {
            // Enumerations take optionValue, which the dropdown builder accepts with either pipes
            // or commas as separators.
            jsBufferField.append(getJavascriptForEnumerationDropdown(paramNameInternal,
                    optionValue,
                    currentParam.getEnumerationIdentifier(),
                    defaultOperator,
                    showOperator,
                    locale,
                    legacymode));
        }

        // closing composite field entry
        jsBufferField.append("         }]\n");

        // enumerated and boolean fields keep their selected values in a hidden field
        if (enumerated && !legacymode) {
            // Menu-based editors keep their selection in this hidden field named after the field.
            // Commas in the default become pipes, so A,B is stored as A|B.
            jsBufferField.append("       },{\n");
            jsBufferField.append("         xtype: 'hidden',\n");
            if (!optionValue.isEmpty()) {
                if (optionValue.indexOf(",") > 0) {
                    optionValue = optionValue.replaceAll("\\,", "\\|");
                }
                jsBufferField.append("         value: '" + escapeForJavascript(optionValue) + "',\n");
            }
            jsBufferField.append("         id: '" + paramNameInternal + "',\n");
            jsBufferField.append("         name: '" + paramNameInternal + "'\n");

            if (defaultOperator.isEmpty()) {
                defaultOperator = "equal";
            }
        }
        // hidden field to hold operator selection
        jsBufferField.append("       },{\n");
        // The hidden field whose id is the internal name followed by constraint holds the operator
        // code sent with the form; clearFormValues resets it by that id.
        jsBufferField.append("         xtype: 'hidden',\n");
        jsBufferField.append("         name: '" + paramNameInternal + "constraint',\n");
        jsBufferField.append("         id: '" + paramNameInternal + "constraint',\n");
        jsBufferField.append("         value: '" + defaultOperator + "'\n");
        return jsBufferField;
    }
    /**
     * Writes a constant's row: the operator as a label and the value in a disabled display-only
     * text field whose id is the internal name followed by displayonly. Standalone, it builds a
     * full compositefield with its own label. With withinCompositeField set, it continues a row
     * the caller already opened, starting with a separator.
     */
    private static StringBuffer getJavascriptConstant(ParameterConstant currentParam,
            ResourceBundle rb,
            boolean withinCompositeField) {
        StringBuffer jsBufferField = new StringBuffer();
        String paramNameInternal = currentParam.getInternalName();
        String paramName = escapeStringForDisplay(getLocalizedLabel(currentParam.getName()));
        String defaultOperator = currentParam.getOperand();
        // The value has line breaks and tabs removed and its single quotes backslash-escaped so it
        // fits a single-quoted literal; for example it's becomes it\'s.
        String defaultValue = escapeValue(currentParam.getValue());
        String encodedOperator = getLocalizedFormText(defaultOperator, rb);

        if (!withinCompositeField) {

            jsBufferField.append("         xtype: 'compositefield',\n");
            jsBufferField.append("         hideLabel: true,\n");
            jsBufferField.append("         items:[{\n");
            jsBufferField.append("            xtype: 'label',\n");
            jsBufferField.append("            id: '" + paramNameInternal + "label',\n");
            jsBufferField.append("            text:  PTC.reportBuilder._getDisplayLabelText(" + "'" + paramName + "'),\n");
            jsBufferField.append("            labelAlign: 'right',\n");
            jsBufferField.append("            width: 185,\n");
            jsBufferField.append("            listeners: {\n");
            jsBufferField.append("               afterrender: function() {\n");
            jsBufferField.append("                  if (PTC.reportBuilder._getDisplayLabelText(" + "'" + paramName + "'" + ").endsWith('...')) {\n");
            jsBufferField.append("                     Ext.QuickTips.register({\n");
            jsBufferField.append("                        target: '" + paramNameInternal + "label',\n");
            jsBufferField.append("                        text: '" + paramName + "',\n");
            jsBufferField.append("                        showDelay: 100\n");
            jsBufferField.append("                     });\n");
            jsBufferField.append("                  }\n");
            jsBufferField.append("               }\n");
            jsBufferField.append("            }\n");
            jsBufferField.append("         },{\n");
            jsBufferField.append("            xtype:'label',\n");
            jsBufferField.append("            text: '" + encodedOperator + "',\n");
            jsBufferField.append("            width: " + OPERAND_WIDTH + "\n");
            jsBufferField.append("         },{\n");
            jsBufferField.append("            xtype:'textfield',\n");
            jsBufferField.append("            id: '" + paramNameInternal + "displayonly',\n");
            jsBufferField.append("            name: '" + paramNameInternal + "displayonly',\n");

            // escapeValue returns null for a null value, which leaves the field empty.
            if (defaultValue != null)
                jsBufferField.append("            value: '" + defaultValue + "',\n");
            jsBufferField.append("            disabled: true,\n");
            jsBufferField.append("            readonly: true,\n");
            jsBufferField.append("            width: " + CONSTRAINT_WIDTH + "\n");
            jsBufferField.append("         }]\n");
        } else {
            // Inside an existing row the caller has already written the label, so only the
            // operator label and the disabled value follow.
            jsBufferField.append("         },{\n");
            jsBufferField.append("            xtype:'label',\n");
            jsBufferField.append("            text: '" + encodedOperator + "',\n");
            jsBufferField.append("            width: " + OPERAND_WIDTH + "\n");
            jsBufferField.append("         },{\n");
            jsBufferField.append("            xtype:'textfield',\n");
            jsBufferField.append("            id: '" + paramNameInternal + "displayonly',\n");
            jsBufferField.append("            name: '" + paramNameInternal + "displayonly',\n");

            if (defaultValue != null)
                jsBufferField.append("            value: '" + defaultValue + "',\n");
            jsBufferField.append("            disabled: true,\n");
            jsBufferField.append("            readonly: true,\n");
            jsBufferField.append("            width: " + CONSTRAINT_WIDTH + "\n");
        }

        return jsBufferField;
    }
    /**
     * Writes the operator control and editor for a boolean field. Outside legacy mode this is an
     * operator button and a read-only trigger whose menu has one check item each for the true and
     * false labels, plus a clear item. In legacy mode it is a fixed operator label and a combo
     * whose submitted value is 1, 0 or blank. It reads templateResourceBundle, so it only works
     * after getJavascriptForAdhoc has set that field.
     */
    private static StringBuffer getJavascriptForBoolean(String paramNameInternal,
            String defaultValue,
            String defaultOperator,
            Locale locale,
            boolean legacymode) {
        StringBuffer jsBufferButton = new StringBuffer();

        String encodedDOperator = getLocalizedFormText(defaultOperator, templateResourceBundle);
        String allText = getLocalizedText("CLEAR_ALL_VALUES", templateResourceBundle);

        ResourceBundle reportBundle = ResourceBundle.getBundle(reportResource.class.getName(), locale);
        // The true and false labels come from the report bundle; getLocalizedText returns the key
        // itself when the bundle lacks it.
        String trueText = getLocalizedText("201", reportBundle);
        String falseText = getLocalizedText("202", reportBundle);

        String initialValue = null;
        // A default stored either as 1 or 0 or as the localized label selects the same item.
        // defaultValue must be non-null here; values from getDefaultParameterValue default to an
        // empty string.
        if (defaultValue.equals("1") || defaultValue.equals(trueText)) {
            initialValue = trueText;
        } else if (defaultValue.equals("0") || defaultValue.equals(falseText)) {
            initialValue = falseText;
        }

        if (legacymode == false) {
            jsBufferButton.append("         },{\n");
            // Booleans reuse the enum operator menu, which offers equal, notEqual, isNull and
            // notNull.
            jsBufferButton.append(getJavascriptConstraintDropdown(paramNameInternal, encodedDOperator, "enum"));

            jsBufferButton.append("            xtype:'trigger',\n");
            jsBufferButton.append("            width: " + CONSTRAINT_WIDTH + ",\n");
            jsBufferButton.append("            editable: false,\n");
            if (initialValue != null)
                jsBufferButton.append("            value: '" + initialValue + "',\n");
            jsBufferButton.append("            onTriggerClick: PTC.reportBuilder._showTriggerMenu,\n");
            jsBufferButton.append("            name: 'trigger" + paramNameInternal + "',\n");
            jsBufferButton.append("            id: 'trigger" + paramNameInternal + "',\n");
            jsBufferButton.append("            menu: new Ext.menu.Menu({ \n");
            jsBufferButton.append("              id: 'menutrigger" + paramNameInternal + "',\n");
            jsBufferButton.append("              width: " + CONSTRAINT_WIDTH + ",\n");
            jsBufferButton.append("              floating: true,\n");
            jsBufferButton.append("              items: [\n");
            // Check items start checked when the default matches them, so an existing selection is
            // visible when the menu opens.
            jsBufferButton.append("                  new Ext.menu.CheckItem({text: '" + trueText + "',\n");
            jsBufferButton.append("                      hideOnClick: false,\n");
            jsBufferButton.append("                      handler: PTC.reportBuilder._onTypeCheck,\n");
            if (defaultValue.equals("1") || defaultValue.equals(trueText))
                jsBufferButton.append("                  checked: true,\n");
            // data is the code submitted for the item: 1 for the true label, 0 for the false
            // label, and empty for the clear item.
            jsBufferButton.append("                      data: '1'})\n");
            jsBufferButton.append("                  ,");
            jsBufferButton.append("                  new Ext.menu.CheckItem({text: '" + falseText + "',\n");
            jsBufferButton.append("                      hideOnClick: false,\n");
            jsBufferButton.append("                      handler: PTC.reportBuilder._onTypeCheck,\n");
            if (defaultValue.equals("0") || defaultValue.equals(falseText))
                jsBufferButton.append("                  checked: true,\n");
            jsBufferButton.append("                      data: '0'})\n");
            jsBufferButton.append("                 ,");
            jsBufferButton.append("                  new Ext.menu.Item({text: '" + allText + "',\n");
            jsBufferButton.append("                      hideOnClick: false,\n");
            jsBufferButton.append("                      handler: PTC.reportBuilder._onTypeCheckClear,\n");  
            jsBufferButton.append("                      id: 'trigger" + paramNameInternal + "clear',\n");  
            jsBufferButton.append("                      data: ''})\n");  
            jsBufferButton.append("              ]\n");
            jsBufferButton.append("            })\n");
        } else {
            jsBufferButton.append("         },{\n");
            jsBufferButton.append("            xtype:'label',\n");
            jsBufferButton.append("            text: '" + encodedDOperator + "',\n");
            jsBufferButton.append("            width: " + OPERAND_WIDTH + "\n");
            jsBufferButton.append("         },{\n");

            // Store rows are value and display pairs. The leading blank row lets the user choose
            // no value, and the list template appends a non-breaking space to each display text.
            String comboValues = "[[" + "'',' '" + "],["
                    + "'1'" + "," + "'"
                    + trueText + "'" + "],[" + "'0'" + "," + "'"
                    + falseText + "'" + "]]";
            jsBufferButton.append("            xtype: 'combo',\n");
            jsBufferButton.append("            name: 'combo" + paramNameInternal + "',\n");
            jsBufferButton.append("            id: 'combo" + paramNameInternal + "',\n");
            jsBufferButton.append("            width: " + CONSTRAINT_WIDTH + ",\n");
            jsBufferButton.append("            labelSeparator: '',\n");
            // hiddenName makes the combo submit its value under the field's internal name, the
            // name clearFormValues resets.
            jsBufferButton.append("            hiddenName: '" + paramNameInternal + "',\n");
            jsBufferButton.append("            store: new Ext.data.ArrayStore({fields: ['value','display'], data:"
                    + comboValues + "}),\n");
            jsBufferButton.append("            valueField: 'value',\n");
            jsBufferButton.append("            displayField: 'display',\n");
            if (defaultValue != null)
                jsBufferButton.append("            value: '" + escapeForJavascript(defaultValue) + "',\n");
            jsBufferButton.append("            triggerAction: 'all',\n");
            jsBufferButton.append("            mode: 'local',\n");
            jsBufferButton.append("            editable: false,\n");
            jsBufferButton.append("            allowBlank: true,\n");
            jsBufferButton.append("            tpl: '<tpl for=\".\">" + "<div class=\"x-combo-list-item\">"
                    + "{display}" + "&nbsp;" + "</div>" + "</tpl>'\n");
        }

        return jsBufferButton;
    }

    /**
     * Writes the operator control and a multi-select editor for an enumerated field, using the
     * values SoftQueryUtil builds for the enumeration key. The default may list several values
     * separated by pipes or commas; matching values are pre-checked and their display texts are
     * joined with commas as the trigger's text. When the enumeration has no values, nothing is
     * written, so the row keeps only its label.
     */
    private static StringBuffer getJavascriptForEnumerationDropdown(String paramNameInternal,
            String defaultValue,
            String enumerationKey,
            String defaultOperator,
            boolean showOperator,
            Locale locale,
            boolean legacymode)
                    throws WTException {
        StringBuffer jsBufferButton = new StringBuffer();
        // The operator label and clear text come from the static adhoc bundle set by
        // getJavascriptForAdhoc.
        String encodedDOperator = getLocalizedFormText(defaultOperator, templateResourceBundle);
        String allText = getLocalizedText("CLEAR_ALL_VALUES", templateResourceBundle);
        List refValueList = SoftQueryUtil.buildEnumeratedList(enumerationKey, locale);

        if (refValueList != null && refValueList.size() > 0) {
            String initialValue = "";
            // defaultValue may hold several values separated by |
            String defaultValues = defaultValue.replaceAll("\\|", "\\,");
            List selectedValues = new ArrayList();
            if (defaultValues != null && defaultValues.length() > 0) {
                // multiple selected values for applicable fields
                StringTokenizer tokens = new StringTokenizer(defaultValues, ",");
                while (tokens.hasMoreTokens()) {
                    selectedValues.add(tokens.nextToken().trim());
                }
            }
            boolean isFirst = true;
            if (selectedValues.size() > 0) {
                // prep the initial value by iterating over full list
                Iterator iterator = refValueList.iterator();
                while (iterator.hasNext()) {
                    ReportDisplayValue displayValue = (ReportDisplayValue) iterator.next();
                    // Stored values are compared after trimming, on both the default side and the
                    // enumeration side.
                    if (selectedValues.contains(((String) displayValue.getValue()).trim())) {
                        String text = displayValue.getDisplay();
                        String encodedText = escapeHtml(text);
                        if (!isFirst)
                            initialValue = initialValue + ", ";
                        else
                            isFirst = false;
                        initialValue = initialValue + encodedText;
                    }
                }
            }
            jsBufferButton.append("         },{\n");
            // Without an operator button the operator is shown as a fixed label.
            if (showOperator) {
                jsBufferButton.append(getJavascriptConstraintDropdown(paramNameInternal, encodedDOperator, "enum"));
            } else {
                jsBufferButton.append("            xtype:'label',\n");
                jsBufferButton.append("            text: '" + encodedDOperator + "',\n");
                jsBufferButton.append("            width: " + OPERAND_WIDTH + "\n");
                jsBufferButton.append("         },{\n");
            }
            // Outside legacy mode the editor is a read-only trigger whose menu holds one check
            // item per value plus clear items. The selection is kept in the hidden field written
            // by the composite field builder.
            if (!legacymode) {

                jsBufferButton.append("            xtype:'trigger',\n");
                jsBufferButton.append("            width: " + CONSTRAINT_WIDTH + ",\n");
                jsBufferButton.append("            editable: false,\n");
                if (selectedValues.size() > 0) {
                    jsBufferButton.append("            value: '" + initialValue + "',\n");
                }
                jsBufferButton.append("            onTriggerClick: PTC.reportBuilder._showTriggerMenu,\n");
                jsBufferButton.append("            name: 'trigger" + paramNameInternal + "',\n");
                jsBufferButton.append("            id: 'trigger" + paramNameInternal + "',\n");
                jsBufferButton.append("            menu: new Ext.menu.Menu({ \n");
                jsBufferButton.append("              id: 'menutrigger" + paramNameInternal + "',\n");
                jsBufferButton.append("              width: " + CONSTRAINT_WIDTH + ",\n");
                jsBufferButton.append("              floating: true,\n");
                jsBufferButton.append("              items: [\n");
                String displayValue = "";
                String valValue = "";
                boolean firstLoop = true;
                // Lists of ten or more values also get a clear item at the top, with its own id
                // suffix clear0 so that it and the bottom clear item can both exist.
                if (refValueList.size() >= 10) {
                    jsBufferButton.append("new Ext.menu.Item({text: '" + allText + "',\n");
                    jsBufferButton.append("              hideOnClick: false,\n");
                    jsBufferButton.append("              handler: PTC.reportBuilder._onTypeCheckClear,\n");  
                    jsBufferButton.append("              id: 'trigger" + paramNameInternal + "clear0',\n");  
                    jsBufferButton.append("              data: ''})\n");  
                    firstLoop = false;
                }
                Iterator enumIterator = refValueList.iterator();
                while (enumIterator.hasNext()) {
                    ReportDisplayValue enumValue = (ReportDisplayValue) enumIterator.next();

                    boolean checked = false;
                    displayValue = enumValue.getDisplay();
                    valValue = (String) enumValue.getValue();
                    displayValue = escapeHtml(displayValue);
                    if (valValue.equals(defaultValues)) {
                    }
                    // Each check item carries its stored value as data and starts checked when
                    // that value is among the defaults.
                    if (selectedValues.contains(valValue.trim())) {
                        checked = true;
                    }
                    if (!firstLoop) {
                        jsBufferButton.append("                ,");
                    } else {
                        firstLoop = false;
                    }
                    jsBufferButton.append("new Ext.menu.CheckItem({text: '" + displayValue + "',\n");
                    jsBufferButton.append("              hideOnClick: false,\n");
                    if (checked) {
                        jsBufferButton.append("              checked: true,\n");
                    }
                    jsBufferButton.append("              handler: PTC.reportBuilder._onTypeCheck,\n");
                    jsBufferButton.append("              data: '" + valValue + "'})\n");
                }
                // Every menu ends with a clear item whose id is trigger, then the internal name,
                // then clear; clearFormValues uses that id to reset the selection.
                jsBufferButton.append("                ,");
                jsBufferButton.append("new Ext.menu.Item({text: '" + allText + "',\n");
                jsBufferButton.append("              hideOnClick: false,\n");
                jsBufferButton.append("              handler: PTC.reportBuilder._onTypeCheckClear,\n");  
                jsBufferButton.append("              id: 'trigger" + paramNameInternal + "clear',\n");  
                jsBufferButton.append("              data: ''})\n");  
                jsBufferButton.append("              ]\n");
                jsBufferButton.append("            })\n");
            } else {
                // enum combo box
                String comboValues = null;
                // The legacy combo preselects a value only when the whole default string equals
                // one stored value, so a default with several values selects nothing.
                boolean firstLoop = true;
                String displayValue = "";
                String valValue = "";
                StringBuffer storeData = new StringBuffer();
                storeData.append("[");
                Iterator enumIterator = refValueList.iterator();
                while (enumIterator.hasNext()) {
                    ReportDisplayValue enumValue = (ReportDisplayValue) enumIterator.next();
                    displayValue = enumValue.getDisplay();
                    valValue = (String) enumValue.getValue();
                    displayValue = escapeHtml(displayValue);
                    // whole string match for initial value
                    if (valValue.equals(defaultValues)) {
                        comboValues = defaultValues;
                    }
                    if (!firstLoop) {
                        storeData.append(",");
                    } else {
                        firstLoop = false;
                        // The first row written is a blank choice, so the store always begins with
                        // an empty value.
                        storeData.append("[" + "'',' '" + "],");
                    }
                    storeData.append("[" + "'" + valValue + "'" + "," + "'" + displayValue + "'" + "]");
                }
                storeData.append("]");
                jsBufferButton.append("            xtype: 'combo',\n");
                jsBufferButton.append("            name: 'combo" + paramNameInternal + "',\n");
                jsBufferButton.append("            id: 'combo" + paramNameInternal + "',\n");
                jsBufferButton.append("            width: " + CONSTRAINT_WIDTH + ",\n");
                jsBufferButton.append("            labelSeparator: '',\n");
                jsBufferButton.append("            hiddenName: '" + paramNameInternal + "',\n");
                jsBufferButton.append("            store: new Ext.data.ArrayStore({fields: ['value','display'], data:"
                        + storeData + "}),\n");
                jsBufferButton.append("            valueField: 'value',\n");
                jsBufferButton.append("            displayField: 'display',\n");
                if (comboValues != null)
                    jsBufferButton.append("            value: '" + comboValues + "',\n");
                jsBufferButton.append("            triggerAction: 'all',\n");
                jsBufferButton.append("            mode: 'local',\n");
                jsBufferButton.append("            editable: false,\n");
                jsBufferButton.append("            allowBlank: true,\n");
                jsBufferButton
                .append("            tpl: '<tpl for=\".\">"
                        + "<div class=\"x-combo-list-item\">"
                        + "{display}" + "&nbsp;" + "</div>"
                        + "</tpl>'\n");
            } // end legacy mode
        }
        return jsBufferButton;
    }

    /**
     * Writes the operator button and a multi-select menu of subtypes for a soft type field. The
     * type key is the third pipe-separated token of the display name, and buildSoftTypeList maps
     * Long keys to display texts; defaults are comma-separated keys. When no key, no list or an
     * empty list is found, a hidden text field and a message naming the key are written instead.
     */
    private static StringBuffer getJavascriptForSofttypeDropdown(ParameterTemplate currentParam,
            String defaultValue,
            String dataType,
            String defaultOperator,
            Locale locale,
            ResourceBundle rb)
                    throws WTException {
        String paramName = currentParam.getName();
        String paramNameInternal = currentParam.getInternalName();
        StringBuffer jsBufferButton = new StringBuffer();
        String enumerationKey = null;
        LinkedHashMap refValueList = null;
        // Unlike the boolean and enumeration builders, this one receives the adhoc bundle as a
        // parameter.
        String encodedDOperator = getLocalizedFormText(defaultOperator, rb);
        String allText = getLocalizedText("CLEAR_ALL_VALUES", rb);
        List selectedValues = new ArrayList();
        String initialValue = "";
        // the name holds field, label and type key separated by |
        StringTokenizer tokens = new StringTokenizer(paramName, "|");
        tokens.nextToken();
        // skip the label
        if (tokens.hasMoreTokens()) {
            tokens.nextToken();
        }
        // get the type key
        if (tokens.hasMoreTokens()) {
            enumerationKey = tokens.nextToken();
        }
        // A failure while building the list is handled like a missing list.
        try {
            if (enumerationKey != null) {
                refValueList = ReportTemplateAdhocHelper.buildSoftTypeList(enumerationKey, locale);
            } else {
                // An empty key keeps the no-subtypes message from ending in the text null.
                enumerationKey = "";
            }
        } catch (Exception e) {
            // possible to have enumeratedKey, but no list
            refValueList = null;
        }

        Collection keys = null;
        if (refValueList != null) {
            keys = refValueList.keySet();
            if (defaultValue != null && defaultValue.length() > 0) {
                // multiple selected values separated by commas
                StringTokenizer toks = new StringTokenizer(defaultValue, ",");

                while (toks.hasMoreTokens()) {
                    selectedValues.add(toks.nextToken().trim());
                }
                if (selectedValues.size() > 0) {
                    boolean isFirst = true;
                    if (keys != null) {
                        Iterator iterator = keys.iterator();
                        while (iterator.hasNext()) {
                            // Keys are unboxed from Long and compared as decimal strings against
                            // the trimmed default tokens; for example, default 12, 40 matches the
                            // items with keys 12 and 40.
                            long key = (Long) iterator.next();
                            String keyString = Long.toString(key);
                            String displayText = (String) refValueList.get(key);
                            displayText = escapeValue(displayText);
                            if (selectedValues.contains(keyString.trim())) {
                                if (!isFirst) {
                                    // it's the 2nd or nth
                                    initialValue += ", ";
                                }
                                isFirst = false;
                                initialValue += displayText;
                            }
                        }
                    }
                }
            }
        }

        // A menu is written only when the list has at least one subtype.
        if ((refValueList != null) && (refValueList.size() >= 1)) {
            jsBufferButton.append("         },{\n");
            jsBufferButton.append(getJavascriptConstraintDropdown(paramNameInternal, encodedDOperator, "enum"));

            jsBufferButton.append("            xtype:'trigger',\n");
            jsBufferButton.append("            width: " + CONSTRAINT_WIDTH + ",\n");
            jsBufferButton.append("            editable: false,\n");
            jsBufferButton.append("            onTriggerClick: PTC.reportBuilder._showTriggerMenu,\n");
            jsBufferButton.append("            name: 'trigger" + paramNameInternal + "',\n");
            jsBufferButton.append("            id: 'trigger" + paramNameInternal + "',\n");
            if (initialValue != "")
                jsBufferButton.append("            value: '" + initialValue + "',\n");
            jsBufferButton.append("            menu: new Ext.menu.Menu({ \n");
            jsBufferButton.append("              id: 'menutrigger" + paramNameInternal + "',\n");
            jsBufferButton.append("              width: " + CONSTRAINT_WIDTH + ",\n");
            jsBufferButton.append("              items: [\n");
            boolean isFirst = true;
            if (keys != null) {
                Iterator iterator = keys.iterator();
                while (iterator.hasNext()) {
                    long key = (Long) iterator.next();
                    String keyString = Long.toString(key);
                    String displayText = (String) refValueList.get(key);
                    displayText = escapeValue(displayText);
                    boolean checked = false;
                    if (selectedValues.contains(keyString.trim())) {
                        checked = true;
                    }
                    if (!isFirst) {
                        jsBufferButton.append("                ,");
                    } else {
                        isFirst = false;
                    }
                    jsBufferButton.append("new Ext.menu.CheckItem({text: '" + displayText + "',\n");
                    jsBufferButton.append("              hideOnClick: false,\n");
                    if (checked)
                        jsBufferButton.append("              checked: true,\n");
                    jsBufferButton.append("              handler: PTC.reportBuilder._onTypeCheck,\n");
                    jsBufferButton.append("              data: '" + keyString + "'})\n");
                }
            }
            jsBufferButton.append("                ,");
            jsBufferButton.append("new Ext.menu.Item({text: '" + allText + "',\n");
            jsBufferButton.append("              hideOnClick: false,\n");
            jsBufferButton.append("              handler: PTC.reportBuilder._onTypeCheckClear,\n");  
            jsBufferButton.append("              id: 'trigger" + paramNameInternal + "clear',\n");  
            jsBufferButton.append("              data: ''})\n");  
            jsBufferButton.append("              ]\n");
            jsBufferButton.append("            })\n");
        } else {
            // The hidden text field keeps an element with the field's id on the form, and the
            // panel states that the type has no subtypes.
            String noSubtypesMsg = getLocalizedText("NO_SUBTYPES_FOR_TYPE", rb) + " " + enumerationKey;
            jsBufferButton.append("         },{\n");
            jsBufferButton.append("            xtype:'textfield',\n");
            jsBufferButton.append("            width: " + OPERAND_WIDTH + ",\n");
            jsBufferButton.append("            hidden: true,\n");
            jsBufferButton.append("            id: '" + paramNameInternal + "',\n");
            jsBufferButton.append("            name: '" + paramNameInternal + "'\n");
            jsBufferButton.append("         },{\n");
            jsBufferButton.append("            xtype:'panel',\n");
            jsBufferButton.append("            width: " + CONSTRAINT_WIDTH + ",\n");  
            jsBufferButton.append("            html: '" + noSubtypesMsg + "'\n");
            return jsBufferButton;
        }
        return jsBufferButton;
    }
    /**
     * Writes a bold panel for a divider row. A label is localized through the template bundle and
     * HTML-encoded. A simple divider adds a rule below the label, or is only a rule when there is
     * no label. The panel ends with a separator, so the caller's next item follows in the same
     * list.
     */
    private static StringBuffer getJavascriptDivider(String label,
            boolean simple) {
        StringBuffer divider = new StringBuffer();
        String message = null;

        // Example: a label with no bundle key, such as Notes, and simple set give Notes followed
        // by a line break and a rule; a null label with simple set gives the rule alone.
        if (label != null) {
            message = HTMLEncoder.encodeForHTMLContent(getLocalizedLabel(label));
        }
        if (simple) {
            if (message == null) {
                message = "<hr>";
            } else {
                message += ("<br/><hr>");
            }
        }
        divider.append("         xtype: 'panel',\n");
        divider.append("         style: 'font-weight: bold;',\n");
        divider.append("         html: \"" + message + "\"" + "\n");
        divider.append("      },{\n");
        return divider;
    }
    /**
     * Writes the operator column as a panel holding a link-styled button whose id is Btn, then the
     * field name, then constraint. The button shows the current operator label and opens the
     * shared operator menu for the data type. Those menus are global variables written by
     * getJavascriptOperatorDropdowns, so that script must be evaluated first. A type other than
     * string, date, number or enum gets a button without a menu. The panel ends with a separator
     * for the editor that follows.
     */
    private static StringBuffer getJavascriptConstraintDropdown(String fieldName, String optionLabel, String dataType) {
        StringBuffer jsBufferButton = new StringBuffer();
        jsBufferButton.append("         xtype: 'panel',\n");
        jsBufferButton.append("         width: " + OPERAND_WIDTH + ",\n");
        jsBufferButton.append("         items: [{\n");
        jsBufferButton.append("         xtype: 'button',\n");
        jsBufferButton.append("         cls: 'button-link' ,\n");
        jsBufferButton.append("         id: 'Btn" + fieldName + "constraint',\n");
        jsBufferButton.append("         text: '" + optionLabel + "',\n");
        if (dataType.equals("string")) {
            jsBufferButton.append("         menu: menuTextOperators\n");
        } else if (dataType.equals("date")) {
            jsBufferButton.append("         menu: menuDateOperators\n");
        } else if (dataType.equals("number")) {
            jsBufferButton.append("         menu: menuNumberOperators\n");
        } else if (dataType.equals("enum")) {
            jsBufferButton.append("         menu: menuEnumOperators\n");
        }
        jsBufferButton.append("         }]\n");
        jsBufferButton.append("      },{\n");
        return jsBufferButton;
    }
    /**
     * Returns the items of one toolbar container. The top level gets the main buttons. The bottom
     * level gets, outside legacy mode, a page-wide select-all toolbar when there are at least two
     * sections, followed by the main buttons; in legacy mode it gets the output format toolbar.
     * The buffer is empty when there is no merged definition.
     */
    private static StringBuffer getAdhocToolbar(DOMXMLSource qmlSource,
            ResourceBundle rb,
            String level,
            boolean legacymode,
            String formatType,
            String delegateName) throws WTException, SAXException {
        StringBuffer toolbarContent = new StringBuffer();

        if (qmlSource != null) {

            ParameterTemplate[] templates = ReportTemplateAdhocHelper.buildColumnParameterTemplates(qmlSource);

            // Section names come from the column parameters; the bottom toolbar uses only their
            // count and names.
            ArrayList allSections = getAllSections(templates);

            if (level.equals("top")) {
                toolbarContent.append(getMainToolbar(rb));

            } else if (!legacymode) {
                if (allSections.size() > 1) {
                    toolbarContent.append(getSelectAllToolbar(allSections, rb));
                    toolbarContent.append("        },{\n");
                }

                toolbarContent.append(getMainToolbar(rb));
                toolbarContent.append("        },{\n");
            } else {
                // add legacyModeToolbar
                toolbarContent.append(getLegacyModeOutputToolbar(formatType, delegateName));
            }
        }
        return toolbarContent;
    }

    /**
     * Writes the main button bar: the saved reports menu on the left, then right-aligned generate,
     * save, clear and cancel buttons with spacers between them. The handlers refer to page-level
     * JavaScript names: clearFormValues and adhocFormFieldsSelected are produced by the
     * clearFormValues method, and menuLoadReports by getJavascriptOperatorDropdowns.
     */
    private static StringBuffer getMainToolbar(ResourceBundle rb)
            throws WTException, SAXException {
        StringBuffer mainToolbar = new StringBuffer();
        String genLabel = HTMLEncoder.encodeForHTMLContent(rb.getString("GENERATE_ADHOC_RESULTS"));
        String genTooltip = HTMLEncoder.encodeForHTMLContent(rb.getString("GENERATE_ADHOC_RESULTS_TOOLTIP"));
        String saveLabel = HTMLEncoder.encodeForHTMLContent(rb.getString("SAVE_REPORT_BUTTON"));
        String saveTooltip = HTMLEncoder.encodeForHTMLContent(rb.getString("SAVE_REPORT_BUTTON_TOOLTIP"));
        String loadLabel = HTMLEncoder.encodeForHTMLContent(rb.getString("SAVED_REPORTS_BUTTON"));
        String loadTooltip = HTMLEncoder.encodeForHTMLContent(rb.getString("SAVED_REPORTS_BUTTON_TOOLTIP"));
        String clearLabel = HTMLEncoder.encodeForHTMLContent(rb.getString("CLEAR_ADHOC_PAGE"));
        String clearTooltip = HTMLEncoder.encodeForHTMLContent(rb.getString("CLEAR_ADHOC_PAGE_TOOLTIP"));
        String cancelLabel = HTMLEncoder.encodeForHTMLContent(rb.getString("CANCEL_ADHOC_PAGE"));
        String cancelTooltip = HTMLEncoder.encodeForHTMLContent(rb.getString("CANCEL_ADHOC_PAGE_TOOLTIP"));
        mainToolbar.append("         xtype: 'toolbar',\n");
        mainToolbar.append("         style: 'background-color:white; border-style:none;',\n");
        mainToolbar.append("         autoScroll: false,\n");
        mainToolbar.append("         items   : [{\n");
        mainToolbar.append("           xtype:'button',\n");
        mainToolbar.append("           text: '" + loadLabel + "',\n");
        mainToolbar.append("           tooltip: '" + loadTooltip + "',\n");
        mainToolbar.append("           cls: 'button-link' ,\n");
        mainToolbar.append("           menu: menuLoadReports\n");
        // '->' is the Ext toolbar fill item, which pushes the remaining buttons to the right.
        mainToolbar.append("        },'->',{\n");
        mainToolbar.append("           xtype:'button',\n");
        mainToolbar.append("           text: '" + genLabel + "',\n");
        mainToolbar.append("           tooltip: '" + genTooltip + "',\n");
        mainToolbar.append("           cls: 'x-toolbar-standardbutton' ,\n");
        mainToolbar.append("           handler: validateAdhocForm\n");
        mainToolbar.append("        },{\n");
        mainToolbar.append("           xtype:'tbspacer',\n");
        mainToolbar.append("           width:'5'\n");
        mainToolbar.append("        },{\n");
        mainToolbar.append("           xtype:'button',\n");
        mainToolbar.append("           text: '" + saveLabel + "',\n");
        mainToolbar.append("           tooltip: '" + saveTooltip + "',\n");
        mainToolbar.append("           cls: 'button-link' ,\n");
        // Save first checks that at least one field is selected and otherwise shows a failure
        // message. When a field is selected, it opens the save window offset 120 and 80 from the
        // page body's top left corner.
        mainToolbar.append("           handler: function(){\n");
        mainToolbar.append("               var contin = adhocFormFieldsSelected();\n");
        mainToolbar.append("               if (!contin) {\n");
        mainToolbar.append("                 PTC.reportBuilder._showInlineMessage(bundleHandler.get('wt.query.template.templateResource.NO_FIELDS_SELECTED_TITLE'), bundleHandler.get('wt.query.template.templateResource.NO_FIELDS_SELECTED'), 'FAILURE');\n");
        mainToolbar.append("               } else {\n");
        mainToolbar.append("                 var saveWindow = Ext.getCmp('saveLoadWindowId');\n");
        mainToolbar.append("                 saveWindow.show(this);\n");
        mainToolbar.append("                 saveWindow.alignTo(document.body, 'tl-tl',[120, 80]);\n");
        mainToolbar.append("               }\n");
        mainToolbar.append("           }\n");
        mainToolbar.append("        },{\n");
        mainToolbar.append("           xtype:'tbspacer',\n");
        mainToolbar.append("           width:'5'\n");
        mainToolbar.append("        },{\n");
        mainToolbar.append("           xtype:'button',\n");
        mainToolbar.append("           text: '" + clearLabel + "',\n");
        mainToolbar.append("           tooltip: '" + clearTooltip + "',\n");
        mainToolbar.append("           cls: 'button-link' ,\n");
        mainToolbar.append("           handler: clearFormValues\n");
        mainToolbar.append("        },{\n");
        mainToolbar.append("           xtype:'tbspacer',\n");
        mainToolbar.append("           width:'5'\n");
        mainToolbar.append("        },{\n");
        mainToolbar.append("           xtype:'button',\n");
        mainToolbar.append("           text: '" + cancelLabel + "',\n");
        mainToolbar.append("           tooltip: '" + cancelTooltip + "',\n");
        mainToolbar.append("           cls: 'button-link' ,\n");
        mainToolbar.append("           handler: PTC.reportBuilder._closePopup\n");
        mainToolbar.append("        },{\n");
        mainToolbar.append("           xtype:'tbspacer',\n");
        mainToolbar.append("           width:'20'\n");
        mainToolbar.append("        }]\n");
        return mainToolbar;
    }

    /**
     * Writes a right-aligned toggle button that selects or deselects fields in every section. It
     * does this by toggling each section's selectAll button, so the per-section handlers do the
     * checkbox work.
     */
    private static StringBuffer getSelectAllToolbar(ArrayList sections, ResourceBundle rb)
            throws WTException, SAXException {
        StringBuffer selectAllToolbar = new StringBuffer();
        String selectAllLabel = HTMLEncoder.encodeForHTMLContent(rb.getString("INCLUDE_ALL_FIELDS"));
        String deselectAllLabel = HTMLEncoder.encodeForHTMLContent(rb.getString("DESELECT_ALL_FIELDS"));
        selectAllToolbar.append("         xtype: 'toolbar',\n");
        selectAllToolbar.append("         style: 'background-color:white; border-style:none;',\n");
        selectAllToolbar.append("         autoScroll: false,\n");
        selectAllToolbar.append("         items   : [\n");
        selectAllToolbar.append("         '->',\n");
        selectAllToolbar.append("         {\n");
        selectAllToolbar.append("           xtype:'button',\n");
        selectAllToolbar.append("           text: '" + selectAllLabel + "',\n");
        selectAllToolbar.append("           cls: 'button-link' ,\n");
        selectAllToolbar.append("           enableToggle: true,\n");
        selectAllToolbar.append("           id: 'selectAllButton',\n");
        selectAllToolbar.append("            toggleHandler: function(){\n");
        selectAllToolbar.append("               if (this.pressed) {\n");
        selectAllToolbar.append("                   var checkboxSetting = true;\n");
        selectAllToolbar.append("                   var buttonHtml = Ext.getCmp('selectAllButton');\n");
        selectAllToolbar.append("                   buttonHtml.setText('" + deselectAllLabel + "');\n");
        selectAllToolbar.append("               } else {\n");
        selectAllToolbar.append("                   var checkboxSetting = false;\n");
        selectAllToolbar.append("                   var buttonHtml = Ext.getCmp('selectAllButton');\n");
        selectAllToolbar.append("                   buttonHtml.setText('" + selectAllLabel + "');\n");
        selectAllToolbar.append("               }\n");
        // One block is written per section name, so the handler reaches every section button known
        // when the page was built.
        for (Iterator i = sections.iterator(); i.hasNext();) {
            String section = (String) i.next();
            // toggle the select all button of each section
            selectAllToolbar.append("              var buttonToToggle = Ext.getCmp('selectAll_" + section + "');\n");
            // A section button already in the same state as the new page-wide state is flipped
            // first, so the following toggle(checkboxSetting) changes its state and its own
            // handler runs. For example, pressing the page button while a section is pressed flips
            // that section off and then on again, re-checking its fields.
            selectAllToolbar.append("              if (buttonToToggle && (this.pressed == buttonToToggle.pressed)) {\n");
            selectAllToolbar.append("                 buttonToToggle.toggle();\n");
            selectAllToolbar.append("              }\n");
            selectAllToolbar.append("              Ext.getCmp('selectAll_" + section + "').toggle(checkboxSetting);\n");
        }
        selectAllToolbar.append("               }\n");
        selectAllToolbar.append("        },{\n");
        selectAllToolbar.append("           xtype:'tbspacer',\n");
        selectAllToolbar.append("           width:'20'\n");
        selectAllToolbar.append("        }]\n");
        return selectAllToolbar;
    }

    /**
     * Writes the legacy output toolbar. For a delegate format it is a button labelled with the
     * format's localized name that opens menuOutputFormats; for custom stylesheets it is a
     * disabled button saying so. Both are followed by the generate button, which calls
     * submitLegacyForm. It reads templateResourceBundle, which getJavascriptForAdhoc sets.
     */
    private static StringBuffer getLegacyModeOutputToolbar(String formatType, String delegateName)
            throws WTException, SAXException {
        StringBuffer legacyOutputToolbar = new StringBuffer();

        legacyOutputToolbar.append("         xtype: 'toolbar',\n");
        legacyOutputToolbar.append("         style: 'background-color:white; border-style:none;',\n");
        legacyOutputToolbar.append("         autoScroll: false,\n");
        legacyOutputToolbar.append("         items   : [\n");
        legacyOutputToolbar.append("         '->',\n"); // right align
        legacyOutputToolbar.append("         {\n");
        // formatType is always one of the two literals assigned in getJavascriptForAdhoc, so the
        // reference comparison behaves like equals.
        if (formatType == "formatDelegate") {
            String displayValue = "";
            try {
                // The delegate name doubles as a bundle key; an unknown name falls back to the
                // HTML label.
                displayValue = HTMLEncoder.encodeForHTMLContent(templateResourceBundle.getString(delegateName));
            } catch (Exception e) {
                // unknown output format, fall back to HTML label
                displayValue = HTMLEncoder.encodeForHTMLContent(templateResourceBundle.getString("HTML"));
            }
            String toolLabel = HTMLEncoder.encodeForHTMLContent(templateResourceBundle.getString("LEGACY_MODE_OUTPUT_FORMAT_TOOLTIP"));
            legacyOutputToolbar.append("           xtype:'button',\n");
            legacyOutputToolbar.append("           tooltip: '" + toolLabel + "',\n");
            legacyOutputToolbar.append("           cls: 'button-link' ,\n");
            legacyOutputToolbar.append("           text: '" + displayValue + "',\n");
            legacyOutputToolbar.append("           menu: menuOutputFormats\n");
        } else {
            String disLabel = HTMLEncoder.encodeForHTMLContent(templateResourceBundle.getString("REPORT_USES_CUSTOM_XSL"));
            legacyOutputToolbar.append("           xtype:'button',\n");
            legacyOutputToolbar.append("           disabled: true ,\n");
            legacyOutputToolbar.append("           text: '" + disLabel + "'\n");
        }

        String genLabel = HTMLEncoder.encodeForHTMLContent(templateResourceBundle.getString("GENERATE_LEGACY_MODE_OUTPUT_BUTTON"));
        legacyOutputToolbar.append("        },{\n");
        legacyOutputToolbar.append("           xtype:'button',\n");
        legacyOutputToolbar.append("           text:'" + genLabel + "',\n");
        legacyOutputToolbar.append("           id: 'legacyButton',\n");  
        legacyOutputToolbar.append("           cls: 'x-toolbar-standardbutton' ,\n");
        legacyOutputToolbar.append("           handler: submitLegacyForm\n");
        legacyOutputToolbar.append("        },{\n");
        legacyOutputToolbar.append("           xtype:'tbspacer',\n");
        legacyOutputToolbar.append("           width:'20'\n");
        legacyOutputToolbar.append("        }]\n");
        return legacyOutputToolbar;
    }

    /**
     * Writes a row of link panels, one per section marker. Each link expands the matching fieldset
     * and scrolls the west-panel body to it, and the row is only written when there are at least
     * two sections. The buffer always ends with a separator that starts the next form item.
     */
    private static StringBuffer getSectionLinks(ParameterTemplate[] paramTemplates)
            throws WTException, SAXException {
        ArrayList sectionList = getAllSectionParameters(paramTemplates);
        StringBuffer sectionLinks = new StringBuffer();

        boolean first = true;
        if (sectionList.size() > 1) {
            // >1 because if only 1 section, don't do whole tab thing
            sectionLinks.append("          xtype: 'panel',\n");
            sectionLinks.append("          autoScroll: false,\n");
            sectionLinks.append("          items   : [{\n");

            for (Iterator i = sectionList.iterator(); i.hasNext();) {
                ParameterTemplate section = (ParameterTemplate) i.next();
                String name = section.getInternalName();
                String title = section.getName();
                if (name.startsWith("$$ADHOCPAGESECTION:")) {
                    // 19 and 10 are the lengths of the $$ADHOCPAGESECTION: and $$DIVIDER:
                    // prefixes; the stripped internal name is the fieldset id used by the main
                    // loop.
                    name = name.substring(19);
                    title = escapeStringForDisplay(getLocalizedLabel(title.substring(19)));
                } else if (name.startsWith("$$DIVIDER:")) {
                    name = name.substring(10);
                    title = escapeStringForDisplay(getLocalizedLabel(title.substring(10)));
                }
                // Every link panel after the first is preceded by a divider box.
                if (!first) {
                    sectionLinks.append("          },{\n");
                    sectionLinks.append("             xtype: 'box',\n");
                    sectionLinks.append("             cls: 'myTab-link-divider',\n");
                    sectionLinks.append("             autoEl: {tag: 'span'}\n");
                    sectionLinks.append("          },{\n");
                }
                sectionLinks.append("                 xtype: 'panel',\n");
                sectionLinks.append("                 html: '" + title + "',\n");
                sectionLinks.append("                 cls: 'myTab-link dragDrop-draggable',\n");
                sectionLinks.append("                 border: false,\n");
                sectionLinks.append("                 listeners: {\n");
                sectionLinks.append("                    render: function() {\n");
                sectionLinks.append("                       this.mon(this.getEl(), 'click', function() {\n");
                sectionLinks.append("                       var fieldset = Ext.getCmp('" + name + "');\n");
                sectionLinks.append("                       var criteriaPanel = Ext.getCmp('mainViewport').findById('west-panel');\n");
                sectionLinks.append("                       fieldset.expand();\n");
                sectionLinks.append("                       var fieldsetPosition = fieldset.getPosition(false)[1];\n");
                sectionLinks.append("                       criteriaPanel.body.scrollTo('top', fieldsetPosition - 40, true); \n");
                sectionLinks.append("                       });\n");
                sectionLinks.append("                    }\n");
                sectionLinks.append("                 }\n");
                first = false;
            }
            sectionLinks.append("          }]\n");
            // end of links panel
        }

        // for beginning of criteria panel, end of links panel
        sectionLinks.append("   },{\n");
        return sectionLinks;
    }
    /**
     * Returns the internal names of the checkbox fields in one section, for that section's
     * select-all button. It walks the first pColCount entries until the next section marker,
     * skipping names in the two exclusion lists, dividers, other $$ADHOC entries, navigation
     * fields and soft type fields. The untitled section is the run of fields before any marker,
     * recognised only while blankHeaderFlag is false.
     */
    private static ArrayList getAllFieldsInSection(String section,
            ParameterTemplate[] pColTemplates,
            int pColCount,
            boolean blankHeaderFlag,
            List managedParams,
            List constantsToDisplayList) {
        ArrayList selectableFields = new ArrayList();
        String previousSection = null;
        String name = null;
        boolean foundSection = false;
        boolean isFirstField = true;

        for (int k = 0; k < pColCount; k++) {
            ParameterTemplate currentParam = pColTemplates[k];
            if (currentParam == null)
                break;
            name = currentParam.getInternalName();

            if (managedParams.contains(name) || constantsToDisplayList.contains(name))
                // non-column parameters and displayed constants have no checkbox
                continue;

            // Example with blankHeaderFlag true: for entries A, $$ADHOCPAGESECTION:S1, B, C and
            // section S1, A is passed over, the marker sets foundSection, and B and C are
            // returned; a further marker would stop the scan.
            if (foundSection) {
                // already found FIRST field in section
                if (name.startsWith("$$ADHOCPAGESECTION:") || name.startsWith("$$DIVIDER:")) {
                    // next section starts
                    break;
                } else if (name.startsWith("$$DIVIDER") || name.startsWith("$$ADHOC") || isNavigationField(name)) {
                    // these fields don't contribute checkboxes to the 'select all'
                } else if ((currentParam.getName().startsWith("Type Definition Reference.Key.Branch Id")) && (currentParam.getName().contains("|"))) {
                    // soft type fields have no checkbox
                } else {
                    selectableFields.add(name);
                }

            } else if (name.startsWith("$$ADHOCPAGESECTION:")) {
                // found a new section, compare it to passed section to see if it is the right one
                if (pColTemplates[k].getInternalName().substring(19).equals(section)) {
                    foundSection = true;
                }
            } else if (name.startsWith("$$DIVIDER:")) {
                // found a new section, compare it to passed section to see if it is the right one
                if (pColTemplates[k].getInternalName().substring(10).equals(section)) {
                    foundSection = true;
                }
            } else if (!isNavigationField(name) && isFirstField && !blankHeaderFlag) {
                if (!name.startsWith("$$DIVIDER") && !name.startsWith("$$ADHOC")) {
                    // no section defined before the first field
                    previousSection = BLANK_SECTION_HEADER;
                    foundSection = true;
                    selectableFields.add(name);
                }
            }
            // Only navigation fields and $$ADHOCDIVIDER entries leave isFirstField set, so a field
            // after them can still start the untitled section.
            if (!isNavigationField(name) && !name.startsWith("$$ADHOCDIVIDER"))
                isFirstField = false;
        }
        // list of field names for the js "select all" button
        return selectableFields;
    }

    // true if any parameter is a field that can be added to the report
    private static boolean hasReportableFields(ParameterTemplate[] paramTemplates) {
        // The check uses display names, not internal names, and skips null slots such as an unused
        // constants slot. $$ADHOC names, $$DIVIDER: sections and navigation fields do not count as
        // reportable.
        String paramNameInternal = null;
        if (paramTemplates != null) {
            for (int k = 0; k < paramTemplates.length; k++) {
                ParameterTemplate currentParam = paramTemplates[k];
                if (currentParam == null)
                    continue;
                paramNameInternal = currentParam.getName();
                if (paramNameInternal.startsWith("$$ADHOC") || paramNameInternal.startsWith("$$DIVIDER:") ||
                		isNavigationField(paramNameInternal)) {
                    // skipping these
                } else {
                    // positive determintation
                    return true;
                }
            }
        }
        // if we got here, no useable params were found
        return false;
    }
    /**
     * Returns section ids, the internal names of section markers with the prefix removed, in
     * template order; markers are recognised by display name. A null array gives an empty list,
     * which is how legacy pages end up with no section buttons.
     */
    private static ArrayList getAllSections(ParameterTemplate[] pColTemplates) {
        ArrayList allSections = new ArrayList();
        String paramName = null;
        if (pColTemplates != null)
            for (int k = 0; k < pColTemplates.length; k++) {
                ParameterTemplate currentParam = pColTemplates[k];
                paramName = currentParam.getName();
                if (paramName.startsWith("$$ADHOCPAGESECTION:"))
                    allSections.add(currentParam.getInternalName().substring(19));
                else if (paramName.startsWith("$$DIVIDER:"))
                    allSections.add(currentParam.getInternalName().substring(10));
            }
        return allSections;
    }
    /**
     * Returns the section marker templates themselves, in order, so getSectionLinks can read both
     * the id and the title.
     */
    private static ArrayList getAllSectionParameters(ParameterTemplate[] pColTemplates) {
        ArrayList sectionList = new ArrayList();
        String paramName = null;
        if (pColTemplates != null)
            for (int k = 0; k < pColTemplates.length; k++) {
                ParameterTemplate currentParam = pColTemplates[k];
                paramName = currentParam.getName();
                if (paramName.startsWith("$$ADHOCPAGESECTION:"))
                    sectionList.add(currentParam);
                else if (paramName.startsWith("$$DIVIDER:"))
                    sectionList.add(currentParam);
            }
        return sectionList;
    }
    /**
     * Maps operator codes to HTML-encoded localized labels for one data type, in the order the
     * menus and stores show them. text and string share one list, enum and boolean share another,
     * and any other type gives an empty map. getDefaultOperandValue also uses these keys to check
     * whether a template's operator is allowed.
     */
    public static LinkedHashMap buildOperatorList(String type, Locale locale)  {
        LinkedHashMap operatorTypes = new LinkedHashMap();

        ResourceBundle templateBundle = ResourceBundle.getBundle(templateResource.class.getName(), locale);
        // map each allowed operator of the datatype to its localized label

        // text
        if ((type.equals("text")) || (type.equals("string"))) {
            operatorTypes.put("equal", getLocalizedText("equal", templateBundle));
            operatorTypes.put("notEqual", getLocalizedText("notEqual", templateBundle));
            operatorTypes.put("like", getLocalizedText("like", templateBundle));
            operatorTypes.put("notLike", getLocalizedText("notLike", templateBundle));
            operatorTypes.put("greaterThan", getLocalizedText("greaterThan", templateBundle));
            operatorTypes.put("greaterThanOrEqual", getLocalizedText("greaterThanOrEqual", templateBundle));
            operatorTypes.put("lessThan", getLocalizedText("lessThan", templateBundle));
            operatorTypes.put("lessThanOrEqual", getLocalizedText("lessThanOrEqual", templateBundle));
            operatorTypes.put("isNull", getLocalizedText("isNull", templateBundle));
            operatorTypes.put("notNull", getLocalizedText("notNull", templateBundle));
        } else if (type.equals("number")) {
            operatorTypes.put("equal", getLocalizedText("equal", templateBundle));
            operatorTypes.put("notEqual", getLocalizedText("notEqual", templateBundle));
            operatorTypes.put("greaterThan", getLocalizedText("greaterThan", templateBundle));
            operatorTypes.put("greaterThanOrEqual", getLocalizedText("greaterThanOrEqual", templateBundle));
            operatorTypes.put("lessThan", getLocalizedText("lessThan", templateBundle));
            operatorTypes.put("lessThanOrEqual", getLocalizedText("lessThanOrEqual", templateBundle));
            operatorTypes.put("isNull", getLocalizedText("isNull", templateBundle));
            operatorTypes.put("notNull", getLocalizedText("notNull", templateBundle));
        } else if (type.equals("date")) {
            // Dates offer BETWEEN, null checks and relative periods but no greaterThan or
            // lessThan, which is why date defaults are read without validation in the field
            // builder.
            operatorTypes.put("BETWEEN", getLocalizedText("BETWEEN", templateBundle));
            operatorTypes.put("isNull", getLocalizedText("isNull", templateBundle));
            operatorTypes.put("notNull", getLocalizedText("notNull", templateBundle));
            operatorTypes.put("LASTDAY", getLocalizedText("LASTDAY", templateBundle));
            operatorTypes.put("LASTWEEK", getLocalizedText("LASTWEEK", templateBundle));
            operatorTypes.put("LASTMONTH", getLocalizedText("LASTMONTH", templateBundle));
            operatorTypes.put("LASTQUARTER", getLocalizedText("LASTQUARTER", templateBundle));
            operatorTypes.put("LASTYEAR", getLocalizedText("LASTYEAR", templateBundle));
            operatorTypes.put("THISDAY", getLocalizedText("THISDAY", templateBundle));
            operatorTypes.put("THISWEEK", getLocalizedText("THISWEEK", templateBundle));
            operatorTypes.put("THISMONTH", getLocalizedText("THISMONTH", templateBundle));
            operatorTypes.put("THISQUARTER", getLocalizedText("THISQUARTER", templateBundle));
            operatorTypes.put("THISYEAR", getLocalizedText("THISYEAR", templateBundle));
            operatorTypes.put("NEXTDAY", getLocalizedText("NEXTDAY", templateBundle));
            operatorTypes.put("NEXTWEEK", getLocalizedText("NEXTWEEK", templateBundle));
            operatorTypes.put("NEXTMONTH", getLocalizedText("NEXTMONTH", templateBundle));
            operatorTypes.put("NEXTQUARTER", getLocalizedText("NEXTQUARTER", templateBundle));
            operatorTypes.put("NEXTYEAR", getLocalizedText("NEXTYEAR", templateBundle));
        } else if (type.equals("enum") || type.equals("boolean")) {
            operatorTypes.put("equal", getLocalizedText("equal", templateBundle));
            operatorTypes.put("notEqual", getLocalizedText("notEqual", templateBundle));
            operatorTypes.put("isNull", getLocalizedText("isNull", templateBundle));
            operatorTypes.put("notNull", getLocalizedText("notNull", templateBundle));
        }
        return operatorTypes;
    }
    /**
     * Looks the key up and HTML-encodes the result. A missing key, or any other lookup failure,
     * returns the key unencoded.
     */
    private static String getLocalizedText(String text, ResourceBundle rb) {
        // rb is specific to requested locale
        String localizedText = text; // if can't find the resource return unlocalized message keys
        try {
            localizedText = HTMLEncoder.encodeForHTMLContent(rb.getString(text));
        } catch (Exception e) {
        }
        return localizedText;
    }
    /**
     * Like getLocalizedText, but escapes single quotes instead of HTML-encoding, for values placed
     * in single-quoted JavaScript literals. On failure the raw key is returned.
     */
    private static String getLocalizedFormText(String text, ResourceBundle rb) {
        // rb is specific to requested locale
        String localizedText = text; // if can't find the resource return unlocalized message keys
        try {
            localizedText = escapeStringForDisplay(rb.getString(text));
        } catch (Exception e) {
        }
        return localizedText;
    }
    /**
     * Resolves a template label through reportTemplateResourceRB. The text is returned unchanged
     * when no template bundle is set or the key is missing. The result is not escaped, so callers
     * escape it for their own context.
     */
    private static String getLocalizedLabel(String text) {
        // label is looked up in the report template's resource bundle
        String localizedText = text; // if can't find the resource return unlocalized message keys
        if (reportTemplateResourceRB != null) {
            try {
                localizedText = reportTemplateResourceRB.getString(text);
            } catch (Exception e) {
            }
        }
        return localizedText;
    }       
    /**
     * Writes the page-level menu variables that field rows refer to: one operator menu each for
     * text, date, number and enum, the saved reports menu, and in legacy mode the output format
     * menu. Each operator item carries its code as data and calls the same update handler. This
     * script must be evaluated before the form config from getJavascriptForAdhoc, because that
     * config names these variables.
     */
    public static StringBuffer getJavascriptOperatorDropdowns(ReportTemplate template, Locale locale) throws WTException {
        StringBuffer javascriptVars = new StringBuffer();

        // Common width for the four operator menus; the saved reports and output format menus use
        // their own widths.
        int textMax = 130;

        javascriptVars.append("   var menuTextOperators = new Ext.menu.Menu({\n");
        javascriptVars.append("      id : 'menuTextOperators',\n");
        javascriptVars.append("      showSeparator: false,\n");
        javascriptVars.append("      cls:'dropdownMenu',\n");  
        javascriptVars.append("      floating : true,\n");
        javascriptVars.append("      width: " + textMax + " \n");
        javascriptVars.append("   }); \n");

        LinkedHashMap textOperators = buildOperatorList("text", locale);
        Set textOperatorKeys = textOperators.keySet();
        Iterator textIterator = textOperatorKeys.iterator();  
        while (textIterator.hasNext()) {  
            String textOperator = (String) textIterator.next();
            String textOperatorLabel = (String) textOperators.get(textOperator);
            // Labels from buildOperatorList are already HTML-encoded; single quotes are escaped
            // here because the labels go into single-quoted literals.
            textOperatorLabel = escapeStringForDisplay(textOperatorLabel);
            javascriptVars.append("   menuTextOperators.addItem(new Ext.menu.Item({\n"); 
            javascriptVars.append("      text : '" + textOperatorLabel + "',\n");
            javascriptVars.append("      data : '" + textOperator + "',\n");
            javascriptVars.append("      handler: PTC.reportBuilder._updateShowResultsAnchorHeader \n");
            javascriptVars.append("   })); \n");
        }

        javascriptVars.append("   var menuDateOperators = new Ext.menu.Menu({\n");
        javascriptVars.append("      id : 'menuDateOperators',\n");
        javascriptVars.append("      showSeparator: false,\n");
        javascriptVars.append("      cls:'dropdownMenu',\n");  
        javascriptVars.append("      floating : true,\n");
        javascriptVars.append("      width: " + textMax + " \n");
        javascriptVars.append("   }); \n");

        LinkedHashMap dateOperators = buildOperatorList("date", locale);
        Set dateOperatorKeys = dateOperators.keySet();
        Iterator dateIterator = dateOperatorKeys.iterator();  
        while (dateIterator.hasNext()) {  
            String dateOperator = (String) dateIterator.next();
            String dateOperatorLabel = (String) dateOperators.get(dateOperator);
            dateOperatorLabel = escapeStringForDisplay(dateOperatorLabel);
            javascriptVars.append("   menuDateOperators.addItem(new Ext.menu.Item({\n"); 
            javascriptVars.append("      text : '" + dateOperatorLabel + "',\n");
            javascriptVars.append("      data : '" + dateOperator + "',\n");
            javascriptVars.append("      handler: PTC.reportBuilder._updateShowResultsAnchorHeader \n");
            javascriptVars.append("   })); \n");
        }

        javascriptVars.append("   var menuNumberOperators = new Ext.menu.Menu({\n");
        javascriptVars.append("      id : 'menuNumberOperators',\n");
        javascriptVars.append("      showSeparator: false,\n");
        javascriptVars.append("      cls:'dropdownMenu',\n");  
        javascriptVars.append("      floating : true,\n");
        javascriptVars.append("      width: " + textMax + " \n");
        javascriptVars.append("   }); \n");

        LinkedHashMap numberOperators = buildOperatorList("number", locale);
        Set numberOperatorKeys = numberOperators.keySet();
        Iterator numberIterator = numberOperatorKeys.iterator();  
        while (numberIterator.hasNext()) {  
            String numberOperator = (String) numberIterator.next();
            String numberOperatorLabel = (String) numberOperators.get(numberOperator);
            numberOperatorLabel = escapeStringForDisplay(numberOperatorLabel);
            javascriptVars.append("   menuNumberOperators.addItem(new Ext.menu.Item({\n"); 
            javascriptVars.append("      text : '" + numberOperatorLabel + "',\n");
            javascriptVars.append("      data : '" + numberOperator + "',\n");
            javascriptVars.append("      handler: PTC.reportBuilder._updateShowResultsAnchorHeader \n");
            javascriptVars.append("   })); \n");
        }

        javascriptVars.append("   var menuEnumOperators = new Ext.menu.Menu({\n");
        javascriptVars.append("      id : 'menuEnumOperators',\n");
        javascriptVars.append("      showSeparator: false,\n");
        javascriptVars.append("      cls:'dropdownMenu',\n");  
        javascriptVars.append("      floating : true,\n");
        javascriptVars.append("      width: " + textMax + " \n");
        javascriptVars.append("   }); \n");

        LinkedHashMap enumOperators = buildOperatorList("enum", locale);
        Set enumOperatorKeys = enumOperators.keySet();
        Iterator enumIterator = enumOperatorKeys.iterator();  
        while (enumIterator.hasNext()) {  
            String enumOperator = (String) enumIterator.next();
            String enumOperatorLabel = (String) enumOperators.get(enumOperator);
            enumOperatorLabel = escapeStringForDisplay(enumOperatorLabel);
            javascriptVars.append("   menuEnumOperators.addItem(new Ext.menu.Item({\n"); 
            javascriptVars.append("      text : '" + enumOperatorLabel + "',\n");
            javascriptVars.append("      data : '" + enumOperator + "',\n");
            javascriptVars.append("      handler: PTC.reportBuilder._updateShowResultsAnchorHeader \n");
            javascriptVars.append("   })); \n");
        }
        
        ResourceBundle rb = ResourceBundle.getBundle(templateResource.class.getName(), locale);
        
        String showAll = HTMLEncoder.encodeForHTMLContent(rb.getString("SHOW_ALL_REPORTS"));
        // Saved criteria for this template. Each menu item below carries the numeric id of its
        // persisted object as data.
        List<ReportCriteria> loadReportList= ReportTemplateAdhocHelper.getSavedReportList(template);
        
        javascriptVars.append("   var menuLoadReports = new Ext.menu.Menu({\n");
        javascriptVars.append("      id : 'menuLoadReports',\n");
        javascriptVars.append("      showSeparator: false,\n");
        javascriptVars.append("      cls:'dropdownMenu',\n");  
        javascriptVars.append("      floating : true,\n");
        javascriptVars.append("      width: 275 \n");  
        javascriptVars.append("   }); \n");
        
        // The menu starts with a show-all item with id loadOnlyMyReports, then a bold caption
        // between separators, and then either the saved reports or a note that there are none.
        javascriptVars.append("   menuLoadReports.add({\n");
        javascriptVars.append("      text: '" + showAll + "',\n");
        javascriptVars.append("      cls: 'button-link' ,\n");
        javascriptVars.append("      hideOnClick: false,\n");
        javascriptVars.append("      style: 'text-align:right;',\n");
        javascriptVars.append("      handler: PTC.reportBuilder._changeLoadReportsMenu,\n");
        javascriptVars.append("      id: 'loadOnlyMyReports'\n");
        javascriptVars.append("   }); \n");
        
        String savedReportCreatedBy = HTMLEncoder.encodeForHTMLContent(rb.getString("SAVED_REPORTS_CREATED_BY_ME"));
        
        javascriptVars.append("   menuLoadReports.addSeparator();\n");
        
        javascriptVars.append("   menuLoadReports.add({\n");
        javascriptVars.append("       xtype: 'menutextitem',\n");
        javascriptVars.append("       text: '" + savedReportCreatedBy + "',\n");
        javascriptVars.append("       style: 'font-weight: bold;'\n");
        javascriptVars.append("   });\n");
        
        javascriptVars.append("   menuLoadReports.addSeparator();\n");
        
        if (loadReportList.size() > 0) {
            for(int jj = 0; jj < loadReportList.size(); jj++) {
                ReportCriteria thisReport = loadReportList.get(jj);
                long oid = thisReport.getPersistInfo().getObjectIdentifier().getId();
                // Report names are HTML-encoded and formatted, then passed through the client
                // function _getSavedReportNameText.
                String reportName = HTMLEncoder.encodeAndFormatForHTMLContent(thisReport.getName(), false);
                
                javascriptVars.append("   menuLoadReports.addItem(new Ext.menu.Item({\n"); 
                javascriptVars.append("      text:  PTC.reportBuilder._getSavedReportNameText(" + "'" + reportName + "'),\n");
                javascriptVars.append("      data : '" + oid + "',\n");
                javascriptVars.append("      handler: PTC.reportBuilder._loadReportData \n");
                javascriptVars.append("   })); \n");
            }
        } else {
            String noSavedReports = HTMLEncoder.encodeForHTMLContent(rb.getString("NO_SAVED_REPORTS"));
            javascriptVars.append("   menuLoadReports.add({\n");
            javascriptVars.append("      xtype: 'menutextitem',\n");
            javascriptVars.append("      text : '" + noSavedReports + "'\n");
            javascriptVars.append("   }); \n");
        }
        
        // The output format menu exists only for legacy templates, matching the only toolbar that
        // opens it.
        if (ReportTemplateAdhocHelper.isLegacyMode(template) == true) {
            
            javascriptVars.append("   var menuOutputFormats = new Ext.menu.Menu({\n");
            javascriptVars.append("      id : 'menuOutputFormats',\n");
            javascriptVars.append("      showSeparator: false,\n");
            javascriptVars.append("      cls:'dropdownMenu',\n");  
            javascriptVars.append("      floating : true,\n");
            javascriptVars.append("      width: 200 \n");  
            javascriptVars.append("   }); \n");
            
            List<String> outpuFormatList = ReportTemplateHelper.getAvailableXSLFormats(locale);
            
            int formatListSize = outpuFormatList.size();
            
            for (int rr=0; rr < formatListSize; rr++) {
                String currentOutputFormat = outpuFormatList.get(rr);
                // Each format code is also a key in the adhoc bundle. getString has no fallback
                // here, so a format without a label throws MissingResourceException.
                String display = rb.getString(currentOutputFormat);
                String encodedFormatLabel = HTMLEncoder.encodeForHTMLContent(display);
                javascriptVars.append("   menuOutputFormats.addItem(new Ext.menu.Item({\n"); 
                javascriptVars.append("      text : '" + encodedFormatLabel + "',\n");
                javascriptVars.append("      data : '" + currentOutputFormat + "',\n");
                javascriptVars.append("      handler: PTC.reportBuilder._updateLegacyOutputFormat \n");
                javascriptVars.append("   })); \n");
            }
        }
        
        return javascriptVars;
    }
    /**
     * Writes JsonStore variables of name and value pairs for the text, number and date operators,
     * in buildOperatorList order. No enum store is written.
     */
    public static StringBuffer getJavascriptOperatorDataStores(Locale locale) {
        StringBuffer javascriptVars = new StringBuffer();

        javascriptVars.append("   var textOperatorStore = new Ext.data.JsonStore({\n");
        javascriptVars.append("      fields : ['name', 'value'],\n");
        javascriptVars.append("      data   : [\n");  
        LinkedHashMap textOperators = buildOperatorList("text", locale);  
        Iterator textIterator = textOperators.keySet().iterator();  
        boolean isFirst = true;
        while (textIterator.hasNext()) {  
            String textOperator = (String) textIterator.next();
            String textOperatorLabel = (String) textOperators.get(textOperator);
            textOperatorLabel = escapeStringForDisplay(textOperatorLabel);
            // The first row gets leading spaces and each later row a leading comma, so the data
            // arrays have no trailing comma.
            if (isFirst) {
                javascriptVars.append("          ");
                isFirst = false;
            } else {
                javascriptVars.append("         ,");  
            }  
            javascriptVars.append("{name : '" + textOperatorLabel + "',        value: '" + textOperator + "'}\n");
        }
        javascriptVars.append("                ]\n");
        javascriptVars.append("   });\n\n");

        javascriptVars.append("   var numberOperatorStore = new Ext.data.JsonStore({\n");
        javascriptVars.append("      fields : ['name', 'value'],\n");
        javascriptVars.append("      data   : [\n");  
        LinkedHashMap numberOperators = buildOperatorList("number", locale);
        Collection numberOperatorKeys = numberOperators.keySet();
        isFirst = true;
        for(Iterator numberIterator = numberOperatorKeys.iterator(); numberIterator.hasNext();){
            String numberOperator = (String) numberIterator.next();

            String numberOperatorLabel = (String) numberOperators.get(numberOperator);
            numberOperatorLabel = escapeStringForDisplay(numberOperatorLabel);
            if (!isFirst) {
                javascriptVars.append("         ,");
            } else {
                isFirst = false;
                javascriptVars.append("          ");
            }  
            javascriptVars.append("{name : '" + numberOperatorLabel + "',        value: '" + numberOperator + "'}\n");
        }
        javascriptVars.append("                ]\n");
        javascriptVars.append("   });\n\n");

        javascriptVars.append("   var dateOperatorStore = new Ext.data.JsonStore({\n");
        javascriptVars.append("      fields : ['name', 'value'],\n");
        javascriptVars.append("      data   : [\n");
        LinkedHashMap dateOperators = buildOperatorList("date", locale);
        Collection dateOperatorKeys = dateOperators.keySet();
        isFirst = true;
        for(Iterator dateIterator = dateOperatorKeys.iterator(); dateIterator.hasNext();){
            String dateOperator = (String) dateIterator.next();

            String dateOperatorLabel = (String) dateOperators.get(dateOperator);
            dateOperatorLabel = escapeStringForDisplay(dateOperatorLabel);
            if (!isFirst) {
                javascriptVars.append("         ,");
            } else {
                isFirst = false;
                javascriptVars.append("          ");
            }  
            javascriptVars.append("{name : '" + dateOperatorLabel + "',        value: '" + dateOperator + "'}\n");
        }
        javascriptVars.append("                ]\n");
        javascriptVars.append("   });\n\n");
        
        return javascriptVars;
    }
    /**
     * Writes a fixed-size window config with a report name text field and Save, Modify and Close
     * buttons; Modify starts disabled, and clearFormValues disables it again. Close only hides the
     * window, so an entered name stays until clearFormValues clears savedReportName. The config
     * ends with a separator for the following item.
     */
    private static StringBuffer getSaveLoadWindow(ReportTemplate template,
            ResourceBundle rb) {       
        StringBuffer windowContents = new StringBuffer();
        
        windowContents.append("      xtype: 'window',\n");
        windowContents.append("      id:'saveLoadWindowId',\n");
        windowContents.append("      layout:'fit',\n");
        windowContents.append("      width:400,\n");
        windowContents.append("      height:100,\n");
        windowContents.append("      padding: '10px',\n");
        windowContents.append("      draggable:true,\n");
        windowContents.append("      closable:false,\n");
        windowContents.append("      resizable:false,\n");
        windowContents.append("      shadow:false,\n");
        windowContents.append("      items: [{\n");
        windowContents.append("         xtype: 'panel',\n");
        windowContents.append("         items: [{\n");
        windowContents.append("               xtype:'textfield',\n");
        windowContents.append("               emptyText: '" + getLocalizedFormText("ENTER_SAVED_REPORT_NAME", rb) + "',\n");
        windowContents.append("               width: " + CONSTRAINT_WIDTH + ",\n");
        windowContents.append("               id: 'savedReportName',\n");
        windowContents.append("               name: 'savedReportName'\n");
        windowContents.append("            }]\n");
        windowContents.append("      }],\n");
        windowContents.append("      buttons:[\n");
        windowContents.append("         {text:'" + getLocalizedText("SAVE_NEW_REPORT", rb) + "',\n");
        windowContents.append("         id: 'saveReportButton',\n");
        windowContents.append("         handler: PTC.reportBuilder._saveReportData\n");
        windowContents.append("         },\n");
        windowContents.append("         {text:'" + getLocalizedText("MODIFY_REPORT", rb) + "',\n");
        windowContents.append("         id: 'modifyReportButton',\n");
        windowContents.append("         disabled: true,\n");
        windowContents.append("         handler: PTC.reportBuilder._modifyReportData\n");
        windowContents.append("         },\n");
        windowContents.append("         {text:'" + getLocalizedText("CLOSE", rb) + "',\n");
        windowContents.append("         handler: function(){\n");
        windowContents.append("             var saveWindow = Ext.getCmp('saveLoadWindowId');\n");
        windowContents.append("             saveWindow.hide();\n");
        windowContents.append("         }}\n");
        windowContents.append("      ]\n");
        windowContents.append("   },{\n");
        
        return windowContents;
    }
    /**
     * Writes two client functions. clearFormValues resets every field to its template default, and
     * adhocFormFieldsSelected reports whether any field checkbox is ticked. The reset script uses
     * the same merged definition and default parsing as the form, so its ids and defaults match
     * what getJavascriptForAdhoc wrote. A WTException while building the reset cuts the function
     * body short, but the function is still closed.
     */
    public static StringBuffer clearFormValues(ReportTemplate template,
            boolean legacymode,
            Locale locale) {
        StringBuffer javascriptVars = new StringBuffer();
        DOMXMLSource qmlSource = null;

        ResourceBundle templateBundle = ResourceBundle.getBundle(templateResource.class.getName(), locale);
        ResourceBundle reportBundle = ResourceBundle.getBundle(reportResource.class.getName(), locale);
        ParameterTemplate[] pTemplates = null;
        ParameterTemplate[] aTemplates = null;
        ParameterConstant[] pcTemplates = null;

        ArrayList managedParams = new ArrayList();
        
        // True and false labels from the report bundle, used to map a boolean default stored as a
        // label back to 1 or 0.
        String onText = getLocalizedText("201", reportBundle);
        String offText = getLocalizedText("202", reportBundle);

        // reset section as well
        javascriptVars.append("function clearFormValues()\n");
        javascriptVars.append("   {\n");
        javascriptVars.append("      var formField = null;\n");

        try {
            qmlSource = QMLHelper.getMergedQml(null, template.getXMLSource());

            // exit early
            if (qmlSource == null) {
                return javascriptVars;
            }

            if (!legacymode) {
                pTemplates = ReportTemplateAdhocHelper.buildColumnParameterTemplates(qmlSource);
                pcTemplates = ReportTemplateAdhocHelper.buildColumnParameterConstants(qmlSource);
            }

            aTemplates = ReportTemplateAdhocHelper.buildParameterTemplates(qmlSource, legacymode);

            // In legacy mode pTemplates is null, so no section buttons are listed and the untitled
            // section's button is reset instead.
            ArrayList allSections = getAllSections(pTemplates);

            List paramConstantNames = new ArrayList();

            if (pcTemplates != null && pcTemplates.length > 1) {
                for (int j22 = 0; j22 < pcTemplates.length; j22++) {
                    paramConstantNames.add(pcTemplates[j22].getInternalName());
                }
            }

            if (!legacymode) {
                for (int j2 = 0; j2 < pTemplates.length; j2++) {
                    ParameterTemplate currentParam = pTemplates[j2];
                    String paramNameInternal = currentParam.getInternalName();
                    // Markers, dividers and navigation fields all contain $$ and are skipped, as
                    // are constant-backed fields, which have no editor to reset.
                    if (paramNameInternal.contains("$$") || paramConstantNames.contains(paramNameInternal))
                        continue;
                    // Recorded so the input parameter pass below does not reset the same field a
                    // second time.
                    managedParams.add(paramNameInternal);
                    // variable can be changed if encounter a dropdown
                    String dataType = ReportTemplateAdhocHelper.getDataType(currentParam.getType());
                    // input default value
                    String defaultValue = getDefaultParameterValue(currentParam);
                    // default value for text and date fields
                    String optionValue = getDefaultParameterValue(currentParam);

                    // input operator string
                    String defaultOperator = getDefaultOperandValue(currentParam, dataType, locale, true);
                    // Same fallback as the form builder, so the reset operator matches the one the
                    // form started with.
                    if ((defaultOperator == null) || (defaultOperator.equals(""))) {
                        defaultOperator = "equal";
                    }
                    String encodedDOperator = getLocalizedFormText(defaultOperator, templateBundle);
                    boolean isSofttypeDropdownValue = isSoftTypeField(currentParam);
                    boolean isBooleanDropdownValue = isBoolean(currentParam);

                    if (dataType != null) {
                        // Text and number fields get their default back and become editable again;
                        // number fields also have their validation marks cleared.
                        if ((dataType.equals("string") || dataType.equals("number"))
                                && !isSofttypeDropdownValue) {
                            // label
                            javascriptVars.append("      formField = Ext.getCmp('" + paramNameInternal + "');\n");
                            javascriptVars.append("      if (formField) {\n");
                            javascriptVars.append("         formField.setValue('" + escapeForJavascript(optionValue) + "');\n");
                            javascriptVars.append("         formField.setDisabled(false);\n");
                            javascriptVars.append("         formField.setReadOnly(false);\n");
                            if (dataType.equals("number"))
                                javascriptVars.append("         formField.clearInvalid();\n");
                            javascriptVars.append("      }\n");

                        } else if (dataType.equals("date") && !isSofttypeDropdownValue) {
                            String formattedStartDate = "";
                            String formattedEndDate = "";
                            if (optionValue != null && !optionValue.isEmpty()) {
                                String rbDateFormat = WTMessage.getLocalizedMessage("com.ptc.core.ui.componentRB", "CALENDAR_PARSE_DATE", null,
                                        locale);
                                // set initial operator string
                                defaultOperator = getDefaultOperandValue(currentParam, dataType, locale, false);
                                // get default parameter data/time object
                                Object dateObj = getDefaultParameterDateValue(currentParam, legacymode);
                                // declare default datestring
                                String defaultDateStr = null;
                                SimpleDateFormat foundparamDateFormat = new SimpleDateFormat(rbDateFormat);

                                try {
                                    if (dateObj.getClass().getName().equals("java.util.Date")) {
                                        defaultDateStr = foundparamDateFormat.format(dateObj);
                                    } else {
                                        defaultDateStr = foundparamDateFormat.format(foundparamDateFormat.parse(dateObj.toString()));
                                    }
                                } catch (Exception e) {
                                    // log and continue without a default date
                                    LOGGER.error("Error converting date for field: " + paramNameInternal + " with value " + optionValue);
                                }

                                // Column fields always have an operator button, so, as in the form
                                // builder, a lessThan operator fills only the end date here.
                                if (defaultOperator.equals("greaterThan") || defaultOperator.equals("greaterThanOrEqual")) {
                                    formattedStartDate = defaultDateStr;
                                } else if (defaultOperator.equals("lessThan") || defaultOperator.equals("lessThanOrEqual")) {
                                    formattedEndDate = defaultDateStr;
                                } else {
                                    // set both to default
                                    formattedStartDate = defaultDateStr;
                                    formattedEndDate = defaultDateStr;
                                }
                            }

                            defaultOperator = getDefaultOperandValue(currentParam, dataType, locale, true);
                            encodedDOperator = getLocalizedFormText(defaultOperator, templateBundle);

                            javascriptVars.append("      formField = Ext.getCmp('" + paramNameInternal + "StartDate');\n");
                            javascriptVars.append("      if (formField) {\n");
                            javascriptVars.append("         formField.setValue('" + escapeForJavascript(formattedStartDate) + "');\n");
                            javascriptVars.append("         formField.setDisabled(false);\n");
                            javascriptVars.append("         formField.setReadOnly(false);\n");
                            javascriptVars.append("         formField.setMaxValue(null);\n");
                            javascriptVars.append("         formField.clearInvalid();\n");
                            javascriptVars.append("      }\n");
                            
                            javascriptVars.append("      formField = Ext.getCmp('" + paramNameInternal + "EndDate');\n");
                            javascriptVars.append("      if (formField) {\n");
                            javascriptVars.append("         formField.setValue('" + escapeForJavascript(formattedEndDate) + "');\n");
                            javascriptVars.append("         formField.setDisabled(false);\n");
                            javascriptVars.append("         formField.setReadOnly(false);\n");
                            javascriptVars.append("         formField.setMinValue(null);\n");
                            javascriptVars.append("         formField.clearInvalid();\n");
                            javascriptVars.append("      }\n");
                            
                        } else if (isEnumField(currentParam) || isSofttypeDropdownValue || isBooleanDropdownValue) {
                            // A boolean default stored as its label is converted to 1 or 0, the
                            // data codes of its menu items.
                            if (isBooleanDropdownValue) {
                                if (defaultValue.equals(onText)) {
                                    defaultValue = "1";
                                } else if (defaultValue.equals(offText)) {
                                    defaultValue = "0";
                                }
                            }
                            // The menu is first cleared through its clear item, and then the
                            // default values are checked again by value.
                            javascriptVars.append("      formField = Ext.getCmp('trigger" + paramNameInternal + "clear');\n");  
                            javascriptVars.append("      if (formField != null) PTC.reportBuilder._clearTriggerField(formField);\n");
                            if (!defaultValue.isEmpty()) {
                                javascriptVars.append("      formField = Ext.getCmp('menutrigger" + paramNameInternal + "');\n");
                                javascriptVars.append("      if (formField != null) PTC.reportBuilder._updateTriggerMenuOnClear('menutrigger" + paramNameInternal + "', '" + escapeForJavascript(defaultValue) + "');\n");
                            }
                        }
                        // reset operator value
                        javascriptVars.append("      formField = document.getElementById('" + paramNameInternal + "constraint');\n");
                        // Both the hidden operator value and the operator button text are reset,
                        // since the button only displays the label.
                        javascriptVars.append("      if (formField != null) formField.value = '" + defaultOperator + "';\n");
                        // reset operator label
                        javascriptVars.append("      formField = Ext.getCmp('Btn" + paramNameInternal + "constraint');\n");
                        javascriptVars.append("      if (formField != null) formField.setText('" + encodedDOperator + "');\n");
                    }

                    // uncheck the field
                    javascriptVars.append("      formField = document.getElementById('" + paramNameInternal + "checked');\n");
                    // Every column field without $$ in its name is unchecked, whatever its data
                    // type.
                    javascriptVars.append("      if (formField != null) formField.checked = false;\n");
                }
            }
            // Input parameters are reset in both modes.
            if (aTemplates != null && aTemplates.length > 0) {
                // input parameters
                for (int t = 0; t < aTemplates.length; t++) {
                    ParameterTemplate aTemplate = aTemplates[t];
                    String internalName = aTemplate.getInternalName();

                    // Input parameters that are also column fields were already handled above.
                    if (internalName.contains("$$") || managedParams.contains(internalName)) {
                        // skip divider markers and column parameters
                        continue;
                    }

                    // initialize
                    String dataType = ReportTemplateAdhocHelper.getDataType(aTemplate.getType());
                    String optionValue = getDefaultParameterValue(aTemplate);
                    String defaultValue = getDefaultParameterValue(aTemplate);

                    if (dataType != null) {							
                        // A date gets the string form of its default value object, or keeps the
                        // plain default text when that object is null.
                        if (dataType.equals("date")){
                            Object dv = getDefaultParameterDateValue(aTemplate, legacymode);
                            if (dv != null) {
                                defaultValue = dv.toString();
                            }                        	
                        }

                        // Strings, numbers and dates are reset through the DOM value of the
                        // element named by the internal name. Enumerations and booleans use the
                        // trigger menu outside legacy mode; in legacy mode both the hidden combo
                        // value and the visible combo are set.
                        if ((dataType.equals("string") || dataType.equals("number") || (dataType.equals("date")))) {

                            javascriptVars.append("      formField = document.getElementById('" + internalName + "');\n");
                            javascriptVars.append("      if (formField != null) formField.value = '" + escapeForJavascript(defaultValue) + "';\n");

                        } else if (isEnumField(aTemplate) || isBoolean(aTemplate)) {
                            // handle both boolean and enums, multivalued case
                            if (!legacymode) {
                                // multi-select menu
                                javascriptVars.append("      formField = Ext.getCmp('trigger" + internalName + "clear');\n"); 
                                javascriptVars.append("      if (formField != null) PTC.reportBuilder._clearTriggerField(formField);\n");
                                if (!optionValue.isEmpty()) {
                                    javascriptVars.append("      formField = Ext.getCmp('menutrigger" + internalName + "');\n");
                                    javascriptVars.append("      if (formField != null) PTC.reportBuilder._updateTriggerMenuOnClear('menutrigger" + internalName + "', '" + escapeForJavascript(optionValue) + "');\n");
                                }

                            } else {
                                // Javascript ComboBox
                                if ((defaultValue == null) || (defaultValue.isEmpty())) {
                                    defaultValue = new String("");
                                }
                                javascriptVars.append("      formField = document.getElementById('" + internalName + "');\n");
                                javascriptVars.append("      if (formField != null) formField.value = '" + escapeForJavascript(defaultValue) + "';\n");

                                javascriptVars.append("      formField = Ext.getCmp('combo" + internalName + "');\n");
                                javascriptVars.append("      if (formField != null) formField.setValue('" + escapeForJavascript(defaultValue) + "');\n");

                            }
                        }
                    }
                }
            }

            // turn off selectAll button
            javascriptVars.append("      formField = Ext.getCmp('selectAllButton');\n"); 
            javascriptVars.append("      if (formField != null) {\n");
            javascriptVars.append("         if (formField.pressed) {\n");
            javascriptVars.append("            formField.toggle();\n");
            javascriptVars.append("         }\n");
            javascriptVars.append("      }\n");
            
            // Each section's select-all button gets its select label back and is set to unpressed.
            String selectAll = HTMLEncoder.encodeForHTMLContent(templateBundle.getString("SELECT_ALL"));
            
            if (allSections.size() > 0) {
                // reset the select all button of each section
                for (Iterator i = allSections.iterator(); i.hasNext(); ) {
                    String section = (String) i.next();
                    javascriptVars.append("      formField = Ext.getCmp('selectAll_" + section + "');\n"); 
                    javascriptVars.append("      if (formField != null) {\n");
                    javascriptVars.append("         formField.setText('" + selectAll + "');\n");
                    javascriptVars.append("         formField.toggle(false);\n");
                    javascriptVars.append("      }\n");
                }
            } else {
                // no sections defined, reset the select all button of the untitled section
                javascriptVars.append("      formField = Ext.getCmp('selectAll_BLANK_SECTION_HEADER');\n"); 
                javascriptVars.append("      if (formField != null) {\n");
                javascriptVars.append("         if (formField.pressed) {\n");
                javascriptVars.append("            formField.toggle();\n");
                javascriptVars.append("         }\n");
                javascriptVars.append("      }\n");
            }
            // reset the Autoload Value
            javascriptVars.append("      formField = document.getElementById('autoLoadSavedReport');\n");
            // The remaining hidden state fields go back to the values getJavascriptForAdhoc first
            // wrote for them.
            javascriptVars.append("      if (formField != null) formField.value = 'false';\n");
            
            // clear the saved report name field
            javascriptVars.append("      formField = document.getElementById('savedReportName');\n");
            javascriptVars.append("      if (formField != null) formField.value = '';\n");
            
            javascriptVars.append("      formField = document.getElementById('savedReportLoadedOid');\n");
            javascriptVars.append("      if (formField != null) formField.value = '';\n");
            
            javascriptVars.append("      formField = document.getElementById('savedReportOwner');\n");
            javascriptVars.append("      if (formField != null) formField.value = 'false';\n");
            
            javascriptVars.append("      formField = document.getElementById('showOnlyMyReports');\n");
            javascriptVars.append("      if (formField != null) formField.value = 'true';\n");
            
            // reset update report text to default value
            javascriptVars.append("      formField = document.getElementById('ReportNamePanel');\n");
            javascriptVars.append("      if (formField != null) formField.innerHTML = '<br><br>';\n");

            // disable modify button in load/save window
            javascriptVars.append("      formField = Ext.getCmp('modifyReportButton');\n"); 
            javascriptVars.append("      if (formField != null) {\n");
            javascriptVars.append("            formField.disable();\n");
            javascriptVars.append("      }\n");
            
        } catch (WTException e) {
            // if we can't get any of these, don't do anything
        }
        // end of clearFormValues function
        javascriptVars.append("   }\n\n");

        javascriptVars.append("      function adhocFormFieldsSelected() {\n");
        // Legacy forms have no field checkboxes, so they always count as selected.
        if (legacymode) { 
            javascriptVars.append("      var selected = true;\n");
        } else {
            javascriptVars.append("      var selected = false;\n");
        }
        //get all checkboxes on the user created-fields and check whether any 
        // one of them is checked
        if (hasReportableFields(pTemplates)) {
            // The condition ORs a null-safe checked test for every column field whose internal
            // name has no $$, so navigation fields and dividers never count. Example: fields A and
            // B give (A checked) || (B checked).
            javascriptVars.append("      if (\n");
            boolean first = true;
            String internalName = "";
            for (int k = 0; k < pTemplates.length; k++) {
                internalName = pTemplates[k].getInternalName();
                if (!internalName.contains("$$")) {
                    if (first) {
                        javascriptVars.append("          (document.getElementById('" + internalName + "checked') != null &&\n");
                        javascriptVars.append("           document.getElementById('" + internalName + "checked').checked == true)\n");
                        first = false;
                    } else {
                        javascriptVars.append("          || (document.getElementById('" + internalName + "checked') != null &&\n");
                        javascriptVars.append("          document.getElementById('" + internalName + "checked').checked == true)\n");
                    }
                }
            }
            javascriptVars.append("      )\n");
            javascriptVars.append("      {\n");
            javascriptVars.append("          selected = true;\n");
            javascriptVars.append("      }\n");
        }
        javascriptVars.append("      return selected;\n");
        javascriptVars.append("   }\n");
        return javascriptVars;
    }
    
    /**
     * Returns a parameter's default value as text for the page, or an empty string when there is
     * no default or evaluation fails. A default of the form value|operator is split at the last
     * pipe, the value part is evaluated through the template, and the original string is restored.
     * Macro results are evaluated, and for in and notIn the commas of the result become pipes.
     */
    private static String getDefaultParameterValue(ParameterTemplate paramTemplate) {
        // a parameter could have a default value with qualifier which needs to be stripped before getting passed to the web page
        String defaultParamValue = "";
        Object paramObj = null;
        String defaultOperator = "";
        try {
            String originalDefaultValue = paramTemplate.getDefaultValue();
            // look for operator
            int operatorIndex = originalDefaultValue == null ? -1 : originalDefaultValue.lastIndexOf("|"); 
            // Example: A,B|in splits at the last pipe into value A,B and operator in; if that
            // value's string form is A,B, the result is A|B. A default starting with a pipe has no
            // value and yields an empty string.
            if (operatorIndex == -1) {
                paramObj = paramTemplate.getValue(null);
            } else if (operatorIndex != 0) {
                if (originalDefaultValue.length() > operatorIndex) {
                    defaultOperator = originalDefaultValue.substring(operatorIndex + 1, originalDefaultValue.length());
                }
                // The default is swapped to the value part only for the getValue call and restored
                // right after, because getDefaultOperandValue later reads the operator from the
                // same full string.
                paramTemplate.setDefaultValue(originalDefaultValue.substring(0, operatorIndex));
                paramObj = paramTemplate.getValue(null);
                paramTemplate.setDefaultValue(originalDefaultValue);
            } // a default value starting with | has no value

            if (paramObj instanceof MacroExpressionProcessor) {
                paramObj = ((MacroExpressionProcessor) paramObj).getValue();
            }

            if (paramObj != null) {
                defaultParamValue = paramObj.toString();
                if (defaultOperator.equals("in") || defaultOperator.equals("notIn")) {
                    defaultParamValue = defaultParamValue.replaceAll("\\,", "\\|");
                }
            }

        } catch (Exception e) {
            // no default value available, use an empty string
        }
        return defaultParamValue;
    }
    /**
     * Returns the default value object for a date field, or null when evaluation throws. Unlike
     * getDefaultParameterValue, it splits at the first pipe. In legacy mode it turns a plain Date
     * produced by a macro into a Timestamp. A default starting with a pipe yields null.
     */
    private static Object getDefaultParameterDateValue(ParameterTemplate paramTemplate,
            boolean legacymode) {
        // in legacy mode dates from macro expressions are converted to a Timestamp
        Object paramObj = null;
        try {
            String originalDefaultValue = paramTemplate.getDefaultValue();
            int operatorIndex = originalDefaultValue == null ? -1 : originalDefaultValue.indexOf("|"); 
            if (operatorIndex == -1) {
                paramObj = paramTemplate.getValue(null);
            } else if (operatorIndex != 0) {
                paramTemplate.setDefaultValue(originalDefaultValue.substring(0, operatorIndex));
                paramObj = paramTemplate.getValue(null);
                paramTemplate.setDefaultValue(originalDefaultValue);
            }

            if (paramObj instanceof MacroExpressionProcessor) {
                paramObj = ((MacroExpressionProcessor) paramObj).getValue();
                if (legacymode && paramObj instanceof Date && !(paramObj instanceof Timestamp)) {
                    paramObj = new Timestamp(((Date) paramObj).getTime());
                }
            }
            return paramObj;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns the operator code from a value|operator default, or the type's default operator when
     * none is given. in and notIn map to equal and notEqual. With validate set, an operator that
     * is not a key of buildOperatorList for the data type, or of the enum list for enum and soft
     * type fields, is replaced by the type's default.
     */
    private static String getDefaultOperandValue(ParameterTemplate paramTemplate, String dataType, Locale locale, boolean validate) {
        String operandType = null;
        if (paramTemplate.getDefaultValue() != null) {  
            if (paramTemplate.getDefaultValue().contains("|")) {
                // Example: abc|like skips abc and yields like. |like has no value token, so like
                // is the first token. abc| yields no operator, so the type default is used.
                StringTokenizer tokens = new StringTokenizer(paramTemplate.getDefaultValue(), "|");
                if (!paramTemplate.getDefaultValue().startsWith("|")) {
                    // in case value begins with an | for blank
                    tokens.nextToken();
                }
                if (tokens.hasMoreTokens()) {
                    operandType = tokens.nextToken();
                }
            }
        }
        // in and notIn map directly, without validation, to the equal and notEqual codes the menus
        // use.
        if (operandType == null) {
            operandType = ReportTemplateAdhocHelper.getDefaultOperatorType(paramTemplate.getType());
        } else if (operandType.equals("in")) {
            return "equal";
        } else if (operandType.equals("notIn")) {
            return "notEqual";
        } else if (validate) {
            // check legitimacy of default operand
            String pLabel = (String) buildOperatorList(dataType, locale).get(operandType);
            // treat enum as string for purposes of finding proper operand
            if (pLabel == null && (isEnumField(paramTemplate) || isSoftTypeField(paramTemplate)))
                pLabel = (String) buildOperatorList("enum", locale).get(operandType);
            if (pLabel == null) {
                // reset and get it automatically
                operandType = ReportTemplateAdhocHelper.getDefaultOperatorType(paramTemplate.getType());
            }
        }
        return operandType;
    }
    /**
     * Any failure while checking the enumeration identifier counts as not enumerated.
     */
    private static boolean isEnumField(ParameterTemplate paramTemplate) {
        boolean isEnum = false;
        try {
            isEnum = SoftQueryUtil.isSoftEnumeration(paramTemplate.getEnumerationIdentifier());
        } catch(Exception e) {
            isEnum = false;
        }
        return isEnum;
    }
    /**
     * Soft type parameters are recognised only by this display-name prefix plus a pipe;
     * getAllFieldsInSection repeats the same test.
     */
    private static boolean isSoftTypeField(ParameterTemplate paramTemplate) {
        String paramName = paramTemplate.getName();
        if (paramName.startsWith("Type Definition Reference.Key.Branch Id")
                && paramName.contains("|"))
            return true;
        else
            return false;
    }
    private static boolean isBoolean(ParameterTemplate paramTemplate) {
        String dataType = ReportTemplateAdhocHelper.getDataType(paramTemplate.getType());
        if ((dataType != null) && dataType.equals("boolean"))
            return true;
        else
            return false;
    }
    /**
     * Returns the second pipe-separated token of the display name, or null when there is no pipe
     * or no second token; for example field|label|key gives label.
     */
    private static String getSoftTypeFieldName(ParameterTemplate paramTemplate) {
        String paramName = paramTemplate.getName();
        String typeName = null;
        if (paramName.contains("|")) { 
            StringTokenizer tokens = new StringTokenizer(paramName, "|");
            tokens.nextToken();
            // the second token is the label
            if (tokens.hasMoreTokens()) {
                typeName = tokens.nextToken();
            }
        }
        return typeName;
    }
    /**
     * Returns the twelve localized month names in calendar order, January first, for the date
     * picker.
     */
    public static JSONArray getLocalizedMonths(Locale locale) throws Exception{
        JSONArray monthsArray = new JSONArray();
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_JAN", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_FEB", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_MAR", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_APR", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_MAY", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_JUN", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_JUL", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_AUG", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_SEP", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_OCT", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_NOV", null, locale));
        monthsArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "MON_DEC", null, locale));
        return monthsArray;
    }
    
    /**
     * Builds an Ext datepicker config with id dateinputpicker. It uses the same date entry format
     * as the form's date fields, localized month and weekday names with the week starting on
     * Sunday, and localized button texts.
     */
    public static JSONObject localizeDatePicker(Locale locale) throws Exception{
        JSONObject datePicker = new JSONObject();
        datePicker.put("xtype", "datepicker");
        datePicker.put("id", "dateinputpicker");
        datePicker.put("format", WTMessage.getLocalizedMessage("com.ptc.core.ui.componentRB", "EXT_DATEENTRY_FORMAT", null, locale));
        datePicker.put("monthNames", getLocalizedMonths(locale));
        
        JSONArray weekDayArray = new JSONArray();
        weekDayArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "WEEK_SUN", null, locale));
        weekDayArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "WEEK_MON", null, locale));
        weekDayArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "WEEK_TUE", null, locale));
        weekDayArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "WEEK_WED", null, locale));
        weekDayArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "WEEK_THU", null, locale));
        weekDayArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "WEEK_FRI", null, locale));
        weekDayArray.put(WTMessage.getLocalizedMessage("wt.query.template.templateResource", "WEEK_SAT", null, locale));
        datePicker.put("dayNames", weekDayArray);
        
        String todayText = WTMessage.getLocalizedMessage("wt.query.template.templateResource", "DATEPICKER_TODAY_TEXT", null, locale);
        datePicker.put("todayText", todayText);
        
        String todayTip = WTMessage.getLocalizedMessage("wt.query.template.templateResource", "DATEPICKER_TODAY_TIP", null, locale);
        datePicker.put("todayTip", todayTip);
        
        String prevText = WTMessage.getLocalizedMessage("wt.query.template.templateResource", "DATEPICKER_PREV_MONTH", null, locale);
        datePicker.put("prevText", prevText);
        
        String nextText = WTMessage.getLocalizedMessage("wt.query.template.templateResource", "DATEPICKER_NEXT_MONTH", null, locale);
        datePicker.put("nextText", nextText);
        
        String okText = WTMessage.getLocalizedMessage("wt.query.template.templateResource", "DATEPICKER_OK", null, locale);
        datePicker.put("okText", okText);
        
        String cancelText = WTMessage.getLocalizedMessage("wt.query.template.templateResource", "DATEPICKER_CANCEL", null, locale);
        datePicker.put("cancelText", cancelText);
        
        String monthYearText = WTMessage.getLocalizedMessage("wt.query.template.templateResource", "DATEPICKER_MONTH_YEAR", null, locale);
        datePicker.put("monthYearText", monthYearText);
        
        return datePicker;
    }

    /**
     * Replaces HTML special characters and parentheses with entities and drops CR and LF. & is
     * replaced first so that the entities added afterwards are not escaped again. Example: a<b>
     * (x) becomes a&lt;b&gt; &#40;x&#41;. A null input returns null through the catch.
     */
    private static String escapeHtml(String ss) {
        try {
            String escape = ss.replaceAll("&", "&amp;");  
            escape = escape.replaceAll(">", "&gt;");  
            escape = escape.replaceAll("<", "&lt;");  
            escape = escape.replaceAll("\"", "&quot;");
            escape = escape.replaceAll("'", "&apos;");  
            escape = escape.replaceAll("\\(", "&#40;");
            escape = escape.replaceAll("\\)", "&#41;"); 
            escape = escape.replaceAll("(\\r|\\n)", "");
            return escape;
        } catch(Exception e) {
            return ss;
        }
    }
    /**
     * Removes CR, LF and tab characters and puts a backslash before each single quote; a null
     * input returns null through the catch.
     */
    private static String escapeValue(String ss) {
        try {
            String escape = ss.replaceAll("(\\r|\\n|\\t)", "");  
            escape = escape.replaceAll("\'", "\\\\'");
            return escape;
        } catch(Exception e) {
            return ss;
        }
    }
    private static String escapeForJavascript(String ss) {
        if (ss == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(ss.length());
        for (int i = 0; i < ss.length(); i++) {
            char c = ss.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Only backslash-escapes single quotes, for text placed in single-quoted JavaScript literals;
     * every other character passes through. A null input returns null through the catch.
     */
    private static String escapeStringForDisplay(String ss) {
    	try {
            return ss.replaceAll("\'", "\\\\'");
    	} catch (Exception e) {
    		return ss;
    	}
    }
    /**
     * Navigation fields are those whose name ends in $$type, $$objectId, $$branchId or $$email.
     * The form writes them only as hidden checked markers, and they count neither as reportable
     * fields nor as select-all entries.
     */
    private static boolean isNavigationField(String paramName) {
    	if (paramName.endsWith("$$type") || paramName.endsWith("$$objectId") ||
    		paramName.endsWith("$$branchId") || paramName.endsWith("$$email")) {
    		return true;
    	} else {
    		return false;
    	}
    }
}
