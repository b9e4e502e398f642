/*
 * Models one versioned part iteration that is persisted with the type, index and property metadata
 * declared on the class, and gets most of its identifying data from a shared WTPartMaster.
 * Accessors such as number, name, unit, trace code, organization and the flags read from and write
 * to that master through getMaster(). Getters return null or false when there is no master, and
 * most setters let the NullPointerException escape. The static newWTPart factories construct an
 * instance, run initialize, and then apply number, name and unit in that order. readOldVersion and
 * the readVersion… methods rebuild fields from older externalized streams, reading values in
 * exactly the order they were written.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.Vector;

import wt.access.IdentityAccessControlled;
import wt.analytics.AnalyticsManageable;
import wt.annotation.AnnotationTarget;
import wt.associativity.Associative;
import wt.build.BuildTarget;
import wt.configuration.ConfigurationManageable;
import wt.configuration.ConfiguredVersion;
import wt.configuration.TraceCode;
import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.eff.EffGroup;
import wt.effectivity.EffectivityManageable;
import wt.enterprise.RevisionControlled;
import wt.epm.interfaces.WorkspaceTrackable;
import wt.esi.EnterpriseDatable;
import wt.esi.Releasable;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.InvalidAttributeException;
import wt.fc.archive.ArchiveablePrimary;
import wt.fc.importer.ImportTrackable;
import wt.federation.RepositoryInteroperable;
import wt.filter.NavigationCriteriaOwner;
import wt.folder.history.Movable;
import wt.generic.GenericType;
import wt.generic.Genericizable;
import wt.generic.OVTemplate;
import wt.generic.Variant;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.identity.ViewManageableDisplayIdentity;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.note.NoteHolder;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOwner;
import wt.occurrence.UsesOccurrenceContext;
import wt.option.IndependentExpressionAssignable;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.pds.PDSObjectInput;
import wt.projmgmt.deliverable.VersionedSubjectOfDeliverable;
import wt.representation.Representable;
import wt.sandbox.InteropInfo;
import wt.sandbox.Interoperable;
import wt.translate.IteratedTranslatable;
import wt.translate.TranslatableHelper;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.OneOffVersionInfo;
import wt.vc.baseline.Baselineable;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.viewmarkup.Viewable;
import wt.workflow.forum.IteratedSubjectOfForum;
import wt.workflow.requirement.RequirementsManageable;

/**
 * The superclass, interfaces, indexes, generated properties and the required master foreign key
 * are all declared here. partType and source are required, are limited to 30, and start from their
 * getXDefault() values. The three string properties are capped at 32. compositeUnique1 makes the
 * combination of view id, variation1, variation2 and one-off version identifier unique. Every
 * derivedProperties entry reads through "master>", which matches the getters below that delegate
 * to getMaster().
 */
@GenAsPersistable(
        superClass = RevisionControlled.class,
        interfaces = { IteratedTranslatable.class, PartVersion.class, ContentHolder.class, EffectivityManageable.class, ViewManageable.class,
                Baselineable.class, BuildTarget.class, IBAHolder.class, IteratedSubjectOfForum.class, RequirementsManageable.class,
                Federatable.class, Representable.class, Typed.class, ElectronicallySignable.class, UsesOccurrenceContext.class, AnnotationTarget.class,
                ConfigurationManageable.class, WTContained.class, Viewable.class, OrganizationOwnedVersion.class, Releasable.class,
                WorkspaceTrackable.class, PathOccurrenceContext.class, PathOwner.class, ConfiguredVersion.class, Genericizable.class,
                ImportTrackable.class, IdentityAccessControlled.class, OVTemplate.class, Variant.class, ArchiveablePrimary.class, NoteHolder.class,
                Interoperable.class, RepositoryInteroperable.class, PersistedCollectable.class, AnalyticsManageable.class, Movable.class,
                WTPartTypeInterface.class, NavigationCriteriaOwner.class, Associative.class, EnterpriseDatable.class,
                IndependentExpressionAssignable.class, VersionedSubjectOfDeliverable.class },
        extendable = true,
        versions = { 5938256617789424362L, -6360524394632718960L, 1969555972987043112L },
        tableProperties = @TableProperties(
                compositeIndex2 = "+ partType + state.state",
                compositeIndex3 = "+ partType + state.state",
                compositeIndex4 = "+ UPPER(versionIdA2versionInfo) + UPPER(iterationIdA2iterationInfo)",
                compositeUnique1 = "+view.key.id+variation1+variation2+oneOffVersionInfo.identifier.oneOffVersionId",
                oracleTableSize = OracleTableSize.HUGE
        ),
        iconProperties = @IconProperties(standardIcon = "wtcore/images/part.gif", openIcon = "wtcore/images/part.gif"),
        properties = {
                @GeneratedProperty(
                        name = "jobAuthorizationNumber",
                        type = String.class,
                        javaDoc = "Attribute specific to the Windchill A&D module",
                        supportedAPI = SupportedAPI.PUBLIC,
                        constraints = @PropertyConstraints(upperLimit = 32)
                ),
                @GeneratedProperty(name = "contractNumber", type = String.class, javaDoc = "Attribute specific to the Windchill A&D module", supportedAPI = SupportedAPI.PUBLIC, constraints = @PropertyConstraints(upperLimit = 32)),
                @GeneratedProperty(name = "phase", type = String.class, javaDoc = "Attribute specific to the Windchill A&D module", supportedAPI = SupportedAPI.PUBLIC, constraints = @PropertyConstraints(upperLimit = 32)),
                @GeneratedProperty(
                        name = "partType",
                        type = PartType.class,
                        initialValue = "PartType.getPartTypeDefault()",
                        supportedAPI = SupportedAPI.PUBLIC,
                        accessors = @PropertyAccessors(setExceptions = {}),
                        constraints = @PropertyConstraints(upperLimit = 30, required = true)
                ),
                @GeneratedProperty(
                        name = "source",
                        type = Source.class,
                        initialValue = "Source.getSourceDefault()",
                        supportedAPI = SupportedAPI.PUBLIC,
                        accessors = @PropertyAccessors(setExceptions = {}),
                        constraints = @PropertyConstraints(upperLimit = 30, required = true)
                ) },
        foreignKeys = {
                @GeneratedForeignKey(
                        foreignKeyRole = @ForeignKeyRole(
                                name = "master",
                                type = WTPartMaster.class,
                                supportedAPI = SupportedAPI.PUBLIC,
                                cascade = false,
                                constraints = @PropertyConstraints(required = true)
                        ),
                        myRole = @MyRole(name = "iteration", supportedAPI = SupportedAPI.PUBLIC, cascade = false)
                ) },
        derivedProperties = {
                @DerivedProperty(name = "number", derivedFrom = "master>number", supportedAPI = SupportedAPI.PUBLIC),
                @DerivedProperty(name = "name", derivedFrom = "master>name", supportedAPI = SupportedAPI.PUBLIC),
                @DerivedProperty(name = "defaultUnit", derivedFrom = "master>defaultUnit", supportedAPI = SupportedAPI.PUBLIC),
                @DerivedProperty(name = "endItem", derivedFrom = "master>endItem", supportedAPI = SupportedAPI.PUBLIC),
                @DerivedProperty(name = "defaultTraceCode", derivedFrom = "master>defaultTraceCode", supportedAPI = SupportedAPI.PUBLIC),
                @DerivedProperty(name = "phantom", derivedFrom = "master>phantom", supportedAPI = SupportedAPI.PUBLIC),
                @DerivedProperty(name = "hidePartInStructure", derivedFrom = "master>hidePartInStructure", supportedAPI = SupportedAPI.PUBLIC),
                @DerivedProperty(name = "servicekit", derivedFrom = "master>servicekit", supportedAPI = SupportedAPI.PUBLIC),
                @DerivedProperty(name = "serviceable", derivedFrom = "master>serviceable", supportedAPI = SupportedAPI.PUBLIC) })
public class WTPart extends _WTPart {

    // This is the standard Java serialization UID. The externalization constants below are
    // separate, and each is matched by equality against the version passed to readOldVersion.
    static final long serialVersionUID = 1L;

    // Each constant selects one branch of readOldVersion. Only equality with the incoming version
    // matters, not the numeric value.
    public static final long R30_EXTERNALIZATION_VERSION_UID = -7540057511451835978L;
    public static final long R51_EXTERNALIZATION_VERSION_UID = 1006996546928985777L;
    public static final long R60_EXTERNALIZATION_VERSION_UID = -3427773474098144453L;
    public static final long R80_EXTERNALIZATION_VERSION_UID = -9001861478675042221L;

    /**
     * Reads the fields of older externalized forms of this class.
     */
    boolean readOldVersion(ObjectInput input, long version, boolean superRead, boolean strict)
        throws IOException, ClassNotFoundException {

        // The four known-version branches leave this true. Only the fallback branch can set it
        // from super_readVersion_WTPart.
        boolean okay = true;

        // This oldest layout does not call super_readExternal_WTPart. Content fields come first,
        // and partType and source are stored as plain names converted with toPartType and
        // toSource. Reads must stay in this order, because each readObject consumes the next value
        // in the stream.
        if (version == R30_EXTERNALIZATION_VERSION_UID) {
            contentVector = (Vector) input.readObject();
            hasContents = input.readBoolean();
            httpVector = (Vector) input.readObject();
            operation = (HttpContentOperation) input.readObject();
            partType = PartType.toPartType((String) input.readObject());
            source = Source.toSource((String) input.readObject());
            view = (ViewReference) (input.readObject());

        } else if (version == R51_EXTERNALIZATION_VERSION_UID) {
            // From this layout on, superclass state is read first through the helper, before any
            // WTPart field.
            super_readExternal_WTPart(input);
            String partTypeName = (String) input.readObject();
            // The name is first resolved through EnumeratedTypeUtil. Only when that throws
            // WTInvalidParameterException does it fall back to PartType.toPartType. Every
            // enumerated field below uses the same two-step lookup.
            try {
                partType = (PartType) EnumeratedTypeUtil.toEnumeratedType(partTypeName);
            } catch (WTInvalidParameterException e) {
                partType = PartType.toPartType(partTypeName);
            }
            String sourceName = (String) input.readObject();
            try {
                source = (Source) EnumeratedTypeUtil.toEnumeratedType(sourceName);
            } catch (WTInvalidParameterException e) {
                source = Source.toSource(sourceName);
            }
            view = (ViewReference) (input.readObject());
            // A PDSObjectInput stream does not carry the trailing content, effectivity,
            // federation, http and attribute-container values. Any other ObjectInput supplies them
            // after view, in this order.
            if (!(input instanceof PDSObjectInput)) {
                contentVector = (Vector) input.readObject();
                effVector = (Vector) input.readObject();
                federatableInfo = (FederatableInfo) input.readObject();
                hasContents = input.readBoolean();
                httpVector = (Vector) input.readObject();
                operation = (HttpContentOperation) input.readObject();
                theAttributeContainer = (AttributeContainer) input.readObject();
            }
        } else if (version == R60_EXTERNALIZATION_VERSION_UID) {
            // Compared with the previous branch, this layout inserts oneOffVersionInfo before
            // partType and typeDefinitionReference before view. The rest of the order is
            // unchanged.
            super_readExternal_WTPart(input);
            oneOffVersionInfo = (OneOffVersionInfo) input.readObject();
            String partTypeName = (String) input.readObject();
            try {
                partType = (PartType) EnumeratedTypeUtil.toEnumeratedType(partTypeName);
            } catch (WTInvalidParameterException e) {
                partType = PartType.toPartType(partTypeName);
            }
            String sourceName = (String) input.readObject();
            try {
                source = (Source) EnumeratedTypeUtil.toEnumeratedType(sourceName);
            } catch (WTInvalidParameterException e) {
                source = Source.toSource(sourceName);
            }
            typeDefinitionReference = (TypeDefinitionReference) (input.readObject());
            view = (ViewReference) (input.readObject());
            if (!(input instanceof PDSObjectInput)) {
                contentVector = (Vector) input.readObject();
                effVector = (Vector) input.readObject();
                federatableInfo = (FederatableInfo) input.readObject();
                hasContents = input.readBoolean();
                httpVector = (Vector) input.readObject();
                operation = (HttpContentOperation) input.readObject();
                theAttributeContainer = (AttributeContainer) input.readObject();
            }
        } else if (version == R80_EXTERNALIZATION_VERSION_UID) {
            // This branch reads the superclass through the generated helper, then adds
            // containerReference ahead of the other fields.
            super_readExternal_WTPart(input);
            containerReference = (WTContainerRef) input.readObject();
            oneOffVersionInfo = (OneOffVersionInfo) input.readObject();
            String partTypeName = (String) input.readObject();
            try {
                partType = (PartType) EnumeratedTypeUtil.toEnumeratedType(partTypeName);
            } catch (WTInvalidParameterException e) {
                partType = PartType.toPartType(partTypeName);
            }
            String sourceName = (String) input.readObject();
            try {
                source = (Source) EnumeratedTypeUtil.toEnumeratedType(sourceName);
            } catch (WTInvalidParameterException e) {
                source = Source.toSource(sourceName);
            }
            typeDefinitionReference = (TypeDefinitionReference) (input.readObject());
            view = (ViewReference) (input.readObject());
            if (!(input instanceof PDSObjectInput)) {
                contentVector = (Vector) input.readObject();
                effVector = (Vector) input.readObject();
                federatableInfo = (FederatableInfo) input.readObject();
                hasContents = input.readBoolean();
                httpVector = (Vector) input.readObject();
                operation = (HttpContentOperation) input.readObject();
                theAttributeContainer = (AttributeContainer) input.readObject();
            }
        } else {
            // For an unrecognised version in strict mode, an InvalidClassException reports both
            // the stream's version and a fixed local value.
            if (strict) {
                throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible: stream classdesc externalizationVersionUID=" + version +
                        " local class externalizationVersionUID=" + -2290963533080306236L);
            }
            // In non-strict mode, the superclass's versioned reader handles the unknown version
            // with both of its flags false. If it succeeds, superRead is false and the version
            // differs from EXTERNALIZATION_VERSION_UID, a further long is read from the stream and
            // dispatched through readVersion.
            okay = super_readVersion_WTPart(this, input, version, false, false);
            if (okay && !superRead && version != EXTERNALIZATION_VERSION_UID) {
                readVersion(this, input, input.readLong(), false, true);
            }
        }
        return okay;
    }

    // This leaves fields unset. Callers that need defaults should use a newWTPart factory, which
    // calls initialize after construction.
    public WTPart() {
        super();
    }

    // The number is stored on the master. Any NullPointerException, including the one from a part
    // with no master yet, yields null instead of propagating.
    public String getNumber() {

        try {
            return getMaster().getNumber();
        } catch (NullPointerException nullpointerexception) {
            return null;
        }
    }

    // There is no null guard, so a part without a master throws here. The value is written on the
    // master object, so any other iteration holding the same master object sees it.
    public void setNumber(String s) throws WTPropertyVetoException {
        getMaster().setNumber(s);
    }

    // The same master-delegation pattern applies: a missing master gives null.
    public String getName() {

        try {
            return getMaster().getName();
        } catch (NullPointerException nullpointerexception) {
            return null;
        }
    }

    public void setName(String s) throws WTPropertyVetoException {
        getMaster().setName(s);
    }

    // If the master or its unit lookup throws a NullPointerException, the result is null rather
    // than an exception.
    public QuantityUnit getDefaultUnit() {

        try {
            return getMaster().getDefaultUnit();
        } catch (NullPointerException nullpointerexception) {
            return null;
        }
    }

    public void setDefaultUnit(QuantityUnit quantityunit) throws WTPropertyVetoException {
        getMaster().setDefaultUnit(quantityunit);
    }

    // A missing master reads as false, so callers cannot tell "not an end item" from "no master".
    public boolean isEndItem() {

        try {
            return getMaster().isEndItem();
        } catch (NullPointerException nullpointerexception) {
            return false;
        }
    }

    public void setEndItem(boolean flag) throws WTPropertyVetoException {
        getMaster().setEndItem(flag);
    }

    public TraceCode getDefaultTraceCode() {

        try {
            return getMaster().getDefaultTraceCode();
        } catch (NullPointerException nullpointerexception) {
            return null;
        }
    }

    public void setDefaultTraceCode(TraceCode tracecode) throws WTPropertyVetoException {
        getMaster().setDefaultTraceCode(tracecode);
    }

    // genericType is not listed in derivedProperties, but it is still delegated to the master like
    // them.
    public GenericType getGenericType() {

        try {
            return getMaster().getGenericType();
        } catch (NullPointerException nullpointerexception) {
            return null;
        }
    }

    public void setGenericType(GenericType generictype) throws WTPropertyVetoException {
        getMaster().setGenericType(generictype);
    }

    // As with isEndItem, a NullPointerException maps to false.
    public boolean isPhantom() {

        try {
            return getMaster().isPhantom();
        } catch (NullPointerException nullpointerexception) {
            return false;
        }
    }

    public void setPhantom(boolean flag) throws WTPropertyVetoException {
        getMaster().setPhantom(flag);
    }

    // The fallback here is Boolean.FALSE rather than null, so callers unboxing the result do not
    // get a NullPointerException when the master is missing.
    public Boolean getHidePartInStructure() {

        try {
            return getMaster().getHidePartInStructure();
        } catch (NullPointerException nullpointerexception) {
            return Boolean.FALSE;
        }
    }

    public void setHidePartInStructure(Boolean hide) throws WTPropertyVetoException {
        getMaster().setHidePartInStructure(hide);
    }

    // The order is construct, then initialize(), so inherited defaults are in place before the
    // part is returned.
    public static WTPart newWTPart() throws WTException {
        WTPart wtpart = new WTPart();
        wtpart.initialize();
        return wtpart;
    }

    public static WTPart newWTPart(String number, String name) throws WTException {
        WTPart wtpart = new WTPart();
        wtpart.initialize(number, name);
        return wtpart;
    }

    // setNumber and setName call getMaster() without a guard, so this depends on initialize()
    // leaving a master in place. The number is set first, so a veto on the name leaves the number
    // already applied. Either veto is rethrown as PartException.
    protected void initialize(String number, String name) throws WTException {
        initialize();

        try {
            setNumber(number);
            setName(name);
        } catch (WTPropertyVetoException wtpropertyvetoexception) {
            throw new PartException(wtpropertyvetoexception);
        }
    }

    // Example: if super.getIdentity() returns S, the one-off value is 2 and the view is named
    // Design, the result is "S-2 (Design)". Each suffix is added only when its value is non-null.
    public String getIdentity() {

        String s = super.getIdentity();
        if (getOneOffVersionIdentifier() != null && getOneOffVersionIdentifier().getValue() != null) {
            s += "-" + getOneOffVersionIdentifier().getValue();
        }
        if (getViewName() != null) {
            s += " (" + getViewName() + ")";
        }
        return s;
    }

    // The iteration's own attributes are checked first, then the master's. A missing master makes
    // the second call throw NullPointerException.
    public void checkAttributes() throws InvalidAttributeException {
        super.checkAttributes();
        getMaster().checkAttributes();
    }

    // This adds a default unit on top of the number-and-name factory.
    public static WTPart newWTPart(String number, String name, QuantityUnit quantityunit) throws WTException {
        WTPart wtpart = new WTPart();
        wtpart.initialize(number, name, quantityunit);
        return wtpart;
    }

    // The unit is applied last, after the number and name. Its veto is wrapped the same way as in
    // the two-argument initialize.
    protected void initialize(String number, String name, QuantityUnit quantityunit) throws WTException {
        initialize(number, name);

        try {
            setDefaultUnit(quantityunit);
        } catch (WTPropertyVetoException wtpropertyvetoexception) {
            throw new PartException(wtpropertyvetoexception);
        }
    }

    // The field is assigned before the loop, so a null vector is stored and the loop does nothing.
    // Each element must be an EffGroup, or the cast throws. In that case the field already holds
    // the new vector and the earlier groups already target this part.
    public void setEffVector(Vector vector) throws WTPropertyVetoException {
        effVector = vector;
        for (int i = 0; effVector != null && i < effVector.size(); i++) {
            ((EffGroup) effVector.elementAt(i)).setTarget(this);
        }
    }

    // A null view reference gives null, which getIdentity relies on to omit the view suffix.
    public String getViewName() {
        ViewReference viewreference = getView();
        if (viewreference == null) {
            return null;
        } else {
            return viewreference.getName();
        }
    }

    public TypeDefinitionInfo getTypeDefinitionInfo() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public void setValue(String value, String value1) {
    }

    public String getFlexTypeIdPath() {
        return null;
    }

    // As with the other delegating getters, a NullPointerException, including a missing master,
    // gives null.
    public WTPrincipalReference getOrganizationReference() {
        try {
            return getMaster().getOrganizationReference();
        } catch (NullPointerException nullpointerexception) {
            return null;
        }
    }

    public void setOrganizationReference(WTPrincipalReference wtprincipalreference) throws WTPropertyVetoException {
        getMaster().setOrganizationReference(wtprincipalreference);
    }

    public String getOrganizationUniqueIdentifier() {
        return getMaster().getOrganizationUniqueIdentifier();
    }

    // A null master is checked explicitly here instead of catching NullPointerException.
    public WTOrganization getOrganization() {
        return getMaster() == null ? null : getMaster().getOrganization();
    }

    // Unlike most setters in this class, a missing master makes this a silent no-op instead of
    // throwing.
    public void setOrganization(WTOrganization wtorganization) throws WTPropertyVetoException {
        if (getMaster() != null) {
            getMaster().setOrganization(wtorganization);
        }
    }

    // end orgowned methods

    // Collapsible methods

    public boolean isCollapsible() {

        // A missing master reads as false.
        try {
            return getMaster().isCollapsible();
        } catch (NullPointerException nullpointerexception) {
            return false;
        }
    }

    public void setCollapsible(boolean flag) throws WTPropertyVetoException {
        getMaster().setCollapsible(flag);
    }

    // This matches the first value in the annotation's versions array. Superclass state is read
    // only when the caller has not already read it. Fields then come in alphabetical name order,
    // including interopInfo, variation1 and variation2, followed by the same non-PDS block in
    // alphabetical order. maximumAllowed and minimumRequired are cast to Integer, so a stored null
    // stays null.
    boolean readVersion5938256617789424362L(ObjectInput in, long readVersion, boolean superRead)
            throws IOException, ClassNotFoundException {
        if (!superRead) {
            super_readExternal_WTPart(in);
        }

        containerReference = (WTContainerRef) in.readObject();
        contractNumber = (String) in.readObject();
        interopInfo = (InteropInfo) in.readObject();
        jobAuthorizationNumber = (String) in.readObject();
        maximumAllowed = (Integer) in.readObject();
        minimumRequired = (Integer) in.readObject();
        oneOffVersionInfo = (OneOffVersionInfo) in.readObject();
        String partTypeName = (String) in.readObject();
        try {
            partType = (PartType) EnumeratedTypeUtil.toEnumeratedType(partTypeName);
        } catch (WTInvalidParameterException e) {
            partType = PartType.toPartType(partTypeName);
        }
        phase = (String) in.readObject();
        String sourceName = (String) in.readObject();
        try {
            source = (Source) EnumeratedTypeUtil.toEnumeratedType(sourceName);
        } catch (WTInvalidParameterException e) {
            source = Source.toSource(sourceName);
        }
        typeDefinitionReference = (TypeDefinitionReference) (in.readObject());
        String variation1Name = (String) in.readObject();
        try {
            // The variation name goes through the same EnumeratedTypeUtil lookup, with
            // Variation1.toVariation1 as the fallback.
            variation1 = (Variation1) EnumeratedTypeUtil.toEnumeratedType(variation1Name);
        } catch (WTInvalidParameterException e) {
            variation1 = Variation1.toVariation1(variation1Name);
        }
        String variation2Name = (String) in.readObject();
        try {
            variation2 = (Variation2) EnumeratedTypeUtil.toEnumeratedType(variation2Name);
        } catch (WTInvalidParameterException e) {
            variation2 = Variation2.toVariation2(variation2Name);
        }
        view = (ViewReference) (in.readObject());
        if (!(in instanceof PDSObjectInput)) {
            contentVector = (Vector) in.readObject();
            effVector = (Vector) in.readObject();
            federatableInfo = (FederatableInfo) in.readObject();
            hasContents = in.readBoolean();
            httpVector = (Vector) in.readObject();
            operation = (HttpContentOperation) in.readObject();
            theAttributeContainer = (AttributeContainer) in.readObject();
        }

        // The method always reports success. A malformed stream surfaces as an IOException,
        // ClassNotFoundException or ClassCastException from the reads above.
        return true;
    }

    // This matches the second value in versions. The layout is the same as the previous reader
    // except that there is no interopInfo between contractNumber and jobAuthorizationNumber.
    boolean readVersion_6360524394632718960L(ObjectInput in, long readVersion, boolean superRead)
            throws IOException, ClassNotFoundException {
        if (!superRead) {
            super_readExternal_WTPart(in);
        }

        containerReference = (WTContainerRef) in.readObject();
        contractNumber = (String) in.readObject();
        jobAuthorizationNumber = (String) in.readObject();
        maximumAllowed = (Integer) in.readObject();
        minimumRequired = (Integer) in.readObject();
        oneOffVersionInfo = (OneOffVersionInfo) in.readObject();
        String partTypeName = (String) in.readObject();
        try {
            partType = (PartType) EnumeratedTypeUtil.toEnumeratedType(partTypeName);
        } catch (WTInvalidParameterException e) {
            partType = PartType.toPartType(partTypeName);
        }
        phase = (String) in.readObject();
        String sourceName = (String) in.readObject();
        try {
            source = (Source) EnumeratedTypeUtil.toEnumeratedType(sourceName);
        } catch (WTInvalidParameterException e) {
            source = Source.toSource(sourceName);
        }
        typeDefinitionReference = (TypeDefinitionReference) (in.readObject());
        String variation1Name = (String) in.readObject();
        try {
            variation1 = (Variation1) EnumeratedTypeUtil.toEnumeratedType(variation1Name);
        } catch (WTInvalidParameterException e) {
            variation1 = Variation1.toVariation1(variation1Name);
        }
        String variation2Name = (String) in.readObject();
        try {
            variation2 = (Variation2) EnumeratedTypeUtil.toEnumeratedType(variation2Name);
        } catch (WTInvalidParameterException e) {
            variation2 = Variation2.toVariation2(variation2Name);
        }
        view = (ViewReference) (in.readObject());
        if (!(in instanceof PDSObjectInput)) {
            contentVector = (Vector) in.readObject();
            effVector = (Vector) in.readObject();
            federatableInfo = (FederatableInfo) in.readObject();
            hasContents = in.readBoolean();
            httpVector = (Vector) in.readObject();
            operation = (HttpContentOperation) in.readObject();
            theAttributeContainer = (AttributeContainer) in.readObject();
        }

        return true;
    }

    // This matches the third value in versions. It has no interopInfo, and no variation1 or
    // variation2 between typeDefinitionReference and view. Otherwise the order matches the other
    // two readers.
    boolean readVersion1969555972987043112L(ObjectInput in, long readVersion, boolean superRead)
            throws IOException, ClassNotFoundException {
        if (!superRead) {
            super_readExternal_WTPart(in);
        }

        containerReference = (WTContainerRef) in.readObject();
        contractNumber = (String) in.readObject();
        jobAuthorizationNumber = (String) in.readObject();
        maximumAllowed = (Integer) in.readObject();
        minimumRequired = (Integer) in.readObject();
        oneOffVersionInfo = (OneOffVersionInfo) in.readObject();
        String partTypeName = (String) in.readObject();
        try {
            partType = (PartType) EnumeratedTypeUtil.toEnumeratedType(partTypeName);
        } catch (WTInvalidParameterException e) {
            partType = PartType.toPartType(partTypeName);
        }
        phase = (String) in.readObject();
        String sourceName = (String) in.readObject();
        try {
            source = (Source) EnumeratedTypeUtil.toEnumeratedType(sourceName);
        } catch (WTInvalidParameterException e) {
            source = Source.toSource(sourceName);
        }
        typeDefinitionReference = (TypeDefinitionReference) (in.readObject());
        view = (ViewReference) (in.readObject());
        if (!(in instanceof PDSObjectInput)) {
            contentVector = (Vector) in.readObject();
            effVector = (Vector) in.readObject();
            federatableInfo = (FederatableInfo) in.readObject();
            hasContents = in.readBoolean();
            httpVector = (Vector) in.readObject();
            operation = (HttpContentOperation) in.readObject();
            theAttributeContainer = (AttributeContainer) in.readObject();
        }

        return true;
    }

    public void setAuthoringLanguage(String authoringLanguage) throws WTPropertyVetoException {
        // The translation info comes from the master, so a part without a master throws
        // NullPointerException here.
        TranslatableHelper.setAuthoringLanguage(this, getMaster().getTranslationInfo(), authoringLanguage);
    }

    /**
     * This method is used to provide the returned entities iteration information without the view information
     */
    public LocalizableMessage getIterationDisplayIdentifierSansView() {
        // The display identity must be a ViewManageableDisplayIdentity, or the cast throws
        // ClassCastException. Its view-free iteration identity supplies the returned identifier.
        ViewManageableDisplayIdentity displayIdentity = (ViewManageableDisplayIdentity) getDisplayIdentity();
        return displayIdentity.getIterationDisplayIdentitySansView().getDisplayIdentifier();
    }

    /**
     * This method is used to return the authoring language of WTPart entity
     */
    public String getAuthoringLanguage() {
        // This mirrors setAuthoringLanguage: the helper reads using the master's translation info,
        // so a master is required.
        return TranslatableHelper.getAuthoringLanguage(this, getMaster().getTranslationInfo());
    }

    // The cast narrows the inherited master to WTPartMaster. Every delegating accessor above goes
    // through this, and a master of another type would throw ClassCastException here.
    public WTPartMaster getMaster() {
        return (WTPartMaster) super.getMaster();
    }
}
