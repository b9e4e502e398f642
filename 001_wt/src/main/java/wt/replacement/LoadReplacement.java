/*
 * Loads part replacement relationships from load-file rows: alternate links between two part
 * masters, and substitute links attached to the usage links of a parent assembly. The public
 * boolean load methods each take a row's values and default values, always return true, and report
 * failures through loader messages instead of exceptions. Alternates use either a begin/end pair
 * or a single create call, and these share the link and the two-way flag through the loader cache.
 * Substitutes use a nested sequence: beginCreateUpdateAssemblySubstitute checks out the parent and
 * groups its usage links by child master; each begin/endCreateUpdateSubstituteLink pair builds one
 * link and adds it to a cached collection; and endCreateUpdateAssemblySubstitute saves that
 * collection and checks the parent back in. Any failure in that sequence calls
 * skipSubstituteRelationshipResetCache, which undoes a checkout this loader made and clears every
 * substitute cache key.
 */
package wt.replacement;

import com.ptc.core.command.common.bean.entity.PrepareEntityCommand;
import com.ptc.core.command.server.delegate.ServerCommandDelegateUtility;
import com.ptc.core.lwc.server.LoadAttValues;
import com.ptc.core.meta.common.AssociationTypeIdentifier;
import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.container.common.AttributeContainerSpec;
import com.ptc.core.meta.type.command.typemodel.common.GetSoftSchemaAttributesCommand;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.common.TypeInstanceHelper;
import com.ptc.core.meta.type.server.TypeInstanceUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.LoadValue;
import wt.identity.DisplayIdentification;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.org.WTUser;
import wt.part.AlternatesReplacementType;
import wt.part.LineNumber;
import wt.part.LoadPart;
import wt.part.QuantityUnit;
import wt.part.ReferenceDesignatorSetDelegateFactory;
import wt.part.SubstituteQuantity;
import wt.part.SubstitutesReplacementType;
import wt.part.WTPart;
import wt.part.WTPartAlternateLink;
import wt.part.WTPartMaster;
import wt.part.WTPartSubstituteLink;
import wt.part.WTPartUsageLink;
import wt.pds.StatementSpec;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.session.SessionHelper;
import wt.type.ClientTypedUtility;
import wt.type.TypeManaged;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.config.LatestConfigSpec;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Has only static members, so all state carried between load calls lives in the loader cache under
 * the keys below and in MethodContext flags.
 */
public class LoadReplacement {

    /**
     * Selectors passed to getReplacementLink: 0 queries WTPartAlternateLink and 1 queries
     * WTPartSubstituteLink.
     */
    private static final int ALTERNATE_LINK = 0;
    private static final int SUBSTITUTE_LINK = 1;
    /**
     * Cache key for the alternate link that beginCreateUpdateAlternateLink builds and
     * endCreateUpdateAlternateLink reads back; clearCachedAlternateLink removes it.
     */
    private static final String ALTERNATE_LINK_CACHE_KEY = "replacementLinkCacheKey";
    /**
     * Used both as the cache key and as the row's field label; it holds the raw twoWayStatus text
     * between constructAlternateLinkObject and processTwoWayStatus.
     */
    private static final String TWO_WAY_STATUS = "twoWayStatus";

    /**
     * Keys for the nested substitute load; initCacheSubstitutesCollections sets all five and
     * clearAllLoadSubstitutesCache removes all five.
     */
    private static final String PART_WORKING_COPY_CACHE_KEY = "PART_WORKING_COPY_CACHE_KEY:";
    private static final String USAGELINK_WITH_MASTER_CACHE_KEY = "USAGELINK_WITH_MASTER_CACHE_KEY:";
    private static final String SUBSTITUTELINK_COLLECTION_CACHE_KEY = "SUBSTITUTELINK_COLLECTION_CACHE_KEY:";
    private static final String SUBSTITUTELINK_CACHE_KEY = "SUBSTITUTELINK_CACHE_KEY:";
    private static final String IS_SYSTEM_CHECKOUT_PART_CACHE_KEY = "IS_SYSTEM_CHECKOUT_PART_CACHE_KEY:";

    /**
     * Bundle for this loader's own messages, while IXB_RESOURCE supplies the shared quantity,
     * designator and number-format messages.
     */
    private static final String RESOURCE = "wt.replacement.LoadReplacementRB";
    private static final String IXB_RESOURCE;

    static {
        try {
            IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";
        } catch (Throwable t) {
            System.err.println("Error in intializing class: " + LoadReplacement.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Clears leftover directive flags first, so a flag set by an earlier row cannot make
     * endCreateUpdateAlternateLink apply soft attributes to this link. The link is found or
     * created and saved immediately, then cached. It is also made the current IBA holder and
     * type-managed object, so the attribute rows that follow attach their values to it. A failure
     * is only printed, and the row still returns true.
     */
    public static boolean beginCreateUpdateAlternateLink(final Hashtable values, final Hashtable defaultValues, final Vector extras) {
        clearCachedSoftAttributeDirectives();
        try {
            final WTPartAlternateLink link = constructAlternateLinkObject(values, defaultValues, extras);
            cacheAlternateLink(link);
            LoadValue.establishCurrentIBAHolder(link);
            LoadAttValues.establishCurrentTypeManaged(link);
        } catch (WTException e) {
            LoadServerHelper.printMessage("\nbeginCreateUpdateAlternateLink failed : " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Null removes the key instead of storing null, so a later getCacheValue returns null and the
     * end method skips its work.
     */
    protected static void cacheAlternateLink(final WTPartAlternateLink link) throws WTException {
        if (link == null) {
            LoadServerHelper.removeCacheValue(ALTERNATE_LINK_CACHE_KEY);
        } else {
            LoadServerHelper.setCacheValue(ALTERNATE_LINK_CACHE_KEY, link);
        }
    }

    /**
     * Takes the link cached by begin. When the csvLoadValue directive was used, the current
     * type-managed object replaces it because that object carries the loaded values. When IBA
     * directives were used, the soft attributes are applied to it. The link is then saved or
     * modified and its reverse direction handled. The finally block ends the IBA container and
     * clears the directive flags, the cached link and the two-way status on every path, so the
     * next row starts clean even after a failure.
     */
    @SuppressWarnings("deprecation")
    public static boolean endCreateUpdateAlternateLink(final Hashtable values, final Hashtable defaultValues, final Vector extras) {
        try {
            WTPartAlternateLink link = (WTPartAlternateLink) LoadServerHelper.getCacheValue(ALTERNATE_LINK_CACHE_KEY);
            if (link != null) {
                // Only Boolean.TRUE counts; a missing key gives null and leaves the cached link in
                // use.
                if (Boolean.TRUE.equals(MethodContext.getContext().get("csvLoadValue key"))) {
                    link = (WTPartAlternateLink) LoadAttValues.getCurrentTypeManaged();
                }
                if (Boolean.TRUE.equals(MethodContext.getContext().get("csvIBAValue load directive was used"))) {
                    link = (WTPartAlternateLink) LoadValue.applySoftAttributes(link);
                }
                // Saves or modifies whichever object the directive steps settled on, so the values
                // they applied are stored before the reverse link copies from it.
                persistAlternateLink(link);
                // Runs after persisting because getTypeInstance inside processTwoWayStatus reads
                // this link's soft attributes through a prepare command.
                processTwoWayStatus(link);
            }
        } catch (WTException e) {
            LoadServerHelper.printMessage("\nendCreateUpdateAlternateLink failed : " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            LoadValue.endIBAContainer();
            clearCachedSoftAttributeDirectives();
            clearCachedAlternateLink();
        }
        return true;
    }

    /**
     * Single-row form with no attribute rows: constructAlternateLinkObject already builds and
     * saves the link, and only the two-way status remains to be applied here.
     * clearCachedAlternateLink sits outside the try, so the cached two-way status is cleared
     * whether or not the call failed.
     */
    @SuppressWarnings("deprecation")
    public static boolean createUpdateAlternateLink(final Hashtable values, final Hashtable defaultValues, final Vector extras) {
        try {
            final WTPartAlternateLink link = constructAlternateLinkObject(values, defaultValues, extras);
            if (link != null) {
                processTwoWayStatus(link);
            }
        } catch (WTException e) {
            LoadServerHelper.printMessage("\ncreateUpdateAlternateLink failed : " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        clearCachedAlternateLink();
        return true;
    }

    /**
     * Resolves both masters and refuses a link from a part to itself. It reuses an existing link
     * that has alternate-for as role A and alternate as role B, or otherwise creates one. It then
     * sets the replacement type, saves or modifies the link, and caches the raw twoWayStatus text
     * for processTwoWayStatus. Veto and invalid-parameter errors are wrapped as WTException, so
     * callers handle a single exception type.
     */
    private static WTPartAlternateLink constructAlternateLinkObject(final Hashtable values, final Hashtable defaultValues, final Vector extras) throws WTException {
        AlternatesReplacementType type = null;
        try {
            // getValue already turns blank text into null, so a missing or blank replacementType
            // falls through to the enumerated default.
            final String typeString = getValue("replacementType", values, defaultValues, false);
            if (typeString != null && !typeString.isEmpty()) {
                type = AlternatesReplacementType.toAlternatesReplacementType(typeString);
            } else {
                type = AlternatesReplacementType.getAlternatesReplacementTypeDefault();
            }
            // getAlternatePart throws when no master matches, so a failed lookup leaves through
            // the exception rather than through the null return below.
            final WTPartMaster alternatePart = getAlternatePart(values, defaultValues, extras);
            if (alternatePart == null) {
                return null;
            }
            final WTPartMaster alternateForPart = getAlternateForPart(values, defaultValues, extras);
            if (alternateForPart == null) {
                return null;
            }
            // Role A and role B on the same master is rejected with the localized
            // ROLE_A_AND_ROLE_B_EQUALS error, and nothing is stored.
            if (alternatePart.equals(alternateForPart)) {
                throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "ROLE_A_AND_ROLE_B_EQUALS"));
            }
            // Argument order matters: getReplacementLink matches its first id against role A, so
            // alternate-for is passed first, which is the same order the constructor below uses.
            final ObjectToObjectLink retLink = getReplacementLink(PersistenceHelper.getObjectIdentifier(alternateForPart), PersistenceHelper.getObjectIdentifier(alternatePart), ALTERNATE_LINK);
            WTPartAlternateLink alternateLink;
            if (retLink == null) {
                alternateLink = WTPartAlternateLink.newWTPartAlternateLink(alternateForPart, alternatePart);
            } else {
                alternateLink = (WTPartAlternateLink) retLink;
            }
            // Set on reused links too, so a later row can change the type of an existing link.
            alternateLink.setReplacementType(type);
            persistAlternateLink(alternateLink);
            // When the row has no twoWayStatus, getValue returns null and processTwoWayStatus
            // later leaves any reverse link alone.
            LoadServerHelper.setCacheValue(TWO_WAY_STATUS, getValue("twoWayStatus", values, defaultValues, false));
            return alternateLink;
        } catch (WTInvalidParameterException | WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /**
     * Copies the soft attribute values in instance onto entityNew. For a persisted target it first
     * prepares the target's current values for the same attribute types under the update
     * operation, then aligns them position by position with the source. For a new target the
     * source instance is used as given under the create operation. Constraints are then enforced,
     * the instance is translated back onto the entity, and its IBA values are updated. Errors are
     * printed, not thrown, so a caller such as processTwoWayStatus carries on.
     */
    public static void copySoftAttributes(final TypeManaged entityNew, TypeInstance instance) throws WTException {
        try {
            OperationIdentifier op;
            if (PersistenceHelper.isPersistent(entityNew)) {
                op = OperationIdentifier.newOperationIdentifier("STDOP|com.ptc.windchill.update");
                TypeInstance current = TypedUtility.prepare(TypedUtility.getTypeInstanceIdentifier(entityNew), instance.getAttributeTypeIdentifiers(), op, null, false, false);
                for (AttributeTypeIdentifier identifier : instance.getAttributeTypeIdentifiers()) {
                    AttributeIdentifier[] ids = current.getAttributeIdentifiers(identifier);
                    final AttributeIdentifier[] idsNew = instance.getAttributeIdentifiers(identifier);
                    // Walks to the longer of the two arrays. Example: 3 current values and 2 new
                    // ones overwrite positions 0 and 1 and remove position 2; 1 current value and
                    // 3 new ones overwrite position 0 and add two identifiers.
                    for (int i = 0; i < ids.length || i < idsNew.length; i++) {
                        if (i < ids.length) {
                            if (i < idsNew.length) {
                                // Update the existing value
                                current.put(ids[i], instance.get(idsNew[i]));
                            } else {
                                // Clean up extra existing values
                                current.remove(ids[i]);
                            }
                        } else if (i < idsNew.length) {
                            // Add new values
                            Object value = instance.get(idsNew[i]);
                            AttributeIdentifier attId;
                            // Association attributes need an identifier bound to the target
                            // object, so a plain value is first turned into a
                            // TypeInstanceIdentifier. Other attributes get a fresh identifier on
                            // the current instance.
                            if (identifier instanceof AssociationTypeIdentifier) {
                                if (!(value instanceof TypeInstanceIdentifier)) {
                                    value = ClientTypedUtility.getTypeInstanceIdentifier(value);
                                }
                                attId = TypeInstanceHelper.acquireNewAssociationIdentifier(current, (AssociationTypeIdentifier) identifier, (TypeInstanceIdentifier) value);
                            } else {
                                attId = TypeInstanceHelper.acquireNewAttributeIdentifier(current, identifier);
                            }
                            current.put(attId, value);
                        }
                    }
                }
                // From here on, the merged current instance, not the source, is what gets
                // validated and translated.
                instance = current;
                ServerCommandDelegateUtility.checkUpdateCount(current, (Persistable) entityNew);
            } else {
                op = OperationIdentifier.newOperationIdentifier("STDOP|com.ptc.windchill.create");
            }
            ServerCommandDelegateUtility.enforceConstraints(instance, op);
            final TypeManaged tmNew = (TypeManaged) ServerCommandDelegateUtility.translate(instance, (Persistable) entityNew);
            // The translated object is cast to IBAHolder, so the target must be one for this step
            // to succeed.
            TypeInstanceUtility.updateIBAValues((IBAHolder) tmNew, instance);
        } catch (WTException e) {
            LoadServerHelper.printMessage("\ncopySoftAttributes failed : " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Removes both alternate keys; failures are only printed, so calls from finally blocks and
     * after catch blocks never throw from here.
     */
    private static void clearCachedAlternateLink() {
        try {
            LoadServerHelper.removeCacheValue(ALTERNATE_LINK_CACHE_KEY);
            LoadServerHelper.removeCacheValue(TWO_WAY_STATUS);
        } catch (WTException e) {
            LoadServerHelper.printMessage("\nclearCachedAlternateLink failed : " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * A stored link is modified and a new one saved, so the same call serves both create and
     * update rows.
     */
    private static void persistAlternateLink(final WTPartAlternateLink link) throws WTException {
        if (PersistenceHelper.isPersistent(link)) {
            PersistenceHelper.manager.modify(link);
        } else {
            PersistenceHelper.manager.save(link);
        }
    }

    /**
     * Reads the alternate's number, name and organization from the row and resolves its master.
     * Unlike getPartMaster, this throws ALTERNATE_PART_NOT_EXIST when nothing matches, with an
     * absent name shown as empty text in the message.
     */
    private static WTPartMaster getAlternatePart(final Hashtable values, final Hashtable defaultValues, final Vector extras) throws WTException {
        WTPartMaster partMaster = null;
        final String partNumber = getValue("alternatePartNumber", values, defaultValues, true);
        final String partName = getValue("alternatePartName", values, defaultValues, false);
        final String orgName = getValue("alternatePartOrganizationName", values, defaultValues, false);
        partMaster = getPartMaster(partNumber, partName, getValue("alternatePartOrganizationID", values, defaultValues, false), orgName);
        if (partMaster == null) {
            final String[] arguments = new String[] {partNumber, partName != null ? partName : ""};
            WTMessage.getLocalizedMessage(RESOURCE, "ALTERNATE_PART_NOT_EXIST", arguments);
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "ALTERNATE_PART_NOT_EXIST", arguments));
        }
        return partMaster;
    }

    /**
     * Same lookup for the alternate-for part under its own field labels, throwing
     * ALTERNATE_FOR_PART_NOT_EXIST on no match.
     */
    private static WTPartMaster getAlternateForPart(final Hashtable values, final Hashtable defaultValues, final Vector extras) throws WTException {
        WTPartMaster partMaster = null;
        final String partNumber = getValue("alternateForPartNumber", values, defaultValues, true);
        final String partName = getValue("alternateForPartName", values, defaultValues, false);
        final String orgName = getValue("alternateForPartOrganizationName", values, defaultValues, false);
        partMaster = getPartMaster(partNumber, partName, getValue("alternateForPartOrganizationID", values, defaultValues, false), orgName);
        if (partMaster == null) {
            final String[] arguments = new String[] {partNumber, partName != null ? partName : ""};
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "ALTERNATE_FOR_PART_NOT_EXIST", arguments));
        }
        return partMaster;
    }

    /**
     * Applies the cached twoWayStatus to the reverse of link, which is a link with the alternate
     * as role A and the alternate-for part as role B. A missing or blank status changes nothing.
     * "yes", in any case, creates or reuses the reverse link and gives it the same replacement
     * type and soft attributes. Any other text deletes an existing reverse link; for example, A→B
     * with status no removes a stored B→A. Veto errors are printed, not thrown.
     */
    private static void processTwoWayStatus(final WTPartAlternateLink link) throws WTException {
        try {
            WTPartMaster altForRef = null;
            final WTPartMaster altRef = (WTPartMaster) link.getRoleBObject();
            altForRef = (WTPartMaster) link.getRoleAObject();
            final String twoWay = (String) LoadServerHelper.getCacheValue(TWO_WAY_STATUS);
            if (twoWay == null || twoWay.isEmpty()) {
                return;
            }
            // The arguments are swapped relative to constructAlternateLinkObject, so the query
            // matches the alternate as role A and finds the reverse link.
            final ObjectToObjectLink retLink = getReplacementLink(PersistenceHelper.getObjectIdentifier(altRef), PersistenceHelper.getObjectIdentifier(altForRef), ALTERNATE_LINK);
            if (twoWay.equalsIgnoreCase("yes")) {
                WTPartAlternateLink alternateLink;
                if (retLink == null) {
                    alternateLink = WTPartAlternateLink.newWTPartAlternateLink(altRef, altForRef);
                } else {
                    alternateLink = (WTPartAlternateLink) retLink;
                }
                alternateLink.setReplacementType(link.getReplacementType());
                // Saved before copying so copySoftAttributes takes its persisted branch and merges
                // with this link's current values, then persisted again once the copy is done.
                persistAlternateLink(alternateLink);
                copySoftAttributes(alternateLink, getTypeInstance(link));
                persistAlternateLink(alternateLink);
            } else if (retLink != null) {
                PersistenceHelper.manager.delete(retLink);
            }
        } catch (WTPropertyVetoException e) {
            LoadServerHelper.printMessage("\ngetPartMaster: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Queries the chosen link class for a row whose role A id equals the first argument and whose
     * role B id equals the second. Only an exactly single match is returned; zero or several
     * matches give null, and every caller then creates a new link.
     */
    private static ObjectToObjectLink getReplacementLink(final ObjectIdentifier altRef, final ObjectIdentifier altForRef, final int linkType) throws WTException {
        ObjectToObjectLink retLink = null;
        Class linkClz = null;
        if (linkType == ALTERNATE_LINK) {
            linkClz = WTPartAlternateLink.class;
        } else if (linkType == SUBSTITUTE_LINK) {
            linkClz = WTPartSubstituteLink.class;
        }

        final QuerySpec qspec = new QuerySpec();
        final int idx = qspec.addClassList(linkClz, true);
        qspec.appendWhere(new SearchCondition(linkClz, "roleAObjectRef.key.id", "=", altRef.getId()), new int[] {idx});

        qspec.appendAnd();
        qspec.appendWhere(new SearchCondition(linkClz, "roleBObjectRef.key.id", "=", altForRef.getId()), new int[] {idx});

        final QueryResult qresult = PersistenceHelper.manager.find((StatementSpec) qspec);
        if (qresult.size() == 1) {
            // The class was added with selection on, so each element is an array of persistables,
            // and the link sits at index 0 as the only class in the query.
            final Persistable rval[] = (Persistable[]) qresult.nextElement();
            retLink = (ObjectToObjectLink) rval[0];
        }
        return retLink;
    } // end getReplacementLink

    /**
     * Reads p's current soft attribute values by running a prepare-entity command in the session
     * locale, filtered to the soft schema attributes of p's type. Veto and unsupported-operation
     * errors become WTException.
     */
    private static TypeInstance getTypeInstance(final Persistable p) throws WTException {
        PrepareEntityCommand command;
        final TypeInstanceIdentifier typeInstanceIdent = ClientTypedUtility.getTypeInstanceIdentifier(p);
        final AttributeContainerSpec attributeContainerSpec = getSoftAttributeFilter((TypeIdentifier) typeInstanceIdent.getDefinitionIdentifier());
        command = new PrepareEntityCommand();
        final Locale locale = SessionHelper.getLocale();
        try {
            command.setLocale(locale);
            command.setFilter(attributeContainerSpec);
            command.setSource(typeInstanceIdent);
            command = (PrepareEntityCommand) command.execute();
        } catch (final WTPropertyVetoException e) {
            throw new WTException(e);
        } catch (final UnsupportedOperationException e) {
            throw new WTException(e);
        }

        return command.getResult();
    }

    /**
     * Asks the type model for every soft attribute defined on the type and puts them all into one
     * container spec, which getTypeInstance uses as its filter.
     */
    private static AttributeContainerSpec getSoftAttributeFilter(final TypeIdentifier type) throws WTException {
        Set<AttributeTypeIdentifier> selectedAttrIds;
        final GetSoftSchemaAttributesCommand command = new GetSoftSchemaAttributesCommand();

        command.setType_id(type);
        selectedAttrIds = ((GetSoftSchemaAttributesCommand) command.execute()).getAttributes();

        final AttributeTypeIdentifier[] attrIds = selectedAttrIds.toArray(new AttributeTypeIdentifier[selectedAttrIds.size()]);
        final AttributeContainerSpec attributeContainerSpec = new AttributeContainerSpec();
        attributeContainerSpec.putEntries(attrIds, false, false);
        return attributeContainerSpec;
    }

    /**
     * Opens a substitute block for one parent assembly. It resets the substitute cache and
     * resolves the parent master by number and name, then finds the iteration by version,
     * organization and view. A part that is not yet checked out is checked out into its
     * container's default cabinet, and the cached flag is set to false. A part already checked out
     * is used as found, and the flag is set to true. The parent's usage links are then grouped by
     * child master and cached for the substitute rows that follow.
     */
    public static boolean beginCreateUpdateAssemblySubstitute(final Hashtable values, final Hashtable defaultValues, final Vector extras) {
        String message = "beginCreateUpdateAssemblySubstitute Failed: ";
        String[] arguments;
        try {
            initCacheSubstitutesCollections();
            String partNumber = getValue("partNumber", values, defaultValues, true);
            String partName = getValue("partName", values, defaultValues, false);
            // The master lookup ignores organization here; organization only narrows the iteration
            // query in getPart.
            final String orgName = null;
            final String orgId = null;
            final WTPartMaster partMaster = getPartMaster(partNumber, partName, orgId, orgName);

            // Arguments for the not-found messages; once the part is found, the number is replaced
            // by its display identifier.
            arguments = new String[] {partNumber, partName != null ? partName : ""};
            if (partMaster != null) {
                String orgNameStr = getValue("organizationName", values, defaultValues, false);
                String orgIdStr = getValue("organizationID", values, defaultValues, false);
                String version = getValue("version", values, defaultValues, false);
                String viewStr = getValue("view", values, defaultValues, false);

                WTPart part = getPart(partMaster, version, orgIdStr, orgNameStr, viewStr);
                if (part != null) {
                    arguments[0] = getDisplayIdentifier(part);
                    if (!WorkInProgressHelper.isCheckedOut(part)) {
                        try {
                            // Checkout returns the working copy, and substitutes are attached to
                            // that copy's usage links, not to the original iteration's links.
                            final WTPart checkedOutPart = (WTPart) WorkInProgressHelper.service.checkout(part, part.getContainer().getDefaultCabinet(), "").getWorkingCopy();
                            cachePartWorkingCopy(checkedOutPart);
                            // False marks a checkout made by this loader, which is the only kind
                            // skipSubstituteRelationshipResetCache will undo.
                            cacheIsSystemCheckoutPart(false);
                            final WTCollection usageLinks = getUsageLink(ObjectReference.newObjectReference(checkedOutPart));
                            if (usageLinks.size() > 0) {
                                cacheUsageLinkWithMaster(prepareUsageLinksMapFromMaster(usageLinks));
                            } else {
                                message += WTMessage.getLocalizedMessage(RESOURCE, "USAGE_RELATIONSHIP_NOT_FOUND", arguments);
                                printLoaderMessage(message);
                                // Without usage links no substitute can be placed, so the fresh
                                // checkout is undone and the cache cleared; later substitute rows
                                // then find no cached part and report failure.
                                skipSubstituteRelationshipResetCache();
                            }
                        } catch (WTPropertyVetoException e) {
                            e.printStackTrace();
                        }
                    } else {
                        final WTPart checkedOutPart = part;
                        cachePartWorkingCopy(checkedOutPart);
                        cacheIsSystemCheckoutPart(true);
                        WTUser user = (WTUser) SessionHelper.getPrincipal();
                        // A part checked out by another user is skipped unless the loading user is
                        // an administrator. Because the flag is true, skipping does not undo that
                        // checkout.
                        if (!WorkInProgressHelper.isCheckedOut(checkedOutPart, user) && !isAdministrator(user)) {
                            skipSubstituteRelationshipResetCache();
                        } else {
                            final WTCollection usageLinks = getUsageLink(ObjectReference.newObjectReference(checkedOutPart));
                            if (usageLinks.size() > 0) {
                                cacheUsageLinkWithMaster(prepareUsageLinksMapFromMaster(usageLinks));
                            } else {
                                message += WTMessage.getLocalizedMessage(RESOURCE, "USAGE_RELATIONSHIP_NOT_FOUND", arguments);
                                printLoaderMessage(message);
                                skipSubstituteRelationshipResetCache();
                            }
                        }
                    }
                } else {
                    // Only a message is printed here. The working-copy key still holds null from
                    // initCacheSubstitutesCollections, so the substitute rows that follow are
                    // skipped.
                    message += WTMessage.getLocalizedMessage(RESOURCE, "PARENT_PART_NO_MATCH", arguments);
                    printLoaderMessage(message);
                }
            } else {
                message += WTMessage.getLocalizedMessage(RESOURCE, "PARENT_PART_NOT_FOUND", arguments);
                printLoaderMessage(message);
            }
        } catch (WTPropertyVetoException e) {
            message += e.getLocalizedMessage();
            printLoaderMessage(message);
            e.printStackTrace();
            skipSubstituteRelationshipResetCache();
        } catch (WTException e) {
            message += e.getLocalizedMessage();
            printLoaderMessage(message);
            e.printStackTrace();
            skipSubstituteRelationshipResetCache();
        }
        return true;
    }

    /**
     * Builds one substitute link under the cached parent working copy. It resolves the
     * substitute-for child master and picks the parent's usage link to that child by the row's
     * line number. It then resolves the substitute master and refuses a substitute equal to the
     * child it replaces. The existing or new link is cached and made the current IBA holder and
     * type-managed object for attribute rows. Each failed lookup prints a message and resets the
     * whole block, which also undoes a checkout this loader made.
     */
    public static boolean beginCreateUpdateSubstituteLink(final Hashtable values, final Hashtable defaultValues, final Vector extras) {
        String message = "beginCreateUpdateSubstituteLink Failed: ";
        String[] arguments;
        try {
            clearCachedSoftAttributeDirectives();
            final String substitutePartForNumber = getValue("substituteForPartNumber", values, defaultValues, true);
            final String substitutePartForName = getValue("substituteForPartName", values, defaultValues, false);
            final String orgName = getValue("substituteForPartOrganizationName", values, defaultValues, false);
            final String orgId = getValue("substituteForPartOrganizationID", values, defaultValues, false);

            WTPartSubstituteLink link = null;
            // With no cached working copy nothing is built, and the null link cached below makes
            // endCreateUpdateSubstituteLink report failure.
            final WTPart partCheckout = getCachedPartWorkingCopy();
            if (partCheckout != null) {
                arguments = new String[2];
                arguments[0] = getDisplayIdentifier(partCheckout);
                WTPartMaster partForMaster = null;
                partForMaster = getPartMaster(substitutePartForNumber, substitutePartForName, orgId, orgName);
                if (partForMaster != null) {
                    arguments[1] = getDisplayIdentifier(partForMaster);
                    final Map<Mastered, List<WTPartUsageLink>> usageLinkWithMaster = getCachedUsageLinkWithMaster();
                    List<WTPartUsageLink> links = null;
                    if (usageLinkWithMaster != null) {
                        // The map is keyed by child master, so this yields every usage of that
                        // child in the parent, possibly several at different line numbers.
                        links = usageLinkWithMaster.get(partForMaster);
                    }
                    final String lineNumber = getValue("substituteForLineNumber", values, defaultValues, false);
                    // The line number chooses among those usages; an absent line number matches
                    // only a usage without one.
                    final WTPartUsageLink wtPartUsageLink = getUsageLinkFromCollection(links != null ? new WTHashSet(links) : null, lineNumber);
                    if (wtPartUsageLink != null) {
                        final String partNumber = getValue("substitutePartNumber", values, defaultValues, true);
                        final String partName = getValue("substitutePartName", values, defaultValues, false);
                        final String partOrgName = getValue("substitutePartOrganizationName", values, defaultValues, false);
                        final String partOrgId = getValue("substitutePartOrganizationID", values, defaultValues, false);
                        final WTPartMaster partMaster = getPartMaster(partNumber, partName, partOrgId, partOrgName);
                        if (partMaster != null) {
                            // A part cannot substitute for the child it replaces, so this case is
                            // reported as a cyclic relation and the block is reset.
                            if (!partMaster.equals(partForMaster)) {
                                final String replacementType = getValue("replacementType", values, defaultValues, false);
                                final String refDesignator = getValue("substitutePartReferenceDesignator", values, defaultValues, false);
                                final String unitStr = getValue("substitutePartUnit", values, defaultValues, false);
                                final String amountStr = getValue("substitutePartAmount", values, defaultValues, false);

                                link = createSubstituteLinkObject(wtPartUsageLink, partMaster, replacementType, refDesignator, unitStr, amountStr);
                                if (link instanceof IBAHolder) {
                                    LoadValue.establishCurrentIBAHolder(link);
                                }
                                if (link instanceof TypeManaged) {
                                    LoadAttValues.establishCurrentTypeManaged(link);
                                }
                            } else {
                                arguments[0] = substitutePartForNumber;
                                arguments[1] = substitutePartForName != null ? substitutePartForName : "";
                                message += WTMessage.getLocalizedMessage(RESOURCE, "SUBSTITUTE_CHILD_CYCLIC_RELATION", arguments);
                                printLoaderMessage(message);
                                skipSubstituteRelationshipResetCache();
                            }
                        } else {
                            arguments[0] = partNumber;
                            arguments[1] = partName != null ? partName : "";
                            message += WTMessage.getLocalizedMessage(RESOURCE, "SUBSTITUTE_PART_NOT_FOUND", arguments);
                            printLoaderMessage(message);
                            skipSubstituteRelationshipResetCache();
                        }
                    } else {
                        message += WTMessage.getLocalizedMessage(RESOURCE, "NO_USAGE_RELATION_BETWEEN_OBJECTS", arguments);
                        printLoaderMessage(message);
                        skipSubstituteRelationshipResetCache();
                    }
                } else {
                    arguments[0] = substitutePartForNumber;
                    arguments[1] = substitutePartForName != null ? substitutePartForName : "";
                    message += WTMessage.getLocalizedMessage(RESOURCE, "SUB_ASSEMBLY_PART_NOT_FOUND", arguments);
                    printLoaderMessage(message);
                    skipSubstituteRelationshipResetCache();
                }
            }
            // Runs on every path through the try and stores null when no link was built, so the
            // end call cannot pick up the previous row's link.
            cacheSubstituteLink(link);
        } catch (WTPropertyVetoException e) {
            e.printStackTrace();
            printLoaderMessage("\n" + "beginCreateUpdateSubstituteLink failed.");
            skipSubstituteRelationshipResetCache();
        } catch (WTException e) {
            e.printStackTrace();
            printLoaderMessage("\n" + "beginCreateUpdateSubstituteLink failed.");
            skipSubstituteRelationshipResetCache();
        }
        return true;
    }

    /**
     * Saves the cached link when it is new and, as the alternate end does, swaps in the object
     * carrying directive-loaded values. It then adds the link to the collection that
     * endCreateUpdateAssemblySubstitute saves in one batch. A missing part or link resets the
     * block and prints a failure.
     */
    @SuppressWarnings("deprecation")
    public static boolean endCreateUpdateSubstituteLink(final Hashtable values, final Hashtable defaultValues, final Vector extras) {
        final String message = "endCreateUpdateSubstituteLink Failed: ";
        try {
            final WTPart partCheckout = getCachedPartWorkingCopy();
            WTPartSubstituteLink link = getCachedSubstituteLink();
            if (partCheckout != null && link != null) {
                if (!PersistenceHelper.isPersistent(link)) {
                    PersistenceHelper.manager.save(link);
                }
                // Only Boolean.TRUE enables each directive step; the flags were cleared at begin,
                // so they reflect only this row's attribute rows.
                if (Boolean.TRUE.equals(MethodContext.getContext().get("csvLoadValue key"))) {
                    link = (WTPartSubstituteLink) LoadAttValues.getCurrentTypeManaged();
                }
                if (Boolean.TRUE.equals(MethodContext.getContext().get("csvIBAValue load directive was used"))) {
                    link = (WTPartSubstituteLink) LoadValue.applySoftAttributes(link);
                }
                // The link is added only while a collection is cached; after a reset the
                // collection is gone and the link is not collected.
                cacheSubstituteLinksCollection(link);
            } else {
                skipSubstituteRelationshipResetCache();
                printLoaderMessage("endCreateUpdateSubstituteLink Failed.");
            }
        } catch (WTException e) {
            printLoaderMessage(message + e.getLocalizedMessage());
            e.printStackTrace();
            skipSubstituteRelationshipResetCache();
        }
        return true;
    }

    /**
     * Closes the substitute block. It saves the collected links when there are any, then checks
     * the parent working copy in when the user holds the checkout or is an administrator. A
     * missing collection, as left by an earlier reset, only prints SUBSTITUTE_RELATION_FAILED. The
     * finally block ends the IBA container and clears the substitute keys and directive flags on
     * every path.
     */
    public static boolean endCreateUpdateAssemblySubstitute(final Hashtable values, final Hashtable defaultValues, final Vector extras) {
        final String message = "endCreateUpdateAssemblySubstitute Failed: ";
        try {
            final WTPart partCheckout = getCachedPartWorkingCopy();
            final WTCollection linksCollection = getCachedSubstituteLinksCollection();
            if (partCheckout != null) {
                if (linksCollection != null) {
                    if (linksCollection.size() > 0) {
                        PersistenceHelper.manager.save(linksCollection);
                    }
                } else {
                    printLoaderMessage(message + WTMessage.getLocalizedMessage(RESOURCE, "SUBSTITUTE_RELATION_FAILED"));
                }
                WTUser user = (WTUser) SessionHelper.getPrincipal();
                if (WorkInProgressHelper.isCheckedOut(partCheckout, user) || isAdministrator(user)) {
                    // Check-in does not consult the system-checkout flag, so a working copy the
                    // user already held before the block is checked in as well.
                    WorkInProgressHelper.service.checkin(partCheckout, "");
                    cachePartWorkingCopy(null);
                }
            } else {
                printLoaderMessage(message + WTMessage.getLocalizedMessage(RESOURCE, "SUBSTITUTE_RELATION_FAILED"));
                skipSubstituteRelationshipResetCache();
            }
        } catch (WTPropertyVetoException e) {
            printLoaderMessage(message + e.getLocalizedMessage());
            e.printStackTrace();
            skipSubstituteRelationshipResetCache();
        } catch (WTException e) {
            printLoaderMessage(message + e.getLocalizedMessage());
            e.printStackTrace();
            skipSubstituteRelationshipResetCache();
        } finally {
            LoadValue.endIBAContainer();
            clearAllLoadSubstitutesCache();
            clearCachedSoftAttributeDirectives();
        }
        return true;
    }

    /**
     * Groups usage links by their role B child master. Example: links L1 and L2 to master M and L3
     * to master N give {M:[L1,L2], N:[L3]}. A null or empty collection gives an empty map.
     */
    private static Map<Mastered, List<WTPartUsageLink>> prepareUsageLinksMapFromMaster(final WTCollection collection) throws WTException {
        final Map<Mastered, List<WTPartUsageLink>> map = new HashMap<Mastered, List<WTPartUsageLink>>();
        List<WTPartUsageLink> links = new ArrayList<WTPartUsageLink>();
        WTPartUsageLink link = null;
        Mastered master = null;
        if (collection != null && collection.size() > 0) {
            for (final Iterator linkItr = collection.persistableIterator(); linkItr.hasNext();) {
                link = (WTPartUsageLink) linkItr.next();
                master = (Mastered) link.getRoleBObject();
                if (map.containsKey(master)) {
                    links = map.get(master);
                    links.add(link);
                } else {
                    links = new ArrayList<WTPartUsageLink>();
                    links.add(link);
                }
                // For an existing key this puts back the same list just extended; for a new key it
                // stores the fresh one-entry list.
                map.put(master, links);
            }
        }
        return map;
    }

    /**
     * Returns the localized display identifier in the session locale, or null when building it
     * throws; the argument must be a DisplayIdentification for the cast to work.
     */
    private static String getDisplayIdentifier(final Persistable persistable) {
        String key = null;
        try {
            key = ((DisplayIdentification) persistable).getDisplayIdentifier().getLocalizedMessage(SessionHelper.getLocale());
        } catch (WTException e) {}
        return key;
    }

    /**
     * Returns the first link whose line number equals the given one or, when none is given, the
     * first link with no line number. A numbered link never matches a blank request, nor an
     * unnumbered link a numbered one. Example: lineNumber "20" with links at 10 and 20 returns the
     * link at 20. Text that is not a long prints INVALID_NUMBER_FORMAT and returns null. When
     * several links match, the set's iteration order decides which one is returned.
     */
    private static WTPartUsageLink getUsageLinkFromCollection(final WTCollection collection, final String lineNumber) throws WTException {
        WTPartUsageLink usageLink = null;
        LineNumber lineNo = null;
        try {
            if (lineNumber != null) {
                lineNo = LineNumber.newLineNumber(Long.parseLong(lineNumber));
            }
            if (collection != null && collection.size() > 0) {
                WTPartUsageLink link = null;
                for (final Iterator linkItr = collection.persistableIterator(); linkItr.hasNext();) {
                    link = (WTPartUsageLink) linkItr.next();
                    final LineNumber linkLineNo = link.getLineNumber();
                    if ((lineNo != null) && (linkLineNo != null)) {
                        if (lineNo.equals(linkLineNo)) {
                            return link;
                        }
                    } else if ((lineNo == null) && (linkLineNo == null)) {
                        return link;
                    }
                }
            }
        } catch (NumberFormatException e) {
            final String[] arguments = new String[] {lineNumber};
            printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "INVALID_NUMBER_FORMAT", arguments));
        }
        return usageLink;
    }

    private static void printLoaderMessage(final String message) {
        LoadServerHelper.printMessage(message);
    }

    /**
     * Reuses the single existing substitute link from the usage link to the substitute master, or
     * otherwise creates a new, not yet stored link. It then sets the replacement type, using the
     * default when the type is blank, and sets the reference designator and quantity. An invalid
     * replacement type prints INVALID_REPLACEMENT_TYPE and is rethrown as WTException.
     */
    protected static WTPartSubstituteLink createSubstituteLinkObject(final WTPartUsageLink usageLink, final WTPartMaster partMaster, final String replacementType, final String refDesignator, final String unitStr, final String amountStr) throws WTException, WTPropertyVetoException {
        WTPartSubstituteLink link = null;
        final ObjectToObjectLink retLink = getReplacementLink(PersistenceHelper.getObjectIdentifier(usageLink), PersistenceHelper.getObjectIdentifier(partMaster), SUBSTITUTE_LINK);
        if ((retLink instanceof WTPartSubstituteLink) && (retLink != null)) {
            link = (WTPartSubstituteLink) retLink;
        } else {
            link = WTPartSubstituteLink.newWTPartSubstituteLink(usageLink, partMaster);
        }
        SubstitutesReplacementType type = null;
        try {
            if (replacementType != null && !replacementType.isEmpty()) {
                type = SubstitutesReplacementType.toSubstitutesReplacementType(replacementType);
            } else {
                type = SubstitutesReplacementType.getSubstitutesReplacementTypeDefault();
            }
            link.setReplacementType(type);
            validateAndPopulateRefDesgAndQuantity(refDesignator, amountStr, unitStr, link);
        } catch (WTInvalidParameterException e) {
            final String[] arguments = new String[] {replacementType};
            printLoaderMessage(WTMessage.getLocalizedMessage(RESOURCE, "INVALID_REPLACEMENT_TYPE", arguments));
            throw new WTException(e);
        }
        return link;
    }

    /**
     * Finds the parent iteration for a master. With a version, it matches that version id on the
     * latest iteration; without one, LatestConfigSpec adds its criteria and filters the result.
     * Organization narrows the query only when it resolves. A view string matches that view, and
     * no view matches only parts without a view. Sandbox-hidden objects are filtered out, and a
     * null master gives null.
     */
    protected static WTPart getPart(final Mastered partMaster, final String versionStr, final String orgId, final String orgName, final String viewStr) throws WTException, WTPropertyVetoException {
        final QuerySpec qspec = new QuerySpec();
        final int idx = qspec.appendClassList(WTPart.class, true);
        WTPart part = null;
        if (partMaster != null) {
            qspec.appendWhere(new SearchCondition(WTPart.class, "masterReference.key.id", "=", partMaster.getPersistInfo().getObjectIdentifier().getId()), new int[] {idx});
            LatestConfigSpec latestConfigSpec = null;
            // A given version is matched on the latest iteration of that version, so older
            // iterations are never returned.
            if (versionStr != null) {
                qspec.appendAnd();
                qspec.appendWhere(new SearchCondition(WTPart.class, "versionInfo.identifier.versionId", "=", versionStr, false), new int[] {idx});
                qspec.appendAnd();
                qspec.appendWhere(new SearchCondition(WTPart.class, "iterationInfo.latest", "TRUE"), new int[] {idx});
            } else {
                latestConfigSpec = new LatestConfigSpec();
                latestConfigSpec.appendSearchCriteria(qspec);
            }
            final WTOrganization org = LoadPart.getOrganization(orgId, orgName);
            if (org != null) {
                qspec.appendAnd();
                qspec.appendWhere(new SearchCondition(WTPart.class, "master>organizationReference.key.id", "=", PersistenceHelper.getObjectIdentifier(org).getId()), new int[] {idx});
            }
            if (viewStr != null) {
                final View view = ViewHelper.service.getView(viewStr);
                qspec.appendAnd();
                qspec.appendWhere(new SearchCondition(WTPart.class, "view" + "." + "key", "=", PersistenceHelper.getObjectIdentifier(view)), new int[] {idx});
            } else {
                qspec.appendAnd();
                // Without a view the query requires the view to be null, so a part assigned to a
                // view is found only when the row names that view.
                qspec.appendWhere(new SearchCondition(WTPart.class, "view", "IS NULL"), new int[] {idx});
            }

            qspec.setQuerySet(false);
            SandboxHelper.addHiddenObjectFilter(qspec, WTPart.class, 0, LogicalOperator.AND);
            final QueryResult qResult = PersistenceHelper.manager.find((StatementSpec) qspec);
            QueryResult qRst = qResult;
            if (latestConfigSpec != null) {
                // Keeps only the latest iterations of the query result when no version was
                // requested.
                qRst = latestConfigSpec.process(qResult);
            }
            // Prefer a working copy; otherwise the last part found is returned
            while (qRst.hasMoreElements()) {
                Object obj = qRst.nextElement();
                if ((obj instanceof WTPart)) {
                    part = (WTPart) obj;
                    if (part instanceof Workable) {
                        final Workable workable = part;
                        if (WorkInProgressHelper.isWorkingCopy(workable)) {
                            return part;
                        }
                    }
                }
            }
            return part;
        }
        return part;
    }

    /**
     * Collects every usage link whose role A is the given part into a WTHashSet, giving the part's
     * direct usages that prepareUsageLinksMapFromMaster then groups.
     */
    protected static WTCollection getUsageLink(final ObjectReference objectRef) throws WTException {
        final QuerySpec qs = new QuerySpec(WTPartUsageLink.class);

        qs.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleAObjectRef.key.id", new long[] {((ObjectIdentifier) objectRef.getKey()).getId()}), new int[] {0});
        final WTHashSet set = new WTHashSet();
        return (WTHashSet) PersistenceHelper.manager.find(qs, set);
    }

    /**
     * Checks reference designators and quantity against each other, mostly by printing messages,
     * then sets the designator and quantity on the link. A non-numeric amount stops the load
     * through the WTException from validateSubstituteQuantityAmountFormat. With designators
     * present, the unit must be each and the amount must not be below the designator count. A
     * blank amount stores a quantity with null amount and null unit.
     */
    @SuppressWarnings("deprecation")
    private static void validateAndPopulateRefDesgAndQuantity(final String refDesignator, final String qtyAmount, final String qtyUnits, final WTPartSubstituteLink link) throws WTException, WTPropertyVetoException {

        final long refDegCount = validateAndGetCountFromReferenceDesignator(refDesignator);
        final boolean invalidAmount = (qtyAmount == null || qtyAmount.isEmpty());
        final boolean invalidUnit = (qtyUnits == null || qtyUnits.isEmpty());
        // The quantity counts as defined only when both amount and unit are given.
        boolean quantityNotDefined = invalidAmount || invalidUnit;
        if (!invalidAmount) {
            validateSubstituteQuantityAmountFormat(qtyAmount);
        }
        // Designator rules apply only when at least one designator is expanded; otherwise only the
        // amount/unit pairing and the each-unit rules below are checked.
        if (refDegCount > 0) {
            if (quantityNotDefined) {
                printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "QUANTITY_NOT_DEFINED"));
            }
            if (!QuantityUnit.EA.equals(QuantityUnit.toQuantityUnit(qtyUnits))) {
                printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "UNIT_HAS_TO_BE_EACH"));
            } else {
                validateQuantityWhenUnitIsEach(qtyAmount);
            }
            // Example: three designators with amount 2 print
            // SUBSTITUTE_QUANTITY_LESS_THAN_REFDESIG, while amount 3 passes.
            if (!quantityNotDefined && refDegCount > Double.parseDouble(qtyAmount)) {
                printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "SUBSTITUTE_QUANTITY_LESS_THAN_REFDESIG"));
            }
        } else if (invalidAmount && !invalidUnit) {
            printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "QUANTITY_AMOUNT_NOT_DEFINED"));
        } else if (!invalidAmount && invalidUnit) {
            printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "QUANTITY_UNIT_NOT_DEFINED"));
        } else if (!quantityNotDefined && QuantityUnit.EA.equals(QuantityUnit.toQuantityUnit(qtyUnits))) {
            validateQuantityWhenUnitIsEach(qtyAmount);
        }
        link.setReferenceDesignator(refDesignator);
        if (qtyAmount != null && !qtyAmount.isEmpty()) {
            // The amount was already checked as numeric above under the same condition, so this
            // parse does not fail.
            link.setQuantity(SubstituteQuantity.newSubstituteQuantity(Double.valueOf(Double.parseDouble(qtyAmount)), QuantityUnit.toQuantityUnit(qtyUnits)));
        } else {
            link.setQuantity(SubstituteQuantity.newSubstituteQuantity(null, null));
        }

    }

    /**
     * Rejects text that Double.valueOf cannot parse. Example: "2.5" passes, while "abc" prints
     * INVALID_NUMBER_FORMAT and throws.
     */
    private static void validateSubstituteQuantityAmountFormat(final String qtyAmount) throws WTException {
        try {
            Double.valueOf(qtyAmount);
        } catch (NumberFormatException e) {
            final String[] arguments = new String[] {qtyAmount};
            printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "INVALID_NUMBER_FORMAT", arguments));
            throw new WTException(e);
        }
    }

    /**
     * For each-units the amount must be a positive whole number, but this only prints messages.
     * Example: 0 prints the zero message, -2 the negative message, 2.5 the not-whole message, and
     * -2.5 both of the last two.
     */
    private static void validateQuantityWhenUnitIsEach(final String qtyAmount) throws WTException {
        if (qtyAmount != null && !qtyAmount.isEmpty()) {
            final double amount = Double.parseDouble(qtyAmount);
            if (amount == 0.00) {
                printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "Quantity_Amount_Zero_Number_Value_Msg"));
            }
            if (amount < 0.00) {
                printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "UnitMsg"));
            }
            if (Math.floor(amount) != amount) {
                printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "QUANTITY_AMOUNT_NOT_REAL_NUMBER_VALUE"));
            }
        }
    }

    /**
     * Returns how many single designators the text expands to, or 0 for null, and prints
     * REFDESIG_EXCEEDS_QUANTITY_LIMIT when the count is above the server property
     * wt.part.MaxQuantity. With the property unset the limit reads as 0, so any non-empty
     * expansion prints the message. A failure to read the properties is rethrown as WTException.
     */
    private static long validateAndGetCountFromReferenceDesignator(final String refDesignator) throws WTException {
        long refDesgCount = 0;
        if (refDesignator != null) {
            final ReferenceDesignatorSetDelegateFactory referenceDesignatorSetFactory = new ReferenceDesignatorSetDelegateFactory();
            refDesgCount = referenceDesignatorSetFactory.get(refDesignator).getExpandedReferenceDesignators().size();
            try {
                // WT Property to define max allowed value for quantity
                final long qty = WTProperties.getServerProperties().getProperty("wt.part.MaxQuantity", 0);
                if (refDesgCount > qty) {
                    final String[] arguments = new String[] {qty + ""};
                    printLoaderMessage(WTMessage.getLocalizedMessage(IXB_RESOURCE, "REFDESIG_EXCEEDS_QUANTITY_LIMIT", arguments));
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new WTException(e);

            }
        }
        return refDesgCount;
    }

    /**
     * True when the user administers the exchange container or, failing that, the container of the
     * user's own organization. False when neither container exists or neither grants
     * administration.
     */
    private static boolean isAdministrator(final WTUser su) throws WTException {
        boolean isAdmin = false;
        boolean isOrgAdmin = false;
        final WTContainerRef exchangeContainerRef = WTContainerHelper.service.getExchangeRef();
        if (exchangeContainerRef != null) {
            isAdmin = WTContainerHelper.service.isAdministrator(exchangeContainerRef, su);
            if (isAdmin) {
                return isAdmin;
            }
        }
        final WTOrganization org = su.getOrganization();
        if (org != null) {
            final WTContainerRef organizationContainerRef = WTContainerHelper.service.getOrgContainerRef(org);
            if (organizationContainerRef != null) {
                isOrgAdmin = WTContainerHelper.service.isAdministrator(organizationContainerRef, su);
                if (isOrgAdmin) {
                    return isOrgAdmin;
                }
            }
        }
        return isAdmin;
    }

    /**
     * Null removes the key, so getCachedPartWorkingCopy returns null and later substitute calls
     * treat the block as having no parent.
     */
    protected static void cachePartWorkingCopy(final WTPart partWorkingCopy) throws WTException {
        if (partWorkingCopy == null) {
            LoadServerHelper.removeCacheValue(PART_WORKING_COPY_CACHE_KEY);
        } else {
            LoadServerHelper.setCacheValue(PART_WORKING_COPY_CACHE_KEY, partWorkingCopy);
        }
    }

    protected static WTPart getCachedPartWorkingCopy() throws WTException {
        return (WTPart) LoadServerHelper.getCacheValue(PART_WORKING_COPY_CACHE_KEY);
    }

    @SuppressWarnings("unchecked")
    protected static Map<Mastered, List<WTPartUsageLink>> getCachedUsageLinkWithMaster() throws WTException {
        return (Map<Mastered, List<WTPartUsageLink>>) LoadServerHelper.getCacheValue(USAGELINK_WITH_MASTER_CACHE_KEY);
    }

    /**
     * Stores the grouped usage links, or removes them for null, and returns the same map.
     */
    protected static Map<Mastered, List<WTPartUsageLink>> cacheUsageLinkWithMaster(final Map<Mastered, List<WTPartUsageLink>> map) throws WTException {
        if (map == null) {
            LoadServerHelper.removeCacheValue(USAGELINK_WITH_MASTER_CACHE_KEY);
        } else {
            LoadServerHelper.setCacheValue(USAGELINK_WITH_MASTER_CACHE_KEY, map);
        }
        return map;
    }

    /**
     * Same convention as the other cache setters: null removes the key.
     */
    protected static void cacheSubstituteLink(final WTPartSubstituteLink link) throws WTException {
        if (link == null) {
            LoadServerHelper.removeCacheValue(SUBSTITUTELINK_CACHE_KEY);
        } else {
            LoadServerHelper.setCacheValue(SUBSTITUTELINK_CACHE_KEY, link);
        }
    }

    protected static WTPartSubstituteLink getCachedSubstituteLink() throws WTException {
        return (WTPartSubstituteLink) LoadServerHelper.getCacheValue(SUBSTITUTELINK_CACHE_KEY);
    }

    /**
     * Adds the link to the collection that initCacheSubstitutesCollections created. If that
     * collection has been removed, the link is not stored anywhere. Null removes the whole
     * collection.
     */
    protected static void cacheSubstituteLinksCollection(final WTPartSubstituteLink link) throws WTException {
        if (link == null) {
            LoadServerHelper.removeCacheValue(SUBSTITUTELINK_COLLECTION_CACHE_KEY);
        } else {
            final WTCollection collection = getCachedSubstituteLinksCollection();
            if (collection != null) {
                collection.add(link);
                LoadServerHelper.setCacheValue(SUBSTITUTELINK_COLLECTION_CACHE_KEY, collection);
            }
        }
    }

    protected static WTCollection getCachedSubstituteLinksCollection() throws WTException {
        return (WTCollection) LoadServerHelper.getCacheValue(SUBSTITUTELINK_COLLECTION_CACHE_KEY);
    }

    protected static void cacheIsSystemCheckoutPart(final boolean isSystemCheckout) throws WTException {
        LoadServerHelper.setCacheValue(IS_SYSTEM_CHECKOUT_PART_CACHE_KEY, isSystemCheckout);
    }

    protected static boolean getCachedIsSystemCheckoutPart() throws WTException {
        return (Boolean) LoadServerHelper.getCacheValue(IS_SYSTEM_CHECKOUT_PART_CACHE_KEY);
    }

    /**
     * Resets every substitute key at the start of an assembly block. This gives an empty
     * collection for links to accumulate in and a false checkout flag, so nothing from a previous
     * block carries over.
     */
    private static void initCacheSubstitutesCollections() throws WTException {
        LoadServerHelper.setCacheValue(SUBSTITUTELINK_CACHE_KEY, null);
        LoadServerHelper.setCacheValue(SUBSTITUTELINK_COLLECTION_CACHE_KEY, new WTHashSet());
        LoadServerHelper.setCacheValue(PART_WORKING_COPY_CACHE_KEY, null);
        LoadServerHelper.setCacheValue(USAGELINK_WITH_MASTER_CACHE_KEY, new WTHashSet());
        LoadServerHelper.setCacheValue(IS_SYSTEM_CHECKOUT_PART_CACHE_KEY, false);
    }

    /**
     * Abandons the current assembly block. If this loader made the checkout (flag false) and the
     * user holds it or is an administrator, the checkout is undone, which discards the working
     * copy. Every substitute key is then removed. All exceptions are printed and swallowed, so
     * callers inside catch blocks can continue.
     */
    @SuppressWarnings("deprecation")
    private static void skipSubstituteRelationshipResetCache() {
        try {
            final WTPart partCheckout = getCachedPartWorkingCopy();
            if (partCheckout != null) {
                final boolean isSystemCheckoutPart = getCachedIsSystemCheckoutPart();
                WTUser user = (WTUser) SessionHelper.getPrincipal();
                boolean isCheckedout = WorkInProgressHelper.isCheckedOut(partCheckout, user);
                if (!isSystemCheckoutPart && (isCheckedout || isAdministrator(user))) {
                    WorkInProgressHelper.service.undoCheckout(partCheckout);
                }
            }
            clearAllLoadSubstitutesCache();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes each substitute key; until the next beginCreateUpdateAssemblySubstitute, substitute
     * rows find no parent. Failures are only printed.
     */
    private static void clearAllLoadSubstitutesCache() {
        try {
            LoadServerHelper.removeCacheValue(SUBSTITUTELINK_CACHE_KEY);
            LoadServerHelper.removeCacheValue(SUBSTITUTELINK_COLLECTION_CACHE_KEY);
            LoadServerHelper.removeCacheValue(PART_WORKING_COPY_CACHE_KEY);
            LoadServerHelper.removeCacheValue(USAGELINK_WITH_MASTER_CACHE_KEY);
            LoadServerHelper.removeCacheValue(IS_SYSTEM_CHECKOUT_PART_CACHE_KEY);
        } catch (WTException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a part master by number, optionally narrowed by exact name and by organization. A null
     * number returns null without running a query. If an organization id or name was given but
     * does not resolve, no query runs and null is returned, rather than searching across all
     * organizations. When several masters match, the first row of the result is returned.
     */
    protected static WTPartMaster getPartMaster(final String partNumber, final String partName, final String orgId, final String orgName) throws WTException {
        WTPartMaster partMaster = null;
        try {
            if (partNumber == null) {
                return partMaster;
            }
            final QuerySpec qspec = new QuerySpec();
            final int idx = qspec.appendClassList(WTPartMaster.class, true);
            qspec.appendWhere(new SearchCondition(WTPartMaster.class, "number", "=", partNumber, false), new int[] {idx});
            if (partName != null) {
                qspec.appendAnd();
                qspec.appendWhere(new SearchCondition(WTPartMaster.class, "name", "=", partName, false), new int[] {idx});
            }
            final WTOrganization org = LoadPart.getOrganization(orgId, orgName);
            // Example: an unknown orgName makes org null, so this test fails and null is returned;
            // with neither organization field given, the query uses number and name alone.
            if ((orgId == null && orgName == null) || org != null) {
                if (org != null) {
                    qspec.appendAnd();
                    qspec.appendWhere(new SearchCondition(WTPartMaster.class, "organizationReference" + "." + "key" + "." + "id", "=", PersistenceHelper.getObjectIdentifier(org).getId()), new int[] {idx});
                }
                qspec.setQuerySet(false);
                final QueryResult qResult = PersistenceHelper.manager.find((StatementSpec) qspec);
                if (qResult.hasMoreElements()) {
                    final Object obj = qResult.nextElement();
                    if (obj instanceof WTPartMaster) {
                        partMaster = (WTPartMaster) obj;
                    }
                }
            }
        } catch (WTPropertyVetoException e) {
            LoadServerHelper.printMessage("\n" + "getPartMaster: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return partMaster;
    }

    /**
     * Removes the two MethodContext flags that the end methods test, so a directive used in an
     * earlier row does not trigger soft attribute handling for a later one.
     */
    private static void clearCachedSoftAttributeDirectives() {
        final MethodContext methodContext = MethodContext.getContext();
        methodContext.remove("csvIBAValue load directive was used");
        methodContext.remove("csvLoadValue key");
    }

    /**
     * Wraps LoadServerHelper.getValue, passing 0 when rFlag is set and 1 otherwise, then trims the
     * result and turns empty text into null. Example: "  " becomes null and " P-100 " becomes
     * "P-100". Every blank check elsewhere in the class relies on this null.
     */
    protected static String getValue(final String fieldLabel, final Hashtable table1, final Hashtable table2, final boolean rFlag) throws WTException {
        String value = LoadServerHelper.getValue(fieldLabel, table1, table2, rFlag ? 0 : 1);
        if (value != null) {
            value = value.trim();
            if (value.equals("")) {
                value = null;
            }
        }
        return value;
    }
}
