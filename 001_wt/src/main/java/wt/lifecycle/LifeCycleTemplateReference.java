/*
 * A CachedObjectReference to a LifeCycleTemplate that keeps a cached copy of the template's name
 * and basic flag. The factories taking a template or another reference fill the cache and mark it
 * inflated; the empty and identifier forms leave it unfilled. getName and isBasic call inflate()
 * first whenever the cache is not marked filled, and the two inflate overloads refill it from a
 * template or from another reference.
 */
package wt.lifecycle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * A reference to a LifeCycleTemplate that keeps the template's name and basic flag, so that they
 * can be shown without loading the template.
 */
public class LifeCycleTemplateReference extends CachedObjectReference {
    static final long serialVersionUID = 1;

    /**
     * Cached copies of the template's name and basic flag; they are valid only while the reference
     * is marked inflated.
     */
    String name;
    boolean basic;

    public static LifeCycleTemplateReference newLifeCycleTemplateReference() throws WTException {
        LifeCycleTemplateReference reference = new LifeCycleTemplateReference();
        reference.initialize();
        return reference;
    }

    public static LifeCycleTemplateReference newLifeCycleTemplateReference(LifeCycleTemplate template) throws WTException {
        LifeCycleTemplateReference reference = new LifeCycleTemplateReference();
        reference.initialize(template);
        return reference;
    }

    public static LifeCycleTemplateReference newLifeCycleTemplateReference(LifeCycleTemplateReference other) throws WTException {
        LifeCycleTemplateReference reference = new LifeCycleTemplateReference();
        reference.initialize(other);
        return reference;
    }

    public static LifeCycleTemplateReference newLifeCycleTemplateReference(ObjectIdentifier oid) throws WTException {
        LifeCycleTemplateReference reference = new LifeCycleTemplateReference();
        reference.initialize(oid);
        return reference;
    }

    protected void initialize(LifeCycleTemplate template) throws WTException {
        super.initialize(template);
        name = template.getName();
        basic = template.isBasic();
        // Marks the cache as filled, so later getName and isBasic calls skip inflate().
        setInflated(true);
    }

    protected void initialize(LifeCycleTemplateReference other) throws WTException {
        super.initialize(other);
        name = other.getName();
        basic = other.isBasic();
        setInflated(true);
    }

    public String getName() {
        // The first read on an uninflated reference triggers inflate(), which may load the
        // template.
        if (!isInflated()) {
            inflate();
        }
        return name;
    }

    public boolean isBasic() {
        if (!isInflated()) {
            inflate();
        }
        return basic;
    }

    public void inflate(Persistable template) {
        try {
            initialize((LifeCycleTemplate) template);
        } catch (WTException e) {
            // These inflate overrides throw no checked exception, so a WTException from initialize
            // is wrapped in a WTRuntimeException.
            throw new WTRuntimeException(e);
        }
    }

    public void inflate(CachedObjectReference other) {
        try {
            initialize((LifeCycleTemplateReference) other);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // A PDSObjectOutput gets only the superclass part, so the name and flag are not stored
        // with the reference and are refilled by inflation after loading.
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(name);
            output.writeBoolean(basic);
        }
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        if (!(input instanceof PDSObjectInput)) {
            name = (String) input.readObject();
            basic = input.readBoolean();
            // A reference whose name was null when written arrives uninflated, so its first
            // getName or isBasic call inflates it.
            setInflated(name != null);
        }
    }
}
