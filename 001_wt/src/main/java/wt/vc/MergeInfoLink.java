package wt.vc;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Records a merge: links the source iteration (role A) to the iteration made by merging it
 * (role B).
 */
public class MergeInfoLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    public static MergeInfoLink newMergeInfoLink(Versioned source, Versioned merged) throws WTException {
        MergeInfoLink link = new MergeInfoLink();
        // The source fills role A and the merged iteration role B. The getters cast back, so both
        // roles must hold Versioned objects.
        link.initialize(source, merged);
        return link;
    }

    public Versioned getSourceIteration() {
        return (Versioned) getRoleAObject();
    }

    public Versioned getMergedIteration() {
        return (Versioned) getRoleBObject();
    }
}
