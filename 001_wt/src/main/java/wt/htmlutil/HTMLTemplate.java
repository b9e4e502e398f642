package wt.htmlutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * An HTML template, named relative to the code base (see TemplateName). The template file is
 * the name followed by the locale and ".html"; for the preferred languages given, the first
 * that has a file is taken, else the file without locale. Templates are written in UTF-8.
 * <p>
 * A template holds script blocks {@code <SCRIPT LANGUAGE=template> <!-- method name=value ...
 * --> </SCRIPT>}: processing copies the text and, for each block, calls the method of the given
 * processor that takes the parameters (Properties), the locale and the output stream.
 */
public class HTMLTemplate {

	public static final String DEFAULT_ENCODING = "UTF-8";

	private final String templateName;
	private InputStream input;
	private Locale locale;

	/**
	 * Case-insensitive, and '.' spans lines; the lazy group ends each block at its first closing
	 * script tag.
	 */
	private static final Pattern SCRIPT = Pattern.compile("(?is)<script\\s+language\\s*=\\s*\"?template\"?\\s*>(.*?)</script>");
	/**
	 * A parameter is written name=value or name="value"; a value containing spaces needs the
	 * quotes.
	 */
	private static final Pattern PARAMETER = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|(\\S+))");

	public HTMLTemplate(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateName() {
		return templateName;
	}

	/** The locale of the template file opened by init, or null (the default file, or not yet opened). */
	public Locale getLocale() {
		return locale;
	}

	/** Opens the template file for the locale (else the default one). */
	public void init(Locale locale) throws WTException {
		Vector languageTags = new Vector();
		if (locale != null) {
			// For example, Locale.GERMANY gives "de-DE", which the other init reads back as de_DE.
			languageTags.addElement(locale.toLanguageTag());
		}
		init(languageTags);
	}

	/**
	 * Opens the template file for the first of the language tags (as in an Accept-Language
	 * header) that has one.
	 */
	public void init(Vector languageTags) throws WTException {
		try {
			File codebase = new File(WTProperties.getLocalProperties().getProperty("wt.codebase.location", "."));
			File file = null;
			if (languageTags != null) {
				for (Object tag : languageTags) {
					Locale candidate = Locale.forLanguageTag(tag.toString());
					// For "de-DE" this tries name_de_DE.html, then name_de.html. locale keeps the
					// full de_DE even when only the language file matched.
					File f = new File(codebase, templateName + "_" + candidate.toString() + ".html");
					if (!f.isFile() && candidate.getCountry().length() > 0) {
						f = new File(codebase, templateName + "_" + candidate.getLanguage() + ".html");
					}
					if (f.isFile()) {
						file = f;
						locale = candidate;
						break;
					}
				}
			}
			// When no tag has a file, the file without a locale is opened and locale keeps its
			// earlier value.
			if (file == null) {
				file = new File(codebase, templateName + ".html");
			}
			// FileNotFoundException is an IOException, so a missing default file ends in the
			// WTException below.
			input = new FileInputStream(file);
		} catch (IOException e) {
			throw new WTException(e, "HTML template " + templateName + " cannot be opened");
		}
	}

	/**
	 * Writes the template to the stream, running its script blocks on the processor.
	 */
	public void process(OutputStream out, Object processor) throws WTException {
		try {
			write(out, processor);
		} catch (IOException e) {
			throw new WTException(e, "Template " + templateName + " cannot be written");
		}
	}

	private void write(OutputStream out, Object processor) throws WTException, IOException {
		if (input == null) {
			// Not opened yet, so the file without a locale is used.
			init((Vector) null);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The whole file is read before decoding, so a multi-byte character is never split across
		// buffers. Because the stream is read to its end, a second run finds nothing to read.
		for (int n; (n = input.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		String text = bytes.toString(getEncoding());
		// A template file without a locale takes the context's locale for its scripts.
		Locale scriptLocale = (locale != null) ? locale : WTContext.getContext().getLocale();
		Matcher m = SCRIPT.matcher(text);
		int last = 0;
		while (m.find()) {
			out.write(text.substring(last, m.start()).getBytes(getEncoding()));
			// For example, "<!-- showTable rows="5" title=x -->" calls showTable with rows=5 and
			// title=x.
			runScript(m.group(1).replace("<!--", "").replace("-->", "").trim(), processor, scriptLocale, out);
			last = m.end();
		}
		out.write(text.substring(last).getBytes(getEncoding()));
		out.flush();
	}

	private void runScript(String script, Object processor, Locale scriptLocale, OutputStream out) throws WTException {
		// An empty block writes nothing.
		if (script.length() == 0) {
			return;
		}
		String[] parts = script.split("\\s+", 2);
		Properties parameters = new Properties();
		if (parts.length > 1) {
			Matcher p = PARAMETER.matcher(parts[1]);
			while (p.find()) {
				parameters.setProperty(p.group(1), p.group(2) != null ? p.group(2) : p.group(3));
			}
		}
		try {
			// The method must be public and take exactly (Properties, Locale, OutputStream); its
			// return value is ignored.
			Method method = processor.getClass().getMethod(parts[0], Properties.class, Locale.class, OutputStream.class);
			method.invoke(processor, parameters, scriptLocale, out);
		} catch (InvocationTargetException e) {
			// The processor's own exception is unwrapped, so it is the one reported rather than
			// the reflection wrapper.
			throw new WTException(e.getTargetException(), "Template " + templateName + ": script " + parts[0] + " failed");
		} catch (Exception e) {
			throw new WTException(e, "Template " + templateName + ": script " + parts[0] + " cannot be run");
		}
	}

	public String getEncoding() {
		return DEFAULT_ENCODING;
	}

	public void closeInput() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// the stream is dropped either way
			}
			// Cleared, so the next process call opens the default file again.
			input = null;
		}
	}
}
