/*
 * Persistent derived image that holds one representation of a representable object: name,
 * description, CAD form and part names, derivation and representation types, bounding box, octree,
 * content, ownership and security data. The annotation generates the persistent fields and the
 * table. The hand-written code adds a factory, an identity, and Boolean wrappers. Four lookups
 * query link tables by this object's id to find its config specs and navigation criteria. Bounding
 * box and octree are converted between BoundingBox objects and flat float arrays. Three
 * readVersion methods restore fields from streams of the class versions listed in the annotation,
 * and the container reference is taken from the representable.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import javax.media.j3d.BoundingBox;

import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.content.ContentItem;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.archive.Archiveable;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.filter.NavigationCriteriaOwner;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.ownership.Ownable;
import wt.pds.PDSObjectInput;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.Representable;
import wt.representation.Representation;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationHelper;
import wt.representation.RepresentationType;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.PersistableConfigSpec;
import wt.wvs.WVSLogger;

/**
 * The versions array lists the class versions whose streams the readVersion methods below can
 * read, one method for each entry. The composite indexes cover lookups by derived-from id, by
 * representable id, by default flag with representable id, and by name, representation type and
 * representable id. name is required and limited to 60 characters, and description and
 * additionalInfo to 2000. assemblyFeatureBitmask starts as a new AssemblyFeatureBitmask, with a
 * column default of -1.
 */
@GenAsPersistable(
    superClass = WTObject.class,
    interfaces = {Viewable.class, Ownable.class, Representation.class, Archiveable.class, SecurityLabeled.class, PolicyAccessControlled.class,AdHocControlled.class, NavigationCriteriaOwner.class},
    versions= {7924940275544300149L,3247142390060603962L,-202597091072236724L},
    tableProperties=@TableProperties(oracleTableSize= OracleTableSize.HUGE, compositeIndex1="+ derivedFromReference.key.id", compositeIndex2="+ theRepresentableReference.key.id", compositeIndex3="+defaultRepresentation+theRepresentableReference.key.id", compositeIndex4="+name+representationType+theRepresentableReference.key.id"),
    foreignKeys=@GeneratedForeignKey(
        myRoleIsRoleA = false,
        myRole=@MyRole(name = "theDerivedImage"),
        foreignKeyRole=@ForeignKeyRole(name = "derivedFrom", type = RepresentationContributor.class)),
    iconProperties=@IconProperties(standardIcon="wt/clients/images/wvs/derived_image.gif",openIcon="wt/clients/images/wvs/derived_image.gif"),
    properties= {
        @GeneratedProperty(name = "description", type = String.class, constraints=@PropertyConstraints(upperLimit=2000), columnProperties=@ColumnProperties(persistent=true)),
        @GeneratedProperty(name = "additionalInfo", type = String.class, constraints=@PropertyConstraints(upperLimit=2000)),
        @GeneratedProperty(name = "name", type = String.class, constraints=@PropertyConstraints(upperLimit=60, required=true), columnProperties=@ColumnProperties(persistent=true)),
        @GeneratedProperty(name="CADFormName", type=String.class,javaDoc="The CAD Form Name that the Derived Image was create with."),
        @GeneratedProperty(name="CADPartName", type=String.class,javaDoc="The CAD Part Name that the Derived Image was create with."),
        @GeneratedProperty(name="derivationType", type=DerivationType.class,constraints=@PropertyConstraints(required=true)),
        @GeneratedProperty(name="assemblyFeatureBitmask", type=AssemblyFeatureBitmask.class,constraints=@PropertyConstraints(required=false),initialValue="new AssemblyFeatureBitmask()", columnProperties=@ColumnProperties(defaultValue="-1"),javaDoc="Indicates if there is assembly feature for this derivedImage.")
    })
public class DerivedImage extends _DerivedImage {
    // Used only by getOctree, to log a failed octree load.
    private final static WVSLogger logger = WVSLogger.getLogger(DerivedImage.class, "wt.wvs.representation");

    static final long serialVersionUID = 1;

    // Cache of the octree as the flat float array made by RepresentationHelper.getFloats. It is
    // not restored by any readVersion method, so an object read from a stream starts with null
    // here, and getOctree reloads it when hasOctree is set.
    private float[] octree = null;

    // Builds an image through the no-arg constructor and initialize, which sets the required name;
    // a WTPropertyVetoException from setName reaches the caller.
    public static DerivedImage newDerivedImage(final String name) throws WTPropertyVetoException {
        DerivedImage result = new DerivedImage();
        result.initialize(name);
        return result;
    }

    // Sets the name first and then sets inheritedDomain to true; called here only from
    // newDerivedImage.
    protected void initialize(final String name) throws WTPropertyVetoException {
        setName(name);
        setInheritedDomain(true);
    }

    // The identity is just the name, so two images with the same name give the same identity
    // string.
    public String getIdentity() {
        return getName();
    }

    // Boxes the generated primitive flag into a new Boolean on each call.
    public Boolean getDefaultRepresentation() {
        return new Boolean(isDefaultRepresentation());
    }

    // Unboxes before calling the primitive setter, so a null argument throws NullPointerException
    // rather than clearing the flag.
    public void setDefaultRepresentation(Boolean b) throws WTPropertyVetoException {
        setDefaultRepresentation(b.booleanValue());
    }

    // Finds the config spec attached to this image through RepresentableConfigSpecLink rows whose
    // role B id equals this object's id; with no match it returns null, and with several only the
    // first row returned is used. If role A of that link is a NavigationCriteria, the criteria are
    // populated through NavigationCriteriaHelper and their config spec is returned; otherwise the
    // link's own config spec is returned.
    public PersistableConfigSpec getRepresentableConfigSpec() throws WTException {
        // get the only one PersistableConfigSpec or NavigationCriteria for which this is the Representable
        QuerySpec qSpec = new QuerySpec((Class) RepresentableConfigSpecLink.class);
        // put in the where clause so that we only match objects where the roleBObjectRef in the current object
        // just specify the constants so its easy to verify correct
        // in this case known to be the id of this object
        long idToMatch = PersistenceHelper.getObjectIdentifier((DerivedImage) this).getId();
        // Index 0 selects the first and only class in the QuerySpec's from clause, so the
        // condition applies to the link class itself.
        int a0 = 0;
        // Example: if this image's id is 42, the condition matches link rows with
        // roleBObjectRef.key.id = 42.
        qSpec.appendWhere(new SearchCondition((Class) RepresentableConfigSpecLink.class, "roleBObjectRef.key.id", "=", idToMatch), new int[] {a0});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qSpec);
        if(qr.size() > 0) {
            RepresentableConfigSpecLink pelink = (RepresentableConfigSpecLink) qr.nextElement();
            // The branch is chosen from the class recorded in the role A reference before the role
            // A object itself is fetched.
            if(wt.filter.NavigationCriteria.class.isAssignableFrom(pelink.getRoleAObjectRef().getReferencedClass())) {
                NavigationCriteria pl = (NavigationCriteria) pelink.getRoleAObject();
                // The stored criteria are handed to the service, and the config spec is read from
                // the populated result rather than from the stored object.
                NavigationCriteria nf = (NavigationCriteria) NavigationCriteriaHelper.service.getPopulatedNavigationCriteria(pl);
                return nf.getConfigSpec();
            }
            // For any other role A type, the link's getRepresentableConfigSpec value is returned,
            // cast to PersistableConfigSpec.
            return (PersistableConfigSpec) pelink.getRepresentableConfigSpec();
        }
        return null;
    }

    // Same single-condition query as getRepresentableConfigSpec, but against
    // DerivedFromConfigSpecLink and with no NavigationCriteria branch: the first matching link's
    // config spec, or null when no link names this image.
    public PersistableConfigSpec getDerivedFromConfigSpec() throws WTException {
        // get the only one PersistableConfigSpec linked as derived-from config spec of this object
        QuerySpec qSpec = new QuerySpec((Class) DerivedFromConfigSpecLink.class);
        // put in the where clause so that we only match objects where the roleBObjectRef in the current object
        // just specify the constants so its easy to verify correct
        // in this case known to be the id of this object
        long idToMatch = PersistenceHelper.getObjectIdentifier((DerivedImage) this).getId();
        int a0 = 0;
        qSpec.appendWhere(new SearchCondition((Class) DerivedFromConfigSpecLink.class, "roleBObjectRef.key.id", "=", idToMatch), new int[] {a0});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qSpec);
        if(qr.size() > 0) {
            DerivedFromConfigSpecLink pelink = (DerivedFromConfigSpecLink) qr.nextElement();
            return (PersistableConfigSpec) pelink.getDerivedFromConfigSpec();
        }
        return null;
    }

    // Same query pattern over RepresentableNavCriteriaLink; returns the first match's navigation
    // criteria as stored, without populating them, or null.
    public NavigationCriteria getRepresentableNavigationCriteria() throws WTException {
        // get the only one NavigationCriteria for which this is the Representable
        QuerySpec qSpec = new QuerySpec((Class) RepresentableNavCriteriaLink.class);
        // put in the where clause so that we only match objects where the roleBObjectRef in the current object
        // just specify the constants so its easy to verify correct
        // in this case known to be the id of this object
        long idToMatch = PersistenceHelper.getObjectIdentifier((DerivedImage) this).getId();
        int a0 = 0;
        qSpec.appendWhere(new SearchCondition((Class) RepresentableNavCriteriaLink.class, "roleBObjectRef.key.id", "=", idToMatch), new int[] {a0});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qSpec);
        if(qr.size() > 0) {
            RepresentableNavCriteriaLink pelink = (RepresentableNavCriteriaLink) qr.nextElement();
            return (NavigationCriteria) pelink.getRepresentableNavCriteria();
        }
        return null;
    }

    // Same pattern over DerivedFromNavCriteriaLink; returns the first match's criteria as stored,
    // or null when no link names this image.
    public NavigationCriteria getDerivedFromNavigationCriteria() throws WTException {
        // get the only one NavigationCriteria linked as derived-from navigation criteria of this object
        QuerySpec qSpec = new QuerySpec((Class) DerivedFromNavCriteriaLink.class);
        // put in the where clause so that we only match objects where the roleBObjectRef in the current object
        // just specify the constants so its easy to verify correct
        // in this case known to be the id of this object
        long idToMatch = PersistenceHelper.getObjectIdentifier((DerivedImage) this).getId();
        int a0 = 0;
        qSpec.appendWhere(new SearchCondition((Class) DerivedFromNavCriteriaLink.class, "roleBObjectRef.key.id", "=", idToMatch), new int[] {a0});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qSpec);
        if(qr.size() > 0) {
            DerivedFromNavCriteriaLink pelink = (DerivedFromNavCriteriaLink) qr.nextElement();
            return (NavigationCriteria) pelink.getDerivedFromNavCriteria();
        }
        return null;
    }

    // Builds BoundingBox objects from the cached float array. When that gives null and hasOctree
    // says an octree exists, it is loaded through RepresentationHelper and written back into the
    // cache, so later calls skip the load. An exception from the load or the caching is logged and
    // swallowed, and whatever ret holds at that point is returned: null if the load itself failed.
    // When hasOctree is false, the result from the cache is returned as it is.
    public BoundingBox[] getOctree() {
        BoundingBox[] ret = RepresentationHelper.newOctree(octree);

        if(ret == null && isHasOctree()) {
            try {
                ret = RepresentationHelper.getOctree((Representation) this);
                // cache it
                setOctree(ret);
            } catch(Exception ex) {
                logger.error("Unexpected Exception in getOctree", ex);
            }
        }
        return ret;
    }

    // A null argument clears the cache, so the next getOctree reloads when hasOctree is set;
    // otherwise the boxes are flattened into floats. Only the cache changes here, not the
    // hasOctree flag.
    public void setOctree(BoundingBox ret[]) {
        if(ret == null) {
            octree = null;
        } else {
            octree = RepresentationHelper.getFloats(ret);
        }
    }

    // Rebuilds a BoundingBox from the generated boundingBox float array on each call;
    // setBoundingBox does the reverse.
    public BoundingBox getBoundingBoxObject() {
        return RepresentationHelper.newBoundingBox(boundingBox);
    }

    // Stores the box as floats through RepresentationHelper.getFloats; the hasBoundingBox flag is
    // left as it is.
    public void setBoundingBox(BoundingBox bb) {
        boundingBox = RepresentationHelper.getFloats(bb);
    }

    // BEGIN AUTO generated custom deserialization code
    // VERSION OF CLASS
    boolean readVersion7924940275544300149L(final java.io.ObjectInput input, final long readSerialVersionUID, boolean superCallWasPerformed) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Reader for version 7924940275544300149L. Fields must be read in exactly the order that
        // version's stream holds them; moving, adding or dropping one read shifts every later
        // field.
        if(!superCallWasPerformed) {
            super_readExternal_DerivedImage(input);
        }
        CADFormName = (java.lang.String) input.readObject();
        CADPartName = (java.lang.String) input.readObject();
        additionalInfo = (java.lang.String) input.readObject();
        boundingBox = (float[]) (float[]) input.readObject();
        defaultRepresentation = (java.lang.Boolean) input.readObject();
        // Enumerated values arrive as strings: the generic EnumeratedTypeUtil lookup is tried
        // first, and DerivationType's own converter is the fallback when it throws
        // WTInvalidParameterException.
        String derivationType_cv = (String) input.readObject();
        try {
            derivationType = (DerivationType) EnumeratedTypeUtil.toEnumeratedType(derivationType_cv);
        } catch(WTInvalidParameterException e) {
            derivationType = DerivationType.toDerivationType(derivationType_cv);
        }
        ;
        derivedFromReference = (wt.fc.ObjectReference) input.readObject();
        description = (java.lang.String) input.readObject();
        domainRef = (wt.admin.AdminDomainRef) input.readObject();
        // Only this version's stream carries entrySet and hasOctree; the two later readers read
        // neither.
        entrySet = (wt.access.AclEntrySet) input.readObject();
        format = (wt.content.DataFormatReference) input.readObject();
        hasBoundingBox = input.readBoolean();
        hasOctree = input.readBoolean();
        inheritedDomain = input.readBoolean();
        name = (java.lang.String) input.readObject();
        outOfDate = input.readBoolean();
        ownership = (wt.ownership.Ownership) input.readObject();
        String representationType_cv = (String) input.readObject();
        try {
            representationType = (RepresentationType) EnumeratedTypeUtil.toEnumeratedType(representationType_cv);
        } catch(WTInvalidParameterException e) {
            representationType = RepresentationType.toRepresentationType(representationType_cv);
        }
        ;
        // In this version, securityLabels arrives as a serialized SecurityLabels object.
        securityLabels = (wt.access.SecurityLabels) input.readObject();
        theRepresentableReference = (wt.fc.ObjectReference) input.readObject();
        // The five content fields are read only when the input is not a PDSObjectInput; for that
        // input this reader stops after theRepresentableReference.
        if(!(input instanceof PDSObjectInput)) {
            contentVector = (java.util.Vector) input.readObject();
            hasContents = input.readBoolean();
            httpVector = (java.util.Vector) input.readObject();
            operation = (wt.content.HttpContentOperation) input.readObject();
            primary = (ContentItem) input.readObject();
        }
        return true; //read all fields of version readSerialVersionUID
    }

    // VERSION OF CLASS
    boolean readVersion3247142390060603962L(final java.io.ObjectInput input, final long readSerialVersionUID, boolean superCallWasPerformed) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Reader for version 3247142390060603962L: same order as the reader above, without
        // entrySet and hasOctree.
        if(!superCallWasPerformed) {
            super_readExternal_DerivedImage(input);
        }
        CADFormName = (java.lang.String) input.readObject();
        CADPartName = (java.lang.String) input.readObject();
        additionalInfo = (java.lang.String) input.readObject();
        boundingBox = (float[]) (float[]) input.readObject();
        defaultRepresentation = (java.lang.Boolean) input.readObject();
        String derivationType_cv = (String) input.readObject();
        try {
            derivationType = (DerivationType) EnumeratedTypeUtil.toEnumeratedType(derivationType_cv);
        } catch(WTInvalidParameterException e) {
            derivationType = DerivationType.toDerivationType(derivationType_cv);
        }
        ;
        derivedFromReference = (wt.fc.ObjectReference) input.readObject();
        description = (java.lang.String) input.readObject();
        domainRef = (wt.admin.AdminDomainRef) input.readObject();
        format = (wt.content.DataFormatReference) input.readObject();
        hasBoundingBox = input.readBoolean();
        inheritedDomain = input.readBoolean();
        name = (java.lang.String) input.readObject();
        outOfDate = input.readBoolean();
        ownership = (wt.ownership.Ownership) input.readObject();
        String representationType_cv = (String) input.readObject();
        try {
            representationType = (RepresentationType) EnumeratedTypeUtil.toEnumeratedType(representationType_cv);
        } catch(WTInvalidParameterException e) {
            representationType = RepresentationType.toRepresentationType(representationType_cv);
        }
        ;
        try {
            // Here securityLabels arrives as a string and is rebuilt with newSecurityLabels. A
            // WTException is rethrown as WTRuntimeException because this method may only throw
            // IOException and ClassNotFoundException.
            securityLabels = wt.access.SecurityLabels.newSecurityLabels((java.lang.String) input.readObject());
        } catch(wt.util.WTException wte) {
            throw new wt.util.WTRuntimeException(wte);
        }
        theRepresentableReference = (wt.fc.ObjectReference) input.readObject();
        if(!(input instanceof PDSObjectInput)) {
            contentVector = (java.util.Vector) input.readObject();
            hasContents = input.readBoolean();
            httpVector = (java.util.Vector) input.readObject();
            operation = (wt.content.HttpContentOperation) input.readObject();
            primary = (ContentItem) input.readObject();
            // A SecurityLabels object at the end of the content block is read into a local and not
            // assigned, which still moves the stream past it.
            wt.access.SecurityLabels labels = (wt.access.SecurityLabels) input.readObject();
        }
        return true; //read all fields of version readSerialVersionUID
    }

    // VERSION OF CLASS
    boolean readVersion_202597091072236724L(final java.io.ObjectInput input, final long readSerialVersionUID, boolean superCallWasPerformed) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Like the other versions, this one reads superclass state only when the caller has not
        // already read it.
        if(!superCallWasPerformed) {
            super_readExternal_DerivedImage(input);
        }
        // Reader for version -202597091072236724L: same field order as the 3247142390060603962L
        // reader, differing only in how security labels are read.
        CADFormName = (java.lang.String) input.readObject();
        CADPartName = (java.lang.String) input.readObject();
        additionalInfo = (java.lang.String) input.readObject();
        boundingBox = (float[]) (float[]) input.readObject();
        defaultRepresentation = (java.lang.Boolean) input.readObject();
        String derivationType_cv = (String) input.readObject();
        try {
            derivationType = (DerivationType) EnumeratedTypeUtil.toEnumeratedType(derivationType_cv);
        } catch(WTInvalidParameterException e) {
            derivationType = DerivationType.toDerivationType(derivationType_cv);
        }
        ;
        derivedFromReference = (wt.fc.ObjectReference) input.readObject();
        description = (java.lang.String) input.readObject();
        domainRef = (wt.admin.AdminDomainRef) input.readObject();
        format = (wt.content.DataFormatReference) input.readObject();
        hasBoundingBox = input.readBoolean();
        inheritedDomain = input.readBoolean();
        name = (java.lang.String) input.readObject();
        outOfDate = input.readBoolean();
        ownership = (wt.ownership.Ownership) input.readObject();
        String representationType_cv = (String) input.readObject();
        try {
            representationType = (RepresentationType) EnumeratedTypeUtil.toEnumeratedType(representationType_cv);
        } catch(WTInvalidParameterException e) {
            representationType = RepresentationType.toRepresentationType(representationType_cv);
        }
        ;
        // The labels arrive as an object and are read into a local rather than the securityLabels
        // field; the read keeps theRepresentableReference and the content fields aligned.
        wt.access.SecurityLabels lastVersionSecurityLabels = (wt.access.SecurityLabels) input.readObject();
        theRepresentableReference = (wt.fc.ObjectReference) input.readObject();
        // Unlike the previous reader, the content block ends at primary, with no trailing
        // SecurityLabels.
        if(!(input instanceof PDSObjectInput)) {
            contentVector = (java.util.Vector) input.readObject();
            hasContents = input.readBoolean();
            httpVector = (java.util.Vector) input.readObject();
            operation = (wt.content.HttpContentOperation) input.readObject();
            primary = (ContentItem) input.readObject();
        }
        return true; //read all fields of version readSerialVersionUID
    }
    // END AUTO generated custom deserialization code 

    public WTContainerRef getContainerReference() {
        // The container comes from the representable when it is WTContained; otherwise, including
        // when getRepresentable returns null, the result is null.
        WTContainerRef container = null;
        Representable obj = getRepresentable();
        if(obj instanceof WTContained) {
            container = ((WTContained) obj).getContainerReference();
        }
        return container;
    }
}
