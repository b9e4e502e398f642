/*
 * Narrows a version query to the iterations that belong to a sandbox container, and filters the
 * query results to match. appendSearchCriteria either appends the sandbox criteria alone or, when
 * a user config spec is set, ORs them with that spec's criteria restricted to masters the sandbox
 * does not select. process mirrors that split: it passes results through, or groups them by master
 * and hands masters with several iterations to the user config spec. The six settable fields hold
 * all state; factories and setters fill them, and writeExternal and readVersion store them in one
 * fixed order. Each nested subquery gets the outer alias prefix plus a letter, so its aliases stay
 * distinct from the enclosing query's.
 */
package wt.sandbox;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.session.SessionHelper;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.baseline.BaselineMember;
import wt.vc.config.ConfigSpec;
import wt.vc.config.RelationalConfigSpecBridge;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * ConfigSpec that selects the latest iterations in a sandbox container,
 * optionally together with the sandbox baseline members, the personal
 * checkouts of a principal and the results of a user config spec.
 */
public class SandboxConfigSpec implements
        ConfigSpec, Evolvable, Externalizable {

    /**
     * Resource bundle for the SandboxException thrown when the queried class is not Interoperable
     * (message key "15").
     */
    private static final String RESOURCE =
            "wt.sandbox.sandboxResource";

    /**
     * Serves as the logger name, the class named in InvalidClassException, and the owner class in
     * PropertyDisplayName for veto messages.
     */
    private static final String CLASSNAME = SandboxConfigSpec.class.getName();

    /**
     * Its id restricts the latest-iteration branch by containing container, and restricts the
     * SandboxBaseline in the baseline branch.
     */
    private WTContainerRef sandboxContainer;

    /**
     * When true, appendSandboxConfigSpecCriteria ORs in an EXISTS branch that also accepts members
     * of a SandboxBaseline held in the sandbox container.
     */
    private boolean useSandboxBaseline;

    /**
     * Takes effect only when a principal id can be resolved and the criteria are not being built
     * in user-plus-sandbox mode; it then yields a nonzero locker id that adds the checkout
     * exclusions.
     */
    private boolean includePersonalCheckouts;

    /**
     * Its id is used both as locker id and as owner id; when null, getPrincipal(true) falls back
     * to the session principal.
     */
    private WTPrincipalReference principal;

    /**
     * When non-null, appendSearchCriteria, process and getRelationalConfigSpec all switch to their
     * mixed user-plus-sandbox behaviour.
     */
    private ConfigSpec userConfigSpec;

    /**
     * Its object id becomes the baseline id for the checkpoint subqueries; when the reference or
     * its id is absent, the baseline id stays 0 and those subqueries are skipped.
     */
    private ObjectReference epmCheckpointRef;

    static final long serialVersionUID = 1L;

    /**
     * Written first by writeExternal; readVersion compares the leading long against it to pick the
     * reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4514213385164046127L;

    /**
     * The only older stream version accepted; its fields have the same layout as the current one,
     * and reading it from persistent storage requests a rewrite.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 5431851952367168768L;

    /**
     * Role-A and role-B id paths; the role-B path is also reused on BaselineMember to reach the
     * member object's id, and role A of BaselineMember is the baseline.
     */
    private static final String CHECKOUT_LINK_ORIGINAL_COPY_ID_ATTR_NAME = "roleAObjectRef.key.id";

    private static final String CHECKOUT_LINK_WORKING_COPY_ID_ATTR_NAME = "roleBObjectRef.key.id";

    /**
     * Compared with the principal's id to find objects this principal has checked out.
     */
    private static final String LOCKER_ID_ATTR_NAME = "lock.locker.key.id";

    /**
     * Compared with the principal's id to keep or drop working copies by owner.
     */
    private static final String OWNER_ID_ATTR_NAME = "ownership.owner.key.id";

    private static final Logger logger = LogR.getLogger(CLASSNAME);


    /**
     * Required by Externalizable; fields start null/false, so callers normally use a
     * newSandboxConfigSpec factory.
     */
    public SandboxConfigSpec() {
    }

    /**
     * The field order here must match both readVersion4514213385164046127L and readOldVersion:
     * checkpoint, personal-checkout flag, principal, container, baseline flag, user spec.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(epmCheckpointRef);
        output.writeBoolean(includePersonalCheckouts);
        output.writeObject(principal);
        output.writeObject(sandboxContainer);
        output.writeBoolean(useSandboxBaseline);
        output.writeObject(userConfigSpec);
    }

    /**
     * Reads the leading version long and delegates, with version enforcement and in-line blob
     * handling both off.
     */
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        long versionUID = input.readLong();
        readVersion(this, input, versionUID, false, false);
    }

    /**
     * Current version reads directly; any other version goes to readOldVersion, which throws for
     * unknown values. Each reader that returns reports true as the partial flag.
     */
    protected boolean readVersion(SandboxConfigSpec theObject,
            ObjectInput input,
            long theVersionUID,
            boolean enforceVersionID,
            boolean inLineBlobbedObject) throws IOException,
            ClassNotFoundException {
        boolean partial;
        int count = 1;
        if (theVersionUID == EXTERNALIZATION_VERSION_UID) {
            partial = readVersion4514213385164046127L(input, theVersionUID, inLineBlobbedObject);
        } else {
            partial = readOldVersion(input, theVersionUID, enforceVersionID, inLineBlobbedObject);
            // A persisted blob in the old format is flagged so EvolvableHelper rewrites it in the
            // current layout.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return partial;

    }

    /**
     * Accepts only OLD_FORMAT_VERSION_UID, reading the six fields in writeExternal order; any
     * other value, for example 1L, throws InvalidClassException quoting the stream and local UIDs.
     */
    private boolean readOldVersion(ObjectInput input,
            long theVersionUID, boolean enforceVersionID, boolean inLineBlobbedObject) throws IOException,
            ClassNotFoundException {
        boolean partial = true;
        if (theVersionUID == OLD_FORMAT_VERSION_UID) {
            epmCheckpointRef = (ObjectReference) input.readObject();
            includePersonalCheckouts = input.readBoolean();
            principal = (WTPrincipalReference)input.readObject();
            sandboxContainer = (WTContainerRef) input.readObject();
            useSandboxBaseline = input.readBoolean();
            userConfigSpec = (ConfigSpec) input.readObject();
            return partial;
        } else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc " +
                    "externalizationVersionUID=" + theVersionUID
                    + " local class externalizationVersionUID=" +
                    EXTERNALIZATION_VERSION_UID);
        }

    }

    public WTContainerRef getSandboxContainer() {
        return sandboxContainer;
    }

    /**
     * Validates before assigning, so a vetoed value leaves the old container in place; null is
     * accepted.
     */
    public void setSandboxContainer(WTContainerRef _sandboxContainer)
            throws WTPropertyVetoException {
        sandboxContainerValidate(_sandboxContainer);
        sandboxContainer = _sandboxContainer;
    }

    /**
     * On rejection builds a WTPropertyVetoException from introspection message 35, the property's
     * display name and the expected type name, plus a PropertyChangeEvent carrying old and new
     * values.
     */
    private void sandboxContainerValidate(WTContainerRef _sandboxContainer)
            throws WTPropertyVetoException {

        Object[] args;
        if (_sandboxContainer != null &&
                !(_sandboxContainer instanceof WTContainerRef)) {
            args = new Object[2];
            args[0] = new PropertyDisplayName(CLASSNAME, "sandboxContainer");
            args[1] = "WTContainerRef";
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource", "35", args,
                    new PropertyChangeEvent(this, "sandboxContainer",
                    sandboxContainer, _sandboxContainer));
        }
    }

    public boolean isUseSandboxBaseline() {
        return useSandboxBaseline;
    }

    /**
     * Stored without validation; the throws clause only matches the setter convention.
     */
    public void setUseSandboxBaseline(boolean _useSandboxBaseline)
            throws WTPropertyVetoException {
        useSandboxBaseline = _useSandboxBaseline;
    }

    public boolean isIncludePersonalCheckouts() {
        return includePersonalCheckouts;
    }

    public void setIncludePersonalCheckouts(boolean _includePersonalCheckouts)
            throws WTPropertyVetoException {
        includePersonalCheckouts = _includePersonalCheckouts;
    }

    public WTPrincipalReference getPrincipal() {
        return principal;
    }

    /**
     * Validate-then-assign like setSandboxContainer; null means the session principal is used
     * later.
     */
    public void setPrincipal(WTPrincipalReference _principal)
            throws WTPropertyVetoException {

        principalValidate(_principal);
        principal = _principal;
    }

    private void principalValidate(WTPrincipalReference _principal)
            throws WTPropertyVetoException {

        Object[] args;
        if (_principal != null &&
                !(_principal instanceof WTPrincipalReference)) {
            args = new Object[2];
            args[0] = new PropertyDisplayName(CLASSNAME, "principal");
            args[1] = "WTPrincipalReference";
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource", "35", args,
                    new PropertyChangeEvent(this, "principal",
                    principal, _principal));
        }
    }

    public ConfigSpec getUserConfigSpec() {
        return userConfigSpec;
    }

    public void setUserConfigSpec(ConfigSpec _userConfigSpec)
            throws WTPropertyVetoException {
        userConfigSpec = _userConfigSpec;
    }

    public ObjectReference getEpmCheckpointRef() {
        return epmCheckpointRef;
    }

    /**
     * Validate-then-assign; null disables the checkpoint-based subqueries.
     */
    public void setEpmCheckpointRef(ObjectReference _epmCheckpointRef)
            throws WTPropertyVetoException {

        epmCheckpointRefValidate(_epmCheckpointRef);
        epmCheckpointRef = _epmCheckpointRef;
    }

    private void epmCheckpointRefValidate(ObjectReference _epmCheckpointRef)
            throws WTPropertyVetoException {

        Object[] args;
        if (_epmCheckpointRef != null &&
                !(_epmCheckpointRef instanceof ObjectReference)) {
            args = new Object[2];
            args[0] = new PropertyDisplayName(CLASSNAME, "epmCheckpointRef");
            args[1] = "ObjectReference";
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource", "35", args,
                    new PropertyChangeEvent(this, "epmCheckpointRef",
                    epmCheckpointRef, _epmCheckpointRef));
        }
    }

    /**
     * Sandbox-baseline branch on; personal checkouts off, so principal and user spec stay null.
     */
    public static SandboxConfigSpec newSandboxConfigSpec(WTContainerRef sandboxContainerRef)
            throws WTPropertyVetoException {
        SandboxConfigSpec configSpec = new SandboxConfigSpec();
        configSpec.setSandboxContainer(sandboxContainerRef);
        configSpec.setUseSandboxBaseline(true);
        return configSpec;
    }

    /**
     * Each argument goes through its setter, so the principal is validated; no user config spec is
     * set.
     */
    public static SandboxConfigSpec newSandboxConfigSpec(WTContainerRef sandboxContainerRef,
            boolean useSandboxBaseline, boolean includePersonalCheckouts, WTPrincipalReference pr)
            throws WTPropertyVetoException {
        SandboxConfigSpec sandboxConfigSpec = new SandboxConfigSpec();
        sandboxConfigSpec.setSandboxContainer(sandboxContainerRef);
        sandboxConfigSpec.setUseSandboxBaseline(useSandboxBaseline);
        sandboxConfigSpec.setIncludePersonalCheckouts(includePersonalCheckouts);
        sandboxConfigSpec.setPrincipal(pr);
        return sandboxConfigSpec;
    }

    /**
     * Delegates to the four-argument factory, then adds the user spec, which switches the spec
     * into mixed mode.
     */
    public static SandboxConfigSpec newSandboxConfigSpec(WTContainerRef sandboxContainerRef,
            boolean useSandboxBaseline, boolean includePersonalCheckouts, WTPrincipalReference pr,
            ConfigSpec userConfigSpec) throws WTPropertyVetoException {

        SandboxConfigSpec sandboxConfigSpec = newSandboxConfigSpec(sandboxContainerRef,
                useSandboxBaseline, includePersonalCheckouts, pr);
        sandboxConfigSpec.setUserConfigSpec(userConfigSpec);
        return sandboxConfigSpec;
    }

    /**
     * Without a user spec, the sandbox criteria go onto a clone under the outer alias prefix plus
     * 'A'; with one, the merged criteria are built.
     */
    public QuerySpec appendSearchCriteria(QuerySpec qs)
            throws WTException, QueryException {
        ConfigSpec userConfigSpec = getUserConfigSpec();
        if (userConfigSpec == null) {
            String sandboxAliasPrefix = qs.getFromClause().getAliasPrefix();
            // lastOp=true joins with AND after existing conditions, user-plus-sandbox mode is off,
            // and clone=true leaves the caller's spec untouched.
            return appendSandboxConfigSpecCriteria(qs, sandboxAliasPrefix + 'A', true, false, true);
        } else {
            return appendUserAndSandboxConfigSpecCriteria(qs);
        }
    }

    /**
     * Must pair with appendSearchCriteria: the SQL alone decides in sandbox-only mode, while mixed
     * mode can still return several iterations per master.
     */
    public QueryResult process(QueryResult queryResult) throws WTException {
        ConfigSpec userConfigSpec = getUserConfigSpec();
        QueryResult processedResult = null;
        if (userConfigSpec == null) {
            // Sandbox-only mode needs no filtering, so the same object vector is rewrapped.
            processedResult = new QueryResult(queryResult.getObjectVectorIfc());
        } else {
            processedResult = processMixedConfigSpecResults(queryResult);
        }
        return processedResult;
    }

    /**
     * Reads the fields in writeExternal order; the trailing comment marks this as the newest
     * reader.
     */
    private boolean readVersion4514213385164046127L(ObjectInput input, long theVersionUID, boolean inLineBlobbedObject) throws IOException, ClassNotFoundException {
        boolean partial = true;
        epmCheckpointRef = (ObjectReference) input.readObject();
        includePersonalCheckouts = input.readBoolean();
        principal = (WTPrincipalReference)input.readObject();
        sandboxContainer = (WTContainerRef) input.readObject();
        useSandboxBaseline = input.readBoolean();
        userConfigSpec = (ConfigSpec) input.readObject();
        return partial; // at max version so far
    }

    /**
     * Appends "( (latest AND in container AND filtered versions [AND checkout exclusions]) [OR
     * EXISTS sandbox-baseline member] )". lastOp says whether to AND after existing conditions;
     * isUserConfigPlusSandbox drops the checkout exclusions; clone chooses between a copy and
     * in-place mutation.
     */
    private QuerySpec appendSandboxConfigSpecCriteria(QuerySpec qs, String sandboxAliasPrefix,
            boolean lastOp, boolean isUserConfigPlusSandbox, boolean clone) throws WTException, QueryException, SandboxException {

        // Every criterion below targets FROM index 0, so the queried class must be first.
        int fromClauseIndex = 0;  // Assume primary class in first FROM.
        Class primaryClass = qs.getClassAt(fromClauseIndex);

        // Rejects classes that are not Interoperable before any criteria are appended.
        if (Interoperable.class.isAssignableFrom(primaryClass) == false) {
            throw new SandboxException(null, RESOURCE, "15", new Object[]{primaryClass});
        }

        // Set up variables used in query...
        long containerId = Utilities.getId(getSandboxContainer());
        // baselineId stays 0 unless a checkpoint id resolves; 0 disables both checkpoint
        // subqueries.
        ObjectIdentifier oid;
        long baselineId = 0;
        if (epmCheckpointRef != null) {
            oid = Utilities.getObjectId(epmCheckpointRef);
            // the checkpoint's id is used as the baseline id
            if (oid != null) {
                baselineId = oid.getId();
            }
        }
        long lockerId = 0;
        // In user-plus-sandbox mode, or with personal checkouts off, lockerId stays 0 and the
        // owner and locker clauses are omitted.
        if ((!isUserConfigPlusSandbox) && isIncludePersonalCheckouts()) {
            WTPrincipalReference wtpr = getPrincipal(true);
            if (wtpr != null) {
                oid = Utilities.getObjectId(wtpr);
                if (oid != null) {
                    lockerId = oid.getId();
                }
            }
        }

        // appendUserAndSandboxConfigSpecCriteria passes clone=false so its own already-cloned spec
        // is extended in place.
        QuerySpec workingQs = qs;

        if (clone) {
            workingQs = (QuerySpec) qs.clone();
        }
        // Enabled on the working spec itself, so a clone gets the setting as well.
        workingQs.setAdvancedQueryEnabled(true);


        // With lastOp false the caller has already placed the connector, so none is added here.
        if (lastOp == true && workingQs.getConditionCount() > 0) {
            workingQs.appendAnd();
        }
        // Outer group: the latest-iteration branch, optionally ORed with the baseline branch;
        // closed just before return.
        workingQs.appendOpenParen();

        // 1st part of Baseline Expr:  latest check-in
        workingQs.appendOpenParen();

        // latest
        appendLatestIterationCriteria(workingQs, 0);

        workingQs.appendAnd();

        //container
        appendContainingContainerIdCriteria(workingQs, 0, containerId);

        workingQs.appendAnd();
        //exclude older versions
        QueryUtil.filterOutVersions(workingQs, 0, false);

        // Drops working copies: NOT((WORKING or PRIVATE_WORKING) [AND owner <> lockerId]). With
        // lockerId 0 all working copies go; with lockerId 42 only those owned by someone other
        // than 42 go, keeping 42's own.
        if (!isUserConfigPlusSandbox) {

            workingQs.appendAnd();
            workingQs.appendNot();
            workingQs.appendOpenParen();

            // Uncheckedout
            workingQs.appendOpenParen();
            appendWorkInProgressStateCriteria(workingQs, 0, WorkInProgressState.WORKING, "=");
            workingQs.appendOr();
            appendWorkInProgressStateCriteria(workingQs, 0, WorkInProgressState.PRIVATE_WORKING, "=");
            workingQs.appendCloseParen();
            if (lockerId != 0) {
                workingQs.appendAnd();
                appendOwnerIdCriteria(workingQs, primaryClass, 0, lockerId, false);

            }
            workingQs.appendCloseParen();

            // NOT(CHECKED_OUT AND locker = lockerId [AND EXISTS checkout link whose original is
            // this row and whose working copy is in the checkpoint baseline]); without a
            // checkpoint every original the principal has checked out is dropped.
            if (lockerId != 0) {
                workingQs.appendAnd();

                // Checked out locally

                workingQs.appendNot();
                workingQs.appendOpenParen();
                appendWorkInProgressStateCriteria(workingQs, 0, WorkInProgressState.CHECKED_OUT, "=");
                workingQs.appendAnd();
                appendLockerIdCriteria(workingQs, primaryClass, 0, lockerId);
                if (baselineId != 0) {
                    workingQs.appendAnd();
                    // Alias prefix plus 'C' keeps this subquery's aliases distinct from the outer
                    // query.
                    QuerySpec qs20 = new QuerySpec();
                    try {
                        qs20.getFromClause().setAliasPrefix(sandboxAliasPrefix + 'C');
                    } catch (WTPropertyVetoException WTPropertyVetoException) {
                        throw new QueryException(WTPropertyVetoException);
                    }
                    int sandboxCheckoutLinkClassIndex = qs20.appendFrom(new ClassViewExpression(CheckoutLink.class));
                    int baselineMemberClassIndex = qs20.appendFrom(new ClassViewExpression(BaselineMember.class));
                    ClassAttribute ca1 = new ClassAttribute(CheckoutLink.class, CHECKOUT_LINK_ORIGINAL_COPY_ID_ATTR_NAME);
                    qs20.appendSelect(ca1, new int[]{sandboxCheckoutLinkClassIndex}, true);
                    appendBaselineIdCriteria(qs20, baselineMemberClassIndex, baselineId);
                    qs20.appendAnd();
                    ClassAttribute ca2 = new ClassAttribute(primaryClass, "thePersistInfo.theObjectIdentifier.id");

                    // Correlates the checkout link's original-copy id with the id of the outer row
                    // at index 0.
                    appendBinaryCorrelatedJoin(qs20, new SearchCondition(ca2, "=", ca1), workingQs, 0, qs20, sandboxCheckoutLinkClassIndex);
                    qs20.appendAnd();
                    ClassAttribute ca3 = new ClassAttribute(CheckoutLink.class, CHECKOUT_LINK_WORKING_COPY_ID_ATTR_NAME);
                    ClassAttribute ca4 = new ClassAttribute(BaselineMember.class, CHECKOUT_LINK_WORKING_COPY_ID_ATTR_NAME);
                    // The link's working copy must be the baseline member's object, tying the link
                    // to the checkpoint baseline.
                    qs20.appendWhere(new SearchCondition(ca3, "=", ca4), new int[]{sandboxCheckoutLinkClassIndex, baselineMemberClassIndex});
                    workingQs.appendWhere(new ExistsExpression(qs20), new int[]{0, 1});
                }
                workingQs.appendCloseParen();

                // NOT(principal's own working copy AND NOT EXISTS checkpoint membership): combined
                // with the first exclusion, the principal's working copies survive only when they
                // are members of the checkpoint baseline.
                if (baselineId != 0) {
                    workingQs.appendAnd();
                    // Not uncheckedout locally?
                    workingQs.appendNot();
                    workingQs.appendOpenParen();

                    // Uncheckedout
                    workingQs.appendOpenParen();
                    appendWorkInProgressStateCriteria(workingQs, 0, WorkInProgressState.WORKING, "=");
                    workingQs.appendOr();
                    appendWorkInProgressStateCriteria(workingQs, 0, WorkInProgressState.PRIVATE_WORKING, "=");
                    workingQs.appendCloseParen();

                    // Owned by the principal
                    workingQs.appendAnd();

                    appendOwnerIdCriteria(workingQs, primaryClass, 0, lockerId, true);


                    workingQs.appendAnd();

                    // Not a member of the checkpoint baseline
                    workingQs.appendNot();
                    QuerySpec qs21 = new QuerySpec();
                    try {
                        // Alias prefix plus 'W' for this checkpoint-membership subquery.
                        qs21.getFromClause().setAliasPrefix(sandboxAliasPrefix + 'W');
                    } catch (WTPropertyVetoException WTPropertyVetoException) {
                        throw new QueryException(WTPropertyVetoException);
                    }
                    int baselineMemberClassIndex = qs21.appendFrom(new ClassViewExpression(BaselineMember.class));
                    ClassAttribute ca1 = new ClassAttribute(BaselineMember.class, CHECKOUT_LINK_WORKING_COPY_ID_ATTR_NAME);
                    qs21.appendSelect(ca1, new int[]{baselineMemberClassIndex}, true);
                    appendBaselineIdCriteria(qs21, baselineMemberClassIndex, baselineId);
                    qs21.appendAnd();
                    ClassAttribute ca2 = new ClassAttribute(primaryClass, "thePersistInfo.theObjectIdentifier.id");
                    appendBinaryCorrelatedJoin(qs21, new SearchCondition(ca2, "=", ca1), workingQs, 0, qs21, baselineMemberClassIndex);
                    workingQs.appendWhere(new ExistsExpression(qs21), new int[]{0, 1});
                    workingQs.appendCloseParen();
                }
            }
        }
        // Closes the latest-iteration branch opened after the outer group.
        workingQs.appendCloseParen();

        // EXISTS BaselineMember whose member id equals the outer row id and whose baseline is a
        // SandboxBaseline in the sandbox container.
        if (useSandboxBaseline == true) {
            workingQs.appendOr();
            QuerySpec qs4 = new QuerySpec();
            try {
                // Uses the passed prefix unchanged; callers already append a letter to the outer
                // prefix, so it differs from the enclosing query.
                qs4.getFromClause().setAliasPrefix(sandboxAliasPrefix);
            } catch (WTPropertyVetoException WTPropertyVetoException) {
                throw new QueryException(WTPropertyVetoException);
            }
            int baselineMemberClassIndex = qs4.appendFrom(new ClassViewExpression(BaselineMember.class));
            try {
                // Excludes BaselineMember subclasses from the FROM entry; a veto here is only
                // logged at debug level and the query proceeds.
                qs4.setDescendantsIncluded(false, baselineMemberClassIndex);
            } catch (WTPropertyVetoException wtpve) {
                logger.debug(wtpve.getLocalizedMessage(), wtpve);
            }
            int baselineClassIndex = qs4.appendFrom(new ClassViewExpression(SandboxBaseline.class));
            ClassAttribute ca1 = new ClassAttribute(BaselineMember.class, CHECKOUT_LINK_WORKING_COPY_ID_ATTR_NAME);
            qs4.appendSelect(ca1, new int[]{baselineMemberClassIndex}, true);
            ClassAttribute ca2 = new ClassAttribute(primaryClass, "thePersistInfo.theObjectIdentifier.id");
            appendBinaryCorrelatedJoin(qs4, new SearchCondition(ca2, "=", ca1), workingQs, 0, qs4, baselineMemberClassIndex);
            qs4.appendAnd();
            ClassAttribute ca3 = new ClassAttribute(BaselineMember.class, CHECKOUT_LINK_ORIGINAL_COPY_ID_ATTR_NAME);
            ClassAttribute ca4 = new ClassAttribute(SandboxBaseline.class, "thePersistInfo.theObjectIdentifier.id");
            qs4.appendWhere(new SearchCondition(ca3, "=", ca4), new int[]{baselineMemberClassIndex, baselineClassIndex});
            qs4.appendAnd();
            appendContainingContainerIdCriteria(qs4, baselineClassIndex, containerId);
            workingQs.appendWhere(new ExistsExpression(qs4), new int[]{0, 1});
        }

        // Closes the outer group opened after the optional AND.
        workingQs.appendCloseParen();

        return workingQs;
    }

    /**
     * Appends "checkoutInfo.state op constant" against the Workable at fromIndex.
     */
    private void appendWorkInProgressStateCriteria(QuerySpec qs, int fromIndex, WorkInProgressState wips, String op) throws WTException {
        ClassAttribute ca = new ClassAttribute(Workable.class, "checkoutInfo.state");
        ConstantExpression ce = new ConstantExpression(wips);
        qs.appendWhere(new SearchCondition(ca, op, ce), new int[]{fromIndex});
    }

    /**
     * Appends "iterationInfo.latest is TRUE" against the Iterated at fromIndex.
     */
    private void appendLatestIterationCriteria(QuerySpec qs, int fromIndex) throws WTException {
        ClassAttribute ca = new ClassAttribute(Iterated.class, "iterationInfo.latest");
        qs.appendWhere(new SearchCondition(ca, "TRUE"), new int[]{fromIndex});
    }

    /**
     * Stored principal first; if absent and assign is true, a reference to the session principal;
     * otherwise, or with no session principal, null.
     */
    private WTPrincipalReference getPrincipal(boolean assign) throws WTException {
        WTPrincipalReference wfpr = getPrincipal();
        if (wfpr != null) {
            return wfpr;
        }
        if (assign == false) {
            return null;

        }
        WTPrincipal pwt = SessionHelper.getPrincipal();
        if (pwt == null) {
            return null;
        }
        return WTPrincipalReference.newWTPrincipalReference(pwt);

    }

    /**
     * Builds "existing AND ( (sandbox) OR ( (TRUE user criteria) AND NOT EXISTS same-master row
     * selected by the sandbox ) )", so user-spec iterations are added only for masters the sandbox
     * does not cover. needsWorkspaceConfigSpecCriteria is the same spec as mergedResultSet,
     * extended in place.
     */
    private QuerySpec appendUserAndSandboxConfigSpecCriteria(QuerySpec sandboxQs) throws WTException, QueryException {
        QuerySpec mergedResultSet = (QuerySpec) sandboxQs.clone();
        mergedResultSet.setAdvancedQueryEnabled(true);
        String sandboxAliasPrefix = mergedResultSet.getFromClause().getAliasPrefix();

        // Get primary class...
        int fromClauseIndex = 0;
        Class primaryClass = mergedResultSet.getClassAt(fromClauseIndex);

        if ((mergedResultSet.getConditionCount()) > 0) {
            mergedResultSet.appendAnd();
        }

        mergedResultSet.appendOpenParen();

        mergedResultSet.appendOpenParen();


        // 1st part left operand is sandbox only query...
        QuerySpec needsWorkspaceConfigSpecCriteria = appendSandboxConfigSpecCriteria(mergedResultSet, sandboxAliasPrefix + 'B', false, false, false);
        needsWorkspaceConfigSpecCriteria.appendCloseParen();

        // 2nd part of left operand is workspace configspec predicate
        needsWorkspaceConfigSpecCriteria.appendOr();
        needsWorkspaceConfigSpecCriteria.appendOpenParen();

        // constant TRUE condition opens the group before the user config spec criteria
        needsWorkspaceConfigSpecCriteria.appendOpenParen();
        // The sandbox criteria already ensure a condition exists; this TRUE gives the just-opened
        // group a left operand for a user spec that joins its criteria with AND, as
        // appendSearchCriteria here does.
        if (needsWorkspaceConfigSpecCriteria.getConditionCount() > 0) {
            ConstantExpression ce5 = new ConstantExpression(Boolean.TRUE);
            needsWorkspaceConfigSpecCriteria.appendWhere(new SearchCondition(ce5, "TRUE"),
                    new int[] {0, 1});
        }

        // The user spec appends its criteria to the same merged spec and returns the spec that is
        // extended further.
        QuerySpec workspaceConfigSpecCriteria = getUserConfigSpec().appendSearchCriteria(needsWorkspaceConfigSpecCriteria);
        workspaceConfigSpecCriteria.appendCloseParen();


        workspaceConfigSpecCriteria.appendAnd();

        workspaceConfigSpecCriteria.appendNot();
        QuerySpec qs10 = new QuerySpec();


        try {
            qs10.getFromClause().setAliasPrefix(sandboxAliasPrefix+'A');
        } catch (WTPropertyVetoException WTPropertyVetoException) {
            throw new QueryException(WTPropertyVetoException);
        }

        // Subquery over the same class under the outer prefix plus 'A'; its nested sandbox
        // criteria get one more 'A'.
        int fromClause10VersionAIndex = qs10.appendFrom(new ClassViewExpression(primaryClass));

        try {


            // Mirrors whether the outer query includes subclasses; a veto is ignored and the
            // default is kept.
            if (workspaceConfigSpecCriteria.getFromClause().getTableExpressionAt(fromClauseIndex).isDescendantsIncluded() == false) {
                qs10.setDescendantsIncluded(false, fromClause10VersionAIndex);
            }
        } catch (WTPropertyVetoException WTPropertyVetoException) {
        }

        // Correlates on master id, so the subquery finds any iteration of the outer row's master.
        ClassAttribute ca2 = new ClassAttribute(primaryClass, "masterReference.key.id");
        qs10.appendSelect(ca2, new int[] {fromClause10VersionAIndex}, true);
        ClassAttribute ca3 = new ClassAttribute(primaryClass, "masterReference.key.id");
        appendBinaryCorrelatedJoin(qs10, new SearchCondition(ca3, "=", ca2),
                workspaceConfigSpecCriteria, fromClauseIndex, qs10, fromClause10VersionAIndex);

        qs10.appendAnd();
        // Check not participating in sandbox...
        String exists10Alias = qs10.getFromClause().getAliasPrefix();
        // User-plus-sandbox mode omits the checkout clauses, so a master counts as sandboxed if
        // any latest iteration lies in the container or in the sandbox baseline.
        QuerySpec exists10 = appendSandboxConfigSpecCriteria(qs10, exists10Alias + 'A', false, true, false);
        workspaceConfigSpecCriteria.appendWhere(new ExistsExpression(exists10), new int[] {0, 1});
        workspaceConfigSpecCriteria.appendCloseParen();
        workspaceConfigSpecCriteria.appendCloseParen();
        return workspaceConfigSpecCriteria;
    }

    /**
     * Appends sc with one table expression and alias taken from each of two specs, so the
     * condition can refer to an enclosing query's row from inside a subquery.
     */
    private void appendBinaryCorrelatedJoin(QuerySpec qs, SearchCondition sc,
            QuerySpec outerExistsSpec, int outerFromClausePos,
            QuerySpec innerExistsSpec, int innerFromClausePos)
            throws WTException {

        qs.appendWhere(sc, new TableExpression[] {
                    outerExistsSpec.getFromClause().getTableExpressionAt(outerFromClausePos),
                    innerExistsSpec.getFromClause().getTableExpressionAt(innerFromClausePos)},
        new String[] {
            outerExistsSpec.getFromClause().getAliasAt(outerFromClausePos),
            innerExistsSpec.getFromClause().getAliasAt(innerFromClausePos)
                });

    }

    /**
     * Groups results by master; single-iteration masters are kept, and all multi-iteration masters
     * go together to the user spec's process. Example: M1 {a}, M2 {b, c} gives a kept, b and c
     * sent on; if the user spec returns c, the result is [a, c], ordered by HashMap iteration.
     */
    private QueryResult processMixedConfigSpecResults(QueryResult queryResult) throws WTException {

        Map masterReference2M = new HashMap(queryResult.size());
        while (queryResult.hasMoreElements()) {
            Object o = queryResult.nextElement();
            Iterated mObject = (Iterated) o;
            ObjectReference rmObjectReference = mObject.getMasterReference();
            Set rObjectReferences = (Set) masterReference2M.get(rmObjectReference);
            if (rObjectReferences == null) {
                rObjectReferences = new HashSet();
                masterReference2M.put(rmObjectReference, rObjectReferences);
            }
            ObjectReference rObjectReference = ObjectReference.newObjectReference(mObject);
            rObjectReferences.add(rObjectReference);
        }

        Vector selectedObjects = new Vector(queryResult.size());
        Vector ambiguousObjects = new Vector(queryResult.size());
        Iterator iter = masterReference2M.values().iterator();
        for (; iter.hasNext();) {
            Set iterationRefs = (Set) iter.next();
            if (iterationRefs.size() == 1) {
                addObjectsForReferences(selectedObjects, iterationRefs);
            } else {
                addObjectsForReferences(ambiguousObjects, iterationRefs);
            }
        }
        QueryResult ambiguousResult = new QueryResult(new ObjectVector(ambiguousObjects));
        // Runs once even when no master is ambiguous, with an empty result.
        QueryResult chosenResult = getUserConfigSpec().process(ambiguousResult);
        for (; chosenResult.hasMoreElements();) {

            selectedObjects.add(chosenResult.nextElement());
        }
        return new QueryResult(new ObjectVector(selectedObjects));
    }

    /**
     * No user spec means this spec is itself relational; if the user spec has a relational form, a
     * bridge wraps this spec; otherwise null.
     */
    public Object getRelationalConfigSpec() throws WTException {
        ConfigSpec configSpec = getUserConfigSpec();
        if (configSpec == null) {
            return this;
        } else if (configSpec.getRelationalConfigSpec() != null) {
            return new RelationalConfigSpecBridge(this);
        } else {
            return null;
        }
    }

    /**
     * Equality on the lock's locker id of the class at fromIndex.
     */
    private static void appendLockerIdCriteria(QuerySpec qs, Class checkoutTargetClass, int fromIndex, long lockerId) throws WTException {
        ClassAttribute ca = new ClassAttribute(checkoutTargetClass, LOCKER_ID_ATTR_NAME);
        ConstantExpression ce = new ConstantExpression(new Long(lockerId));
        qs.appendWhere(new SearchCondition(ca, "=", ce), new int[] {fromIndex});
    }

    /**
     * The lockerId argument holds the principal's id; equal chooses "=" to keep that owner or "<>"
     * to match other owners.
     */
    private static void appendOwnerIdCriteria(QuerySpec qs, Class checkoutTargetClass,
            int fromIndex, long lockerId, boolean equal) throws WTException {
        ClassAttribute ca = new ClassAttribute(checkoutTargetClass, OWNER_ID_ATTR_NAME);
        ConstantExpression ce = new ConstantExpression(new Long(lockerId));
        qs.appendWhere(new SearchCondition(ca, equal ? "=" : "<>", ce), new int[] {fromIndex});
    }

    /**
     * Resolves each reference with getObject and adds the object; the add runs in the loop's
     * update clause after each next().
     */
    private static void addObjectsForReferences(Collection objects, Collection objectReferences) {
        ObjectReference o;
        for (Iterator iter = objectReferences.iterator();
                iter.hasNext();
                objects.add(o.getObject())) {
            o = (ObjectReference) iter.next();
        }

    }

    /**
     * BaselineMember role A is the baseline, so this restricts members to the given baseline id.
     */
    private void appendBaselineIdCriteria(QuerySpec qs, int fromIndex, long baselineId) throws WTException {
        ClassAttribute ca = new ClassAttribute(BaselineMember.class, "roleAObjectRef.key.id");
        ConstantExpression ce = new ConstantExpression(new Long(baselineId));
        qs.appendWhere(new SearchCondition(ca, "=", ce), new int[] {fromIndex});
    }

    /**
     * Restricts WTContained rows at fromIndex to the given containing-container id.
     */
    private void appendContainingContainerIdCriteria(QuerySpec qs,
            int fromIndex, long containerId) throws WTException {
        ClassAttribute ca = new ClassAttribute(WTContained.class, "containerReference.key.id");
        ConstantExpression ce = new ConstantExpression(new Long(containerId));
        qs.appendWhere(new SearchCondition(ca, "=", ce), new int[] {fromIndex});
    }
}
