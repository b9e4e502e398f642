/*
 * Renders a drop-down list in three steps. startComponent opens the SELECT tag with the attributes
 * from getTagAttributes, showSubComponents writes one OPTION per row of the select list, and
 * endComponent closes the tag. The select list and the selected value must be set before
 * rendering, since showSubComponents reads both.
 */
package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.util.HTMLEncoder;

/**
 * A drop-down list (SELECT): each row of the select list is {value, label}; the option whose
 * value is the selected one is marked so.
 */
public class HTMLSelectComponent extends DefaultHTMLComponent {

    private String[][] selectList = new String[0][];
    private String selected;

    public String getTag() {
        return "SELECT";
    }

    public void setSelectList(String[][] selectList) {
        // A null list becomes an empty array, so showSubComponents writes no options instead of
        // failing.
        this.selectList = (selectList == null) ? new String[0][] : selectList;
    }

    public String[][] getSelectList() {
        return selectList;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public String startComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        return "<SELECT" + getTagAttributes() + ">";
    }

    public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        StringBuffer html = new StringBuffer();
        for (int i = 0; i < selectList.length; i++) {
            // Each row needs at least one element: the value.
            String value = selectList[i][0];
            // A row of one element uses its value as the label too, so {"A"} shows "A" and submits
            // "A".
            String label = (selectList[i].length > 1) ? selectList[i][1] : value;
            html.append("<OPTION VALUE=\"").append(HTMLEncoder.encodeForHTMLAttribute(value)).append('"');
            // Only a non-null value equal to the selected one, compared case-sensitively, is
            // marked; a null selection marks nothing, and duplicate values are all marked.
            if (value != null && value.equals(selected)) {
                html.append(" SELECTED");
            }
            html.append('>').append(HTMLEncoder.encodeForHTMLAttribute(label)).append("</OPTION>");
        }
        return html.toString();
    }

    public String endComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        return "</SELECT>";
    }
}
