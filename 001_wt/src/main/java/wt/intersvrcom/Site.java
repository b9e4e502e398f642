/*
 * Stored record of a server installation: its name, its URL and a replication flag. newSite
 * initializes the object and then sets the name and URL, leaving the flag false. The datastore
 * methods write and read the three fields under the NAME, URL and PROD_REPL_PEER keys after the
 * superclass state. A new field must therefore be added to both methods under the same key.
 */
package wt.intersvrcom;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Another installation of this server that this one exchanges data with (or this one itself):
 * its name, the URL it is reached at, and whether units are replicated to it.
 */
@GenAsPersistable(superClass = WTObject.class, properties = {
    @GeneratedProperty(name = "name", type = String.class),
    @GeneratedProperty(name = "url", type = String.class),
    @GeneratedProperty(name = "prodReplPeer", type = boolean.class) })
public class Site extends WTObject {
    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String PROD_REPL_PEER = "prodReplPeer";

    private String name;
    private String url;
    // Defaults to false. newSite never sets it; only setProdReplPeer or a value read from the
    // store changes it.
    private boolean prodReplPeer;

    public static Site newSite(String name, String url) throws WTException {
        Site site = new Site();
        site.initialize();
        try {
            site.setName(name);
            site.setUrl(url);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return site;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) throws WTPropertyVetoException {
        this.url = url;
    }

    /** True when units are replicated to this site. */
    public boolean isProdReplPeer() {
        return prodReplPeer;
    }

    public void setProdReplPeer(boolean prodReplPeer) {
        this.prodReplPeer = prodReplPeer;
    }

    public String getConceptualClassname() {
        // Returns Site's class name even when called on a subclass instance.
        return Site.class.getName();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The field order need not match readExternal, because every value is keyed by name.
        output.setString(NAME, name);
        output.setString(URL, url);
        output.setBoolean(PROD_REPL_PEER, prodReplPeer);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        url = input.getString(URL);
        prodReplPeer = input.getBoolean(PROD_REPL_PEER);
    }
}
