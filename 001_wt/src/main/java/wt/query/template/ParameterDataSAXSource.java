package wt.query.template;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.log4j.LogR;
import wt.query.report.MacroExpressionProcessor;
import wt.services.ac.DefaultServices;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTStandardDateFormat;
import wt.util.xml.xslt.SAXXMLSource;

/**
 * 
 * ParameterDataSAXSource
 * 
 * This class implements the SAXXMLSource interface to generate SAX events
 * representing the parameter data for a report query. The parameter data
 * are represented as "actualParameter" element events.
 * 
 */
public class ParameterDataSAXSource implements SAXXMLSource, Serializable {

	// Names of XML elements and/or attributes.
	public static final String ACTUAL_PARAMETER = "actualParameter";
	public static final String PARAMETER_ID = "parameterId";
	public static final String DISPLAY_NAME = "displayName";

	private static final String CDATA = "CDATA";

	private Hashtable params;

	private HashMap<String, String> displayValues = new HashMap<String, String>();

	private static final Logger LOGGER = LogR.getLogger("wt.query.template");

	/**
	 * Constructor
	 * 
	 * @param def
	 *            Report definition object
	 * @param params
	 *            Hashtable of parameter names (strings) and values (objects)
	 * @param lc
	 *            Locale
	 * @throws WTException
	 *             thrown by several operations
	 */
	public ParameterDataSAXSource(ReportMetadata def, Hashtable params, Locale lc) throws WTException {
		// Make sure we have a locale.
		if (lc == null)
			lc = WTContext.getContext().getLocale();

		// Remove references to "dynamic" parameters, if necessary.
		Hashtable hash = null;
		if (params != null) {
			// Work on a copy so removing the context parameter names never changes the caller's
			// table. The copy, not the original, is what gets converted and used for display
			// lookups.
			hash = (Hashtable) params.clone();
			String[] names = ReportTemplateHelper.CONTEXT_PARAMETER_NAMES;
			for (int i = 0; i < names.length; i++)
				hash.remove(names[i]);
		}

		// Get the parameter templates.
		ParameterTemplate[] pts = null;
		// A failure to build templates is only logged. pts stays null, so this.params becomes null
		// and produceEvents emits nothing.
		try {
			if (def instanceof ReportTemplate)
				pts = ReportTemplateHelper.buildParameterTemplates((ReportTemplate) def);
			else {
				// Resolved reflectively.
				Class rhc = Class.forName("com.ptc.windchill.enterprise.report.ReportHelper");
				// Templates for other metadata types come from a helper resolved by name at run
				// time. If it cannot be found or invoked, the catch below handles it.
				java.lang.reflect.Method m = rhc.getMethod("buildParameterTemplates", new Class[] { ReportMetadata.class });
				pts = (ParameterTemplate[]) m.invoke(null, new Object[] { def });
			}
		} catch (Exception ex) {
			LOGGER.error("Error obtaining parameter definitions", ex);
		}

		// Convert the parameters to actual types.
		if (pts != null) {
			this.params = ReportTemplateHelper.buildParameterMap(pts, hash, false);
			if (this.params != null) {
				// Macro processors are replaced by their computed values, so the output and the
				// display processor see plain values. put only replaces values for keys that
				// already exist.
				for (Enumeration e = this.params.keys(); e.hasMoreElements();) {
					String pt = (String) e.nextElement();
					Object o = this.params.get(pt);
					if (o instanceof MacroExpressionProcessor) {
						o = ((MacroExpressionProcessor) o).getValue();
						this.params.put(pt, o);
					}
				}
			}
		} else
			this.params = null;

		// Get the associated values for all BE parameters.
		int npt = pts == null ? 0 : pts.length;
		// Only templates whose type names a loadable class are examined. Unknown class names are
		// skipped silently.
		for (int i = 0; i < npt; i++) {
			Class type = null;
			String typeName = pts[i].getType();
			if (typeName != null)
				try {
					type = Class.forName(typeName);
				} catch (ClassNotFoundException ex) {
				}
			if (type != null)
				if (EnumeratedType.class.isAssignableFrom(type)) {
					// BE parameter type.
					Object o = pts[i].getValueWithNoDefaults(hash);
					// Blank enumerated values get no display entry, so produceEvents falls back to
					// the raw value.
					if (o instanceof String) {
						String v = ((String) o).trim();
						if (v.length() == 0)
							v = null;
						if (v != null)
							this.displayValues.put(pts[i].getName(), getDisplay(type.getName(), v.toString(), lc));
					}
				} else if (Date.class.isAssignableFrom(type)) {
					// Date parameter type.
					Object o = pts[i].getValueWithNoDefaults(hash);
					Date d = null;
					String ds = o == null ? null : o.toString().trim();
					if (ds != null && ds.length() > 0)
						d = ReportTemplateHelper.parseDate(ds, type.getName(), lc);
					if (d != null)
						this.displayValues.put(pts[i].getName(), WTStandardDateFormat.format(d, lc));
				}
		}

		if (this.params != null) {
			// Runs after the enumerated-type entries are filled and receives the same map, so it
			// can add to or replace them.
			ReportParameterDisplayProcessor prp = this.getDisplayProcessor(def);
			if (prp != null)
				prp.buildDisplayValues(def, pts, this.params, lc, this.displayValues);
		}
	}

	/**
	 * Issue SAX events for the parameter data.
	 * 
	 * @param dh
	 *            SAX DocumentHandler object
	 */
	@Override
	public void produceEvents(org.xml.sax.DocumentHandler dh) throws SAXException {
		if (this.params == null)
			return;
		for (Enumeration e = this.params.keys(); e.hasMoreElements();) {
			String pt = (String) e.nextElement();
			Object o = this.params.get(pt);
			String dp = this.displayValues.get(pt);
			// Without a display value the raw value's text is shown. Commas then gain a following
			// space, e.g. "A,B" becomes "A, B".
			if (dp == null)
				dp = o.toString();
			if (dp instanceof String)
				dp = dp.replace(",", ", ");
			AttributeListImpl als = new AttributeListImpl();
			als.addAttribute(PARAMETER_ID, CDATA, pt);
			als.addAttribute(DISPLAY_NAME, CDATA, dp);
			dh.startElement(ACTUAL_PARAMETER, als);
			// The element content is always the raw value text; only the displayName attribute
			// carries the friendly form.
			this.generateStringEvent(dh, o.toString());
			dh.endElement(ACTUAL_PARAMETER);
		}
	}

	/**
	 * Get the "base URI" for this XML source.
	 * 
	 * @return null
	 */
	@Override
	public String getBaseURI() {
		return null;
	}

	/*
	 * Generate a series of SAX events representing the specified string.
	 */
	private void generateStringEvent(DocumentHandler dh, String s) throws SAXException {
		if (s != null)
			dh.characters(s.toCharArray(), 0, s.length());
	}

	/*
	 * Get the text display value associated with a BE parameter type or object
	 * identifier.
	 */
	private static String getDisplay(String type, String idval, Locale lc) {
		String display = idval;
		EnumeratedType eo = null;
		try {
			eo = EnumeratedTypeUtil.toEnumeratedType(type, idval);
		} catch (WTInvalidParameterException ep) {
		}
		if (eo == null) {
			// See if this is a multi-selection.
			String[] options = idval.split(",");
			if (options.length > 1) {
				StringBuilder sb = new StringBuilder();
				int i = 0;
				for (;;) {
					sb.append(getDisplay(type, options[i].trim(), lc));
					if (++i == options.length)
						break;
					sb.append(",");
				}
				display = sb.toString();
			}
		} else
			display = eo.getDisplay(lc);
		return display;
	}

	/*
	 * Get the "display processor" to be used for building user-friendly display
	 * values for the parameters.
	 */
	private ReportParameterDisplayProcessor getDisplayProcessor(ReportMetadata def) {
		String[] psels = def.getParameterDisplayProcessorSelectors();
		int npsels = psels == null ? 0 : psels.length;
		// "default" is always tried last, so a processor is looked up even when the metadata lists
		// no selectors. The first selector that yields a service wins.
		String[] sels = new String[npsels + 1];
		if (npsels > 0)
			System.arraycopy(psels, 0, sels, 0, npsels);
		sels[npsels] = "default"; // In case the others fail!
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("getDisplayProcessor(): selectors=" + Arrays.toString(sels));
		ReportParameterDisplayProcessor prp = null;
		for (int i = 0; i < sels.length; i++) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("getDisplayProcessor(): selector=" + sels[i]);
			// The application context throws when no processor is registered for the selector.
			try {
				prp = (ReportParameterDisplayProcessor) DefaultServices.getService(def, ReportParameterDisplayProcessor.class, sels[i]);
			} catch (wt.services.applicationcontext.ServiceNotFoundException e) {
				prp = null;
			}
			if (prp != null)
				break;
		}
		if (LOGGER.isInfoEnabled())
			LOGGER.info("getDisplayProcessor(): processorType=" + (prp == null ? "null" : prp.getClass().getName()));
		return prp;
	}
}
