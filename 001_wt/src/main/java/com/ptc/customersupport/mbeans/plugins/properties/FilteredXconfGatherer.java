package com.ptc.customersupport.mbeans.plugins.properties;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ptc.windchill.structconf.xconf.DefaultXconfSAXHandler;

import wt.util.WTProperties;

/**
 * Gathers a declaration file (xconf) and those it includes through ConfigurationRef, at any depth,
 * leaving out the includes whose reference is in the exclude list and the files the filter (if not
 * null) refuses.
 */
public class FilteredXconfGatherer {

    /**
     * XLink namespace of the href on ConfigurationRef elements.
     */
    private static final String XLINK = "http://www.w3.org/1999/xlink";

    private final File xconfFile;
    private final FileFilter filter;
    private final Set<String> excludeList;

    public FilteredXconfGatherer(File xconfFile, FileFilter filter, Set<String> excludeList) {
        this.xconfFile = xconfFile;
        this.filter = filter;
        this.excludeList = excludeList;
    }

    /** The paths, relative to wt.home, of the file and of all it includes, each once. */
    public List<String> findAllRelatedXconfs() throws Exception {
        // wt.home defaults to the working directory. Both paths are made canonical so that
        // relativize compares like with like.
        File home = new File(WTProperties.getLocalProperties().getProperty("wt.home", ".")).getCanonicalFile();
        List<String> paths = new ArrayList<String>();
        gather(home, xconfFile.getCanonicalFile(), paths);
        return paths;
    }

    private void gather(File home, File file, List<String> paths) throws Exception {
        // The path is relative to home, with '/' separators on every platform. A file outside home
        // gives a path starting with "..".
        String path = home.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        // Checking the list before adding stops include cycles. Missing or filtered files are
        // skipped, and so are their includes.
        if (paths.contains(path) || !file.isFile() || (filter != null && !filter.accept(file)))
            return;
        paths.add(path);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new DefaultXconfSAXHandler());
        NodeList refs = builder.parse(file).getElementsByTagName("ConfigurationRef");
        for (int i = 0; i < refs.getLength(); i++) {
            Element ref = (Element) refs.item(i);
            String href = ref.getAttributeNS(XLINK, "href");
            // Falls back to the literal attribute name, for files whose xlink prefix is not bound
            // to the namespace.
            if (href.length() == 0)
                href = ref.getAttribute("xlink:href");
            // The exclude list is matched against the href text as written. The href is resolved
            // against home, not the including file.
            if (href.length() > 0 && (excludeList == null || !excludeList.contains(href)))
                gather(home, new File(home, href).getCanonicalFile(), paths);
        }
    }
}
