package wt.doc;

import wt.enterprise.RevisionControlled;

/**
 * A version of a document. Its number and name are those of its master.
 */
public abstract class WTDocument extends RevisionControlled implements wt.viewmarkup.Viewable, DocumentVersion {
    static final long serialVersionUID = 1;

    public String getName() {
        return (getMaster() == null) ? null : ((WTDocumentMaster) getMaster()).getName();
    }

    public String getNumber() {
        return (getMaster() == null) ? null : ((WTDocumentMaster) getMaster()).getNumber();
    }
}
