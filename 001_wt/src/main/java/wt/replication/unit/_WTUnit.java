package wt.replication.unit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.doc.WTDocumentConfigSpec;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocConfigSpec;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.part.WTPartConfigSpec;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Base class holding the persisted attributes of a replication unit.
 **/
public abstract class _WTUnit extends RevisionControlled implements ReplicationUnit, ContentHolder, IBAHolder, Externalizable {

    static final long serialVersionUID = 1;

    /**
	 * The resource bundle for WTUnit
     **/
    static final String RESOURCE = "wt.replication.unit.unitResource";

    /**
     * Names the concrete WTUnit class, not this base class. Introspection and messages use it.
     */
    static final String CLASSNAME = WTUnit.class.getName();

    /**
	 * Returns the value of 'description'.
	 * @return String
     **/
    public String getDescription() {
        return description;
    }

    /**
	 * Sets the value of 'description'.
     *
	 * @param description String
	 * @see #getDescription
     **/
    public void setDescription(String description) throws WTPropertyVetoException {
        //throw an exception if the length exceeds the maximum
        descriptionValidate(description);
        this.description = description;
    }

    /**
     * Validates the value of 'description'.
     * @param description String 
     **/
    void descriptionValidate(String description) throws WTPropertyVetoException {
        // retrieve maximum allowed length
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                PropertyDescriptor pd = WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("description");
                DESCRIPTION_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wte) {
                DESCRIPTION_UPPER_LIMIT = 200;
            }
        }
        // throw exception if length exceeds maximum
        if (description != null && !PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] { new PropertyDisplayName(CLASSNAME, "description"), String.valueOf( Math.min(DESCRIPTION_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this, "description", this.description, description));
        }
    }

    static int DESCRIPTION_UPPER_LIMIT = -1;

    /**
     * @see #getDescription()
     * @see #setDescription(String)
     **/
    String description;

    public static final String DESCRIPTION = "description";

    /**
	 * Returns the value of 'repProdStructClass'.
	 * @return String
     **/
    public String getRepProdStructClass() {
        return repProdStructClass;
    }

    /**
	 * Sets the value of 'repProdStructClass'.
     *
     **/
    public void setRepProdStructClass(String repProdStructClass) throws WTPropertyVetoException {
        //throw an exception if the length exceeds the maximum
        repProdStructClassValidate(repProdStructClass);
        this.repProdStructClass = repProdStructClass;
    }

    /**
     * Validates the value of 'repProdStructClass'.
     * @param repProdStructClass String 
     **/
    void repProdStructClassValidate(String repProdStructClass) throws WTPropertyVetoException {
        // retrieve maximum allowed length
        if (REP_PROD_STRUCT_CLASS_UPPER_LIMIT < 1) {
            try {
                PropertyDescriptor pd = WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("repProdStructClass");
                REP_PROD_STRUCT_CLASS_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wte) {
                REP_PROD_STRUCT_CLASS_UPPER_LIMIT = 200;
            }
        }
        // throw exception if length exceeds maximum
        if (repProdStructClass != null && !PersistenceHelper.checkStoredLength(repProdStructClass.toString(), REP_PROD_STRUCT_CLASS_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] { new PropertyDisplayName(CLASSNAME, "repProdStructClass"), String.valueOf( Math.min(REP_PROD_STRUCT_CLASS_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this, "repProdStructClass", this.repProdStructClass, repProdStructClass));
        }
    }

    static int REP_PROD_STRUCT_CLASS_UPPER_LIMIT = -1;

    /**
     * @see #getRepProdStructClass()
     * @see #setRepProdStructClass(String)
     **/
    String repProdStructClass;

    public static final String REP_PROD_STRUCT_CLASS = "repProdStructClass";

    /**
	 * Returns the value of 'importStatus'.
	 * @return UnitReplicationStatus
     **/
    public UnitReplicationStatus getImportStatus() {
        return importStatus;
    }

    /**
	 * Sets the value of 'importStatus'.
     *
	 * @param importStatus UnitReplicationStatus; status of the import
	 * @see #getImportStatus
     **/
    public void setImportStatus(UnitReplicationStatus importStatus) {
            this.importStatus  = importStatus;
    }

    static int IMPORT_STATUS_UPPER_LIMIT = -1;

    /**
     * @see #getImportStatus()
     * @see #setImportStatus(UnitReplicationStatus)
     **/
    UnitReplicationStatus importStatus = (UnitReplicationStatus)UnitReplicationStatus.EMPTY;

    public static final String IMPORT_STATUS = "importStatus";

    /**
	 * Returns the value of 'exportStatus'.
	 * @return UnitReplicationStatus
     **/
    public UnitReplicationStatus getExportStatus() {
        return exportStatus;
    }

    /**
	 * Sets the value of 'exportStatus'.
     *
	 * @param exportStatus UnitReplicationStatus; status of the export
	 * @see #getExportStatus
     **/
    public void setExportStatus(UnitReplicationStatus exportStatus) {
            this.exportStatus  = exportStatus;
    }

    static int EXPORT_STATUS_UPPER_LIMIT = -1;

    /**
     * @see #getExportStatus()
     * @see #setExportStatus(UnitReplicationStatus)
     **/
    UnitReplicationStatus exportStatus = (UnitReplicationStatus)UnitReplicationStatus.EMPTY;

    public static final String EXPORT_STATUS = "exportStatus";

    /**
	 * Returns the value of 'receiverStatus'.
	 * @return UnitReplicationStatus
     **/
    public UnitReplicationStatus getReceiverStatus() {
        return receiverStatus;
    }

    /**
	 * Sets the value of 'receiverStatus'.
     *
	 * @param receiverStatus UnitReplicationStatus; status of the receiver
	 * @see #getReceiverStatus
     **/
    public void setReceiverStatus(UnitReplicationStatus receiverStatus) {
            this.receiverStatus  = receiverStatus;
    }

    static int RECEIVER_STATUS_UPPER_LIMIT = -1;

    /**
     * @see #getReceiverStatus()
     * @see #setReceiverStatus(UnitReplicationStatus)
     **/
    UnitReplicationStatus receiverStatus = (UnitReplicationStatus)UnitReplicationStatus.EMPTY;

    public static final String RECEIVER_STATUS = "receiverStatus";

    /**
	 * Returns the number of the replication unit's master, or null if there
	 * is no master.
	 * @return String
     **/
    public String getNumber() {
        // Returns null when there is no master; getMaster() returning null causes the
        // NullPointerException caught here. Any NullPointerException raised inside the master's
        // getNumber is also turned into null.
        try {
            return ((WTUnitMaster) getMaster()).getNumber();
        }catch(NullPointerException e) {
            return null;
        }
    }

    /**
     * Sets the value of 'number'.
     *
     * @param number String
     * @see #getNumber
     **/
    public void setNumber(String number) throws WTPropertyVetoException {
        ((WTUnitMaster)getMaster()).setNumber(number);
    }

    /**
     * A path through the master, since the number is kept on WTUnitMaster, not on this object.
     */
    public static final String NUMBER = "master>number";

    /**
	 * Returns the name of the replication unit's master, or null if there
	 * is no master.
	 * @return String
     **/
    @Override
    public String getName() {
        // Same as getNumber: a missing master yields null instead of an exception.
        try {
            return ((WTUnitMaster) getMaster()).getName();
        }catch(NullPointerException e) {
            return null;
        }
    }

    /**
     * Sets the value of 'name'.
     *
     * @param name String; the name of the replication unit
     * @see #getName
     **/
    public void setName(String name) throws WTPropertyVetoException {
        ((WTUnitMaster)getMaster()).setName(name);
    }

    public static final String NAME = "master>name";

    /**
	 * Returns the value of 'wtPartConfigSpec'.
	 * @return WTPartConfigSpec
     **/
    public WTPartConfigSpec getWtPartConfigSpec() {
        // Resolves the referenced object on each call, and returns null when no reference is set.
        return (wtPartConfigSpecReference != null ? (WTPartConfigSpec)wtPartConfigSpecReference.getObject() : null);
    }

    /**
     * Gets the value of 'wtPartConfigSpec' in the form of a reference.
     * @return ObjectReference   
     **/
    public ObjectReference getWtPartConfigSpecReference(){
        return wtPartConfigSpecReference;
    }

    /**
     * Sets the value of 'wtPartConfigSpec'.
     *
     * @param wtPartConfigSpec WTPartConfigSpec
     * @see #getWtPartConfigSpec
     **/
    public void setWtPartConfigSpec(WTPartConfigSpec wtPartConfigSpec) throws WTPropertyVetoException, WTException {
        // Null clears the reference. Otherwise the object is wrapped in a new reference and goes
        // through the same validation as setting the reference directly.
        setWtPartConfigSpecReference((wtPartConfigSpec == null ? null : ObjectReference.newObjectReference(wtPartConfigSpec)));
    }

    /**
     * Sets the value of 'wtPartConfigSpec' in the form of a reference.    
     *     
     * @param wtPartConfigSpecReference ObjectReference     
     **/
    public void setWtPartConfigSpecReference( ObjectReference wtPartConfigSpecReference )
        throws WTPropertyVetoException {
        wtPartConfigSpecReferenceValidate( wtPartConfigSpecReference );        
        this.wtPartConfigSpecReference = wtPartConfigSpecReference;
    }

    /**
     * Validates the value of 'wtPartConfigSpecReference'.
     * @parm wtPartConfigSpecReference ObjectReference     
     **/
    void wtPartConfigSpecReferenceValidate( ObjectReference wtPartConfigSpecReference )
        throws WTPropertyVetoException {
        // Null is allowed, and so is a reference whose referenced class is unknown. Only a known
        // class that is not a WTPartConfigSpec is refused.
        if(wtPartConfigSpecReference != null &&
           wtPartConfigSpecReference.getReferencedClass() != null &&
           !WTPartConfigSpec.class.isAssignableFrom(wtPartConfigSpecReference.getReferencedClass())) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource","35",
                new Object [] {
                    new PropertyDisplayName(CLASSNAME, "wtPartConfigSpecReference"),"ObjectReference"
                },new PropertyChangeEvent(
                    this, "wtPartConfigSpecReference", this.wtPartConfigSpecReference,
                    wtPartConfigSpecReference));
        }  
    }

    ObjectReference wtPartConfigSpecReference;

    public static final String WT_PART_CONFIG_SPEC = "wtPartConfigSpec";

    public static final String WT_PART_CONFIG_SPEC_REFERENCE = "wtPartConfigSpecReference";

    /**
	 * Returns the value of 'epmDocConfigSpec'.
	 * @return EPMDocConfigSpec
     **/
    public EPMDocConfigSpec getEpmDocConfigSpec() {
        return (epmDocConfigSpecReference != null ? (EPMDocConfigSpec)epmDocConfigSpecReference.getObject() : null);
    }

    /**
     * Gets the value of 'epmDocConfigSpec' in the form of a reference.
     * @return ObjectReference   
     **/
    public ObjectReference getEpmDocConfigSpecReference(){
        return epmDocConfigSpecReference;
    }

    /**
     * Sets the value of 'epmDocConfigSpec'.
     *
     * @param epmDocConfigSpec EPMDocConfigSpec
     * @see #getEpmDocConfigSpec
     **/
    public void setEpmDocConfigSpec(EPMDocConfigSpec epmDocConfigSpec) throws WTPropertyVetoException, WTException {
        setEpmDocConfigSpecReference((epmDocConfigSpec == null ? null : ObjectReference.newObjectReference(epmDocConfigSpec)));
    }

    /**
     * Sets the value of 'epmDocConfigSpec' in the form of a reference.    
     *     
     * @param epmDocConfigSpecReference ObjectReference     
     **/
    public void setEpmDocConfigSpecReference( ObjectReference epmDocConfigSpecReference )
        throws WTPropertyVetoException {
        epmDocConfigSpecReferenceValidate( epmDocConfigSpecReference );        
        this.epmDocConfigSpecReference = epmDocConfigSpecReference;
    }

    /**
     * Validates the value of 'epmDocConfigSpecReference'.
     * @parm epmDocConfigSpecReference ObjectReference     
     **/
    void epmDocConfigSpecReferenceValidate( ObjectReference epmDocConfigSpecReference )
        throws WTPropertyVetoException {
        if(epmDocConfigSpecReference != null &&
           epmDocConfigSpecReference.getReferencedClass() != null &&
           !EPMDocConfigSpec.class.isAssignableFrom(epmDocConfigSpecReference.getReferencedClass())) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource","35",
                new Object [] {
                    new PropertyDisplayName(CLASSNAME, "epmDocConfigSpecReference"),"ObjectReference"
                },new PropertyChangeEvent(
                    this, "epmDocConfigSpecReference", this.epmDocConfigSpecReference,
                    epmDocConfigSpecReference));
        }  
    }

    ObjectReference epmDocConfigSpecReference;

    public static final String EPM_DOC_CONFIG_SPEC = "epmDocConfigSpec";

    public static final String EPM_DOC_CONFIG_SPEC_REFERENCE = "epmDocConfigSpecReference";

    /**
	 * Returns the value of 'baseline'.
	 * @return ReplicationBaseline
     **/
    public ReplicationBaseline getBaseline() {
        return (baselineReference != null ? (ReplicationBaseline)baselineReference.getObject() : null);
    }

    /**
     * Gets the value of 'baseline' in the form of a reference.
     * @return ObjectReference   
     **/
    public ObjectReference getBaselineReference(){
        return baselineReference;
    }

    /**
     * Sets the value of 'baseline'.
     *
     * @param baseline ReplicationBaseline
     * @see #getBaseline
     **/
    public void setBaseline(ReplicationBaseline baseline) throws WTPropertyVetoException, WTException {
        setBaselineReference((baseline == null ? null : ObjectReference.newObjectReference(baseline)));
    }

    /**
     * Sets the value of 'baseline' in the form of a reference.    
     *     
     * @param baselineReference ObjectReference     
     **/
    public void setBaselineReference( ObjectReference baselineReference )
        throws WTPropertyVetoException {
        baselineReferenceValidate( baselineReference );        
        this.baselineReference = baselineReference;
    }

    /**
     * Validates the value of 'baselineReference'.
     * @parm baselineReference ObjectReference     
     **/
    void baselineReferenceValidate( ObjectReference baselineReference )
        throws WTPropertyVetoException {
        if(baselineReference != null &&
           baselineReference.getReferencedClass() != null &&
           !ReplicationBaseline.class.isAssignableFrom(baselineReference.getReferencedClass())) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource","35",
                new Object [] {
                    new PropertyDisplayName(CLASSNAME, "baselineReference"),"ObjectReference"
                },new PropertyChangeEvent(
                    this, "baselineReference", this.baselineReference,
                    baselineReference));
        }  
    }

    ObjectReference baselineReference;

    public static final String BASELINE = "baseline";

    public static final String BASELINE_REFERENCE = "baselineReference";

    /**
	 * Returns the value of 'wtDocumentConfigSpec'.
	 * @return WTDocumentConfigSpec
     **/
    public WTDocumentConfigSpec getWtDocumentConfigSpec() {
        return (wtDocumentConfigSpecReference != null ? (WTDocumentConfigSpec)wtDocumentConfigSpecReference.getObject() : null);
    }

    /**
     * Gets the value of 'wtDocumentConfigSpec' in the form of a reference.
     * @return ObjectReference   
     **/
    public ObjectReference getWtDocumentConfigSpecReference(){
        return wtDocumentConfigSpecReference;
    }

    /**
     * Sets the value of 'wtDocumentConfigSpec'.
     *
     * @param wtDocumentConfigSpec WTDocumentConfigSpec
     * @see #getWtDocumentConfigSpec
     **/
    public void setWtDocumentConfigSpec(WTDocumentConfigSpec wtDocumentConfigSpec) throws WTPropertyVetoException, WTException {
        setWtDocumentConfigSpecReference((wtDocumentConfigSpec == null ? null : ObjectReference.newObjectReference(wtDocumentConfigSpec)));
    }

    /**
     * Sets the value of 'wtDocumentConfigSpec' in the form of a reference.    
     *     
     * @param wtDocumentConfigSpecReference ObjectReference     
     **/
    public void setWtDocumentConfigSpecReference( ObjectReference wtDocumentConfigSpecReference )
        throws WTPropertyVetoException {
        wtDocumentConfigSpecReferenceValidate( wtDocumentConfigSpecReference );        
        this.wtDocumentConfigSpecReference = wtDocumentConfigSpecReference;
    }

    /**
     * Validates the value of 'wtDocumentConfigSpecReference'.
     * @parm wtDocumentConfigSpecReference ObjectReference     
     **/
    void wtDocumentConfigSpecReferenceValidate( ObjectReference wtDocumentConfigSpecReference )
        throws WTPropertyVetoException {
        if(wtDocumentConfigSpecReference != null &&
           wtDocumentConfigSpecReference.getReferencedClass() != null &&
           !WTDocumentConfigSpec.class.isAssignableFrom(wtDocumentConfigSpecReference.getReferencedClass())) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource","35",
                new Object [] {
                    new PropertyDisplayName(CLASSNAME, "wtDocumentConfigSpecReference"),"ObjectReference"
                },new PropertyChangeEvent(
                    this, "wtDocumentConfigSpecReference", this.wtDocumentConfigSpecReference,
                    wtDocumentConfigSpecReference));
        }  
    }

    ObjectReference wtDocumentConfigSpecReference;

    public static final String WT_DOCUMENT_CONFIG_SPEC = "wtDocumentConfigSpec";

    public static final String WT_DOCUMENT_CONFIG_SPEC_REFERENCE = "wtDocumentConfigSpecReference";

    /**
	 * Returns the value of 'contentVector'.
	 * @return Vector
     **/
    public Vector getContentVector() {
        return contentVector;
    }

    /**
     * Sets the value of 'contentVector'.
     *
     * @param contentVector Vector
     * @see #getContentVector
     **/
    public void setContentVector(Vector contentVector) throws WTPropertyVetoException {
        contentVectorValidate(contentVector);
        this.contentVector = contentVector;
    }

    /**
     * Validates the value of 'contentVector'.
     * @param contentVector Vector     
     **/
    void contentVectorValidate( Vector contentVector ) throws WTPropertyVetoException {
    }

    /**
     * @see #getContentVector()
     * @see #setContentVector(Vector)
     **/
    Vector contentVector;

    /**
     * Returns the value of 'hasContents'.
     * @return boolean 
     **/
    public boolean isHasContents() {
        return hasContents;
    }

    /**
     * Sets the value of 'hasContents'.
     *
     * @param hasContents boolean
     * @see #isHasContents
     **/
    public void setHasContents(boolean hasContents) throws WTPropertyVetoException {
        hasContentsValidate(hasContents);
        this.hasContents = hasContents;
    }

    /**
     * Validates the value of 'hasContents'.
     * @param hasContents boolean     
     **/
    void hasContentsValidate( boolean hasContents ) throws WTPropertyVetoException {
    }

    /**
     * @see #isHasContents()
     * @see #setHasContents(boolean)
     **/
    boolean hasContents;

    /**
	 * Returns the value of 'operation'.
	 * @return HttpContentOperation
     **/
    public HttpContentOperation getOperation() {
        return operation;
    }

    /**
     * Sets the value of 'operation'.
     *
     * @param operation HttpContentOperation
     * @see #getOperation
     **/
    public void setOperation(HttpContentOperation operation) throws WTPropertyVetoException {
        operationValidate(operation);
        this.operation = operation;
    }

    /**
     * Validates the value of 'operation'.
     * @param operation HttpContentOperation     
     **/
    void operationValidate( HttpContentOperation operation ) throws WTPropertyVetoException {
    }

    /**
     * @see #getOperation()
     * @see #setOperation(HttpContentOperation)
     **/
    HttpContentOperation operation;

    /**
	 * Returns the value of 'httpVector'.
	 * @return Vector
     **/
    public Vector getHttpVector() {
        return httpVector;
    }

    /**
     * Sets the value of 'httpVector'.
     *
     * @param httpVector Vector
     * @see #getHttpVector
     **/
    public void setHttpVector(Vector httpVector) throws WTPropertyVetoException {
        httpVectorValidate(httpVector);
        this.httpVector = httpVector;
    }

    /**
     * Validates the value of 'httpVector'.
     * @param httpVector Vector     
     **/
    void httpVectorValidate( Vector httpVector ) throws WTPropertyVetoException {
    }

    /**
     * @see #getHttpVector()
     * @see #setHttpVector(Vector)
     **/
    Vector httpVector;

    /**
	 * Returns the value of 'theAttributeContainer'.
	 * @return AttributeContainer
     **/
    @Override
    public AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    /**
     * Sets the value of 'theAttributeContainer'.
     *
     * @param theAttributeContainer AttributeContainer
     * @see #getAttributeContainer
     **/
    @Override
    public void setAttributeContainer(AttributeContainer theAttributeContainer) {
        this.theAttributeContainer = theAttributeContainer;
    }

    /**
     * @see #getAttributeContainer()
     * @see #setAttributeContainer(AttributeContainer)
     **/
    AttributeContainer theAttributeContainer;

    /**
     * Returns the conceptual class name for this object.
     * @return the fully qualified conceptual class name
     **/
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Returns class information for this object.
     * @exception wt.introspection.WTIntrospectionException thrown if introspection facility can not access
     * or does not recognize the named class or it's properties.
     * @return information about the class represented by this object.
     * @see wt.introspection.ClassInfo
     **/
    @Override
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns the display name of this object's class, or the unqualified
     * class name if introspection fails.
     * @return A String representing the type of this object.
     **/
    @Override
    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        }catch(WTIntrospectionException e) {
            // Fallback when introspection fails: the part of the class name after the last '.',
            // for example "WTUnit".
            return WTStringUtilities.tail(getConceptualClassname(),'.');
        }
    }

    /**
     * Writes this object to the given stream, preceded by its externalization version.
     * Transient content and attribute fields are written only to non-PDS streams.
     * @param _jdocpos an output stream
     **/
    @Override
    public void writeExternal(java.io.ObjectOutput _jdocpos) throws java.io.IOException {

        // The version is written first because readExternal reads it before anything else to pick
        // the reader. A change to the field order or the set of fields must go with a new
        // EXTERNALIZATION_VERSION_UID.
        _jdocpos.writeLong(EXTERNALIZATION_VERSION_UID);

        super.writeExternal(_jdocpos);

        // The fields below must stay in the same order as the reads in
        // readVersion_2720463981927771701L, since the stream carries no field names.
        _jdocpos.writeObject(baselineReference);

        _jdocpos.writeObject(description);

        _jdocpos.writeObject(epmDocConfigSpecReference);

        // Statuses are written as their string values (null stays null) and are turned back into
        // enumerated types on read.
        _jdocpos.writeObject(this.exportStatus == null ? null : this.exportStatus.getStringValue());

        _jdocpos.writeObject(this.importStatus == null ? null : this.importStatus.getStringValue());

        _jdocpos.writeObject(this.receiverStatus == null ? null : this.receiverStatus.getStringValue());

        _jdocpos.writeObject(repProdStructClass);

        _jdocpos.writeObject(wtDocumentConfigSpecReference);

        _jdocpos.writeObject(wtPartConfigSpecReference);

        // PDS streams leave out the content and attribute fields. The reader checks the matching
        // PDSObjectInput type, so both checks must change together or the stream falls out of
        // step.
        if (!(_jdocpos instanceof PDSObjectOutput)) {
            _jdocpos.writeObject(contentVector);

            _jdocpos.writeBoolean(hasContents);

            _jdocpos.writeObject(httpVector);

            _jdocpos.writeObject(operation);

            _jdocpos.writeObject(theAttributeContainer);

        }
    }

    protected void super_writeExternal_WTUnit(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Reads this object from the given stream according to the externalization
     * version found at its start.
     * @param _jdocpis an input stream
     **/
    @Override
    public void readExternal(java.io.ObjectInput _jdocpis) throws java.io.IOException, java.lang.ClassNotFoundException {
        long _jdocvuid = _jdocpis.readLong();
        // The cast assumes this instance is a WTUnit.
        readVersion((WTUnit) this, _jdocpis, _jdocvuid, false, false);
    }

    protected void super_readExternal_WTUnit(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
	 * Writes the persisted attributes of this object to the datastore.
     **/
    @Override
    public void writeExternal( PersistentStoreIfc pstore )
        throws SQLException, DatastoreException
    {
        super.writeExternal( pstore );

        // Column names here must match the ones read in readExternal(PersistentRetrieveIfc).
        pstore.writeObject("baselineReference", baselineReference, ObjectReference.class, true);

        pstore.setString("description", description);

        pstore.writeObject("epmDocConfigSpecReference", epmDocConfigSpecReference, ObjectReference.class, true);

        // Statuses are stored through toString(), and readExternal parses that form back.
        pstore.setString("exportStatus", (exportStatus == null ? null : exportStatus.toString()));

        pstore.setString("importStatus", (importStatus == null ? null : importStatus.toString()));

        pstore.setString("receiverStatus", (receiverStatus == null ? null : receiverStatus.toString()));

        pstore.setString("repProdStructClass", repProdStructClass);

        pstore.writeObject("wtDocumentConfigSpecReference", wtDocumentConfigSpecReference, ObjectReference.class, true);

        pstore.writeObject("wtPartConfigSpecReference", wtPartConfigSpecReference, ObjectReference.class, true);
    }

    /**
	 * Reads the persisted attributes of this object from the datastore.
	 * Status values missing in the datastore keep their defaults.
     **/
    @Override
    public void readExternal( PersistentRetrieveIfc pstore )
        throws SQLException, DatastoreException
    {
        super.readExternal( pstore );

        // The current value is passed as the default for a reference missing from the datastore.
        baselineReference = (ObjectReference)pstore.readObject("baselineReference", baselineReference, ObjectReference.class, true);

        description = (String)pstore.getString("description");

        epmDocConfigSpecReference = (ObjectReference)pstore.readObject("epmDocConfigSpecReference", epmDocConfigSpecReference, ObjectReference.class, true);

        // A null column leaves exportStatus at its field default (EMPTY, unless changed before the
        // read) rather than setting it to null.
        String exportStatus_string = (String)pstore.getString("exportStatus");

        if (exportStatus_string != null) {
            // Tries the constrained enumeration declared for this property first. If nothing
            // matches, it falls back to the plain UnitReplicationStatus lookup.
            exportStatus = (UnitReplicationStatus)ClassInfo.getConstrainedEnum(this.getClass(),"exportStatus",exportStatus_string);
            if (exportStatus == null) {
                exportStatus = UnitReplicationStatus.toUnitReplicationStatus(exportStatus_string);
            }
        }

        String importStatus_string = (String)pstore.getString("importStatus");

        if (importStatus_string != null) {
            importStatus = (UnitReplicationStatus)ClassInfo.getConstrainedEnum(this.getClass(),"importStatus",importStatus_string);
            if (importStatus == null) {
                importStatus = UnitReplicationStatus.toUnitReplicationStatus(importStatus_string);
            }
        }

        String receiverStatus_string = (String)pstore.getString("receiverStatus");

        if (receiverStatus_string != null) {
            receiverStatus = (UnitReplicationStatus)ClassInfo.getConstrainedEnum(this.getClass(),"receiverStatus",receiverStatus_string);
            if (receiverStatus == null) {
                receiverStatus = UnitReplicationStatus.toUnitReplicationStatus(receiverStatus_string);
            }
        }

        repProdStructClass = (String)pstore.getString("repProdStructClass");

        wtDocumentConfigSpecReference = (ObjectReference)pstore.readObject("wtDocumentConfigSpecReference", wtDocumentConfigSpecReference, ObjectReference.class, true);

        wtPartConfigSpecReference = (ObjectReference)pstore.readObject("wtPartConfigSpecReference", wtPartConfigSpecReference, ObjectReference.class, true);
    }

    public static final long EXTERNALIZATION_VERSION_UID = -2720463981927771701L;

    /**
     * Reads the layout of the current externalization version. It must mirror
     * writeExternal(ObjectOutput) field by field. With superAlreadyRead true, the caller has
     * already read the superclass part of the stream.
     */
    boolean readVersion_2720463981927771701L( ObjectInput _jdocpis, long _jdocvuid, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException {

        //superclass
        if( !superAlreadyRead ) super.readExternal(_jdocpis);

        //read: baselineReference
        baselineReference = (ObjectReference)_jdocpis.readObject();

        //read: description
        description = (String)_jdocpis.readObject();

        //read: epmDocConfigSpecReference
        epmDocConfigSpecReference = (ObjectReference)_jdocpis.readObject();

        String exportStatus_string = (String)_jdocpis.readObject();

        // EnumeratedTypeUtil decodes the string form. If that throws WTInvalidParameterException,
        // the value is looked up directly as a UnitReplicationStatus instead.
        try {
            exportStatus = (UnitReplicationStatus)EnumeratedTypeUtil.toEnumeratedType(exportStatus_string); 
        } catch (WTInvalidParameterException _ignored) {
            exportStatus = UnitReplicationStatus.toUnitReplicationStatus(exportStatus_string);
        }

        String importStatus_string = (String)_jdocpis.readObject();

        try {
            importStatus = (UnitReplicationStatus)EnumeratedTypeUtil.toEnumeratedType(importStatus_string); 
        } catch (WTInvalidParameterException _ignored) {
            importStatus = UnitReplicationStatus.toUnitReplicationStatus(importStatus_string);
        }

        String receiverStatus_string = (String)_jdocpis.readObject();

        try {
            receiverStatus = (UnitReplicationStatus)EnumeratedTypeUtil.toEnumeratedType(receiverStatus_string); 
        } catch (WTInvalidParameterException _ignored) {
            receiverStatus = UnitReplicationStatus.toUnitReplicationStatus(receiverStatus_string);
        }

        //read: repProdStructClass
        repProdStructClass = (String)_jdocpis.readObject();

        //read: wtDocumentConfigSpecReference
        wtDocumentConfigSpecReference = (ObjectReference)_jdocpis.readObject();

        //read: wtPartConfigSpecReference
        wtPartConfigSpecReference = (ObjectReference)_jdocpis.readObject();

        // Must match the instanceof PDSObjectOutput check in writeExternal. On PDS input these
        // fields keep whatever values they held before the read.
        if ( !(_jdocpis instanceof PDSObjectInput) ) {
            //read: contentVector
            contentVector = (java.util.Vector)_jdocpis.readObject();

            //read: hasContents
            hasContents = _jdocpis.readBoolean();

            //read: httpVector
            httpVector = (java.util.Vector)_jdocpis.readObject();

            //read: operation
            operation = (HttpContentOperation)_jdocpis.readObject();

            //read: theAttributeContainer
            theAttributeContainer = (AttributeContainer)_jdocpis.readObject();

        }
        return true;
    }

    protected boolean readVersion(WTUnit obj, java.io.ObjectInput input, long version, boolean svuid, boolean lastRelease)throws java.io.IOException, java.lang.ClassNotFoundException{
        // Dispatch on the version read from the stream: only the current
        // EXTERNALIZATION_VERSION_UID is decoded here, and any other value goes to readOldVersion.
        // lastRelease is passed on as superAlreadyRead, so with true the superclass fields are not
        // read again.
        if( version == EXTERNALIZATION_VERSION_UID ) return readVersion_2720463981927771701L( input, version, lastRelease );
        else if( version == -2720463981927771701L ) return ((WTUnit) this).readVersion_2720463981927771701L( input, version, lastRelease );
        // readOldVersion always throws InvalidClassException for an unknown version, so the
        // rewrite request below is reached only if a subclass overrides it to read an older
        // layout.
        boolean readOldVersion = readOldVersion(input,version,svuid,lastRelease);
        // blobbed objects read from an older version are rewritten in the current form
        if (input instanceof PDSObjectInput) {
            // For a PDS stream, asks the persistence layer to store the object again in the
            // current layout, so the old blob format is not read on every load.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return readOldVersion;
    }

    protected boolean super_readVersion_WTUnit(_WTUnit unit, ObjectInput input, long version, boolean svuid, boolean lastRelease)
            throws IOException, ClassNotFoundException {
        return super.readVersion(unit, input, version, svuid, lastRelease);
    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean svuid, boolean lastRelease)throws java.io.IOException, java.lang.ClassNotFoundException{
        // Refuses any stream version that readVersion does not know. The message shows both the
        // stream and local UIDs.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
    }
}
