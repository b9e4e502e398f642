/*
 * Keeps a versioned container template. The name and the container class name sit on a shared
 * WTContainerTemplateMaster, while each iteration holds its own container, description, locale,
 * enabled flag and XML. The factory builds and fills the master before attaching it, so the name
 * accessors can delegate to it. The datastore methods save and restore the iteration fields by
 * column name after the superclass state. The XML is stored as plain text and wrapped in a fresh
 * lob when read.
 */
package wt.inf.template;

import java.sql.SQLException;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;

import wt.enterprise.RevisionControlled;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.xml.XMLLob;

/**
 * A container template kept as versioned data in a container: its name and the class of the
 * containers it makes (on its master), a description, whether it is offered, and the XML that
 * describes what it makes.
 */
@GenAsPersistable(foreignKeys = @GeneratedForeignKey(name = "MasterIteration",
    foreignKeyRole = @ForeignKeyRole(name = "master", type = WTContainerTemplateMaster.class), myRole = @MyRole(name = "iteration")))
public class DefaultWTContainerTemplate extends RevisionControlled implements WTContainerTemplate, WTContained {

    static final long serialVersionUID = 1;

    // Reference to the owning container. It stays null until setContainer or setContainerReference
    // is called, and until then the container accessors return null.
    private WTContainerRef containerReference;
    private String description;
    private String locale;
    // New templates start enabled; this stays true until setEnabled or a stored false value
    // changes it.
    private boolean enabled = true;
    // Kept as a lob on the object, but only its text contents reach the datastore.
    private XMLLob xml;

    /** A new template of the name for containers of the class. */
    public static DefaultWTContainerTemplate newDefaultWTContainerTemplate(String name, String containerClassName) throws WTException {
        DefaultWTContainerTemplate template = new DefaultWTContainerTemplate();
        // The master is created and filled before it is attached, because the name and container
        // class are stored only on it.
        WTContainerTemplateMaster master = WTContainerTemplateMaster.newWTContainerTemplateMaster();
        try {
            master.setName(name);
            master.setContainerClassName(containerClassName);
            template.setMaster(master);
        }
        catch (WTPropertyVetoException e) {
            // Setter vetoes are rethrown as WTException, so the factory declares only that one
            // checked exception.
            throw new WTException(e);
        }
        template.initialize();
        return template;
    }

    public String getName() {
        // A template without a master has no name and returns null instead of failing;
        // getContainerClassName follows the same rule.
        return (getMaster() == null) ? null : ((WTContainerTemplateMaster) getMaster()).getName();
    }

    // Writes through to the master, so every iteration sharing that master sees the new name. A
    // master must already be attached.
    public void setName(String name) throws WTPropertyVetoException {
        ((WTContainerTemplateMaster) getMaster()).setName(name);
    }

    /** The locale the template is for (its language), or null for any. */
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) throws WTPropertyVetoException {
        this.locale = locale;
    }

    public String getContainerClassName() {
        return (getMaster() == null) ? null : ((WTContainerTemplateMaster) getMaster()).getContainerClassName();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) throws WTPropertyVetoException {
        this.enabled = enabled;
    }

    public XMLLob getXml() {
        return xml;
    }

    public void setXml(XMLLob xml) throws WTPropertyVetoException {
        this.xml = xml;
    }

    public String getContainerName() {
        return (containerReference == null) ? null : containerReference.getName();
    }

    public WTContainer getContainer() {
        // Resolves the container by dereferencing the stored reference; with no reference the
        // result is null.
        return (containerReference == null) ? null : (WTContainer) containerReference.getObject();
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
        // A null container clears the reference rather than wrapping null.
        setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // Superclass state is written first. Each field then goes under its own column name, and
        // readExternal reads it back by that same name.
        super.writeExternal(output);
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        output.setString("description", description);
        output.setString("locale", locale);
        output.setBoolean("enabled", enabled);
        // A null lob is stored as null, so it can be told apart from an empty document.
        output.setString("xml", xml == null ? null : xml.getContents());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
        description = input.getString("description");
        locale = input.getString("locale");
        enabled = input.getBoolean("enabled");
        String contents = input.getString("xml");
        try {
            // A new lob is made only when stored text exists. A template saved without XML
            // therefore reads back with a null lob, not an empty one.
            xml = (contents == null) ? null : XMLLob.newXMLLob();
        }
        catch (WTException e) {
            // Lob creation failures are converted because this method may only throw SQL or
            // datastore exceptions.
            throw new DatastoreException(e);
        }
        if (xml != null)
            xml.setContents(contents);
    }
}
