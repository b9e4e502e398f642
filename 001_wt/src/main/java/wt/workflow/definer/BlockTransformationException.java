package wt.workflow.definer;

import wt.workflow.WfException;

/**
 * Raised when steps of a process template cannot be turned into a block (or a block back into
 * steps), for example when no step is given or the steps are not joined as a block needs.
 */
public class BlockTransformationException extends WfException {
    static final long serialVersionUID = 1;

    /**
     * Only the localizable form is offered: a resource bundle name, a key in it and the values to
     * insert. There is no plain message constructor.
     */
    public BlockTransformationException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }
}
