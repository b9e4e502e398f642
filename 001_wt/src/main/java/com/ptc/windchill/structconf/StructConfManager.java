package com.ptc.windchill.structconf;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ptc.windchill.structconf.xconf.DefaultXconfSAXHandler;
import com.ptc.windchill.structconf.xconf.Paths;

/**
 * The property configuration tool. Properties are declared in XML declaration files (xconf):
 * the site's own, site.xconf in the product root (see Paths), includes the others through
 * {@code <ConfigurationRef xlink:href="path"/>} (paths relative to the product root). A
 * declaration is one of {@code <Property name value [targetFile]/>},
 * {@code <AddToProperty name value [separator]/>}, {@code <RemoveFromProperty name value [separator]/>}
 * and {@code <UndefineProperty name/>}; it applies to its targetFile, a property file relative to
 * the product root (DEFAULT_TARGET_FILE when not given). The declarations of the included files
 * are the defaults, those of site.xconf the site's settings; Propagate writes the result into the
 * property files. Commands run in order through execute; site.xconf is saved after them when they
 * changed it.
 */
public class StructConfManager {

    /**
     * Used when a declaration has no targetFile. resolve(true) also always returns this file when
     * a property was reset.
     */
    public static final String DEFAULT_TARGET_FILE = "codebase/wt.properties";

    /**
     * The tag names of the declaration kinds; isDeclaration accepts exactly these four.
     */
    static final String PROPERTY = "Property";
    static final String ADD_TO_PROPERTY = "AddToProperty";
    static final String REMOVE_FROM_PROPERTY = "RemoveFromProperty";
    static final String UNDEFINE_PROPERTY = "UndefineProperty";
    static final String CONFIGURATION_REF = "ConfigurationRef";
    /**
     * href is looked up in this namespace, so the xlink prefix must be bound to it for
     * getAttributeNS to find the attribute.
     */
    private static final String XLINK = "http://www.w3.org/1999/xlink";

    /**
     * Per-run state, reset by execute: the site document (loaded at most once), whether it must be
     * saved, and the names reset during the run.
     */
    private Document site;
    private boolean siteChanged;
    private final Set<String> resetNames = new HashSet<String>();

    /**
     * Clears the state of any earlier run first, so one manager can run several times. When a
     * command throws, the later commands do not run and site.xconf is not written.
     */
    public void execute(StructConfManagerCommand[] commands) throws StructConfManagerException {
        site = null;
        siteChanged = false;
        resetNames.clear();
        for (StructConfManagerCommand command : commands)
            command.execute(this);
        // The site is saved once, after all the commands, however many of them changed it.
        if (siteChanged)
            saveSite();
    }

    /** The site's declarations (site.xconf), an empty configuration when the file is not there. */
    public Document getSiteDocument() throws StructConfManagerException {
        // Loaded on first use and kept until the next execute, so later commands see the edits of
        // earlier ones.
        if (site == null) {
            File file = Paths.resolve(Paths.SITE_XCONF);
            if (file.isFile()) {
                site = parse(file);
            }
            else {
                // The xlink namespace is declared on the new root so ConfigurationRef elements can
                // use the prefix once the file is saved.
                site = newBuilder().newDocument();
                Element root = site.createElement("Configuration");
                root.setAttribute("xmlns:xlink", XLINK);
                site.appendChild(root);
            }
        }
        return site;
    }

    /** Marks site.xconf as changed, to be saved after the commands. */
    public void siteChanged() {
        siteChanged = true;
    }

    /** Appends a declaration to the site's, preceded by the comment when not null. */
    Element addSiteDeclaration(String kind, String name, String value, String targetFile, String comment)
        throws StructConfManagerException {
        Document doc = getSiteDocument();
        Element root = doc.getDocumentElement();
        // A null value or targetFile matches any. An equal declaration is returned unchanged and
        // siteChanged is not called. With a comment, a new declaration is always appended, even
        // beside an equal one.
        for (Element declaration : childDeclarations(doc))
            if (kind.equals(declaration.getTagName()) && name.equals(declaration.getAttribute("name"))
                && (value == null || value.equals(declaration.getAttribute("value")))
                && (targetFile == null || targetFile.equals(getTargetFile(declaration))) && comment == null)
                return declaration; // declared so already
        // An XML comment may not contain "--": "a--b" becomes "a- -b" and "---" becomes "- - -".
        // The padding spaces keep a trailing '-' off the closing "-->".
        if (comment != null)
            root.appendChild(doc.createComment(" " + comment.replaceAll("-(?=-)", "- ") + " "));
        Element declaration = doc.createElement(kind);
        declaration.setAttribute("name", name);
        if (value != null)
            declaration.setAttribute("value", value);
        if (targetFile != null)
            declaration.setAttribute("targetFile", targetFile);
        root.appendChild(declaration);
        siteChanged();
        return declaration;
    }

    /** Removes the site's declarations of the property (of the target file, when not null). */
    void removeSiteDeclarations(String name, String targetFile) throws StructConfManagerException {
        // childDeclarations returns a separate list, so removing nodes does not disturb the loop.
        // Declarations of every kind with this name are removed.
        for (Element declaration : childDeclarations(getSiteDocument())) {
            if (name.equals(declaration.getAttribute("name"))
                && (targetFile == null || targetFile.equals(getTargetFile(declaration)))) {
                // Whitespace text is skipped to reach a comment directly before the declaration,
                // where addSiteDeclaration writes it. A comment with an element in between is
                // kept.
                Node previous = declaration.getPreviousSibling();
                while (previous != null && previous.getNodeType() == Node.TEXT_NODE && previous.getNodeValue().trim().isEmpty())
                    previous = previous.getPreviousSibling();
                if (previous != null && previous.getNodeType() == Node.COMMENT_NODE)
                    previous.getParentNode().removeChild(previous); // the declaration's comment
                declaration.getParentNode().removeChild(declaration);
                siteChanged();
            }
        }
    }

    /** Notes that the property was reset: without a declaration left, it is removed from its file. */
    void propertyReset(String name) {
        // Names are kept until the next execute. resolve(true) then gives them null in every
        // target file that leaves them undeclared.
        resetNames.add(name);
    }

    /**
     * The declaration files reached from site.xconf, the site's first, then the included ones in
     * the order they are included, each once, up to the depth of inclusion (1 is site.xconf alone;
     * 0 or less has no limit).
     */
    public List<File> getXconfFiles(int depth) throws StructConfManagerException {
        // The linked set keeps the order files are first reached and drops repeats, which also
        // ends include cycles.
        Set<File> files = new LinkedHashSet<File>();
        File siteFile = Paths.resolve(Paths.SITE_XCONF);
        // A site document created in memory during this run counts, even before it is saved.
        if (siteFile.isFile() || site != null) {
            files.add(siteFile);
            // Direct includes are level 2, so with depth 2 their own includes (level 3) are not
            // read.
            collectIncludes(getSiteDocument(), depth, 2, files);
        }
        return new ArrayList<File>(files);
    }

    private void collectIncludes(Document doc, int depth, int level, Set<File> files) throws StructConfManagerException {
        // A depth of 0 or less never stops the descent.
        if (depth > 0 && level > depth)
            return;
        for (Element ref : children(doc.getDocumentElement(), CONFIGURATION_REF)) {
            File included = Paths.resolve(href(ref));
            // Include files that do not exist are skipped without error. A file already listed is
            // not parsed again.
            if (included.isFile() && files.add(included))
                collectIncludes(parse(included), depth, level + 1, files);
        }
    }

    /**
     * The declarations in the order they apply: those of each included file at the place it is
     * included, then the site's own; without the site's when includeSite is false.
     */
    public List<Element> getDeclarations(boolean includeSite) throws StructConfManagerException {
        List<Element> declarations = new ArrayList<Element>();
        // Declarations of included files always count; includeSite only governs site.xconf's own.
        collectDeclarations(getSiteDocument(), includeSite, new HashSet<File>(), declarations);
        return declarations;
    }

    private void collectDeclarations(Document doc, boolean own, Set<File> seen, List<Element> declarations)
        throws StructConfManagerException {
        for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element))
                continue;
            Element element = (Element) node;
            if (CONFIGURATION_REF.equals(element.getTagName())) {
                File included = Paths.resolve(href(element));
                // A file included twice contributes its declarations only at the first place it is
                // included.
                if (included.isFile() && seen.add(included))
                    collectDeclarations(parse(included), true, seen, declarations);
            }
            else if (own && isDeclaration(element)) {
                declarations.add(element);
            }
        }
    }

    /**
     * The property values that the declarations give, by target file (relative to the product
     * root) and property name; an undefined property has the value null.
     */
    public Map<String, Map<String, String>> resolve(boolean includeSite) throws StructConfManagerException {
        Map<String, Map<String, String>> targets = new LinkedHashMap<String, Map<String, String>>();
        for (Element declaration : getDeclarations(includeSite)) {
            // A later declaration for the same target and name overwrites an earlier one, so the
            // site's, which come last, win.
            Map<String, String> values = targets.computeIfAbsent(getTargetFile(declaration), t -> new LinkedHashMap<String, String>());
            String kind = declaration.getTagName();
            String name = declaration.getAttribute("name");
            String value = declaration.getAttribute("value");
            // The separator defaults to ",". A declaration without a value adds or removes "",
            // because getAttribute returns "" when the attribute is absent.
            String separator = declaration.hasAttribute("separator") ? declaration.getAttribute("separator") : ",";
            if (PROPERTY.equals(kind)) {
                values.put(name, value);
            }
            else if (UNDEFINE_PROPERTY.equals(kind)) {
                values.put(name, null);
            }
            else {
                // Example: with current "a,b", AddToProperty "c" gives "a,b,c" and adding "b"
                // leaves "a,b"; RemoveFromProperty "a" then gives "b,c". An undefined or empty
                // current value starts an empty list.
                List<String> items = new ArrayList<String>();
                String current = values.get(name);
                // The separator is quoted, so "." or "|" split literally. split drops trailing
                // empty items, and remove drops only the first equal item.
                if (current != null && current.length() > 0)
                    for (String item : current.split(java.util.regex.Pattern.quote(separator)))
                        items.add(item);
                if (ADD_TO_PROPERTY.equals(kind) && !items.contains(value))
                    items.add(value);
                if (REMOVE_FROM_PROPERTY.equals(kind))
                    items.remove(value);
                values.put(name, String.join(separator, items));
            }
        }
        // Every target, and the default target even without declarations, gets null for a reset
        // name it does not declare. writeProperties then removes that line.
        if (includeSite && !resetNames.isEmpty()) {
            targets.computeIfAbsent(DEFAULT_TARGET_FILE, t -> new LinkedHashMap<String, String>());
            for (Map<String, String> values : targets.values())
                for (String name : resetNames)
                    values.putIfAbsent(name, null);
        }
        return targets;
    }

    static String getTargetFile(Element declaration) {
        String target = declaration.getAttribute("targetFile");
        // getAttribute returns "" for a missing attribute, so a missing and an empty targetFile
        // both mean the default.
        return (target.length() == 0) ? DEFAULT_TARGET_FILE : target;
    }

    private static boolean isDeclaration(Element element) {
        String kind = element.getTagName();
        return PROPERTY.equals(kind) || ADD_TO_PROPERTY.equals(kind) || REMOVE_FROM_PROPERTY.equals(kind)
            || UNDEFINE_PROPERTY.equals(kind);
    }

    private static List<Element> childDeclarations(Document doc) {
        List<Element> declarations = new ArrayList<Element>();
        for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && isDeclaration((Element) node))
                declarations.add((Element) node);
        return declarations;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && tag.equals(((Element) node).getTagName()))
                result.add((Element) node);
        return result;
    }

    private static String href(Element ref) {
        // The namespace lookup needs the namespace-aware builder. The fallback reads the literal
        // qualified name, used when the prefix is not bound and the attribute has no namespace.
        String href = ref.getAttributeNS(XLINK, "href");
        return (href.length() > 0) ? href : ref.getAttribute("xlink:href");
    }

    private static DocumentBuilder newBuilder() throws StructConfManagerException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed for getAttributeNS in href.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities resolve to empty input.
            builder.setEntityResolver(new DefaultXconfSAXHandler());
            return builder;
        }
        catch (Exception e) {
            throw new StructConfManagerException("No XML parser: " + e, e);
        }
    }

    private static Document parse(File file) throws StructConfManagerException {
        try {
            return newBuilder().parse(file);
        }
        catch (Exception e) {
            // Any parser or I/O failure is reported with the file it concerns.
            throw new StructConfManagerException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    private void saveSite() throws StructConfManagerException {
        File file = Paths.resolve(Paths.SITE_XCONF);
        // The parsed whitespace would otherwise add to the transformer's indentation, giving more
        // blank lines on every save.
        removeBlankText(site.getDocumentElement());
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(site), new StreamResult(file));
        }
        catch (Exception e) {
            throw new StructConfManagerException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /** Removes the whitespace between elements, which the indenting output writes anew. */
    private static void removeBlankText(Node parent) {
        // next is taken before the removal, because a removed DOM node no longer links to its
        // sibling.
        for (Node node = parent.getFirstChild(); node != null;) {
            Node next = node.getNextSibling();
            if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().isEmpty())
                parent.removeChild(node);
            else if (node instanceof Element)
                removeBlankText(node);
            node = next;
        }
    }

    /**
     * Writes the values into the property file, keeping its other lines: a property whose value
     * changed gets a new line in place of its old ones, a null value removes it, a new one is
     * appended.
     */
    static void writeProperties(File file, Map<String, String> values) throws IOException {
        // Latin-1 matches the stream encoding of Properties and maps every byte, so untouched
        // lines are written back byte for byte.
        List<String> lines = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
        List<String> out = new ArrayList<String>();
        // Keys already written or kept: they are not appended at the end, and later lines of a
        // changed key are dropped.
        Set<String> done = new HashSet<String>();
        for (int i = 0; i < lines.size(); i++) {
            String trimmed = lines.get(i).trim();
            // Blank and comment lines are copied. Continuation lines never get here, because i
            // jumps past them.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                out.add(lines.get(i));
                continue;
            }
            // A logical entry runs on while a line ends in an odd number of backslashes. Its lines
            // are parsed together so the key matches what Properties reads.
            int last = i;
            while (last + 1 < lines.size() && endsInContinuation(lines.get(last)))
                last++;
            StringBuilder logical = new StringBuilder();
            for (int j = i; j <= last; j++)
                logical.append(lines.get(j)).append('\n');
            Properties one = new Properties();
            one.load(new StringReader(logical.toString()));
            // The key with its escapes undone; a line that yields no key is kept as it is.
            String key = one.stringPropertyNames().isEmpty() ? null : one.stringPropertyNames().iterator().next();
            // On a null or different value, the first occurrence gets the new line (none for null)
            // and later occurrences are dropped. An equal value keeps the original lines and
            // formatting.
            if (key != null && values.containsKey(key) && !(values.get(key) != null && values.get(key).equals(one.getProperty(key)))) {
                if (done.add(key) && values.get(key) != null)
                    out.add(format(key, values.get(key)));
            }
            else {
                // Lines left unchanged are kept as written; marking their key done stops it being
                // appended.
                if (key != null)
                    done.add(key);
                out.addAll(lines.subList(i, last + 1));
            }
            i = last;
        }
        // Declared keys absent from the file are appended in map order; null values are not
        // written.
        for (Map.Entry<String, String> e : values.entrySet())
            if (!done.contains(e.getKey()) && e.getValue() != null)
                out.add(format(e.getKey(), e.getValue()));
        // Creates missing folders for a new target file.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        Files.write(file.toPath(), out, StandardCharsets.ISO_8859_1);
    }

    private static boolean endsInContinuation(String line) {
        int backslashes = 0;
        // Example: "a\" continues onto the next line, while "a\\" ends in an escaped backslash and
        // does not.
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
            backslashes++;
        return backslashes % 2 == 1;
    }

    private static String format(String key, String value) throws IOException {
        Properties one = new Properties();
        one.setProperty(key, value);
        StringWriter writer = new StringWriter();
        // store writes a timestamp comment line before the entry, so the last line is the entry,
        // escaped as Properties reads it back.
        one.store(writer, null);
        String[] stored = writer.toString().split("\\R");
        return stored[stored.length - 1];
    }
}
