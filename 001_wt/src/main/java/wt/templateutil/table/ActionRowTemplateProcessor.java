/*
 * Writes the action row cell of a table template. The setters fill the colspan, the form name and
 * two action sections. actionRow then prints one TD holding the multi-select links followed by the
 * context object links. actionLinks turns a section's navigation nodes into anchors, checking a
 * tree out of NavigationLinkTreePool when the section gives only a name.
 */
package wt.templateutil.table;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import wt.templateutil.navigationbar.NavigationLinkTreePool;
import wt.templateutil.navigationbar.NavigationTreeModel;
import wt.templateutil.navigationbar.NavigationTreeNode;
import wt.templateutil.processor.DefaultTemplateProcessor;
import wt.templateutil.processor.NavBarURLActionDelegate;
import wt.util.HTMLEncoder;
import wt.util.WTException;

/**
 * The processor of the action row template of a standard HTML table: its script calls actionRow, which
 * writes a cell spanning the table with the links of the multi-select actions and of the actions
 * of the context object (each from its navigation section).
 */
public class ActionRowTemplateProcessor extends DefaultTemplateProcessor {

    /**
     * Defaults to 1, so an unset processor writes COLSPAN="1"; after setColspan(5) the cell spans
     * five columns.
     */
    private int colspan = 1;
    private String formName;
    private PDMLinkActionRowInfo multiSelectActionInfo;
    private PDMLinkActionRowInfo contextObjActionInfo;

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public int getColspan() {
        return colspan;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormName() {
        return formName;
    }

    public void setMultiSelectActionInfo(PDMLinkActionRowInfo multiSelectActionInfo) {
        this.multiSelectActionInfo = multiSelectActionInfo;
    }

    public void setContextObjActionInfo(PDMLinkActionRowInfo contextObjActionInfo) {
        this.contextObjActionInfo = contextObjActionInfo;
    }

    /**
     * The writer is flushed at the end so the cell reaches the stream. A null or disabled section
     * adds an empty string to the cell.
     */
    public void actionRow(Properties props, Locale locale, OutputStream out) throws WTException {
        PrintWriter pw = getPrintWriter(out, locale);
        pw.print("<TD COLSPAN=\"" + colspan + "\">");
        pw.print(actionLinks(multiSelectActionInfo, locale));
        pw.print(actionLinks(contextObjActionInfo, locale));
        pw.print("</TD>");
        pw.flush();
    }

    /** The links of the enabled actions of the section (its node list, else the nodes of the named section). */
    private String actionLinks(PDMLinkActionRowInfo info, Locale locale) throws WTException {
        if (info == null || !info.isEnabled()) {
            return "";
        }
        List nodes = info.getNavigationSectionList();
        NavigationTreeModel tree = null;
        // A section's own node list is used when present. Only without one is the named tree
        // checked out, and the direct children of its root are taken as the nodes.
        if (nodes == null && info.getNavigationSectionName() != null) {
            tree = NavigationLinkTreePool.checkOut(info.getNavigationSectionName());
            nodes = new ArrayList();
            for (Enumeration e = ((NavigationTreeNode) tree.getRoot()).children(); e.hasMoreElements();) {
                nodes.add(e.nextElement());
            }
        }
        StringBuffer html = new StringBuffer();
        try {
            for (int i = 0; nodes != null && i < nodes.size(); i++) {
                NavBarURLActionDelegate delegate = ((NavigationTreeNode) nodes.get(i)).getUrlActionDelegate();
                // Each delegate gets this processor's state before its URL is asked for. A null or
                // empty URL leaves that node without a link.
                delegate.setState(getState());
                String url = delegate.URL(getContextObj());
                if (url != null && url.length() > 0) {
                    html.append("<A CLASS=\"").append(HTMLEncoder.encodeForHTMLAttribute(info.getNavigationSectionStyleClass()))
                            .append("\" HREF=\"").append(HTMLEncoder.encodeURIForHTMLAttribute(url)).append("\">")
                            .append(delegate.getURLLabel(locale)).append("</A>&nbsp;");
                }
            }
        } finally {
            // Runs even when building a link throws, so a checked-out tree goes back to the pool
            // under the name it was taken by.
            if (tree != null) {
                NavigationLinkTreePool.checkIn(tree, info.getNavigationSectionName());
            }
        }
        return html.toString();
    }
}
