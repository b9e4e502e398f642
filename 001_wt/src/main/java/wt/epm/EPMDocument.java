package wt.epm;

import wt.enterprise.RevisionControlled;

/**
 * A version of a CAD document. Its number, name and CAD file name are those of its master.
 */
public abstract class EPMDocument extends RevisionControlled implements wt.doc.DocumentVersion {
    static final long serialVersionUID = 1;

    public String getName() {
        // Without a master, the name, number and CAD name are null. The master is expected to be
        // an EPMDocumentMaster.
        return (getMaster() == null) ? null : ((EPMDocumentMaster) getMaster()).getName();
    }

    public String getNumber() {
        return (getMaster() == null) ? null : ((EPMDocumentMaster) getMaster()).getNumber();
    }

    public String getCADName() {
        return (getMaster() == null) ? null : ((EPMDocumentMaster) getMaster()).getCADName();
    }

    /**
     * A new document starts at 0, the value meaning it belongs to no family table.
     */
    int familyTableStatus;

    /** 0 when the document is no member of a family table; otherwise its role in one (generic, instance). */
    public int getFamilyTableStatus() {
        return familyTableStatus;
    }

    public void setFamilyTableStatus(int familyTableStatus) {
        this.familyTableStatus = familyTableStatus;
    }

    String authoringApplication;

    /** The CAD tool the document was authored in. */
    public String getAuthoringApplication() {
        return authoringApplication;
    }

    public void setAuthoringApplication(String authoringApplication) {
        this.authoringApplication = authoringApplication;
    }
}
