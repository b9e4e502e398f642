/*
 * Builds the HTML form that gathers a report template's input values and output format before the
 * report runs. createForm requires the context object to be a ReportTemplate, loads the template
 * and report resource bundles, and joins the banner, the input-parameter table, the output-format
 * section and hidden fields into one GET form written to the stream. Parameters that already have
 * a value in the query data get no input row, since trimParameters drops them; every query
 * property except the action and u8 keys is carried over as a hidden field. Externalized state is
 * this class's version UID followed by the superclass state, and reading dispatches on that UID.
 */
package wt.query.template;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.fc.EnumeratedType;
import wt.fc.EvolvableHelper;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.EncodingConverter;
import wt.pds.PDSObjectInput;
import wt.query.report.MacroExpressionProcessor;
import wt.templateutil.processor.GenerateFormProcessor;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTStringUtilities;

public class ReportTemplateExecuteFormGenerator extends GenerateFormProcessor {
  private static final String RESOURCE = "wt.query.template.templateResource";
  private static final String CLASSNAME = ReportTemplateExecuteFormGenerator.class.getName();
  static final long serialVersionUID = 1;
  /**
   * Written ahead of the superclass state by writeExternal; readVersion compares the first long
   * read against it to choose the current layout.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 6672846455623631057L;
  /**
   * A stream tagged with this UID is accepted by readOldVersion without reading any further data.
   */
  protected static final long OLD_FORMAT_VERSION_UID = -2403601816368656172L;
  /**
   * Shared encoder that turns parameter names into form field names, from which the macro checkbox
   * names are also built.
   */
  private static final EncodingConverter ENCODER = new EncodingConverter();
  private static final String OLD_ENCODING_KEY = "u8";

  public ReportTemplateExecuteFormGenerator() {
  }

  /**
   * The version long must come first because readExternal reads it before handing off to any
   * superclass reading.
   */
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    readVersion(this, input, version, false, false);
  }

  /**
   * The current UID reads the superclass state directly; any other value goes through
   * readOldVersion, and when the source is a PDSObjectInput a rewrite is requested so the stored
   * blob is saved again in the current layout.
   */
  protected boolean readVersion(ReportTemplateExecuteFormGenerator obj, ObjectInput input, long version, boolean calledFromMethod, boolean calledFromSuperclass)
    throws IOException, ClassNotFoundException {

    boolean result = true;
    long veryNewVal = 1L;

    if (version == EXTERNALIZATION_VERSION_UID)
      return readVersion6672846455623631057L(input, version, calledFromSuperclass);
    result = readOldVersion(input, version, calledFromMethod, calledFromSuperclass);
    if (input instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return result;
  }

  private boolean readOldVersion(ObjectInput input, long version, boolean calledFromMethod, boolean calledFromSuperclass)
    throws IOException, ClassNotFoundException {

    boolean result = true;

    if (version != OLD_FORMAT_VERSION_UID) {
      // Reached only through the recursive call below, where an unknown UID cannot be resolved any
      // further, so it fails instead of recursing again.
      if (calledFromSuperclass) {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
      // The long is treated as the superclass's own version tag, and the superclass reads its
      // state from it.
      result = super.readVersion(this, input, version, false, false);
      if ((result) && (!calledFromMethod)) {
        long superclassVersion = 6662754576076473523L;
        // When the tag did not match the superclass UID literal, another long follows naming this
        // class's layout; it is dispatched with calledFromSuperclass set, so the superclass state
        // is not read twice.
        if (version != superclassVersion) {
          long tmp = input.readLong();
          readVersion(this, input, tmp, false, true);
        }
      }
    }

    return result;
  }

  private boolean readVersion6672846455623631057L(ObjectInput input, long version, boolean calledFromSuperclass)
    throws IOException, ClassNotFoundException {

    // Skipped when the superclass state was already consumed on the old-format path.
    if ((!calledFromSuperclass))
      super.readExternal(input);
    return true;
  }

  /**
   * Returns an empty string when params is null or empty, or when trimParameters removes every
   * entry; for example, three parameters with one named in defaults give a heading plus two rows.
   * The buffer size is estimated from the untrimmed count.
   */
  public String createInputParameters(ParameterTemplate[] params, Properties defaults, ResourceBundle resourceBundle, ResourceBundle reportBundle) throws WTException {
    StringBuffer buffer = null;
    ParameterTemplate[] args = null;
    int count = params == null ? 0 : params.length;
    if (count > 0) {
      args = trimParameters(params, defaults);
    }
    int trimmedCount = args == null ? 0 : args.length;
    if (trimmedCount > 0) {
      buffer = new StringBuffer(128 + count * 128);
      buffer.append(HtmlUtil.formatText("h3", resourceBundle.getString("106")));
      buffer.append(HtmlUtil.formatText("", "<blockquote>"));
      buffer.append(HtmlUtil.formatText("", "<table CELLSPACING=0>"));
      for (int i = 0; i < trimmedCount; i++) {
        buffer.append(formInputParameter(args[i], defaults, resourceBundle, reportBundle));
      }
      buffer.append(HtmlUtil.formatText("", "</table>"));
      buffer.append(HtmlUtil.formatText("", "</blockquote>"));
    }
    return buffer == null ? "" : buffer.toString();
  }

  /**
   * Keeps the parameters whose names have no entry in defaults, in their original order, and
   * returns null rather than an empty array when none remain. defaults must be non-null whenever
   * params has entries.
   */
  public static ParameterTemplate[] trimParameters(ParameterTemplate[] params, Properties defaults) {
    ParameterTemplate[] result = (ParameterTemplate[])null;
    if (params != null) {
      Vector vector = new Vector();
      for (int i = 0; i < params.length; i++) {
        // Any non-null property, including an empty string, counts as already assigned and drops
        // the parameter.
        String value = defaults.getProperty(params[i].getName());

        if (value == null) {
          vector.addElement(params[i]);
        }
      }
      int size = vector.size();
      if (size > 0) {
        result = new ParameterTemplate[size];
        for (int i = 0; i < size; i++)
          result[i] = ((ParameterTemplate)vector.elementAt(i));
      }
    }
    return result;
  }

  /**
   * Returns one five-cell table row: the label, a spacer, a select list for EnumeratedType
   * parameters or a text field otherwise, a blank cell, and the macro checkbox, which stays empty
   * for select lists.
   */
  public String formInputParameter(ParameterTemplate paramTemplate, Properties defaults, ResourceBundle resourceBundle, ResourceBundle reportBundle) throws WTException {
    String key = paramTemplate.getName();
    key = ENCODER.encode(key, "UTF8");
    String type = paramTemplate.getType();
    // A macro default is evaluated here so that its resulting value, not the macro, is matched
    // against the enumeration entries.
    Object defaultValue = paramTemplate.getValue(defaults);
    if (defaultValue instanceof MacroExpressionProcessor)
      defaultValue = ((MacroExpressionProcessor)defaultValue).getValue();
    int iDefaultValue = 0;
    String checkbox = "";
    String textOrSelect = null;
    Class theClass = null;
    try
    {
      // A type name that cannot be loaded as a class simply leads to the plain text input below.
      theClass = Class.forName(type);
    }
    catch (ClassNotFoundException cnf) {
      theClass = null;
    }
    try {
      if ((theClass != null) && (EnumeratedType.class.isAssignableFrom(theClass))) {
        // The getter name is "get", then the simple class name, then "Set"; a type a.b.Color needs
        // a public static getColorSet(), because it is invoked with a null receiver.
        Method getter = theClass.getMethod("get" + WTStringUtilities.tail(type, '.') + "Set", new Class[0]);
        EnumeratedType[] enumSet = (EnumeratedType[])getter.invoke(null, new Object[0]);

        if (enumSet != null) {
          Vector vectorValue = new Vector();
          Vector vectorDisplay = new Vector();

          for (int j = 0; j < enumSet.length; j++) {
            vectorDisplay.addElement(enumSet[j].getDisplay());
            vectorValue.addElement(enumSet[j].toString());
          }
          // A blank option is put at index 0, shifting every entry by one; that is why a match at
          // j=2 selects option 3, and no match leaves the blank option selected.
          vectorDisplay.insertElementAt("", 0);
          vectorValue.insertElementAt("", 0);

          for (int j = 0; j < enumSet.length; j++) {
            if (defaultValue != null && defaultValue.equals(enumSet[j].toString())) {
              iDefaultValue = j + 1;
            }
          }
          // A null enumeration set leaves textOrSelect null, which falls through to the text
          // input.
          textOrSelect = HtmlUtil.createSelectHTML(key, "", vectorValue, vectorDisplay, false, iDefaultValue);
        }
      }
    } catch (InvocationTargetException e) {
      throw new WTException(e);
    } catch (NoSuchMethodException e2) {
      throw new WTException(e2);
    } catch (IllegalAccessException e3) {
      throw new WTException(e3);
    }

    if (textOrSelect == null) {
      // The text field is filled from getDefaultValue(), not from the resolved defaultValue above;
      // the checkbox name is the encoded key plus "IsMacro" and starts checked for macro
      // parameters.
      textOrSelect = formInputText(key, paramTemplate.getDefaultValue(), "50");
      checkbox = formInputCheckbox(key + "IsMacro", paramTemplate.isMacro() ? "checked" : "", resourceBundle.getString("108"));
    }
    String parameterName = null;
    // The label is looked up by the raw, unencoded name; a missing bundle or key falls back to the
    // name itself, and either way it is HTML-encoded before output.
    if (reportBundle != null) {
      try {
        parameterName = reportBundle.getString(paramTemplate.getName());
      }
      catch (MissingResourceException e) {
        parameterName = null;
      }
    }
    if (parameterName == null) {
      parameterName = paramTemplate.getName();
    }
    String entry1 = HtmlUtil.addTableEntry("ALIGN=RIGHT", HTMLEncoder.encodeForHTMLContent(parameterName) + ":");

    entry1 = entry1 + HtmlUtil.addTableEntry("WIDTH=10", "");

    String entry2 = HtmlUtil.addTableEntry("", textOrSelect);

    entry2 = entry2 + HtmlUtil.addTableEntry("", "");

    entry2 = entry2 + HtmlUtil.addTableEntry("", checkbox);

    return HtmlUtil.addTableRow("", entry1 + entry2);
  }

  /**
   * Without an XSL spec on the template, this offers a choice between a predefined format from a
   * select list and two custom XSL URL fields, followed by the generate button; with a spec, only
   * the button is shown.
   */
  public String createOutputFormat(ReportTemplate report, ResourceBundle resourceBundle, Locale locale) {
    StringBuffer buffer = new StringBuffer(512);
    String generate = "<center>" + createActionButton(resourceBundle.getString("101")) + "</center>";
    if (report.getXSLSpec() == null) {
      List xsltSpecs = ReportTemplateHelper.getAvailableXSLFormats(locale);
      Vector xsltSpecsVector = new Vector();
      xsltSpecsVector.addAll(xsltSpecs);
      Vector displaySpecsVector = new Vector();

      for (int i = 0; i < xsltSpecsVector.size(); i++) {
        String xsltSpec = null;
        try {
          // Each format is labelled by looking its string form up in the template bundle, and the
          // raw string is shown when the key is missing.
          xsltSpec = resourceBundle.getString(xsltSpecsVector.elementAt(i).toString());
        } catch (MissingResourceException e) {
          xsltSpec = xsltSpecsVector.elementAt(i).toString();
        }
        displaySpecsVector.addElement(xsltSpec);
      }
      // The predefined-format radio button starts checked and the select list starts on its first
      // entry, so the form can be submitted without changing either.
      String buttonDelegate = formInputRadio("format", "formatDelegate", "checked", resourceBundle.getString("102"));

      String textDelegate = HtmlUtil.createSelectHTML("delegateName", "", xsltSpecsVector, displaySpecsVector, false, 0);

      String buttonCustom = formInputRadio("format", "formatCustom", "", resourceBundle.getString("103"));

      String textXSL1 = formInputText("xsl1", "", "50");
      String textXSL2 = formInputText("xsl2", "", "50");

      buffer.append(HtmlUtil.formatText("H3", resourceBundle.getString("107")));
      buffer.append(HtmlUtil.formatText("", "<blockquote>"));

      buffer.append(HtmlUtil.formatText("", "<table CELLSPACING=0>"));
      buffer.append(HtmlUtil.addTableRow("", HtmlUtil.addTableEntry("COLSPAN=\"4\"", buttonDelegate)));

      buffer.append(HtmlUtil.addTableRow("", HtmlUtil.addTableEntry("WIDTH=\"40\"", "") + HtmlUtil.addTableEntry("", textDelegate) + HtmlUtil.addTableEntry("COLSPAN=\"2\"", "")));

      buffer.append(HtmlUtil.formatText("", "</table>"));

      buffer.append(HtmlUtil.formatText("", "<table CELLSPACING=0>"));

      buffer.append(HtmlUtil.addTableRow("", HtmlUtil.addTableEntry("COLSPAN=\"4\"", buttonCustom)));

      buffer.append(HtmlUtil.addTableRow("", HtmlUtil.addTableEntry("WIDTH=\"40\"", "") + HtmlUtil.addTableEntry("", "<b>" + resourceBundle.getString("104") + "</b>") + HtmlUtil.addTableEntry("", "") + HtmlUtil.addTableEntry("", textXSL1)));

      buffer.append(HtmlUtil.addTableRow("", HtmlUtil.addTableEntry("WIDTH=\"40\"", "") + HtmlUtil.addTableEntry("", "<b>" + resourceBundle.getString("105") + "</b>") + HtmlUtil.addTableEntry("", "") + HtmlUtil.addTableEntry("", textXSL2)));
      buffer.append(HtmlUtil.addTableRow("", HtmlUtil.addTableEntry(new StringBuilder().append("COLSPAN=\"").append("4\"").toString(), generate)));
      buffer.append(HtmlUtil.formatText("", "</table>"));
      buffer.append(HtmlUtil.formatText("", "</blockquote>"));
    }
    else {
      buffer = new StringBuffer(512);
      buffer.append(HtmlUtil.formatText("", "<blockquote>"));
      buffer.append(HtmlUtil.formatText("", "<table CELLSPACING=0>"));
      buffer.append(HtmlUtil.addTableRow("", HtmlUtil.addTableEntry(new StringBuilder().append("COLSPAN=\"").append("4\"").toString(), generate)));
      buffer.append(HtmlUtil.formatText("", "</table>"));
      buffer.append(HtmlUtil.formatText("", "</blockquote>"));
    }

    return buffer == null ? "" : buffer.toString();
  }

  /**
   * Returns an empty string when the template has no name; otherwise a one-row banner table
   * holding the title text and the encoded report name.
   */
  public String createHeaderBanner(ReportTemplate report, ResourceBundle resourceBundle)
  {
    StringBuffer buffer = new StringBuffer(512);
    if (report.getName() != null)
    {
      String titleRow = "";
      titleRow = HtmlUtil.formatText("", "<font COLOR=\"#FFFFFF\" SIZE=5>" + resourceBundle.getString("109") + " " + HTMLEncoder.encodeForHTMLContent(report.getName()) + "</font>");

      buffer.append(HtmlUtil.formatText("", "<table class=\"banner\" width=\"100%\" BGCOLOR=#066699>"));
      buffer.append(HtmlUtil.addTableRow("class=\"banner\"", HtmlUtil.addTableHeading("class=\"banner\" ALIGN=LEFT", titleRow)));

      buffer.append(HtmlUtil.formatText("", "</table>"));
    }
    return buffer == null ? "" : buffer.toString();
  }

  public String createActionButton(String buttonLabel)
  {
    // Double quotes are replaced because the label is placed inside the quoted VALUE attribute.
    buttonLabel = buttonLabel.replace("\"", "&quot;");
    return new StringBuilder().append("<INPUT TYPE=SUBMIT ").append("id=\"generateButton\" ").append("onclick=\"submitClicked();\" ").append("VALUE=\"").append(buttonLabel).append("\"").append(">").toString();
  }

  public String formInputText(String name, String defaultValue, String size)
  {
    // A null default yields an empty VALUE attribute; any other default is escaped first.
    if (defaultValue == null)
      return HtmlUtil.addFormInput(new StringBuilder().append("type=text ").append("NAME=\"").append(name).append("\"").append(" VALUE=\"").append("").append("\"").append("SIZE=\"").append(size).append("\"").toString(), "");
    return HtmlUtil.addFormInput(new StringBuilder().append("type=text ").append("NAME=\"").append(name).append("\"").append(" VALUE=\"").append(escapeAttribute(defaultValue)).append("\"").append("SIZE=\"").append(size).append("\"").toString(), "");
  }

  public String formInputCheckbox(String name, String checked, String caption) {
    // Any non-empty checked string is written as the checked attribute value; the argument must
    // not be null.
    if (!checked.equals(""))
      return HtmlUtil.addFormInput(new StringBuilder().append("type=checkbox ").append("NAME=\"").append(name).append("\"").append(" checked=\"").append(checked).append("\"").toString(), caption);
    return HtmlUtil.addFormInput("type=checkbox NAME=\"" + name + "\"", caption);
  }

  public String formInputRadio(String name, String value, String checked, String caption)
  {
    if (!checked.equals(""))
      return HtmlUtil.addFormInput(new StringBuilder().append("type=radio ").append("NAME=\"").append(name).append("\"").append(" VALUE=\"").append(value).append("\"").append(" checked=\"").append(checked).append("\"").toString(), caption);
    return HtmlUtil.addFormInput(new StringBuilder().append("type=radio ").append("NAME=\"").append(name).append("\"").append(" VALUE=\"").append(value).append("\"").toString(), caption);
  }

  /**
   * Re-emits every query property as a hidden field except "action" and "u8", each compared in
   * exactly lowercase and uppercase forms only, then always adds action=ExecuteReport last.
   * properties must be non-null.
   */
  private String createHidden(Properties properties)
  {
    StringBuffer buffer = new StringBuffer(properties.size() * 128);
    Enumeration enumeration = properties.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String)enumeration.nextElement();
      if (("action".equals(key)) || ("action".toUpperCase().equals(key)) || ("u8".equals(key)) || ("u8".toUpperCase().equals(key)))
        continue;
      buffer.append(formInputHidden(key, (String)properties.get(key)));
    }
    buffer.append(formInputHidden("action", "ExecuteReport"));
    return buffer.toString();
  }

  private String formInputHidden(String name, String defaultValue)
  {
    // Both the name and the value pass through escapeAttribute before being put into the quoted
    // attributes.
    return HtmlUtil.addFormInput(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append("type=\"HIDDEN\" ").append("name=\"").append(escapeAttribute(name)).toString()).append("\" value=\"").toString()).append(escapeAttribute(defaultValue)).toString() + "\"", "");
  }

  // Request values are echoed into attribute values, so markup characters are escaped.
  private static String escapeAttribute(String text)
  {
    // A null passes through unchanged as null.
    if (text == null)
      return null;
    // The ampersand is replaced first so the entities produced by the later replacements are not
    // escaped again; a"b becomes a&quot;b.
    return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public void createForm(Properties params, Locale locale, OutputStream out)
    throws WTException
  {
    ResourceBundle resourceBundle = null;
    Object contextObject = getContextObj();
    // Any other context object aborts with the template resource message "1", passing the object
    // as the message argument.
    if (!(contextObject instanceof ReportTemplate))
    {
      Object[] errArgs = { contextObject };
      throw new WTException("wt.query.template.templateResource", "1", errArgs);
    }
    try
    {
      resourceBundle = ResourceBundle.getBundle("wt.query.template.templateResource", locale);
    }
    catch (MissingResourceException resourceException) {
      throw new WTException(resourceException);
    }

    Properties defaults = getQueryData();
    ReportTemplate report = (ReportTemplate)contextObject;
    ParameterTemplate[] paramTemplates = ReportTemplateHelper.buildParameterTemplates(report);
    // The report bundle name comes from the "jrb" query property, then the template's own bundle,
    // then the default; an empty string counts as missing at each step.
    String reportBundleName = defaults == null ? null : defaults.getProperty("jrb");
    if ((reportBundleName == null) || (reportBundleName.length() == 0)) {
      reportBundleName = report.getResourceBundle();
    }
    if ((reportBundleName == null) || (reportBundleName.length() == 0)) {
      reportBundleName = ReportTemplateHelper.DEFAULT_REPORT_RESOURCE_BUNDLE;
    }
    ResourceBundle reportBundle = null;
    // A missing report bundle is not fatal: the stack trace is printed, reportBundle stays null,
    // and labels fall back to parameter names.
    try {
      reportBundle = ResourceBundle.getBundle(reportBundleName, locale);
    }
    catch (MissingResourceException resourceException) {
      resourceException.printStackTrace();
    }
    // The section order fixes the page layout, with the hidden fields last.
    String body = createHeaderBanner(report, resourceBundle) + createInputParameters(paramTemplates, defaults, resourceBundle, reportBundle) + createOutputFormat(report, resourceBundle, locale) + createHidden(defaults);

    String action = ReportTemplateHelper.getURL("URLTemplateAction", null, null, null).toString();
    PrintWriter writer = getPrintWriter(out, locale);
    // Submitted by GET to the URLTemplateAction URL under the form name generatereport.
    writer.println(HtmlUtil.createForm(action, "get", "", "generatereport", body));
    // The stream belongs to the caller and is not closed here, so the flush pushes the buffered
    // form into it.
    writer.flush();
  }
}
