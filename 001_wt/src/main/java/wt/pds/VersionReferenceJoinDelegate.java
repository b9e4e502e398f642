package wt.pds;

import wt.fc.Persistable;
import wt.vc.Iterated;

/**
 * The join delegate of the version references (the role of a link to a version, as
 * ObjectToVersionLink holds it): the branch id of the key of the reference equals the branch id of
 * the iteration of the referenced version.
 */
public class VersionReferenceJoinDelegate extends ObjectReferenceJoinDelegate {

    private static final String TARGET_BRANCH_ID = "iterationInfo.branchId";
    private static final String KEY_BRANCH_ID = ".key.branchId";

    protected Object keyValue(Persistable persistable) {
        // The persistable must be Iterated, or the cast fails. Its branch identifier is boxed as a
        // Long to match the key's branchId.
        return Long.valueOf(((Iterated) persistable).getBranchIdentifier());
    }

    protected String targetName() {
        return TARGET_BRANCH_ID;
    }

    protected String keyName(Class clazz, String fieldName) {
        // For example, the field "theVersion" gives "theVersion.key.branchId".
        return fieldName + KEY_BRANCH_ID;
    }
}
