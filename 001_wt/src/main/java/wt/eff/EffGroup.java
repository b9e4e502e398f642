package wt.eff;

import java.io.Serializable;

import wt.fc.Persistable;

/**
 * A group of effectivity values entered for one target (a part version or a usage link): the
 * context they are stated in, the range, and the kind of effectivity (its form class).
 */
public class EffGroup implements Serializable {
    static final long serialVersionUID = 1;

    /**
     * A plain holder with no checks: any field may be null, and nothing ties the form class to the
     * type of the range.
     */
    private Persistable target;
    private EffContext effContext;
    private EffRange range;
    private Class effFormClass;

    public Persistable getTarget() {
        return target;
    }

    public void setTarget(Persistable target) {
        this.target = target;
    }

    public EffContext getEffContext() {
        return effContext;
    }

    public void setEffContext(EffContext effContext) {
        this.effContext = effContext;
    }

    public EffRange getRange() {
        return range;
    }

    public void setRange(EffRange range) {
        this.range = range;
    }

    public Class getEffFormClass() {
        return effFormClass;
    }

    public void setEffFormClass(Class effFormClass) {
        this.effFormClass = effFormClass;
    }
}
