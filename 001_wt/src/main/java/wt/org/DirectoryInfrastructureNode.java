package wt.org;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.federation.FederationUtilities;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTException;

/**
 * Holds a directory distinguished name (DN) and externalizes it behind a leading version long, so
 * the old format can still be read.
 */
@SuppressWarnings({ "nls" }) // suppress warnings for non-localizable strings
public class DirectoryInfrastructureNode implements Externalizable {
    // this is the resource file to get locatable resources from (request messages)
    private static final String RESOURCE = "wt.org.orgResource";

    // class name used in version mismatch messages
    private static final String CLASSNAME = DirectoryInfrastructureNode.class.getName();

    // Distinguished Name (DN)
    private String distinguishedName;
    
    static final long serialVersionUID = 1;
    
    // writeExternal writes this value first, and readVersion dispatches on it. If it changes,
    // stored streams fall into the old-format or incompatible path.
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    // Streams with this version always carry the DN, whether the input is PDS or not.
    protected static final long OLD_FORMAT_VERSION_UID = 8842332575203775905L;

    /** 
     * This writeExternal method is used for flat and PDS objects.
     * The distinguished name is only written for non-PDS output.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // For PDS output only the version is written. readVersion957977401221134810L mirrors this
        // and reads the DN only from non-PDS input, so the two checks must change together.
        if (!(output instanceof PDSObjectOutput)) { // not writing to a pds object
                        output.writeObject(distinguishedName);
        }
    }

    /** 
     * This readExternal method reads the version id and then the object data for that version.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long eVersion = input.readLong();
        readVersion(this, input, eVersion, false, false);
    }

    /**
     * Reads the object data in the current format or in the older format.
     */
    protected boolean readVersion(DirectoryInfrastructureNode rootObject, ObjectInput input, long eversion, boolean serializable,
            boolean externalizable) throws IOException, ClassNotFoundException {

        int i = 1;

        if (eversion == EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(input, eversion, externalizable);
        } else {
            // Old-format data is read first. For PDS input, a rewrite is then requested so the
            // blob is stored again in the current format. Any other version throws
            // InvalidClassException.
            boolean result = readOldVersion(input, eversion, serializable, externalizable);
            if (input instanceof PDSObjectInput) {
                // this class needs to know that it's evolved and ought to do something about the PDS
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return result;
        }
    }

    /** 
     * This method manages older formatVersion flat files 
     */
    private boolean readOldVersion(ObjectInput input, long eversion, boolean serializable, boolean externalizable) throws IOException,
            ClassNotFoundException {
        boolean converted = true;
        if (eversion == OLD_FORMAT_VERSION_UID) {
            distinguishedName = (String) input.readObject();
        } else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + eversion
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return converted;
    }

    /**
     * @return distinguishedName
     */
    public String getDistinguishedName() {
        return distinguishedName;
    }

    /**
     * @param distinguishedName
     */
    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    /** no-arg constructor required by Externalizable
     */
    public DirectoryInfrastructureNode() {
        super();
    }

    /**
     * Create a node for the specified name in the specified creation base.
     * 
     *@param name the object's name
     *@param context the DirectoryContextProvider
     */
    public DirectoryInfrastructureNode(String name, DirectoryContextProvider context) throws WTException {
        super();
        String serviceName = context.getPrimaryService();
        String[] subtreeAttrNames = new String[] { "subtree.uniqueIdAttribute" };
        // cn is the default when the service gives no subtree.uniqueIdAttribute.
        String[] dfltNames = new String[] { "cn" };
        // The DN becomes <attr>=<escaped name>,<creation base>. For example, with creation base
        // ou=people it is cn=<escaped name>,ou=people.
        String[] rdnAttrNames = OrganizationServicesHelper.manager.translateAttributeNames(serviceName, subtreeAttrNames, dfltNames);

        // escape any special jndi characters in the name
        setDistinguishedName(rdnAttrNames[0] + '=' + FederationUtilities.escapeDn(name) + ',' + context.getCreationBase(serviceName));
    }

    /**
     * Create a node for the specified name. This is used when the DN is the name
     * 
     *@param name the object's DN
     */
    public DirectoryInfrastructureNode(String name) {
        super();
        setDistinguishedName(name);
    }

    /**
     * Get the root name (the object's name) for this distinguished name. 
     * Note: This is based on the DN, not the users's unique id attribute.
     * 
     *@return the name, or null if none exists
     */
    public String getName() {
        // Returns the value of the first RDN, or null for a null DN. The scan skips each backslash
        // together with the character after it, so an escaped comma does not end the RDN. For
        // example, with cn=Smith\, J,ou=people the scan stops at the comma after J, and the
        // unescaped form of Smith\, J is returned. A DN with no unescaped comma is taken whole.
        if (distinguishedName == null)
            return null;
        int start = 0;
        int strLength = distinguishedName.length();
        while (start < strLength) {
            int comma = distinguishedName.indexOf(',', start);
            int backslash = distinguishedName.indexOf('\\', start);
            if (backslash != -1 && backslash < comma) {
                start = backslash + 2;
            } else if (comma != -1) {
                start = comma;
                break;
            } else {
                start = strLength;
            }
        }
        if (start > strLength) // guard against last char is backslash 
            start = strLength;

        String rdn = distinguishedName.substring(0, start);
        // If the first RDN has no '=', the result is null.
        int nameStart = rdn.indexOf('=');
        if (nameStart == -1)
            return null;

        return FederationUtilities.unescapeDn(rdn.substring(nameStart + 1).trim());
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long eversion, boolean externalizable) throws IOException, ClassNotFoundException {
        boolean converted = true;

        if (!(input instanceof PDSObjectInput)) {
                        distinguishedName = (String) input.readObject();
        }
        return converted;
    }

}
