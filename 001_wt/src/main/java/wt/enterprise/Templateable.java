package wt.enterprise;

/**
 * An object that can serve as a template.
 */
public interface Templateable {

    /**
     * Gives the flags saying whether this object is a template and whether it is enabled.
     */
    TemplateInfo getTemplate();
}
