package wt.org.electronicIdentity;

import wt.content.DataFormat;
import wt.content.DataFormatReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Records a user's electronic signature on an object, as when a work item is completed: a stored
 * ElectronicSignature, in the data format named SIGNATURE_FORMAT, linked to the user
 * (UserElectronicIDLink) and to the signed object (SignatureLink).
 */
public class SignElectronicSignature {

    /** The name of the data format of signatures. */
    public static final String SIGNATURE_FORMAT = "Electronic Signature";

    /**
     * This equals the upperLimit of 200 on ElectronicSignature's name, so the stored name fits
     * that limit.
     */
    private static final int NAME_LIMIT = 200;

    /**
     * @param comments the signer's comments
     * @param instructions the instructions of the task that was signed
     * @param role the role the user signed in
     * @param vote the vote(s) the user gave
     */
    public static ElectronicSignature setObjectsElectronicSignature(WTUser user, ElectronicallySignable object, String comments,
            String instructions, String role, String vote) throws WTException {
        // Only a stored object can be role A of SignatureLink, so anything else is rejected before
        // any save.
        if (!(object instanceof Persistable))
            throw new WTException("Not a stored object: " + object);
        ElectronicSignature signature = ElectronicSignature.newElectronicSignature();
        // For example, user "u1", role "Approver", vote "Approve" and no comments give "u1
        // (Approver): Approve". An empty vote or empty comments are left out; a null role shows as
        // "null".
        String name = user.getName() + " (" + role + ")" + (vote == null || vote.length() == 0 ? "" : ": " + vote)
                + (comments == null || comments.length() == 0 ? "" : " - " + comments);
        try {
            // Comments come last in the name, so they are what the cut to 200 characters drops
            // first.
            signature.setName(name.length() > NAME_LIMIT ? name.substring(0, NAME_LIMIT) : name);
            signature.setActive(true);
            // The format is looked up before anything is saved, so a missing format leaves nothing
            // stored.
            signature.setFormat(signatureFormat());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        // The saved instance is the one linked below, so both links point at the stored signature.
        signature = (ElectronicSignature) PersistenceHelper.manager.save(signature);
        PersistenceHelper.manager.save(UserElectronicIDLink.newUserElectronicIDLink(user, signature));
        PersistenceHelper.manager.save(SignatureLink.newSignatureLink((Persistable) object, signature));
        return signature;
    }

    /** The reference to the stored data format of signatures. */
    private static DataFormatReference signatureFormat() throws WTException {
        QuerySpec spec = new QuerySpec(DataFormat.class);
        // The index 0 applies the condition to the first class of the query, DataFormat.
        spec.appendWhere(new SearchCondition(DataFormat.class, "formatName", SearchCondition.EQUAL, SIGNATURE_FORMAT), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        if (!result.hasMoreElements())
            throw new WTException("No data format \"" + SIGNATURE_FORMAT + "\" is stored for electronic signatures");
        DataFormatReference ref = new DataFormatReference();
        // If several formats share the name, the first one found is used.
        ref.setObject((Persistable) result.nextElement());
        return ref;
    }
}
