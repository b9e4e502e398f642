package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.BasicTemplateProcessor;

/** The icon (img tag) of the object of a cell. */
public class DefaultIconComponent extends DefaultHTMLComponent {

    public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        // The icon is of the object the cell stands for, not of the cell's value; children of this
        // component are not shown.
        return BasicTemplateProcessor.getObjectIconImgTag(DefaultStringComponent.getCellObject(targetedObject));
    }
}
