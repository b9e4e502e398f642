package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import wt.build.BuildReference;
import wt.configuration.TraceCode;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.generic.Genericizable;
import wt.generic.GenericizableMaster;
import wt.iba.value.AttributeContainer;
import wt.introspection.ClassInfo;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.ufid.FederatableInfo;

/**
 * Represents the usage relationship between two different
 * <CODE>WTParts</CODE>. The instance variables on this class represent the
 * characteristics of one part using another part. For example, one instance of
 * this object might say that one part uses five of another part.
 * <dt><b>Identity:</b>
 * <dd>The natural key for <CODE>WTPartUsageLinks</CODE> consists of the two
 * objects that are linked (i.e., <CODE>WTPart:definer</CODE>,
 * <CODE>WTPartMaster:user</CODE>).
 *
 * @see wt.vc.struct.IteratedUsageLink
 **/

abstract public class _WTPartUsageLink extends wt.vc.struct.IteratedUsageLink
        implements wt.build.BuildableLink, wt.occurrence.OccurrenceableLink, wt.fc.archive.Archiveable,
        wt.type.Typed, wt.configuration.TraceableLink, wt.generic.GenericizableUsageLink,
        com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable,
        wt.eff.CalculatedEffRecordable, wt.part.WTPartUsageLinkTypeInterface, wt.associativity.AssociativeUsageLink,
        wt.option.IndependentExpressionAssignable, wt.esi.Releasable, Externalizable {

    /**
     * This value stays fixed; changes to the stream layout are tracked by
     * EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.partResource";
    /**
     * Names the concrete WTPartUsageLink rather than this abstract class. Introspection lookups,
     * veto messages and getConceptualClassname all refer to that concrete type.
     */
    static final String CLASSNAME = WTPartUsageLink.class.getName();
    public static final String FIND_NUMBER = "findNumber";
    /**
     * A value of -1 marks the limit as not yet looked up; findNumberValidate fills it in on first
     * use.
     */
    static int FIND_NUMBER_UPPER_LIMIT = -1;

    /**
     * The "find number" associated with this usage link. The
     * <CODE>findNumber</CODE> is the number used to associate a manufacturing
     * or procurement part with an item in a root assembly.
     *
     * @see #getFindNumber
     **/
    String findNumber;

    /**
     * Returns the "find number" associated with this usage link. The
     * "find number" is the number used to associate a manufacturing or
     * procurement part with an item in a root assembly.
     *
     * @return The "find number" associated with this <CODE>WTPartUsageLink</CODE>.
     * @see #setFindNumber
     **/
    public String getFindNumber() {
        return this.findNumber;
    }

    /**
     * Sets the "find number" associated with this usage link to the specified
     * value. The "find number" is the number used to associate
     * a manufacturing or procurement part with an item in a root assembly.
     *
     * @param findNumber The new "find number" to associate with this <CODE>WTPartUsageLink</CODE>.
     * @exception WTPropertyVetoException Thrown if the "find number" will
     *  exceed the maximum stored length.
     * @see #getFindNumber
     **/
    public void setFindNumber(String findNumber) throws wt.util.WTPropertyVetoException {
        // Validation runs before the assignment, so a vetoed value leaves the field unchanged. The
        // veto event carries both the old and the new value.
        findNumberValidate(findNumber);
        this.findNumber = findNumber;
    }

    void findNumberValidate(String findNumber) throws wt.util.WTPropertyVetoException {
        // The limit is taken once from the property's introspected UpperLimit and kept in a static
        // shared by all instances. Any value below 1 means it has not been resolved yet, so the
        // lookup repeats on the next call. If introspection fails, 200 is used.
        if ((FIND_NUMBER_UPPER_LIMIT) < 1) try {
            FIND_NUMBER_UPPER_LIMIT = ((Integer) ((wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("findNumber")).getValue("UpperLimit")).intValue();
        } catch (wt.introspection.WTIntrospectionException e) {
            FIND_NUMBER_UPPER_LIMIT = 200;
        }
        // Null always passes. The limit shown in the veto message is the smaller of the field
        // limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For example, a limit of 200
        // with 4000 bytes and 3 bytes per character reports min(200, 1333) = 200.
        if ((findNumber != null) && (!wt.fc.PersistenceHelper.checkStoredLength(findNumber.toString(), FIND_NUMBER_UPPER_LIMIT, true))) throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
                {
                        new wt.introspection.PropertyDisplayName(CLASSNAME, "findNumber"), String.valueOf(java.lang.Math.min(FIND_NUMBER_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                },
                new java.beans.PropertyChangeEvent(this, "findNumber", this.findNumber, findNumber));
    }

    /**
     * The CAD synchronized flag. This flag indicates that
     * the definer of this <CODE>WTPartUsageLink</CODE> is synchronized with the
     * CAD assembly model.
     *
     * @see #getCadSynchronized
     * @see #setCadSynchronized
     * @see SyncedWithCADStatus
     **/
    public static final String CAD_SYNCHRONIZED = "cadSynchronized";
    /**
     * Starts at the status default rather than null, and a later datastore read from a null column
     * keeps it.
     */
    SyncedWithCADStatus cadSynchronized = SyncedWithCADStatus.getSyncedWithCADStatusDefault();

    /**
     * Returns the value of the CAD Synchronized flag.
     *
     * @return The SyncedWithCADStatus value associated with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #setCadSynchronized
     * @see SyncedWithCADStatus
     **/
    public SyncedWithCADStatus getCadSynchronized() {
        return this.cadSynchronized;
    }

    /**
     * Sets the CAD synchronized flag to the specified value.
     *
     * @param cadSynchronized The new value to associate with the cadSynchronized
     *  variable for this <CODE>WTPartUsageLink</CODE>.
     * @see #getCadSynchronized
     * @see SyncedWithCADStatus
     **/
    public void setCadSynchronized(SyncedWithCADStatus cadSynchronized) throws wt.util.WTPropertyVetoException {
        cadSynchronizedValidate(cadSynchronized);
        this.cadSynchronized = cadSynchronized;
    }

    void cadSynchronizedValidate(SyncedWithCADStatus cadSynchronized) throws wt.util.WTPropertyVetoException {
    }

    /**
     * The quantity of the given <CODE>WTPartMaster</CODE> associated with the
     * user.
     *
     * @see #getQuantity
     * @see #setQuantity
     * @see Quantity
     **/
    public static final String QUANTITY = "quantity";
    Quantity quantity;

    /**
     * Returns the quantity of the given <CODE>WTPartMaster</CODE> associated
     * with the user.
     *
     * @return The <CODE>Quantity</CODE> associated with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #setQuantity
     * @see Quantity
     **/
    public Quantity getQuantity() {
        return this.quantity;
    }

    /**
     * Sets the quantity associated with this <CODE>WTPartUsageLink</CODE> to
     * the specified <CODE>Quantity</CODE> object.
     *
     * @param quantity The new <CODE>Quantity</CODE> to associate with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #getQuantity
     * @see Quantity
     **/
    public void setQuantity(Quantity quantity) {
        // No validation step here, unlike most setters; any value, null included, is accepted
        // without a veto.
        this.quantity = quantity;
    }

    /**
     * This field describes the session information used for generating the
     * FIND NUMBER on BOM and generating the lineNumber for data exchange.
     *
     * @see #getLineNumber
     * @see LineNumber
     * @see #setLineNumber
     **/
    public static final String LINE_NUMBER = "lineNumber";
    LineNumber lineNumber;

    /**
     * This field describes the session information used for generating the
     * FIND NUMBER on BOM and generating the lineNumber for data exchange.
     *
     * @return The <CODE>LineNumber</CODE> associated with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #setLineNumber
     * @see LineNumber
     **/
    public LineNumber getLineNumber() {
        return this.lineNumber;
    }

    /**
     * Sets the <CODE>LineNumber</CODE> associated with this
     * <CODE>WTPartUsageLink</CODE> to the specified value. The
     * <CODE>LineNumber</CODE> describes the session information used for
     * generating the FIND NUMBER on BOM and generating the lineNumber for
     * data exchange.
     *
     * @param lineNumber The new <CODE>LineNumber</CODE> to associate with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #getLineNumber
     * @see LineNumber
     **/
    public void setLineNumber(LineNumber lineNumber) throws wt.util.WTPropertyVetoException {
        lineNumberValidate(lineNumber);
        this.lineNumber = lineNumber;
    }

    void lineNumberValidate(LineNumber lineNumber) throws wt.util.WTPropertyVetoException {
    }

    /**
     * Allocation Type indicates the method of part allocation that is involved
     * in deciding what quantity of material is provided to consume the
     * requirement. Allowable values can be found in the following class:
     * <UL>
     * <LI>wt.part.OperationAllocationType
     * </UL>
     *
     * @see #getAllocationType
     * @see OperationAllocationType
     * @see #setAllocationType
     **/
    public static final String ALLOCATION_TYPE = "allocationType";
    OperationAllocationType allocationType;

    /**
     * Returns the allocation type associated with this <CODE>WTPartUsageLink</CODE>.
     * Allocation type indicates the method of part allocation that is involved
     * in deciding what quantity of material is provided to consume the
     * requirement.
     *
     * @return The <CODE>OperationAllocationType</CODE> associated with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #setAllocationType
     * @see OperationAllocationType
     **/
    public OperationAllocationType getAllocationType() {
        return this.allocationType;
    }

    /**
     * Sets the allocation type associated with this <CODE>WTPartUsageLink</CODE>
     * to the specified value. Allocation Type indicates the method of part
     * allocation that is involved in deciding what quantity of material is
     * provided to consume the requirement.
     *
     * @param allocationType The new value to associate with the allocationType
     *  variable for this <CODE>WTPartUsageLink</CODE>.
     * @see #getAllocationType
     * @see OperationAllocationType
     **/
    public void setAllocationType(OperationAllocationType allocationType) throws wt.util.WTPropertyVetoException {
        allocationTypeValidate(allocationType);
        this.allocationType = allocationType;
    }

    void allocationTypeValidate(OperationAllocationType allocationType) throws wt.util.WTPropertyVetoException {
    }

    /**
     * The <CODE>WTPart</CODE> which is being defined by this
     * <CODE>WTPartUsageLink</CODE>.
     *
     * @see #getUsedBy
     * @see #setUsedBy
     **/
    public static final String BUILD_TARGET_ROLE = "theBuildTarget";

    /**
     * Returns the <CODE>WTPart</CODE> which is being defined by this
     * <CODE>WTPartUsageLink</CODE>.
     *
     * @return The <CODE>WTPart</CODE> associated with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #setUsedBy
     **/
    public WTPart getUsedBy() {
        // The defining part is held as role A of the link and the used master as role B. Every
        // alias getter and setter below goes through these two.
        return (WTPart) this.getRoleAObject();
    }

    /**
     * Sets the <CODE>WTPart</CODE> which is being defined by this
     * <CODE>WTPartUsageLink</CODE> to the specified value.
     *
     * @param usedBy The new <CODE>WTPart</CODE> to associate with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #getUsedBy
     **/
    public void setUsedBy(WTPart usedBy) throws wt.util.WTPropertyVetoException {
        this.setRoleAObject(usedBy);
    }

    /**
     * The <CODE>WTPartMaster</CODE> which is being used by the given
     * definer <CODE>WTPart</CODE>.
     *
     * @see #getUses
     * @see #setUses
     * @see wt.part.WTPartMaster
     **/
    public static final String PERSISTABLE_ROLE = "thePersistable";

    /**
     * Returns the <CODE>WTPartMaster</CODE> which is being used by the given
     * definer <CODE>WTPart</CODE>.
     *
     * @return The <CODE>WTPartMaster</CODE> associated with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #setUses
     * @see wt.part.WTPartMaster
     **/
    public WTPartMaster getUses() {
        return (WTPartMaster) this.getRoleBObject();
    }

    /**
     * Sets the <CODE>WTPartMaster</CODE> which is being used by the given
     * definer <CODE>WTPart</CODE> to the specified value.
     *
     * @param uses The new <CODE>WTPartMaster</CODE> to associate with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #getUses
     * @see wt.part.WTPartMaster
     **/
    public void setUses(WTPartMaster uses) throws wt.util.WTPropertyVetoException {
        this.setRoleBObject(uses);
    }

    /**
     * Returns the <CODE>BuildTarget</CODE> that defines the build.
     *
     * @return The <CODE>BuildTarget</CODE> that defines the build.
     * @see wt.part.WTPart
     * @see wt.build.BuildTarget Can be one of the following types:
     *
     *  wt.part.WTPart
     *
     **/
    public wt.build.BuildTarget getBuildTarget() {
        // A WTPart is the only kind of build target this link holds, as role A.
        wt.build.BuildTarget target = this.getUsedBy();
        return target;
    }

    /**
     * Sets the <CODE>BuildTarget</CODE> that defines the build to the specified
     * value.
     *
     * @param target The new <CODE>BuildTarget</CODE> to associate with this
     *  <CODE>BuildableLink</CODE>.
     * @see wt.build.BuildTarget Can be one of the following types:<UL><LI>
     *  wt.part.WTPart
     *
     *  </UL>
     **/
    public void setBuildTarget(wt.build.BuildTarget target) throws wt.util.WTPropertyVetoException {
        // The cast requires a WTPart. Any other BuildTarget fails with ClassCastException before
        // role A is touched.
        this.setUsedBy((WTPart) target);
    }

    /**
     * Returns the <CODE>Persistable</CODE> that was built into the
     * <CODE>BuildTarget</CODE> as defined by this <CODE>BuildableLink</CODE>.
     *
     * @return The <CODE>Persistable</CODE> that was built into the
     *  <CODE>BuildTarget</CODE> as defined by this <CODE>BuildableLink</CODE>.
     * @see wt.fc.Persistable Can be one of the following types:
     *
     *  wt.part.WTPartMaster
     *
     **/
    public wt.fc.Persistable getPersistable() {
        // The built-in persistable is always the master held as role B.
        wt.fc.Persistable persistable = this.getUses();
        return persistable;
    }

    /**
     * Sets the <CODE>Persistable</CODE> that was built into the
     * <CODE>BuildTarget</CODE> to the specified value.
     *
     * @param persistable The new <CODE>Persistable</CODE> to associate with
     *  this <CODE>BuildableLink</CODE>.
     * @see wt.fc.Persistable Can be one of the following types:<UL><LI>
     *  wt.part.WTPartMaster
     *
     *  </UL>
     **/
    public void setPersistable(wt.fc.Persistable persistable) throws wt.util.WTPropertyVetoException {
        // The cast requires a WTPartMaster. Any other Persistable fails with ClassCastException
        // before role B is touched.
        this.setUses((WTPartMaster) persistable);
    }

    /**
     * Specifies a persistent reference that identifies the
     * <CODE>Persistable</CODE> and/or <CODE>BuildTarget</CODE> source of the
     * data which defines the build.
     *
     * @see #getSourceIdentification
     * @see BuildReference
     * @see #setSourceIdentification
     **/
    BuildReference sourceIdentification;

    /**
     * Returns the persistent reference that identifies the source of
     * the data which defines the build.
     *
     * @return The build reference associated with this
     *  <CODE>BuildableLink</CODE>.
     * @see #setSourceIdentification
     * @see BuildReference
     **/
    public BuildReference getSourceIdentification() {
        return this.sourceIdentification;
    }

    /**
     * Sets the source identification for this <CODE>BuildableLink</CODE> to the
     * specified value. The source is a persistent reference that
     * identifies the source of the data which defines the build.
     *
     * @param sourceIdentification The new value to associate with the
     *  sourceIdentification variable for this <CODE>BuildableLink</CODE>.
     * @see #getSourceIdentification
     * @see BuildReference
     **/
    public void setSourceIdentification(BuildReference sourceIdentification) throws wt.util.WTPropertyVetoException {
        sourceIdentificationValidate(sourceIdentification);
        this.sourceIdentification = sourceIdentification;
    }

    void sourceIdentificationValidate(BuildReference sourceIdentification) throws wt.util.WTPropertyVetoException {
    }

    /**
     * During the partStructureUseOccurrenceImportProcess (IR) part of the
     * import, this instance varaible will be used to cache the usesOccurrences
     * and their failed locations, so that after the part is created or updated
     * the job of applying the recipe is done for them.
     **/
    Vector usesOccurrenceVector;

    /**
     * during the partStructureUseOccurrenceImportProcess (IR) part of the
     * import, this method will be used during the persist of the partUsageLink
     * exported.
     **/
    public Vector getUsesOccurrenceVector() {
        return this.usesOccurrenceVector;
    }

    public void setUsesOccurrenceVector(Vector usesOccurrenceVector) {
        this.usesOccurrenceVector = usesOccurrenceVector;
    }

    /**
     * The type-definition reference for this object. It must not be null.
     *
     * @see #getTypeDefinitionReference
     * @see #setTypeDefinitionReference
     **/
    TypeDefinitionReference typeDefinitionReference;

    /**
     * The type-definition reference for this object.
     *
     * @return The TypeDefinitionReference associated with this object.
     *
     **/
    public TypeDefinitionReference getTypeDefinitionReference() {
        return this.typeDefinitionReference;
    }

    /**
     * Sets the type-definition reference for this object.
     * A null value is vetoed.
     *
     **/
    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws wt.util.WTPropertyVetoException {
        typeDefinitionReferenceValidate(typeDefinitionReference);
        this.typeDefinitionReference = typeDefinitionReference;
    }

    void typeDefinitionReferenceValidate(TypeDefinitionReference typeDefinitionReference) throws wt.util.WTPropertyVetoException {
        // Null is the only value rejected, so the setter can replace the type-definition reference
        // but never clear it.
        if (typeDefinitionReference == null) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]
                    {
                            new wt.introspection.PropertyDisplayName(CLASSNAME, "typeDefinitionReference")
                    },
                    new java.beans.PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference));
        }
    }

    /**
     * The attributes for this object, represented by an AttributeContainer.
     *
     * @see #getAttributeContainer
     * @see #setAttributeContainer
     **/
    AttributeContainer theAttributeContainer;

    /**
     * The attributes for this object, represented by an AttributeContainer.
     * May be null when not required.
     *
     * @return The AttributeContainer associated with this object.
     *
     **/
    public AttributeContainer getAttributeContainer() {
        // Not stored as a column by writeExternal(PersistentStoreIfc); it travels only on plain
        // object streams.
        return this.theAttributeContainer;
    }

    /**
     * The attributes for this object, represented by an AttributeContainer.
     * May be null when not required.
     *
     **/
    public void setAttributeContainer(AttributeContainer theAttributeContainer) {
        // Accepts null, matching the note that the container may be absent.
        this.theAttributeContainer = theAttributeContainer;
    }

    static int TRACE_CODE_UPPER_LIMIT = -1;

    /**
     * a way to categorize a <CODE>TraceableLink</CODE>.  The
     * <CODE>traceCode</CODE> is optional in that it may be set to null.
     *
     * @see TraceCode
     * @see #getTraceCode
     * @see #setTraceCode
     **/
    TraceCode traceCode;

    /**
     * Returns a trace code for this <CODE>TraceableLink</CODE>.
     * Accepted values are defined in wt.configuration.TraceCode.
     *
     * @return The TraceCode.
     * @see TraceCode
     **/
    public TraceCode getTraceCode() {
        return this.traceCode;
    }

    /**
     * Assigns a trace code.
     * A trace code is used to categorize a <CODE>TraceableLink</CODE>.
     *
     * @param traceCode A trace code for this <CODE>TraceableLink</CODE>.
     *
     * @see TraceCode
     **/
    public void setTraceCode(TraceCode traceCode) {
        // Accepts null, since the trace code is optional.
        this.traceCode = traceCode;
    }

    /**
     * identifies the alternate component for the
     * <CODE>WTPartUsageLink</CODE>.
     *
     * @see #getComponentId
     **/
    static int COMPONENT_ID_UPPER_LIMIT = -1;
    String componentId;

    /**
     * Returns the component ID of this link.
     *
     * @return The component ID of this link.
     **/
    public String getComponentId() {
        return this.componentId;
    }

    /**
     * A reference used by the CAD application that created the
     * representation described by the part as described by this
     * <CODE>WTPartUsageLink</CODE>.
     *
     * @see #getReference
     * @see #setReference
     **/
    static int REFERENCE_UPPER_LIMIT = -1;
    String reference;

    /**
     * Returns the reference information described by this
     * <CODE>BuildablelLink</CODE>. The reference is used by the CAD application
     * that created the representation described by the part as described by this
     * <CODE>WTPartUsageLink</CODE>.  It is used to identify the corresponding
     * component that this <CODE>WTPartUsageLink</CODE> represents.
     *
     * @return The reference information for this link.
     * @see #setReference
     **/
    public String getReference() {
        return this.reference;
    }

    /**
     * Set reference information described by this
     * <CODE>BuildablelLink</CODE>. The reference is used by the CAD application
     * that created the representation described by the part as described by this
     * <CODE>WTPartUsageLink</CODE>.  It is used to identify the corresponding
     * component that this <CODE>WTPartUsageLink</CODE> represents.
     *
     * @param reference The reference information for this link.
     * @exception WTPropertyVetoException Thrown if the new value for the
     *  reference exceeds the maximum stored length.
     * @see #getReference
     **/
    public void setReference(String reference) throws wt.util.WTPropertyVetoException {
        referenceValidate(reference);
        this.reference = reference;
    }

    void referenceValidate(String reference) throws wt.util.WTPropertyVetoException {
        // Same lazy, shared lookup as for findNumber, with 200 used when introspection fails.
        if ((REFERENCE_UPPER_LIMIT) < 1) try {
            REFERENCE_UPPER_LIMIT = ((Integer) ((wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("reference")).getValue("UpperLimit")).intValue();
        } catch (wt.introspection.WTIntrospectionException e) {
            REFERENCE_UPPER_LIMIT = 200;
        }
        // Null passes, and an overlong value is vetoed with the same message shape as findNumber.
        if ((reference != null) && (!wt.fc.PersistenceHelper.checkStoredLength(reference.toString(), REFERENCE_UPPER_LIMIT, true))) throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
                {
                        new wt.introspection.PropertyDisplayName(CLASSNAME, "reference"), String.valueOf(java.lang.Math.min(REFERENCE_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                },
                new java.beans.PropertyChangeEvent(this, "reference", this.reference, reference));
    }

    /**
     * arbitrary application data which is exposed to
     * private applications.  It is the responsibility
     * of the private application to insure that the
     * <CODE>appData</CODE> and all of its elements and
     * attributes are serializable.
     *
     * @see #getAppData
     * @see #setAppData
     **/
    Hashtable appData;

    /**
     * Returns the application-specific data associated with this
     * <CODE>WTPartUsageLink</CODE>. It is imperative that third-party
     * applications coordinate use of this data so that it is not accidentally
     * lost by overwriting.
     *
     * @return The application-specific data associated with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #setAppData
     **/
    public Hashtable getAppData() {
        return this.appData;
    }

    /**
     * Assigns application-specific data to this <CODE>WTPartUsageLink</CODE>.
     * If third parties are to be given access to this field, they must
     * coordinate protocol so that any data assigned to it is not accidentally
     * overwritten by other applications. It is the responsibility of the private
     * application to ensure that the <CODE>appData</CODE> and all of its
     * elements and attributes are serializable.
     *
     * @param appData The new value to associate with the appData variable for this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #getAppData
     **/
    public void setAppData(Hashtable appData) throws wt.util.WTPropertyVetoException {
        appDataValidate(appData);
        this.appData = appData;
    }

    void appDataValidate(Hashtable appData) throws wt.util.WTPropertyVetoException {
    }

    /**
     * A quantity option is the raw value string which is used on
     * the assembly Context Recipe.
     *
     * @see #getQuantityOption
     * @see #setQuantityOption
     **/
    static int QUANTITY_OPTION_UPPER_LIMIT = -1;
    String quantityOption;

    /**
     * Returns the free-text quantity option for this link.
     *
     * @return The quantity option associated with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #setQuantityOption
     **/
    public String getQuantityOption() {
        return this.quantityOption;
    }

    /**
     * Sets the quantity option for this <CODE>WTPartUsageLink</CODE> to the
     * specified value. The quantity option is free text. To unset quantityOption,
     * pass <CODE>null</CODE> to this method.
     *
     * @param quantityOption The new value to associate with quantityOption for this
     *  <CODE>WTPartUsageLink</CODE>.
     * @exception WTPropertyVetoException Thrown if the new value for
     *  quantityOption exceeds the maximum stored length.
     * @see #getQuantityOption
     **/
    public void setQuantityOption(String quantityOption) throws wt.util.WTPropertyVetoException {
        quantityOptionValidate(quantityOption);
        this.quantityOption = quantityOption;
    }

    void quantityOptionValidate(String quantityOption) throws wt.util.WTPropertyVetoException {
        // Same lazy, shared lookup as for findNumber, with 200 used when introspection fails.
        if ((QUANTITY_OPTION_UPPER_LIMIT) < 1) try {
            QUANTITY_OPTION_UPPER_LIMIT = ((Integer) ((wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("quantityOption")).getValue("UpperLimit")).intValue();
        } catch (wt.introspection.WTIntrospectionException e) {
            QUANTITY_OPTION_UPPER_LIMIT = 200;
        }
        // Null passes, which is how quantityOption is unset; an overlong value is vetoed.
        if ((quantityOption != null) && (!wt.fc.PersistenceHelper.checkStoredLength(quantityOption.toString(), QUANTITY_OPTION_UPPER_LIMIT, true))) throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
                {
                        new wt.introspection.PropertyDisplayName(CLASSNAME, "quantityOption"), String.valueOf(java.lang.Math.min(QUANTITY_OPTION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                },
                new java.beans.PropertyChangeEvent(this, "quantityOption", this.quantityOption, quantityOption));
    }

    /***
     * Inclusion Option is the raw value string which is used to indicate the inclusion or suppression of
     * a usage link's part in product structure.
     * @see #getInclusionOption
     * @see #setInclusionOption
     */
    static int INCLUSION_OPTION_UPPER_LIMIT = -1;
    String inclusionOption;

    /**
     * Returns the inclusion option for this <CODE>WTPartUsageLink</CODE>.
     *
     * @return The inclusion option associated with this
     *  <CODE>WTPartUsageLink</CODE>.
     * @see #setInclusionOption
     **/
    public String getInclusionOption() {
        return this.inclusionOption;
    }

    /**
     * Writes the inclusion option setting for this <CODE>WTPartUsageLink</CODE> to the
     * specified value. Inclusion Option is the raw value string which is used to indicate
     * whether a part is included or suppressed from product structure.
     *
     * @param inclusionOption The new value to associate with inclusionOption for this
     *  <CODE>WTPartUsageLink</CODE>.
     * @exception WTPropertyVetoException Thrown if the new value for
     *  inclusionOption exceeds the maximum stored length.
     * @see #getInclusionOption
     **/
    public void setInclusionOption(String inclusionOption) throws wt.util.WTPropertyVetoException {
        inclusionOptionValidate(inclusionOption);
        this.inclusionOption = inclusionOption;
    }

    void inclusionOptionValidate(String inclusionOption) throws wt.util.WTPropertyVetoException {
        // Same lazy, shared lookup as for findNumber, with 200 used when introspection fails.
        if ((INCLUSION_OPTION_UPPER_LIMIT) < 1) try {
            INCLUSION_OPTION_UPPER_LIMIT = ((Integer) ((wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("inclusionOption")).getValue("UpperLimit")).intValue();
        } catch (wt.introspection.WTIntrospectionException e) {
            INCLUSION_OPTION_UPPER_LIMIT = 200;
        }
        // Null passes; an overlong value is vetoed before inclusionOption changes.
        if ((inclusionOption != null) && (!wt.fc.PersistenceHelper.checkStoredLength(inclusionOption.toString(), INCLUSION_OPTION_UPPER_LIMIT, true))) throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
                {
                        new wt.introspection.PropertyDisplayName(CLASSNAME, "inclusionOption"), String.valueOf(java.lang.Math.min(INCLUSION_OPTION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                },
                new java.beans.PropertyChangeEvent(this, "inclusionOption", this.inclusionOption, inclusionOption));
    }

    /**
     * Returns the commonace definer
     *
     * @see wt.generic.GenericizableUsageLink
     **/
    public Genericizable getGenericizable() {
        // The generic definer is the same object as getUsedBy, role A of the link.
        return this.getUsedBy();
    }

    /**
     * Sets the commonace definer to the specified value
     *
     * @param genericizable The new value to be associated with Genericizable
     * @see wt.generic.GenericizableUsageLink
     **/
    public void setGenericizable(Genericizable genericizable) throws wt.util.WTPropertyVetoException {
        // Requires a WTPart; any other Genericizable fails with ClassCastException before role A
        // changes.
        this.setUsedBy((WTPart) genericizable);
    }

    /**
     * Returns the commonality master
     *
     * @see wt.generic.GenericizableUsageLink
     **/
    public GenericizableMaster getGenericizableMaster() {
        // The generic master is the same object as getUses, role B of the link.
        return this.getUses();
    }

    /**
     * Sets the commonality master to the specified value
     *
     * @param genericizableMaster The new value to be associated with
     *  GenericizableMaster.
     * @see wt.generic.GenericizableUsageLink
     **/
    public void setGenericizableMaster(GenericizableMaster genericizableMaster) throws wt.util.WTPropertyVetoException {
        // Requires a WTPartMaster; any other GenericizableMaster fails with ClassCastException
        // before role B changes.
        this.setUses((WTPartMaster) genericizableMaster);
    }

    /**
     * Contains unique ID and transfer status (new or modified).
     *
     * @see #getFederatableInfo
     * @see #setFederatableInfo
     * @see FederatableInfo
     **/
    FederatableInfo federatableInfo;

    /**
     * Gets the FederatableInfo object for this Federatabled object.
     *
     * @return FederatableInfo.
     * @see wt.ufid.FederatableInfo
     *
     * @see #setFederatableInfo
     **/
    public wt.ufid.FederatableInfo getFederatableInfo() {
        // Not stored as a column by writeExternal(PersistentStoreIfc); it travels only on plain
        // object streams.
        return this.federatableInfo;
    }

    /**
     * Sets the FederatableInfo for this Federatabled object.
     *
     * @param federatableInfo The new value to associate with the federatableInfo
     *  variable for this <CODE>Federatable</CODE>.
     * @exception WTPropertyVetoException Thrown if the new value for
     *  federatableInfo is null.
     * @see #getFederatableInfo
     * @see FederatableInfo
     **/
    public void setFederatableInfo(wt.ufid.FederatableInfo federatableInfo) throws wt.util.WTPropertyVetoException {
        federatableInfoValidate(federatableInfo);
        this.federatableInfo = federatableInfo;
    }

    void federatableInfoValidate(wt.ufid.FederatableInfo federatableInfo) throws wt.util.WTPropertyVetoException {
        // Null is vetoed, so federatableInfo can be replaced through the setter but never cleared.
        if (federatableInfo == null) throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]
                {
                        new wt.introspection.PropertyDisplayName(CLASSNAME, "federatableInfo")
                },
                new java.beans.PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));
    }

    /***
     * ExpressionData - stores the expression string for the given partUsageLink
     */
    static int EXPRESSION_DATA_UPPER_LIMIT = -1;
    String expressionData;

    /**
     * <CODE>getExpressionData</CODE> returns the expression data
     * associated with this usage link.
     *
     * @return expression data associated with this link.
     * @see #setExpressionData
     **/
    public String getExpressionData() {
        return this.expressionData;
    }

    /**
     * <CODE>setExpressionData</CODE> set's the expression data for
     * a specified usage link.
     *
     * @param expressionData is the expression data
     *            to be associated with this usage link.
     * @see #getExpressionData
     **/
    public void setExpressionData(String expressionData) throws wt.util.WTPropertyVetoException {
        expressionDataValidate(expressionData);
        this.expressionData = expressionData;
    }

    void expressionDataValidate(String expressionData) throws wt.util.WTPropertyVetoException {
    }

    /**
     * Effectivity information for the part occurrence.
     *
     * @see #getEffVector
     * @see #setEffVector
     **/
    Vector effVector;

    /**
     * Returns the value associated with the <CODE>effVector</CODE> instance
     * variable.
     *
     * @return The Vector associated with the <CODE>effVector</CODE> instance
     *       variable.
     *
     **/
    public Vector getEffVector() {
        // Never stored as a column; it survives only on plain object streams, not through PDS.
        return this.effVector;
    }

    /**
     * Sets the <CODE>effVector</CODE> instance variable to the specified value.
     *
     * @param vector The Vector to be associated with the <CODE>effVector</CODE>
     *               instance variable.
     * @see #getEffVector
     **/
    public void setEffVector(java.util.Vector vector) throws wt.util.WTPropertyVetoException {
        effVectorValidate(vector);
        effVector = vector;
    }

    void effVectorValidate(java.util.Vector vector) throws wt.util.WTPropertyVetoException {
    }

    /**
     * Each link starts with its own type-info instance. It stays non-null unless the setter or a
     * read replaces it.
     */
    WTPartUsageLinkTypeInfo typeInfoWTPartUsageLink = new WTPartUsageLinkTypeInfo();

    /**
     *
     *  Retrieve the object that contains predefined logical type instances.
     *
     **/
    public WTPartUsageLinkTypeInfo getTypeInfoWTPartUsageLink() {
        // Stored both as a column object and in every object stream, so replacing it affects both
        // forms of persistence.
        return typeInfoWTPartUsageLink;
    }

    /**
     *
     *  Store the object that contains predefined logical type instances.
     *
     **/
    public void setTypeInfoWTPartUsageLink(WTPartUsageLinkTypeInfo newTypeInfo) {
        typeInfoWTPartUsageLink = newTypeInfo;
    }

    /**
     * Returns the concrete WTPartUsageLink name even when called on this abstract base.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Gets the display name of this class. If the class information cannot be
     * introspected, this method returns the unqualified class name.
     **/
    public String getType() {
        // Falls back to the unqualified class name when introspection fails. For example,
        // "wt.part.WTPartUsageLink" becomes "WTPartUsageLink".
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Marks the layout of writeExternal(ObjectOutput). It must change whenever that layout
     * changes, and the previous value then needs its own branch in readVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -7777339553491448461L;

    /**
     * Writes this persistable's Externalizable data to ObjectOutput out.
     *
     * @param out a stream for storing this WTPartUsageLink's data.
     * @exception java.io.IOException        if any I/O error occurs.
     **/
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version UID goes out first so that readExternal can pick the matching reader before
        // any field is touched. Nothing may be written ahead of it.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(out);
        // From here on the fields follow a fixed order that readVersion_7777339553491448461L reads
        // back one for one. Adding, dropping or reordering a write without a new
        // EXTERNALIZATION_VERSION_UID and a matching reader shifts every later field in the
        // stream. Enums travel as their getStringValue() strings, and null stays null.
        out.writeObject((allocationType == null ? null : ((OperationAllocationType) allocationType).getStringValue()));
        // appData is written as it stands, so every key and value in it has to be serializable for
        // the write to succeed.
        out.writeObject(appData);
        out.writeObject((cadSynchronized == null ? null : ((SyncedWithCADStatus) cadSynchronized).getStringValue()));
        out.writeObject(componentId);
        out.writeObject(expressionData);
        out.writeObject(findNumber);
        out.writeObject(inclusionOption);
        out.writeObject(lineNumber);
        out.writeObject(quantity);
        out.writeObject(quantityOption);
        out.writeObject(reference);
        out.writeObject(sourceIdentification);
        out.writeObject((traceCode == null ? null : ((TraceCode) traceCode).getStringValue()));
        out.writeObject(typeDefinitionReference);
        out.writeObject(typeInfoWTPartUsageLink);
        // These four fields are written only to plain object streams, never through PDS. The
        // reader skips them under the same PDSObjectInput test, so the two tests must stay paired.
        if (!(out instanceof PDSObjectOutput)) {
            out.writeObject(effVector);
            out.writeObject(federatableInfo);
            out.writeObject(theAttributeContainer);
            out.writeObject(usesOccurrenceVector);
        }
    }

    /**
     * Lets subclasses reach the superclass writer directly, without this class's field writes.
     */
    protected void super_writeExternal_WTPartUsageLink(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    /**
     * Reads Externalizable data from ObjectInput in and populates this
     * WTPartUsageLink.
     *
     * @param in a data stream which data is to be restored to this WTPartUsageLink.
     * @exception ClassNotFoundException    if the class for an object being restored cannot be found.
     * @exception java.io.IOException       if any I/O error occurs.
     **/
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The leading long written by writeExternal selects the reader. Passing highest as false
        // makes that reader consume the superclass data first, which matches writeExternal, where
        // the superclass data follows the long directly.
        long eV = in.readLong();
        // The cast requires this object to be a WTPartUsageLink, since readVersion takes that
        // type.
        readVersion((WTPartUsageLink) this, in, eV, false, false);
    }

    /**
     * Lets subclasses reach the superclass reader directly, without the version dispatch in
     * readExternal.
     */
    protected void super_readExternal_WTPartUsageLink(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }

    /**
     * Writes this persistable's data to PersistentStoreIfc out.
     *
     * @param out a data stream where WTPartUsageLink's data is saved.
     * @exception java.sql.SQLException
     *        if any error occurs.
     * @exception wt.pom.DatastoreException
     *        if any error occurs.
     **/
    public void writeExternal(PersistentStoreIfc out) throws SQLException, DatastoreException {
        // Only these fields are stored as columns; effVector, federatableInfo,
        // theAttributeContainer and usesOccurrenceVector are not written by this method. Enums are
        // stored as toString() values, while the object stream uses getStringValue(), so each
        // reader must accept the form its writer produces.
        super.writeExternal(out);
        out.setString(ALLOCATION_TYPE, (allocationType == null ? null : ((OperationAllocationType) allocationType).toString()));
        out.setObject("appData", appData);
        out.setString(CAD_SYNCHRONIZED, (cadSynchronized == null ? null : ((SyncedWithCADStatus) cadSynchronized).toString()));
        out.setString("componentId", componentId);
        // expressionData goes through the inline-object path, which names both a column and a
        // companion blob column. readExternal must use the same two names.
        out.setInlineObject("expressionData", "blob$expressionData", expressionData);
        out.setString(FIND_NUMBER, findNumber);
        out.setString("inclusionOption", inclusionOption);
        // lineNumber, quantity, sourceIdentification, typeDefinitionReference and
        // typeInfoWTPartUsageLink are stored as embedded objects under these names, and
        // readExternal must read them back under the same names.
        out.writeObject(LINE_NUMBER, lineNumber, LineNumber.class, false);
        out.writeObject(QUANTITY, quantity, Quantity.class, true);
        out.setString("quantityOption", quantityOption);
        out.setString("reference", reference);
        out.writeObject("sourceIdentification", sourceIdentification, BuildReference.class, false);
        out.setString("traceCode", (traceCode == null ? null : ((TraceCode) traceCode).toString()));
        out.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        out.writeObject("typeInfoWTPartUsageLink", typeInfoWTPartUsageLink, WTPartUsageLinkTypeInfo.class, true);
    }

    /**
     * Reads persistable data from PersistentRetrieveIfc in and populates WTPartUsageLink.
     *
     * @param in A data stream from which the WTPartUsageLink will be restored.
     * @exception java.sql.SQLException
     *        if any error occurs.
     * @exception wt.pom.DatastoreException
     *        if any error occurs.
     **/
    public void readExternal(PersistentRetrieveIfc in) throws SQLException, DatastoreException {
        super.readExternal(in);
        // A null column leaves allocationType as it was before the read. The constrained enum
        // registered for this class is tried first, and the type's own converter takes over only
        // when that yields null.
        String tmp = in.getString(ALLOCATION_TYPE);
        if (tmp != null) {
            // The lookup uses the runtime class, so a subclass can register its own constrained
            // values for this property.
            allocationType = (OperationAllocationType) ClassInfo.getConstrainedEnum(this.getClass(), ALLOCATION_TYPE, tmp);
            if (allocationType == null) {
                allocationType = OperationAllocationType.toOperationAllocationType(tmp);
            }
        }
        appData = (Hashtable) in.getObject("appData");
        // As with allocationType, a null column keeps the current value. On a fresh object that is
        // the default from getSyncedWithCADStatusDefault, not null.
        tmp = in.getString(CAD_SYNCHRONIZED);
        if (tmp != null) {
            cadSynchronized = (SyncedWithCADStatus) ClassInfo.getConstrainedEnum(this.getClass(), CAD_SYNCHRONIZED, tmp);
            if (cadSynchronized == null) {
                cadSynchronized = SyncedWithCADStatus.toSyncedWithCADStatus(tmp);
            }
        }
        componentId = in.getString("componentId");
        // Must use the same column and blob names as writeExternal, or expressionData comes back
        // from the wrong place.
        expressionData = (String) in.getInlineObject("expressionData", "blob$expressionData");
        findNumber = in.getString(FIND_NUMBER);
        inclusionOption = in.getString("inclusionOption");
        lineNumber = (LineNumber) in.readObject(LINE_NUMBER, lineNumber, LineNumber.class, false);
        quantity = (Quantity) in.readObject(QUANTITY, quantity, Quantity.class, true);
        quantityOption = in.getString("quantityOption");
        reference = in.getString("reference");
        sourceIdentification = (BuildReference) in.readObject("sourceIdentification", sourceIdentification, BuildReference.class, false);
        // A null column leaves traceCode unchanged. The same two-step lookup as for the other
        // enums applies.
        tmp = in.getString("traceCode");
        if (tmp != null) {
            traceCode = (TraceCode) ClassInfo.getConstrainedEnum(this.getClass(), "traceCode", tmp);
            if (traceCode == null) {
                traceCode = TraceCode.toTraceCode(tmp);
            }
        }
        typeDefinitionReference = (TypeDefinitionReference) in.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        typeInfoWTPartUsageLink = (WTPartUsageLinkTypeInfo) in.readObject("typeInfoWTPartUsageLink", typeInfoWTPartUsageLink, WTPartUsageLinkTypeInfo.class, true);
    }

    /**
     *
     * reads the current version of WTPartUsageLink from the stream.
     */

    boolean readVersion_7777339553491448461L(ObjectInput in, long eV, boolean p1) throws IOException, ClassNotFoundException {
        // p1 carries the caller's highest flag. When it is false, the superclass data sits ahead
        // of this class's fields in the stream and has to be read first.
        if (!p1) {
            super.readExternal(in);
        }
        // read field allocationType of type OperationAllocationType
        {
            // The string is the getStringValue() form written by writeExternal. It is resolved
            // generically first, and the type's own converter is used only if that throws
            // WTInvalidParameterException.
            String tmp = (String) in.readObject();
            try {
                // A string not known to the generic lookup falls back to the type's converter
                // instead of failing the whole read.
                allocationType = (OperationAllocationType) EnumeratedTypeUtil.toEnumeratedType(tmp);
            } catch (wt.util.WTInvalidParameterException ex) {
                allocationType = OperationAllocationType.toOperationAllocationType(tmp);
            }
        }
        appData = (Hashtable) in.readObject();
        {
            String tmp = (String) in.readObject();
            try {
                cadSynchronized = (SyncedWithCADStatus) EnumeratedTypeUtil.toEnumeratedType(tmp);
            } catch (wt.util.WTInvalidParameterException ex) {
                cadSynchronized = SyncedWithCADStatus.toSyncedWithCADStatus(tmp);
            }
        }
        // read field componentId of type String
        componentId = (String) in.readObject();
        // read field expressionData of type String
        expressionData = (String) in.readObject();
        findNumber = (String) in.readObject();
        inclusionOption = (String) in.readObject();
        // Unlike the enums above, lineNumber, quantity and sourceIdentification arrive as whole
        // objects, matching writeObject in writeExternal.
        lineNumber = (LineNumber) in.readObject();
        quantity = (Quantity) in.readObject();
        quantityOption = (String) in.readObject();
        reference = (String) in.readObject();
        sourceIdentification = (BuildReference) in.readObject();
        // read field traceCode of type TraceCode
        {
            String tmp = (String) in.readObject();
            try {
                // Same two-step resolution as allocationType and cadSynchronized.
                traceCode = (TraceCode) EnumeratedTypeUtil.toEnumeratedType(tmp);
            } catch (wt.util.WTInvalidParameterException ex) {
                traceCode = TraceCode.toTraceCode(tmp);
            }
        }
        typeDefinitionReference = (TypeDefinitionReference) in.readObject();
        typeInfoWTPartUsageLink = (WTPartUsageLinkTypeInfo) in.readObject();
        // Mirrors the test in writeExternal(ObjectOutput): these four values are present only when
        // the stream was not written through PDS.
        if (!(in instanceof PDSObjectInput)) {
            effVector = (Vector) in.readObject();
            federatableInfo = (FederatableInfo) in.readObject();
            theAttributeContainer = (AttributeContainer) in.readObject();
            usesOccurrenceVector = (Vector) in.readObject();
        }
        return true;
    }

    /**
     * Restores the contents of this persistable from the specified version.
     * Older versions are handled by <CODE>WTPartUsageLink</CODE>.
     *
     * @return boolean indicates Externalizable interface is supported.
     **/
    protected boolean readVersion(WTPartUsageLink thisObj, ObjectInput in, long eV, boolean passThrough, boolean highest) throws IOException, ClassNotFoundException {
        // The current UID and two earlier ones each have a dedicated reader. The older two are
        // defined on WTPartUsageLink, hence the cast. Any other value falls through to
        // readOldVersion.
        if (eV == EXTERNALIZATION_VERSION_UID) {
            return readVersion_7777339553491448461L(in, eV, highest);
        } else if (eV == -5258375536568013444L) {
            return ((WTPartUsageLink) this).readVersion_5258375536568013444L(in, eV, highest);
        } else if (eV == -3904633429282997199L) {
            return ((WTPartUsageLink) this).readVersion_3904633429282997199L(in, eV, highest);
        }
        // Reached only for a UID that none of the branches above recognise.
        boolean success = readOldVersion(in, eV, passThrough, highest);
        // When data in an older layout came from the datastore, a rewrite is requested so that the
        // stored blob moves to the current layout. This is reached only if readOldVersion returns
        // instead of throwing.
        if (in instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    /**
     * Lets subclasses reach the superclass version dispatch, bypassing the UIDs handled in this
     * class.
     */
    protected boolean super_readVersion_WTPartUsageLink(_WTPartUsageLink thisObj, ObjectInput in, long eV, boolean passThrough, boolean highest) throws IOException, ClassNotFoundException {
        return super.readVersion(thisObj, in, eV, passThrough, highest);
    }

    boolean readOldVersion(ObjectInput in, long eV, boolean passThrough, boolean highest) throws IOException, ClassNotFoundException {
        // An unrecognised version is always rejected here. The message carries both UIDs so that a
        // mismatch between stream and class can be traced.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + eV + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
