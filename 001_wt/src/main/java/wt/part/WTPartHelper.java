/*
 * Provides static helpers for part usage links and part masters, plus a field-less Externalizable
 * form of the helper itself. Three boolean configuration flags are read once in the static
 * initializer and exposed through partsCanUseProducts and allowConstraintsForPartUsageSubtypes.
 * The fullyPopulate methods top up a usage link's uses-occurrence vector to the link's quantity.
 * One variant also attaches path occurrences, either under a caller-supplied super occurrence or
 * rooted at an end-item master. getFirstIterationOf finds the iteration that has no predecessor,
 * and isTwowayAlternateSupported uses it to compare alternate-link types. Serialization writes
 * only a version tag and dispatches on that tag when reading.
 */
package wt.part;

import com.ptc.core.meta.server.TypeIdentifierUtility;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public final class WTPartHelper implements java.io.Externalizable {
    private static final String RESOURCE = "wt.part.partResource";
    /**
     * Used as the class name reported in the InvalidClassException thrown for an unrecognised
     * stream version.
     */
    private static final String CLASSNAME = wt.part.WTPartHelper.class.getName();

    /**
     * Looked up once when the class loads; isTwowayAlternateSupported asks it for the valid
     * alternate-link target types.
     */
    public static final wt.part.WTPartService service =
            wt.services.ServiceFactory.getService(wt.part.WTPartService.class);

    static final long serialVersionUID = 1L;
    /**
     * Tag written by writeExternal; a stream carrying it is read by
     * readVersion957977401221134810L.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Only other tag accepted on read; any other value makes readOldVersion throw
     * InvalidClassException.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -1235690096494203195L;

    /**
     * These three flags are fixed when the class loads, so a change to the local properties takes
     * effect only after a restart.
     */
    private static final boolean ON_DEMAND;
    private static final boolean ALLOW_MULTIPLE_USAGE_LINK_TYPES;
    private static final boolean PARTS_CAN_USE_PRODUCTS;

    static {
        // Any failure while reading the properties is printed and rethrown as
        // ExceptionInInitializerError, so the class fails to load instead of running with unset
        // flags.
        try {
            // Determine whether parts may use products
            PARTS_CAN_USE_PRODUCTS = (wt.util.WTProperties.getLocalProperties().getProperty("wt.part.WTPartUsageLink.allowPartsToUseProducts","false").equals("true"));
            ON_DEMAND = wt.util.WTProperties.getLocalProperties().getProperty("wt.inf.container.onDemand",false );
            ALLOW_MULTIPLE_USAGE_LINK_TYPES =  wt.util.WTProperties.getLocalProperties().getProperty("wt.part.allowMultipleUsageLinkTypes",false);

        } catch(Throwable t) {
            System.err.println("WTPartUsageLink: Error reading wt.part.* properties");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The helper carries no instance state, so the version tag is the whole external form.
        long version = EXTERNALIZATION_VERSION_UID;
        output.writeLong(version);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The tag is read first, and the last two flags are passed as false to the dispatcher.
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(wt.part.WTPartHelper obj, ObjectInput input, long version, boolean ignoredSubclass, boolean ignoredStrictSerializationOverride) throws IOException, ClassNotFoundException {

        boolean result = true;

        // Current tag: nothing further is read. Any other tag goes to readOldVersion, which throws
        // for unknown values before the rewrite request below can be reached.
        if(version == EXTERNALIZATION_VERSION_UID) {
            result = readVersion957977401221134810L(input, version, ignoredStrictSerializationOverride);
        } else {
            result = readOldVersion(input, version, ignoredSubclass, ignoredStrictSerializationOverride);
            // An old-format object read from the persistence layer's blob input is flagged so that
            // it is rewritten in the current format.
            if (input instanceof wt.pds.PDSObjectInput) {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return result;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean ignoredSubclass, boolean ignoredStrictSerializationOverride) throws IOException, ClassNotFoundException {

        boolean result = true;

        // The old format had no fields, so accepting the tag is all the reading it needs.
        if(version == OLD_FORMAT_VERSION_UID) {
            // no fields in the old format of WTPartHelper
        } else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return result;
    }

    /**
     * Bulk populates WTPartUsageLink objects found in the query result
     * and the usesOccurrences it is "using" and where it "uses" (if part isn't an endItem)
     */
    public static QueryResult fullyPopulateOccurrences(QueryResult qr, PartPathOccurrence superOccurrence) throws wt.util.WTException {
        // Reset before iterating so every row is visited, and again afterwards so the caller gets
        // the result back positioned at its start.
        qr.reset();
        while (qr.hasMoreElements()) {
            // Each row must be a Persistable array whose first entry is the usage link; any other
            // row shape fails with a ClassCastException.
            WTPartUsageLink link = (WTPartUsageLink) ((Persistable[]) qr.nextElement())[0];
            fullyPopulateOccurrences(link, superOccurrence);
        }
        qr.reset();
        return qr;
    }

    /**
     * Bulk populates WTPartUsageLink object
     * and the usesOccurrences it is "using" and where it "uses" (if part isn't an endItem)
     */
    public static WTPartUsageLink fullyPopulateOccurrences(WTPartUsageLink link, PartPathOccurrence superOccurrence) throws wt.util.WTException {
        wt.part.WTPartMaster usedByMaster = link.getUsedBy().getMaster();
        double desiredOccurences = link.getQuantity().getAmount();
        // A null vector is replaced by an empty one stored on the link, so the occurrences created
        // below stay attached to it.
        java.util.Vector usesOccurrence = link.getUsesOccurrenceVector();
        int instantiatedOccurrences = 0;

        if (usesOccurrence != null) {
            instantiatedOccurrences = usesOccurrence.size();
        } else {
            usesOccurrence = new java.util.Vector();
            link.setUsesOccurrenceVector(usesOccurrence);
        }
        // The quantity is a double, so the loop runs ceil(delta) times: quantity 2.5 with no
        // existing occurrences gives iterations at 0, 1 and 2, creating three occurrences. When
        // delta is zero or negative nothing is created, and surplus occurrences are not removed.
        double delta = desiredOccurences - instantiatedOccurrences;

        try {
            //create any missing occurrences
            for (double i = 0; i < delta; i++) {
                PartUsesOccurrence newOccurrence = PartUsesOccurrence.newPartUsesOccurrence(link);
                usesOccurrence.add(newOccurrence);
            }

            //if the caller passes in a superOccurrence, then all usesOccurrence's where it uses
            //this link will have superOccurrence as their PartPathOccurrence
            if (superOccurrence != null) {
                for (int i = 0; i < usesOccurrence.size(); i++) {
                    PartUsesOccurrence occ = (PartUsesOccurrence) usesOccurrence.get(i);
                    // Only occurrences that still lack a path occurrence get one, so calling this
                    // again never replaces paths that were already assigned.
                    if (occ.getPathOccurrence() == null) {
                        PartPathOccurrence pathOccurrence = PartPathOccurrence.newPartPathOccurrence(occ, superOccurrence);
                        occ.setPathOccurrence(pathOccurrence);
                    }
                }
            } else if (usedByMaster.isEndItem()) {
                //since it has no superOccurrence and the using part is an endItem,
                //the link IS the end of its path, so path occurrences are created here
                for (int i = 0; i < usesOccurrence.size(); i++) {
                    PartUsesOccurrence occ = (PartUsesOccurrence) usesOccurrence.get(i);
                    // Same fill-in-only rule, but the path is rooted at the using master. When
                    // there is no super occurrence and the master is not an end item, no path
                    // occurrences are created at all.
                    if (occ.getPathOccurrence() == null) {
                        PartPathOccurrence pathOccurrence = PartPathOccurrence.newPartPathOccurrence(occ, usedByMaster);
                        occ.setPathOccurrence(pathOccurrence);
                    }
                }
            }
        } catch(wt.util.WTPropertyVetoException w) {
            // A veto raised while creating or setting occurrences is rethrown wrapped in a
            // WTException.
            throw new wt.util.WTException(w);
        }
        return link;
    }

    /**
     * Like fullyPopulateOccurrences, it tops up the uses-occurrence vector to the link's quantity,
     * but it never creates path occurrences.
     */
    public static WTPartUsageLink fullyPopulateUsesOccurrences(WTPartUsageLink link)throws wt.util.WTException {
        try {
            java.util.Vector usesOccurrence = link.getUsesOccurrenceVector();

            if(usesOccurrence == null) {
                usesOccurrence = new java.util.Vector();
                link.setUsesOccurrenceVector(usesOccurrence);
            }
            // Casting truncates the quantity: 2.9 becomes 2, so with one existing occurrence delta
            // is 1 and exactly one occurrence is added.
            long desiredOccurences = (long)link.getQuantity().getAmount();
            long delta =    desiredOccurences - usesOccurrence.size();
            for (long i = 0; i < delta; i++) {
                PartUsesOccurrence newOccurrence = PartUsesOccurrence.newPartUsesOccurrence(link);
                usesOccurrence.add(newOccurrence);
            }
        } catch(wt.util.WTPropertyVetoException w) {
            throw new wt.util.WTException(w);
        }
        return link;
    }

    /**
     * The current format has no fields after the version tag, so reading always succeeds.
     */
    private boolean readVersion957977401221134810L(ObjectInput input, long version, boolean ignoredStrictSerializationOverride) throws IOException, ClassNotFoundException {
        return true;
    }

    public static boolean partsCanUseProducts() {
        return PARTS_CAN_USE_PRODUCTS;
    }

    public static Object getFirstIterationOf(wt.vc.Mastered master) throws WTException {
        // The iteration class comes from the master's class metadata through its "iteration" role,
        // so the query targets whatever business class iterates this master.
        Class iterationClass = master.getClassInfo().getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
        QuerySpec qs = new QuerySpec(iterationClass);
        qs.appendWhere(wt.vc.VersionControlHelper.getSearchCondition(iterationClass, master), new int[]{0});
        qs.appendAnd();
        // A predecessor id of 0 selects the iteration with no predecessor, which is the first one
        // created for the master.
        qs.appendWhere(new SearchCondition(iterationClass, "iterationInfo.predecessor.key.id", "=", new Long(0)));
        QueryResult qr = PersistenceHelper.manager.find(qs);
        // Returns null when the master has no matching iteration; otherwise the first row of the
        // result is returned as is.
        if (qr.size() == 0) {
            return null;
        }
        return qr.nextElement();
    }

    public static boolean allowConstraintsForPartUsageSubtypes() {
        // Either flag alone is enough to allow constraints on usage subtypes.
        if (ON_DEMAND) return true;
        if (ALLOW_MULTIPLE_USAGE_LINK_TYPES) return true;
        return false;
    }

    public static boolean isTwowayAlternateSupported(wt.part.WTPartMaster master1, wt.part.WTPartMaster master2) throws WTException {
        // The first iteration of each master stands in for that master when alternate-link types
        // are checked.
        WTPart iteration2 = (WTPart) getFirstIterationOf(master2);
        WTPart iteration1 = (WTPart) getFirstIterationOf(master1);
        // Support is decided in one direction only: the type of master2's first iteration must be
        // among the valid role-B types for an alternate link from master1's first iteration.
        java.util.Collection typeIdentifiers = service.getValidRoleBTypesForAlternateLink(iteration1);
        if (typeIdentifiers.contains(TypeIdentifierUtility.getTypeIdentifier(iteration2))) {
            return true;
        }
        return false;
    }

    public static double getOccurrencesQuantitySum(wt.fc.collections.WTCollection usesOccurrences) throws WTException {
        double occQuantity = 0.0d;
        // A null collection yields 0.0 instead of throwing.
        if (usesOccurrences != null) {
            java.util.Iterator iterator = usesOccurrences.persistableIterator();
            while (iterator.hasNext()) {
                PartUsesOccurrence occurrence = (PartUsesOccurrence) iterator.next();
                // An occurrence with no quantity counts as 1.0: quantities null, 2.5 and null sum
                // to 4.5.
                occQuantity += occurrence.getQuantity() == null ? 1.0d : occurrence.getQuantity().getAmount();
            }
        }
        return occQuantity;
    }
}
