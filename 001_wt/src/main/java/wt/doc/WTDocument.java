/*
 * A document version whose type and department are held here, while its number and name live on
 * the shared master. The annotation declares the foreign key to that master under the master and
 * iteration roles. Persistence writes the two enumerated values as strings and turns them back
 * into values on read.
 */
package wt.doc;

import java.sql.SQLException;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;

import wt.content.ContentHolder;
import wt.enterprise.RevisionControlled;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A version of a document. Its number and name are those of its master.
 */
@GenAsPersistable(foreignKeys = @GeneratedForeignKey(name = "MasterIteration",
    foreignKeyRole = @ForeignKeyRole(name = "master", type = WTDocumentMaster.class), myRole = @MyRole(name = "iteration")))
public class WTDocument extends RevisionControlled implements wt.viewmarkup.Viewable, DocumentVersion, ContentHolder {
    static final long serialVersionUID = 1;

    private DocumentType docType;
    private DepartmentList department;

    // initialize() runs on the new instance before it is returned, so documents are meant to be
    // made through this factory.
    public static WTDocument newWTDocument() throws WTException {
        WTDocument document = new WTDocument();
        document.initialize();
        return document;
    }

    public String getName() {
        // Returns null while no master is attached; setName, unlike this getter, needs a master to
        // be present.
        return (getMaster() == null) ? null : ((WTDocumentMaster) getMaster()).getName();
    }

    public void setName(String name) throws WTPropertyVetoException {
        ((WTDocumentMaster) getMaster()).setName(name);
    }

    /**
     * The format name of the document's primary content (the format of its primary file), or null
     * when it has no primary file.
     */
    public String getFormatName() throws WTException {
        // Only the first item in the PRIMARY role is checked; an item that is not ApplicationData,
        // or has no format, gives null.
        wt.fc.QueryResult primary = wt.content.ContentHelper.service.getContentsByRole(this, wt.content.ContentRoleType.PRIMARY);
        Object item = primary.hasMoreElements() ? primary.nextElement() : null;
        return (item instanceof wt.content.ApplicationData && ((wt.content.ApplicationData) item).getFormat() != null)
                ? ((wt.content.ApplicationData) item).getFormat().getFormatName() : null;
    }

    public String getNumber() {
        return (getMaster() == null) ? null : ((WTDocumentMaster) getMaster()).getNumber();
    }

    // As with setName, a master must be attached before this is called.
    public void setNumber(String number) throws WTPropertyVetoException {
        ((WTDocumentMaster) getMaster()).setNumber(number);
    }

    public DocumentType getDocType() {
        return docType;
    }

    public void setDocType(DocumentType docType) throws WTPropertyVetoException {
        this.docType = docType;
    }

    public DepartmentList getDepartment() {
        return department;
    }

    public void setDepartment(DepartmentList department) throws WTPropertyVetoException {
        this.department = department;
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // Superclass columns are written first, and readExternal reads them first as well.
        super.writeExternal(output);
        output.setString("docType", (docType == null) ? null : docType.toString());
        output.setString("department", (department == null) ? null : department.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String type = input.getString("docType");
        docType = (type == null) ? null : DocumentType.toDocumentType(type);
        String dept = input.getString("department");
        department = (dept == null) ? null : DepartmentList.toDepartmentList(dept);
    }
}
