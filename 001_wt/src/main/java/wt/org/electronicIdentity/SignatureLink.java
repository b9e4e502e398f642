/*
 * Ties a stored object to an ElectronicSignature given on it, as a binary link with the signed
 * object in role A and the signature in role B. The factory fills both roles through initialize,
 * and the getters read them back.
 */
package wt.org.electronicIdentity;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Links a signed object (role A) to an electronic signature given on it (role B).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = SignatureLink.SIGNED_ROLE, type = Persistable.class),
        roleB = @GeneratedRole(name = SignatureLink.SIGNATURE_ROLE, type = ElectronicSignature.class))
public class SignatureLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    public static final String SIGNED_ROLE = "signed";
    public static final String SIGNATURE_ROLE = "signature";

    /**
     * Builds and initializes the link in memory; the caller stores it if needed.
     */
    public static SignatureLink newSignatureLink(Persistable signed, ElectronicSignature signature) throws WTException {
        SignatureLink link = new SignatureLink();
        link.initialize(signed, signature);
        return link;
    }

    public Persistable getSigned() {
        return getRoleAObject();
    }

    public ElectronicSignature getSignature() {
        // The cast holds because the annotation declares role B as ElectronicSignature.
        return (ElectronicSignature) getRoleBObject();
    }
}
