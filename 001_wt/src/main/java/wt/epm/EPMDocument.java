package wt.epm;

import wt.enterprise.RevisionControlled;

/**
 * A version of a CAD document. Its number, name and CAD file name are those of its master.
 */
public abstract class EPMDocument extends RevisionControlled implements wt.doc.DocumentVersion {
    static final long serialVersionUID = 1;

    public String getName() {
        return (getMaster() == null) ? null : ((EPMDocumentMaster) getMaster()).getName();
    }

    public String getNumber() {
        return (getMaster() == null) ? null : ((EPMDocumentMaster) getMaster()).getNumber();
    }

    public String getCADName() {
        return (getMaster() == null) ? null : ((EPMDocumentMaster) getMaster()).getCADName();
    }
}
