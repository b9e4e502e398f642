package wt.inf.container;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over container references: the ancestors of a container, from the top (the site) down
 * to the container itself (see WTContainerHelper.getAncestors).
 */
public class ContainerIterator implements Iterator {

    private final List refs;
    private int next;

    public ContainerIterator(List containerRefs) {
        // The list is kept, not copied, so changes to it show in the iteration.
        this.refs = containerRefs;
    }

    public boolean hasNext() {
        return next < refs.size();
    }

    public Object next() {
        return nextContainerRef();
    }

    public WTContainerRef nextContainerRef() {
        // NoSuchElementException past the end, as Iterator requires.
        if (!hasNext())
            throw new NoSuchElementException();
        // Throws ClassCastException if an element is not a WTContainerRef.
        return (WTContainerRef) refs.get(next++);
    }
}
