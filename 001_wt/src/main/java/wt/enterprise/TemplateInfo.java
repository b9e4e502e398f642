package wt.enterprise;

import java.io.Serializable;

/**
 * Whether an object is a template (a model that new objects are made from) and whether that
 * template is enabled for use.
 */
public class TemplateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean templated;
    private boolean enabled;

    /**
     * Both flags start false: not a template and not enabled.
     */
    public TemplateInfo() {
    }

    public TemplateInfo(boolean templated, boolean enabled) {
        this.templated = templated;
        this.enabled = enabled;
    }

    public boolean isTemplated() {
        return templated;
    }

    public void setTemplated(boolean templated) {
        this.templated = templated;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
