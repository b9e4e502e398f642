package wt.taglib.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

import wt.htmlutil.HtmlUtil;
import wt.httpgw.HTTPServer;
import wt.httpgw.URLFactory;
import wt.jmx.core.MBeanUtilities;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTProperties;

public class PluginTagGenerator {
    private static final String PROP_KEY = "wt.taglib.util.plugin";
    private static final String CLIENT_MOD_KEY = "clientmod";
    private static final String CLIENT_MODS_KEY = "clientmods";
    private static final String CLIENT_MOD_DEF_KEY = "clientmoddef";
    private static final String PARAM_KEY = "param.";
    private static final String ATTR_KEY = "attr.";
    private static final String OVERRIDE_KEY = "override.";
    private static WTProperties wtproperties = null;
    private static File webappDir = null;
    private static Properties defaultProperties = null;
    private static boolean VERBOSE = false;
    private static boolean staticDataInited = false;
    private static AtomicLong pluginTagsGenerated = new AtomicLong();

    private Properties reg_attributes;
    private Properties reg_parameters;
    private Properties ov_attributes;
    private Properties ov_parameters;

    private String myUserAgent;

    private static final String CLIENT_CHECKER_JAR = "wtClientChecker.jar";
    private static final String SIGNED_CLIENT_CHECKER_JAR = "wtClientChecker-signed.jar";

    /**
     * Loads the site defaults once. Every "wt.taglib.util.plugin.<rest>" property except
     * ".verbose" becomes default "<rest>". The method returns early without marking init done if
     * local properties are unavailable, so a later call tries again.
     */
    private static synchronized void initStaticData() throws IOException {
	if (staticDataInited)
	    return;

	if (wtproperties == null) {
	    wtproperties = WTProperties.getLocalProperties();
	    if (wtproperties == null)
		return;

	    VERBOSE = wtproperties.getProperty(PROP_KEY + ".verbose",
		    false);
	}

	if (webappDir == null) {
	    webappDir = new File(wtproperties.getProperty("wt.codebase.location"));
	}

	if (defaultProperties == null) {
	    Enumeration e = wtproperties.propertyNames();
	    // defaultProperties is created only when at least one property name exists. If there are
	    // none it stays null, and init is retried on the next call.
	    if (e.hasMoreElements()) {
		defaultProperties = new Properties();
	    }
	    while (e.hasMoreElements()) {
		String key = (String)e.nextElement();
		if (key.equals(PROP_KEY + ".verbose"))
		    continue;
		if (key.startsWith(PROP_KEY + '.')) {
		    defaultProperties.setProperty(key.substring(PROP_KEY.length() + 1),
			    wtproperties.getProperty(key));
		}
	    }
	}

	// The method is marked done only when all three pieces are present.
	staticDataInited = wtproperties != null &&
			    webappDir != null &&
			    defaultProperties != null;
    }

    public PluginTagGenerator(String userAgent) throws IOException {
	super();
	initStaticData();
	reg_attributes = new Properties();
        reg_parameters = new Properties();
	ov_attributes = new Properties();
	ov_parameters = new Properties();
	setProperties(defaultProperties, userAgent);
	myUserAgent = userAgent;
    }

    public PluginTagGenerator() throws IOException {
	this(null);
    }

    public static String createPluginTag(Properties properties, Locale l, String userAgent) throws WTException {
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	createPluginTag(pw, properties, l, userAgent);
	return sw.toString();
    }

    public static String createPluginTag(Properties properties, Locale l) throws WTException {
	return createPluginTag(properties, l, (String)null);
    }

    public static void createPluginTag(Properties properties, Locale l, OutputStream os) throws WTException {
	createPluginTag(properties, l, os, null);
    }

    /**
     * Create a tag for the specified os.
     *
     * @param  the properties describing the applet
     * @param  the locale
     * @param  the output stream
     * @param  the user_agent of the machine owning the plugin
     */
    public static void createPluginTag(Properties properties, Locale l,
                                       OutputStream os, String userAgent) throws WTException {
        PrintWriter pw;
        try {
            pw = new PrintWriter(new OutputStreamWriter(os,
               getHtmlTemplateProcessorOutputEncoding(l)));
        }
        catch (IOException ioe) {
            throw new WTException(ioe);
        }
        createPluginTag(pw, properties, l, userAgent);
    }

    /**
     * Create a tag for the specified PrintWriter.
     *
     * @param  the properties describing the applet
     * @param  the output writer
     */
    public static void createPluginTag(PrintWriter pw,
                                       Properties properties,
                                       Locale l,
                                       String userAgent) throws WTException {
	// Treat keys without a param/attr prefix as attributes
	try {
	    // stringPropertyNames returns a snapshot of the keys, so the loop can put and remove
	    // entries in the caller's Properties without breaking iteration. As a result the caller's
	    // object is rewritten: a bare "width" key becomes "attr.width".
	    for (Iterator iter = properties.stringPropertyNames().iterator();
		iter.hasNext();)  {
		String key = (String)iter.next();
		if ((!key.startsWith(PARAM_KEY)) && (!key.startsWith(ATTR_KEY))) {
		    properties.put(ATTR_KEY + key, properties.getProperty(key));
		    properties.remove(key);
		}
	    }

	    if (userAgent == null) {
		// Determine the user agent
		userAgent = HTTPServer.getHTTPRequest().getProperty("cgi.http_user_agent");
	    }

	    // Create the tag
	    PluginTagGenerator gen = new PluginTagGenerator(userAgent);
	    // Caller properties are applied after the constructor has applied the site defaults, so
	    // caller values replace defaults that use the same key.
	    gen.setProperties(properties);
	    gen.printTag(pw);

	}
	catch (IOException ioe) {
	    throw new WTException(ioe);
	}
	finally {
	    // The writer is flushed even if generation fails, so output already written still reaches
	    // the stream.
	    pw.flush();
	}
    }

    private static String getHtmlTemplateProcessorOutputEncoding(Locale l) {
        return HtmlUtil.getEncoding(l);
    }

    /**
     * Set the given applets parameter to the specified value.
     * Corresponds to <PARAM NAME=key VALUE=value>.
     *
     * @param key the name of the key
     * @param value the value of the parameter
     */
    public void setParameter(String key, String value) {
	reg_parameters.put(key, value);
    }

    /**
     * Returns the value of the named parameter, or defaultValue if not specified.
     *
     * @param key the keyword whose value is being requested
     * @param defaultValue the value to return if the key is not found
     */
    public String getParameter(String key, String defaultValue) {
	// An override value takes precedence over the regular value. defaultValue is used only when
	// neither table has the key.
	String ret = ov_parameters.getProperty(key, null);

	if (ret == null)
	    ret = reg_parameters.getProperty(key, defaultValue);
	return ret;
    }

    /**
     * Set an override for the given applets parameter to the specified value.
     * Corresponds to <PARAM NAME=key VALUE=value>.
     *
     * @param key the name of the key
     * @param value the value of the parameter
     */
    public void setOverrideParameter(String key, String value) {
	ov_parameters.put(key, value);
    }

    /**
     * Set the given properties, using them to override any currently set values.
     */
    public void setParameters(Properties properties) {
	if (properties == null) return;

	for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
	    String key = (String)e.nextElement();
	    setParameter(key, properties.getProperty(key));
	}
    }

    /**
     * Removes the value from the set of parameters
     *
     * @param key the name of the parameter to remove
     */
    private void removeParameter(String key) {
	// Removes the key from both the override and regular tables, so getParameter falls back to the
	// default afterwards.
	ov_parameters.remove(key);
	reg_parameters.remove(key);
    }

    /**
     * Return a Set of spplied parameter keys.
     */
    public Set<String> parameterNameSet() {
	// Each name appears once even when it is set in both tables.
	Set<String> ret = MBeanUtilities.newHashSet(reg_parameters.size() +
						    ov_parameters.size(), .75f);

	for (Enumeration e = reg_parameters.propertyNames(); e.hasMoreElements();)
	    ret.add((String)e.nextElement());
	for (Enumeration e = ov_parameters.propertyNames(); e.hasMoreElements();)
	    ret.add((String)e.nextElement());
	return ret;
    }

    /**
     * Return an enumeration of the applied parameter names
     */
    public Enumeration parameterNames() {
	return Collections.enumeration(parameterNameSet());
    }

    /**
     * Return a set of the requested applet tags
     */
    public Set<String> attributeNameSet() {
	Set<String> ret = MBeanUtilities.newHashSet(reg_attributes.size() +
						    ov_attributes.size(), .75f);

	for (Enumeration e = reg_attributes.propertyNames(); e.hasMoreElements();)
	    ret.add((String)e.nextElement());
	for (Enumeration e = ov_attributes.propertyNames(); e.hasMoreElements();)
	    ret.add((String)e.nextElement());
	return ret;
    }

    /**
     * Return an enumeration of the requested applet tags
     */
    public Enumeration attributeNames() {
	return Collections.enumeration(attributeNameSet());
    }

    /**
     * Set an override for the given applets attribute to the specified value.
     * Corresponds to similarly named attributes within the applet tag.
     *
     * @param key the attributes key
     * @param value the attributes value
     */
    public void setOverrideAttribute(String key, String value) {
	ov_attributes.put(key, value);
    }

    /**
     * Set the given applets attribute to the specified value.
     * Corresponds to similarly named attributes within the applet tag.
     *
     * @param key the attributes key
     * @param value the attributes value
     */
    public void setAttribute(String key, String value) {
	reg_attributes.put(key, value);
    }

    /**
     * Returns the value of the applet attribute, or defaultValue if not specified.
     *
     * @param key the attribute whose value is being requested
     * @param defaultValue the value to return if the key is not found
     */
    public String getAttribute(String key, String defaultValue) {
	String ret = ov_attributes.getProperty(key, null);

	if (ret == null)
	    ret = reg_attributes.getProperty(key, defaultValue);
	return ret;
    }

    /**
     * Using the given properties, extract and set the applets attributes.
     * Corresponds to the defined applet attributes attached to the applet tag.
     */
    public void setAttributes(Properties attributes) {
        for (Enumeration e = attributes.propertyNames(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            setAttribute(key, attributes.getProperty(key));
        }
    }

    /**
     * Set the given property to the specified value.
     * Decide how to process it based on key naming convention.
     *
     * @param key the override key
     * @param value the overrides value
     */
    public void setOverride(String key, String value) {
	// Keys without a "param." or "attr." prefix are silently dropped here.
	if (key.startsWith(PARAM_KEY))
	    setOverrideParameter(key.substring(PARAM_KEY.length()), value);
	else if (key.startsWith(ATTR_KEY))
	    setOverrideAttribute(key.substring(ATTR_KEY.length()), value);
    }

    /**
     * Set the given property to the specified value.
     * Decide how to process it based on key naming convention.
     *
     * @param key the property key
     * @param value the property value
     */
    public void setProperty(String key, String value) {
	if (key.startsWith(PARAM_KEY))
	    setParameter(key.substring(PARAM_KEY.length()), value);
	else if (key.startsWith(ATTR_KEY))
	    setAttribute(key.substring(ATTR_KEY.length()), value);
	else if (key.startsWith(OVERRIDE_KEY))
	    setOverride(key.substring(OVERRIDE_KEY.length()), value);
    }

    /**
     * Process the properties to set this tag generator's properties
     * and conditionally process client modifiers.
     */
    public void setProperties(Properties properties) {
	setProperties(properties, null);
    }

    /**
     * Keys are split by prefix: "param." sets a parameter, "attr." an attribute, and "override."
     * an override-level value. Other keys, such as "clientmods", are ignored by setProperty.
     */
    public void setProperties(Properties properties, String userAgent) {
	ArrayList<String> clientMods = null;
	Properties agentMods = null;

	// See if we need to process any client modifiers
	String clientModsList = properties.getProperty(CLIENT_MODS_KEY);
	if ((clientModsList != null) && (clientModsList.length() > 0)) {
	    StringTokenizer t = new StringTokenizer(clientModsList);
	    int numMods = t.countTokens();
	    if (numMods > 0) {
		clientMods = new ArrayList<String>(numMods);
		while (t.hasMoreTokens()) {
		    String clientMod = t.nextToken();

		    // Check to see if this client modifier is used for this agent
		    boolean useClientMod = true;
		    String agentContains = null;
		    // Conditions for a modifier are read as clientmoddef.<mod>.agentContains.1, .2, and so
		    // on, stopping at the first missing index. All of them must match, so a modifier with
		    // no conditions applies to every agent. An empty condition string counts as a match.
		    for (int i = 1; useClientMod; i++) {
			// Check if the current user agent contains this string
			agentContains = properties.getProperty(CLIENT_MOD_DEF_KEY + '.' +
								clientMod +
								".agentContains." + i);
			if (agentContains == null)
			    break;

			if ((agentContains.length() > 0) &&
			    ((userAgent == null) || (userAgent.indexOf(agentContains) == -1)))
			    useClientMod = false;
		    }
		    if (useClientMod) {
			// The stored prefix ends in a dot so that it can be joined straight onto a property
			// key. For example, modifier "ie" and key "attr.width" look up
			// "clientmod.ie.attr.width".
			clientMods.add(CLIENT_MOD_KEY + '.' + clientMod + '.');
			if (agentMods == null)
			    agentMods = new Properties();
		    }
		}
	    }
	}

	if (VERBOSE) {
	    System.out.println("==============================================");
	    System.out.println("USER_AGENT: " + userAgent);
	    if (clientMods != null) {
		System.out.println("  Applying " + clientMods.size() + " modifications:");
		for (ListIterator<String> iter = clientMods.listIterator(); iter.hasNext();) {
		   System.out.println("  : " + iter.next());
		}
	    }
	}

	// Now process the properties
	Enumeration e = properties.keys();
	while (e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    setProperty(key, properties.getProperty(key));

	    // Get any agent dependent properites
	    if (clientMods != null) {
		// Modifiers are checked in the order listed in "clientmods". A later modifier that defines
		// the same key replaces the earlier value, so the last one listed wins.
		for (ListIterator<String> iter = clientMods.listIterator(); iter.hasNext();) {
		    String clientMod = iter.next();
		    String agentMod = properties.getProperty(clientMod + key,
							     null);
		    if (agentMod != null) {
			// Remember the last matching mod
			agentMods.put(key, agentMod);
		    }
		}
	    }
	}
	// Override standard properties with these
	if (agentMods != null) {
	    if (VERBOSE) {
		System.out.println("Agent properties:");
		agentMods.list(System.out);
	    }
	    // This runs as a second pass after all base keys are set, so agent-specific values replace
	    // the base ones whatever order the keys were enumerated in. The call passes no user agent,
	    // so this pass never applies modifiers again.
	    setProperties(agentMods);
	}
    }


    /**
     * Return the type of applet: (applet, bean)
     */
    public String getType() {
	String base = "application/x-java-applet";

	// Anything other than "bean" (case-insensitive) gives the applet MIME type. jpiversion takes
	// precedence over jreversion. For example, jreversion "1.6" gives
	// "application/x-java-applet;version=1.6", and no version gives the bare type.
	if (getAttribute("type", "applet").toLowerCase().equals("bean")) {
	    base = "application/x-java-bean";
	}
	String ver = getAttribute("jpiversion", null);
	String ext = ";jpi-version=";
	if ((ver == null) || (ver.trim().length() == 0)) {
	    ver = getAttribute("jreversion", null);
	    ext = ";version=";
	    if ((ver == null) || (ver.trim().length() == 0)) {
		ext = ver = "";
	    }
	}
	return (base + ext + ver);
    }

    /**
     * In bootstrap mode, the real class is handed to the checker applet as boot_class, minus
     * ".class". For example, "a/B.class" becomes "a/B". Otherwise the archive attribute is merged
     * into cache_archive and then cleared.
     */
    private void fixCacheOption() {
	String cache_option = getParameter("cache_option", null);
	String code = getAttribute("code", "");

	// Check for a bootstrap cache option
	if ((cache_option != null) &&
	    (cache_option.toLowerCase().equals("bootstrap"))) {
	    if (code.endsWith(".class")) {
		// 6 is the length of ".class".
		code = code.substring(0, code.length() - 6);
	    }
	    setParameter("boot_class", code);
	    if (getParameter("cache_archive", null) != null)
		setParameter("boot_jar", getParameter("cache_archive", null));

	    // Force the code to be the checker client
	    setAttribute("code", "wt/clients/checker/CheckerApplet.class");

	    // Get rid of the the cache option
	    removeParameter("cache_option");
	    removeParameter("cache_archive");
	    removeParameter("cache_version");
	}
	else {
	    // Add any applet archive to the cache_option
	    String cache_archive = getParameter("cache_archive", null);
	    String archive = getAttribute("archive", null);

	    if (archive != null) {
		String[] parts = archive.split(",\\s*");
		// The parts are walked from last to first, so each one is prepended in turn and the
		// archive keeps its original order at the front. For example, archive "a.jar, b.jar" with
		// cache_archive "c.jar" gives "a.jar, b.jar, c.jar".
		for (int i = parts.length - 1; i >= 0; --i) {
		    if (parts[i].trim().length() > 0)
			cache_archive = prependIfNotPresent(cache_archive, parts[i]);
		}
	    }

	    if (cache_archive != null)
		setParameter("cache_archive", cache_archive);
	    // The archive is set to empty rather than removed, so that it overrides any default.
	    // printTag treats "" as absent.
	    setAttribute("archive", "");
	}
    }

    private static String prependIfNotPresent(String list, String toPrepend) {
	if (list == null || list.trim().length() == 0) {
	    return (toPrepend);
	}

	// This is a substring test, so a name that appears inside another entry counts as present.
	if (list.contains(toPrepend)) {
	    return (list);
	}

	return (toPrepend + ", " + list);
    }

    private void expandJarChain(boolean addCheckerJar) {
	String cache_option = getParameter("cache_option", null);

	// Don't try to expand bootstrap classes
	if ((cache_option != null) &&
	    (cache_option.toLowerCase().equals("bootstrap"))) {
	    return;
	}

	String cache_archive = getParameter("cache_archive", null);

	// Prepend the Checker jar if this was requested
	if (addCheckerJar) {
	    String checkerLib = SIGNED_CLIENT_CHECKER_JAR;
	    // The signed checker jar is used only when signedCheckerAppletJar is exactly "true".
	    if (!("true".equals(getParameter("signedCheckerAppletJar", null)))) {
		checkerLib = CLIENT_CHECKER_JAR;
	    }
	    cache_archive = prependIfNotPresent(cache_archive, checkerLib);

	    setParameter("cache_archive", cache_archive);
	}

	// If no_expand set the cache_archive param to the same as before...
	String no_expand = getParameter("cache_expand", null);
	// With cache_expand "false", cache_archive is left unexpanded, and the flag itself is removed
	// so it is not emitted as a parameter.
	if ((no_expand != null) && (no_expand.toLowerCase().equals("false"))) {
	    removeParameter("cache_expand");
	    return;
	}

	if ((cache_archive != null) && (cache_archive.length() > 0)) {
	    // Process the cache_archive
	    String expandedArchive = ClientJarManager.getExpandedCacheArchive(webappDir,
								cache_archive);
	    // If expansion returns null, the unexpanded list is kept.
	    if (expandedArchive != null)
		setParameter("cache_archive", expandedArchive);

	    // Process the cache_version param
	    if (wtproperties.getProperty(PROP_KEY + ".useCacheVersion",
		    "false").toLowerCase().equals("true")) {
		String cacheVersion = ClientJarManager.getCacheVersions(webappDir,
									cache_archive);
		if (cacheVersion != null)
		    setParameter("cache_version", cacheVersion);
	    }
	    else {
		removeParameter("cache_version");
	    }
	}
	else {
	    // Don't need any cache params!
	    removeParameter("cache_archive");
	    removeParameter("cache_option");
	    removeParameter("cache_version");
	}
    }

    /**
     * Look for the supplied attribute in the parameters and move
     * it to the attributes if found
     */
    private void fixSimpleAttribute(String key) {
	// An existing attribute takes precedence. Otherwise the value is taken from the parameter
	// <key>, then from java_<key>, and only the parameter that was used is removed.
	if (getAttribute(key, null) != null)
	    return;

	String val = getParameter(key, null);
	if (val != null) {
	    setAttribute(key, val);
	    removeParameter(key);
	    return;
	}

	String javaKey = "java_" + key;
	val = getParameter(javaKey, null);
	if (val != null) {
	    setAttribute(key, val);
	    removeParameter(javaKey);
	    return;
	}
    }

    /**
     * Return the number of plugin tags generated
     */
    public static long getPluginTagsGenerated() {
	return (pluginTagsGenerated.get());
    }

    /**
     * Print the tag to the specified PrintWriter.
     */
    public void printTag(PrintWriter out) {
	// See if we need to write out workaround logic
	if ("true".equals(getAttribute("useMicrosoftEolasWorkaround", "false"))) {
	    if (printEolasWorkaround(out))
		return;
	}

	// Increment the number of plugin tags printed
	pluginTagsGenerated.incrementAndGet();

	// These run before the cache handling, because fixCacheOption reads the code and archive
	// attributes.
	fixSimpleAttribute("code");
	fixSimpleAttribute("archive");

	// Process the cache options
	fixCacheOption();
	boolean expandJars = true;
	String useCheckerApplet = getAttribute("checkerApplet",null);
	if (useCheckerApplet != null) {
	    // The checker applet is used unless the checkerApplet attribute is set to something other
	    // than "true".
	    expandJars = useCheckerApplet.equalsIgnoreCase("true");
	}
	expandJarChain(expandJars);

	out.println();
	if (expandJars &&
	    !"wt/clients/checker/CheckerApplet.class".equals(getAttribute("code", null))) {
	    // This must come after fixCacheOption and expandJarChain, so the checker replaces the code
	    // only after the real class has been captured as boot_class.
	    String realCode = getAttribute("code", null);
	    if (realCode != null)
		setParameter("boot_class", realCode);
	    setAttribute("code", "wt/clients/checker/CheckerApplet.class");
	}
	    
	// See if a LookAndFeel is specified and set it as a parameter
	if (getParameter("swingLookAndFeel", null) == null) {
	    String lookAndFeel = getSwingLookAndFeel();
	    if (lookAndFeel != null) {
		lookAndFeel = lookAndFeel.trim();
		if (lookAndFeel.length() > 0) {
		    setParameter("swingLookAndFeel", lookAndFeel);
		}
	    }
	}

	// Extract all the main attribute values
	String type       = getAttribute("type", "applet");
	String code       = getAttribute("code", null);
	String codebase   = getAttribute("codebase", null);
	String applet_name= getAttribute("name", null);
	String applet_id  = getAttribute("id", null);
	String archive    = getAttribute("archive", null);
	if ("".equals(archive))
	    archive = null;
	String align      = getAttribute("align", null);
	String height     = getAttribute("height", null);
	String width      = getAttribute("width", null);
	String hspace     = getAttribute("hspace", null);
	String vspace     = getAttribute("vspace", null);
	String fallback   = getAttribute("fallback", null);
	String nspluginurl= getAttribute("nspluginurl", null);
	String iepluginurl= getAttribute("iepluginurl", null);
	String classid    = getAttribute("classid", null);

	// See if we should override the java version
	String javaVersion = MBeanUtilities.cleanupString(getAttribute("java_version",
						null), null);
	// An attribute value goes in as an override, so it beats any java_version parameter.
	if (javaVersion != null)
	    setOverrideParameter("java_version", javaVersion);

	// Append any specific JVM startup arguments
	String javaArguments = getJavaArguments();
	if (javaArguments != null)
	    setOverrideParameter("java_arguments", javaArguments);

	// See if we should display the progress bar
	boolean progressBar = true;
	// Percentage or missing sizes keep the progress bar. A numeric size below 32 high or 96 wide
	// turns it off. A size that is not a number also keeps it.
	if (height == null || width == null
            || height.indexOf('%') >= 0 || width.indexOf('%') >= 0)
	    progressBar = true;
	else {
	    try {
	       if (Integer.parseInt(height) < 32 || Integer.parseInt(width) < 96)
		    progressBar = false;
	    } catch (NumberFormatException e) {}
	}
	if (progressBar)
	    setOverrideParameter("progressbar", "true");

	// Add attributes
	if (type.toLowerCase().equals("browserapplet")) {
	    // Print the APPLET tag
	    out.print("<applet");
	    if (applet_name != null)
		out.print(" name=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(applet_name) + '"');
	    if (applet_id != null)
		out.print(" id=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(applet_id) + '"');
	    if (code != null)
		out.print(" code=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(code) + '"');
	    if (codebase != null)
		out.print(" codebase=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(codebase) + '"');
	    if (width != null)
		out.print(" width=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(width) + '"');
	    if (height != null)
		out.print(" height=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(height) + '"');
	    if (archive != null)
		out.print(" archive=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(archive) + '"');

	    // Process MAYSCRIPT attribute
	    String mayscript = getParameter("MAYSCRIPT", null);
	    if (mayscript != null) {
		out.print(" MAYSCRIPT");
		// MAYSCRIPT is written as a bare attribute and removed, so it is not listed again among
		// the params.
		removeParameter("MAYSCRIPT");
	    }

	    out.println('>');

	    // Write out the parameters
	    for (Enumeration paramNames = parameterNames();
		        paramNames.hasMoreElements();) {
		String key = (String)paramNames.nextElement();
		// Parameter names are written without encoding. Only the values pass through the HTML
		// encoder.
		out.println("<param name=\"" + key + "\" value=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(
                    getParameter(key, "")) + "\">");
	    }

	    if (fallback != null)
		out.println(HTMLEncoder.encodeForHTMLContent(fallback));

	    // Closing Applet tag
	    out.println("</applet>");
	}
	else {
	    // Write out the OBJECT tag
	    out.print("<OBJECT");
	    if (classid != null)
		out.print(" classid=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(classid)+ '"');
	    if (applet_name != null)
		out.print(" name=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(applet_name) + '"');
	    if (applet_id != null)
		out.print(" id=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(applet_id) + '"');

	    if (width != null)
		out.print(" width=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(width) + '"');

	    if (height != null)
		out.print(" height=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(height) + '"');
	    if (hspace != null)
		out.print(" hspace=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(hspace) + '"');
	    if (vspace != null)
		out.print(" vspace=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(vspace) + '"');
	    if (align != null)
		out.print(" align=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(align) + '"');
	    if (iepluginurl != null)
		out.print(" codebase=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(iepluginurl) + '"');
	    out.println('>');
	    // Output other APPLET parameters
	    if (code != null)
		out.println("<param name=\"java_code\" value=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(code) + "\">");
	    if (codebase != null)
		out.println("<param name=\"java_codebase\" value=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(codebase) + "\">");
	    if (archive != null)
		out.println("<param name=\"java_archive\" value=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(archive) + "\">");
	    // The same parameter set is emitted both as OBJECT params and as EMBED attributes, so the
	    // two blocks describe one applet.
	    out.println("<param name=\"type\" value=\"" + getType() + "\">");

	    // Set up any other parameters/attributes
	    for (Enumeration paramNames = parameterNames();
			paramNames.hasMoreElements();) {
		String key = (String)paramNames.nextElement();
		out.println("<param name=\"" + key + "\" value=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(
                    getParameter(key, "")) + "\">");
	    }

	    out.println("<COMMENT>");
	    // Now write the EMBED tag
	    out.print("<EMBED type=\"" + getType() + '"');
	    if (applet_name != null)
		out.print(" name=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(applet_name) + '"');
	    if (applet_id != null)
		out.print(" id=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(applet_id) + '"');
	    if (width != null)
		out.print(" width=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(width) + '"');
	    if (height != null)
		out.print(" height=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(height) + '"');
	    if (hspace != null)
		out.print(" hspace=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(hspace) + '"');
	    if (vspace != null)
		out.print(" vspace=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(vspace) + '"');
	    if (align != null)
		out.print(" align=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(align) + '"');

	    // Process MAYSCRIPT attribute
	    String mayscript = getParameter("MAYSCRIPT", null);
	    if (mayscript != null) {
		// Removing MAYSCRIPT here must happen before the parameter loop below, or it would be
		// emitted twice.
		out.print(" MAYSCRIPT=true");
		removeParameter("MAYSCRIPT");
	    }

	    if (nspluginurl != null)
		out.print(" pluginspage=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(nspluginurl) + '"');

	    if (code != null)
		out.print(" java_code=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(code) + '"');
	    if (codebase != null)
		out.print(" java_codebase=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(codebase) + '"');
	    if (archive != null)
		out.print(" java_archive=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(archive) + '"');

	    // Set up any other parameters/attributes
	    out.println();
	    for (Enumeration paramNames = parameterNames();
			paramNames.hasMoreElements();) {
		String key = (String)paramNames.nextElement();
		out.println(key + "=\"" +
                    HTMLEncoder.encodeForHTMLAttribute(
                    getParameter(key, "")) + '"');
	    }

	    out.println("><NOEMBED>");
	    if (fallback != null)
		out.println(HTMLEncoder.encodeForHTMLContent(fallback));
	    out.println("</NOEMBED></EMBED>");

	    out.println("</COMMENT>");
	    // Now the end of the OBJECT tag
	    out.println("</OBJECT>");
	}

	out.println();
    }

    private String getJavaArguments() {
	    String val = getAttribute("java_arguments", "");
	    String val2 = getParameter("java_arguments", "");
	    // The attribute and parameter values are joined with a space. For example, "-Xmx512m" and
	    // "-Dx=1" give "-Xmx512m -Dx=1". null is returned when both are blank.
	    String combined = val + ' ' + val2;
	    combined = combined.trim();

	    return ((combined.length() > 0) ? combined : null);
    }

    private String getSwingLookAndFeel() {
	return getAttribute("swingLookAndFeel", null);

    }

    /**
     * Generate a tag which forces client code into JavaScript and back.
     */
    private boolean printEolasWorkaround(PrintWriter out) {
	// Try to determine the complete set of URL params
	Set pNames = parameterNameSet();
	Set aNames = attributeNameSet();
	HashMap pgenHash = MBeanUtilities.newHashMap(aNames.size() + pNames.size(), .75f);
	PluginTagGenerator pgen = null;

	// Try to determine what the "relative" attrs/params are...
	try {
	    // A fresh generator carries only the defaults for this agent. Values equal to those
	    // defaults are left out to keep the URL short.
	    pgen = new PluginTagGenerator(myUserAgent);
	}
	catch (IOException ioe) {
	    // Without defaults every attribute and parameter is sent
	}
	for (Iterator namesIt = aNames.iterator(); namesIt.hasNext();) {
	    String name = (String)namesIt.next();
	    String value = getAttribute(name, null);

	    // Don't send a param if the default tag would have it anyway
	    if ((pgen != null) &&
		 (value.equals(pgen.getAttribute(name, null))))
	       continue;

	    pgenHash.put(name, value);
	}
	for (Iterator namesIt = pNames.iterator(); namesIt.hasNext();) {
	   String name = (String)namesIt.next();
	   String value = getParameter(name, null);

	    // Don't send a param if the default tag would have it anyway
	    if ((pgen != null) &&
		 (value.equals(pgen.getParameter(name, null))))
	       continue;

	   // Parameters get a "p." prefix in the URL so they cannot collide with attribute names.
	   pgenHash.put("p." + name, value);
	}

	URLFactory uf = null;
	try {
	    uf = new URLFactory();
	}
	catch (WTException we) {
	    System.out.println("Got exception creating URLFactory! - " + we);
	    return false;
	}
	String scriptUrl = uf.getHREF("wtcore/genPlugInJs.jsp", pgenHash);

	// URLs longer than this risk truncation in a GET request. They are refused unless
	// longEolasWorkaroundUrlsOkay is "true".
	final int MAX_URL_LENGTH = 2047;
	int scriptUrlLength = scriptUrl.length();
	if (scriptUrlLength > MAX_URL_LENGTH) {
	    System.out.println("WARNING: PluginTagGenerator Microsoft Eolas workaround generated URL of length: " + scriptUrlLength);

	    if (!("true".equals(getAttribute("longEolasWorkaroundUrlsOkay", "false")))) {
		System.out.println("Not applying Microsoft Eolas workaround lest GET URL be truncated");
		return (false);
	    }
	}

	out.print("<script language='JavaScript' type='text/javascript' charset='UTF-8' src='");
	out.print(scriptUrl);
	out.println("'></script>");
	
	return (true);
    }

    /**
     * Prints a sample tag for an optional user agent given as the first argument.
     */
    public static void main(String[] args) throws Exception {
	// Test the PluginTagGenerator

	Properties props = new Properties();
	Locale l = Locale.getDefault();
	String userAgent = "Test Agent";
	if (args.length > 0)
	    userAgent = args[0];

	props.setProperty("param.cache_option", "Plugin");
	props.setProperty("param.cache_archive", "wt.jar");

	String ptag = createPluginTag(props, l, userAgent);
	System.out.println("generated tag:");
	System.out.println(ptag);
   }
}
