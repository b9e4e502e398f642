/*
 * Holds the per-version state of a part and forwards many other attributes, such as number, name,
 * unit and organization, to the master object returned by getMaster(). Most setters first call a
 * matching validate method, which throws WTPropertyVetoException before the field changes. Length
 * limits for three string attributes are looked up lazily through introspection and cached in
 * static fields that every instance shares. State moves through two write and read pairs: a stream
 * layout stamped with EXTERNALIZATION_VERSION_UID, and named columns through PersistentStoreIfc
 * and PersistentRetrieveIfc. Each reader must consume values in exactly the order its writer
 * produced them.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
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
import wt.effectivity.EffectivityManageable;
import wt.enterprise.RevisionControlled;
import wt.epm.interfaces.WorkspaceTrackable;
import wt.esi.EnterpriseDatable;
import wt.esi.Releasable;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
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
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.note.NoteHolder;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOwner;
import wt.occurrence.UsesOccurrenceContext;
import wt.option.IndependentExpressionAssignable;
import wt.org.OrganizationOwned;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTPrincipalReference;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.deliverable.VersionedSubjectOfDeliverable;
import wt.representation.Representable;
import wt.sandbox.InteropInfo;
import wt.sandbox.Interoperable;
import wt.translate.IteratedTranslatable;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.OneOffVersionIdentifier;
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
 * Abstract, so instances come from a subclass; readExternal and readVersion cast this to WTPart,
 * so the stream-reading path assumes the runtime object is a WTPart.
 */
public abstract class _WTPart extends RevisionControlled implements IteratedTranslatable, PartVersion, ContentHolder, EffectivityManageable, ViewManageable, Baselineable, BuildTarget, IBAHolder, IteratedSubjectOfForum, RequirementsManageable, Federatable, Representable, Typed, ElectronicallySignable, UsesOccurrenceContext, AnnotationTarget, ConfigurationManageable, WTContained, Viewable, OrganizationOwnedVersion, Releasable, WorkspaceTrackable, PathOccurrenceContext, PathOwner, ConfiguredVersion, Genericizable, ImportTrackable, IdentityAccessControlled, OVTemplate, Variant, ArchiveablePrimary, NoteHolder, Interoperable, RepositoryInteroperable, PersistedCollectable, AnalyticsManageable, Movable, WTPartTypeInterface, NavigationCriteriaOwner, Associative, EnterpriseDatable, IndependentExpressionAssignable, VersionedSubjectOfDeliverable, Externalizable
{
   /**
    * This is the standard Java serialization stamp; the class's own stream layout is checked
    * separately against EXTERNALIZATION_VERSION_UID, which writeExternal writes first.
    */
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.part.partResource";
   /**
    * Resolves to "wt.part.WTPart" rather than this abstract class's name, so introspection
    * lookups, veto display names and getConceptualClassname all describe WTPart even when called
    * on a subclass instance.
    */
   static final String CLASSNAME = WTPart.class.getName();

   /**
    * @see #getJobAuthorizationNumber
    * @see #setJobAuthorizationNumber
    **/
   public static final String JOB_AUTHORIZATION_NUMBER = "jobAuthorizationNumber";

   /** Upper limit for jobAuthorizationNumber.
    *  If -1, then it hasn't been set yet.
    **/
   static int JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT = -1; 

   /**
    * Null is allowed; only setJobAuthorizationNumber checks the value, while both readExternal
    * paths assign stored values directly without validation.
    */
   String jobAuthorizationNumber;
   public String getJobAuthorizationNumber()
   {
      return jobAuthorizationNumber;
   }
   public void setJobAuthorizationNumber(String jobAuthorizationNumber)
            throws wt.util.WTPropertyVetoException
   {
     // Validation runs before the assignment, so a rejected value leaves the old value in place
     // and the veto's PropertyChangeEvent carries both the old and the rejected value.
     jobAuthorizationNumberValidate(jobAuthorizationNumber) ; this.jobAuthorizationNumber = jobAuthorizationNumber;
   }

   /**
    * Checks the new value against the stored-length limit for jobAuthorizationNumber and throws a
    * veto that uses message key "20" of the introspection resource bundle.
    */
   void jobAuthorizationNumberValidate(String jobAuthorizationNumber) 
          throws wt.util.WTPropertyVetoException
   {
     // The limit is fetched once and cached in a static field shared by all instances; any value
     // below 1 counts as unset, so the lookup repeats until it yields a positive limit, and a
     // WTIntrospectionException sets the limit to 32 instead.
     if ( JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT < 1 )
       { try
         { JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT =
             ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("jobAuthorizationNumber").getValue("UpperLimit")).intValue() ; }
         catch( wt.introspection.WTIntrospectionException wie )
           { JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT = 32; }
       }
     // Null always passes; otherwise PersistenceHelper.checkStoredLength decides. The limit in the
     // message is the smaller of the cached limit and DB_MAX_SQL_STRING_SIZE /
     // DB_MAX_BYTES_PER_CHAR, so with a limit of 32 and a larger quotient, the message reports 32.
     if ( jobAuthorizationNumber != null && 
          !wt.fc.PersistenceHelper.checkStoredLength(jobAuthorizationNumber.toString(),JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT,true)  
        )
     throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
          "20",
          new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"jobAuthorizationNumber"), 
                         String.valueOf(Math.min(
                                        JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT,
                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)
                                        ) }, 
          new java.beans.PropertyChangeEvent(this,"jobAuthorizationNumber",this.jobAuthorizationNumber,jobAuthorizationNumber) 
                                      );
   }

   /**
    * @see #getContractNumber
    * @see #setContractNumber
    **/
   public static final String CONTRACT_NUMBER = "contractNumber";

   /** Upper limit for contractNumber.
    *  If -1, then it hasn't been set yet.
    **/
   static int CONTRACT_NUMBER_UPPER_LIMIT = -1; 

   /**
    * Nullable string checked only by setContractNumber, with the same validate-then-assign order
    * as jobAuthorizationNumber.
    */
   String contractNumber;
   public String getContractNumber()
   {
      return contractNumber;
   }
   public void setContractNumber(String contractNumber)
            throws wt.util.WTPropertyVetoException
   {
     contractNumberValidate(contractNumber) ; this.contractNumber = contractNumber;
   }

   void contractNumberValidate(String contractNumber) 
          throws wt.util.WTPropertyVetoException
   {
     // Same lazy lookup and fallback to 32 as for jobAuthorizationNumber, but with its own cache
     // field, so each attribute's limit is resolved independently.
     if ( CONTRACT_NUMBER_UPPER_LIMIT < 1 )
       { try
         { CONTRACT_NUMBER_UPPER_LIMIT =
             ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("contractNumber").getValue("UpperLimit")).intValue() ; }
         catch( wt.introspection.WTIntrospectionException wie )
           { CONTRACT_NUMBER_UPPER_LIMIT = 32; }
       }
     // Null passes; a value that fails checkStoredLength is vetoed, and the message reports the
     // smaller of the limit and the database-derived maximum.
     if ( contractNumber != null && 
          !wt.fc.PersistenceHelper.checkStoredLength(contractNumber.toString(),CONTRACT_NUMBER_UPPER_LIMIT,true)  
        )
     throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
          "20",
          new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"contractNumber"), 
                         String.valueOf(Math.min(
                                        CONTRACT_NUMBER_UPPER_LIMIT,
                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)
                                        ) }, 
          new java.beans.PropertyChangeEvent(this,"contractNumber",this.contractNumber,contractNumber) 
                                      );
   }

   /**
    * @see #getPhase
    * @see #setPhase
    **/
   public static final String PHASE = "phase";

   /** Upper limit for phase.
    *  If -1, then it hasn't been set yet.
    **/
   static int PHASE_UPPER_LIMIT = -1; 

   /**
    * Nullable string whose length is checked only when set through setPhase.
    */
   String phase;
   public String getPhase()
   {
      return phase;
   }
   public void setPhase(String phase)
            throws wt.util.WTPropertyVetoException
   {
     phaseValidate(phase) ; this.phase = phase;
   }

   void phaseValidate(String phase) 
          throws wt.util.WTPropertyVetoException
   {
     // Third copy of the lazy limit lookup; PHASE_UPPER_LIMIT becomes 32 if introspection throws.
     if ( PHASE_UPPER_LIMIT < 1 )
       { try
         { PHASE_UPPER_LIMIT =
             ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("phase").getValue("UpperLimit")).intValue() ; }
         catch( wt.introspection.WTIntrospectionException wie )
           { PHASE_UPPER_LIMIT = 32; }
       }
     // The veto for phase carries the same message key "20" and the same minimum calculation as
     // the other two length-checked strings.
     if ( phase != null && 
          !wt.fc.PersistenceHelper.checkStoredLength(phase.toString(),PHASE_UPPER_LIMIT,true)  
        )
     throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
          "20",
          new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"phase"), 
                         String.valueOf(Math.min(
                                        PHASE_UPPER_LIMIT,
                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)
                                        ) }, 
          new java.beans.PropertyChangeEvent(this,"phase",this.phase,phase) 
                                      );
   }

   /**
    * @see #getPartType
    * @see #setPartType
    **/
   public static final String PART_TYPE = "partType";
   /** Upper limit for partType.
    *  If -1, then it hasn't been set yet.
    **/
   static int PART_TYPE_UPPER_LIMIT = -1; 

   /**
    * Starts at PartType.getPartTypeDefault(); setPartType assigns anything, including null, and
    * both write paths store null in that case.
    */
   PartType partType = PartType.getPartTypeDefault();
   public PartType getPartType()
   {
      return partType;
   }
   public void setPartType(PartType partType)
   {
     this.partType = partType;
   }

   /**
    * @see #getSource
    * @see #setSource
    **/
   public static final String SOURCE = "source";
   /** Upper limit for source.
    *  If -1, then it hasn't been set yet.
    **/
   static int SOURCE_UPPER_LIMIT = -1; 

   /**
    * Starts at Source.getSourceDefault(); like partType, it has no validation and is written to
    * both stores as its string form.
    */
   Source source = Source.getSourceDefault();
   public Source getSource()
   {
      return source;
   }
   public void setSource(Source source)
   {
     this.source = source;
   }

   /**
    * @see #getNumber
    * @see #setNumber
    **/
   public static final String NUMBER = "master>number";
   /**
    * @see #getName
    * @see #setName
    **/
   public static final String NAME = "master>name";
   /**
    * @see #getDefaultUnit
    * @see #setDefaultUnit
    **/
   public static final String DEFAULT_UNIT = "master>defaultUnit";
   /**
    * @see #isEndItem
    * @see #setEndItem
    **/
   public static final String END_ITEM = "master>endItem";
   /**
    * @see #getDefaultTraceCode
    * @see #setDefaultTraceCode
    **/
   public static final String DEFAULT_TRACE_CODE = "master>defaultTraceCode";
   /**
    * @see #isPhantom
    * @see #setPhantom
    **/
   public static final String PHANTOM = "master>phantom";
   /**
    * @see #getHidePartInStructure
    * @see #setHidePartInStructure
    **/
   public static final String HIDE_PART_IN_STRUCTURE = "master>hidePartInStructure";
   /**
    * @see #getServicekit
    * @see #setServicekit
    **/
   public static final String SERVICEKIT = "master>servicekit";
   /**
    * @see #getServiceable
    * @see #setServiceable
    **/
   public static final String SERVICEABLE = "master>serviceable";

   // Master-backed attributes: reads fall back to null/false when there is no master.
   public String getNumber()
   {
      // getMaster() may return null; casting null succeeds, so the NullPointerException comes from
      // the getNumber call and is turned into null.
      try { return ((WTPartMaster) getMaster()).getNumber(); }
      catch (NullPointerException npe) { return null; }
   }
   /**
    * Master-backed setters have no guard, so with no master the call throws NullPointerException
    * rather than being ignored; the WTPropertyVetoException comes from the master's own setter.
    */
   public void setNumber(String number)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setNumber(number);
   }

   /**
    * Overrides an inherited getName so the name comes from the part master rather than this
    * version object.
    */
   @Override
   public String getName()
   {
      try { return ((WTPartMaster) getMaster()).getName(); }
      catch (NullPointerException npe) { return null; }
   }
   public void setName(String name)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setName(name);
   }

   /**
    * Returns null both when there is no master and when the master's unit is null; callers cannot
    * tell the two cases apart.
    */
   public QuantityUnit getDefaultUnit()
   {
      try { return ((WTPartMaster) getMaster()).getDefaultUnit(); }
      catch (NullPointerException npe) { return null; }
   }
   public void setDefaultUnit(QuantityUnit defaultUnit)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setDefaultUnit(defaultUnit);
   }

   /**
    * A primitive boolean cannot carry "unknown", so a missing master reads as false, the same as a
    * master whose flag is false.
    */
   public boolean isEndItem()
   {
      try { return ((WTPartMaster) getMaster()).isEndItem(); }
      catch (NullPointerException npe) { return false; }
   }
   public void setEndItem(boolean endItem)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setEndItem(endItem);
   }

   /**
    * Reads the trace code from the master, giving null when there is no master.
    */
   public TraceCode getDefaultTraceCode()
   {
      try { return ((WTPartMaster) getMaster()).getDefaultTraceCode(); }
      catch (NullPointerException npe) { return null; }
   }
   public void setDefaultTraceCode(TraceCode defaultTraceCode)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setDefaultTraceCode(defaultTraceCode);
   }

   /**
    * Like isEndItem, a missing master makes isPhantom return false.
    */
   public boolean isPhantom()
   {
      try { return ((WTPartMaster) getMaster()).isPhantom(); }
      catch (NullPointerException npe) { return false; }
   }
   public void setPhantom(boolean phantom)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setPhantom(phantom);
   }

   /**
    * Uses the Boolean wrapper, so null here can mean either no master or a master that holds null.
    */
   public Boolean getHidePartInStructure()
   {
      try { return ((WTPartMaster) getMaster()).getHidePartInStructure(); }
      catch (NullPointerException npe) { return null; }
   }
   public void setHidePartInStructure(Boolean hidePartInStructure)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setHidePartInStructure(hidePartInStructure);
   }

   /**
    * Same null fallback as getHidePartInStructure, with the value read from the master.
    */
   public Boolean getServicekit()
   {
      try { return ((WTPartMaster) getMaster()).getServicekit(); }
      catch (NullPointerException npe) { return null; }
   }
   public void setServicekit(Boolean servicekit)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setServicekit(servicekit);
   }

   /**
    * Same null fallback; the value lives on the master and is shared by every version that reads
    * through it.
    */
   public Boolean getServiceable()
   {
      try { return ((WTPartMaster) getMaster()).getServiceable(); }
      catch (NullPointerException npe) { return null; }
   }
   public void setServiceable(Boolean serviceable)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setServiceable(serviceable);
   }

   /**
    * Goes two levels deep, through the master and then its translation info; a null at either
    * level yields null.
    */
   @Override
   public String getAuthoringLanguage()
   {
      try { return ((WTPartMaster) getMaster()).getTranslationInfo().getAuthoringLanguage(); }
      catch (NullPointerException npe) { return null; }
   }
   /**
    * Throws NullPointerException when either the master or its translation info is null, because
    * nothing here catches it.
    */
   @Override
   public void setAuthoringLanguage(String authoringLanguage)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).getTranslationInfo().setAuthoringLanguage(authoringLanguage);
   }

   /**
    * Written only to non-PDS object streams, and never through the PersistentStoreIfc path, so it
    * is not kept by the named-column store.
    */
   Vector contentVector;
   public Vector getContentVector()
   {
      return contentVector;
   }
   public void setContentVector(Vector contentVector)
            throws wt.util.WTPropertyVetoException
   {
     contentVectorValidate(contentVector) ; this.contentVector = contentVector;
   }

   /**
    * Accepts every value, including null; a check placed here would run before each assignment
    * made through setContentVector.
    */
   void contentVectorValidate(Vector contentVector) 
          throws wt.util.WTPropertyVetoException
   {}

   /**
    * Primitive field that starts as false; on stream I/O it is written with writeBoolean rather
    * than writeObject, so the reader must use readBoolean at the same position.
    */
   boolean hasContents;
   public boolean isHasContents()
   {
      return hasContents;
   }
   public void setHasContents(boolean hasContents)
            throws wt.util.WTPropertyVetoException
   {
     hasContentsValidate(hasContents) ; this.hasContents = hasContents;
   }

   void hasContentsValidate(boolean hasContents) 
          throws wt.util.WTPropertyVetoException
   {}

   /**
    * Stored only in the non-PDS tail of the object stream, like the other content and effectivity
    * vectors.
    */
   HttpContentOperation operation;
   public HttpContentOperation getOperation()
   {
      return operation;
   }
   public void setOperation(HttpContentOperation operation)
            throws wt.util.WTPropertyVetoException
   {
     operationValidate(operation) ; this.operation = operation;
   }

   void operationValidate(HttpContentOperation operation) 
          throws wt.util.WTPropertyVetoException
   {}

   /**
    * No validation; kept only through the non-PDS object-stream path.
    */
   Vector httpVector;
   public Vector getHttpVector()
   {
      return httpVector;
   }
   public void setHttpVector(Vector httpVector)
            throws wt.util.WTPropertyVetoException
   {
     httpVectorValidate(httpVector) ; this.httpVector = httpVector;
   }

   void httpVectorValidate(Vector httpVector) 
          throws wt.util.WTPropertyVetoException
   {}

   /**
    * No validation; like contentVector, it is absent from the named-column write and read methods.
    */
   Vector effVector;
   public Vector getEffVector()
   {
      return effVector;
   }
   public void setEffVector(Vector effVector)
            throws wt.util.WTPropertyVetoException
   {
     effVectorValidate(effVector) ; this.effVector = effVector;
   }

   void effVectorValidate(Vector effVector) 
          throws wt.util.WTPropertyVetoException
   {}

   /**
    * Assigned without validation; it is the last field in both stream layouts and the only
    * reference written to the column store with a false final flag.
    */
   ViewReference view;
   @Override
   public ViewReference getView()
   {
      return view;
   }
   @Override
   public void setView(ViewReference view)
   {
     this.view = view;
   }

   /** Upper limit for variation1.
    *  If -1, then it hasn't been set yet.
    **/
   static int VARIATION1_UPPER_LIMIT = -1; 

   /**
    * Starts at Variation1.getVariation1Default(); it is stored as a string and converted back to
    * the type on read.
    */
   Variation1 variation1 = Variation1.getVariation1Default();
   @Override
   public Variation1 getVariation1()
   {
      return variation1;
   }
   @Override
   public void setVariation1(Variation1 variation1)
   {
     this.variation1 = variation1;
   }

   /** Upper limit for variation2.
    *  If -1, then it hasn't been set yet.
    **/
   static int VARIATION2_UPPER_LIMIT = -1; 

   /**
    * Starts at Variation2.getVariation2Default(); it is handled the same way as variation1 in
    * every write and read method.
    */
   Variation2 variation2 = Variation2.getVariation2Default();
   @Override
   public Variation2 getVariation2()
   {
      return variation2;
   }
   @Override
   public void setVariation2(Variation2 variation2)
   {
     this.variation2 = variation2;
   }

   /**
    * A null view gives a null name instead of an exception.
    */
   @Override
   public String getViewName()
   {
      try { return getView().getName(); }
      catch (NullPointerException npe) { return null; }
   }

   /**
    * Written and read only in the non-PDS tail of the object stream.
    */
   AttributeContainer theAttributeContainer;
   @Override
   public AttributeContainer getAttributeContainer()
   {
      return theAttributeContainer;
   }
   @Override
   public void setAttributeContainer(AttributeContainer theAttributeContainer)
   {
     this.theAttributeContainer = theAttributeContainer;
   }

   /**
    * Has no initializer, so it is null until set or read, even though setFederatableInfo refuses
    * null.
    */
   FederatableInfo federatableInfo;
   @Override
   public FederatableInfo getFederatableInfo()
   {
      return federatableInfo;
   }
   @Override
   public void setFederatableInfo(FederatableInfo federatableInfo)
            throws wt.util.WTPropertyVetoException
   {
     federatableInfoValidate(federatableInfo) ; this.federatableInfo = federatableInfo;
   }

   /**
    * Any null is vetoed with message key "22" of the fc resource bundle; there is no other check.
    */
   void federatableInfoValidate(FederatableInfo federatableInfo) 
          throws wt.util.WTPropertyVetoException
   {
     if ( federatableInfo == null )
     throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
          "22",
          new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"federatableInfo") }, 
          new java.beans.PropertyChangeEvent(this,"federatableInfo",this.federatableInfo,federatableInfo) 
                                      );
   }

   /**
    * Starts null; only setTypeDefinitionReference enforces non-null, while readers assign whatever
    * they decode.
    */
   TypeDefinitionReference typeDefinitionReference;
   @Override
   public TypeDefinitionReference getTypeDefinitionReference()
   {
      return typeDefinitionReference;
   }
   @Override
   public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference)
            throws wt.util.WTPropertyVetoException
   {
     typeDefinitionReferenceValidate(typeDefinitionReference) ; this.typeDefinitionReference = typeDefinitionReference;
   }

   /**
    * Vetoes null with the same fc resource key "22" used for federatableInfo and interopInfo.
    */
   void typeDefinitionReferenceValidate(TypeDefinitionReference typeDefinitionReference) 
          throws wt.util.WTPropertyVetoException
   {
     if ( typeDefinitionReference == null )
     throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
          "22",
          new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"typeDefinitionReference") }, 
          new java.beans.PropertyChangeEvent(this,"typeDefinitionReference",this.typeDefinitionReference,typeDefinitionReference) 
                                      );
   }

   /**
    * Null is allowed here; the validate step accepts every value.
    */
   OneOffVersionInfo oneOffVersionInfo;
   @Override
   public OneOffVersionInfo getOneOffVersionInfo()
   {
      return oneOffVersionInfo;
   }
   @Override
   public void setOneOffVersionInfo(OneOffVersionInfo oneOffVersionInfo)
            throws wt.util.WTPropertyVetoException
   {
     oneOffVersionInfoValidate(oneOffVersionInfo) ; this.oneOffVersionInfo = oneOffVersionInfo;
   }

   void oneOffVersionInfoValidate(OneOffVersionInfo oneOffVersionInfo) 
          throws wt.util.WTPropertyVetoException
   {}

   /**
    * Returns null when no one-off version info is set, instead of throwing.
    */
   @Override
   public OneOffVersionIdentifier getOneOffVersionIdentifier()
   {
      try { return getOneOffVersionInfo().getIdentifier(); }
      catch (NullPointerException npe) { return null; }
   }

   /**
    * Required to be non-null and to point at a WTContainer type whenever it is set through
    * setContainerReference.
    */
   WTContainerRef containerReference;
   @Override
   public String getContainerName()
   {
      // A null reference gives a null name.
      try { return getContainerReference().getName(); }
      catch (NullPointerException npe) { return null; }
   }
   @Override
   public WTContainer getContainer()
   {
      // Resolves the referenced object on each call through getObject and casts it to WTContainer;
      // a null reference gives null without resolving anything.
      return containerReference != null ? (WTContainer) containerReference.getObject() : null;
   }
   @Override
   public WTContainerRef getContainerReference()
   {
      return containerReference;
   }
   public void setContainer(WTContainer container)
            throws WTPropertyVetoException, WTException
   {
     // A null container becomes a null reference, which the validator rejects, so
     // setContainer(null) always throws WTPropertyVetoException; creating the reference can also
     // throw WTException.
     setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
   }
   @Override
   public void setContainerReference(WTContainerRef containerReference)
            throws wt.util.WTPropertyVetoException
   {
     containerReferenceValidate(containerReference) ; this.containerReference = containerReference;
   }

   /**
    * Runs two checks in order: the reference must exist and name a class, and that class must be a
    * WTContainer type.
    */
   void containerReferenceValidate(WTContainerRef containerReference) 
          throws wt.util.WTPropertyVetoException
   {
     // Covers both a null reference and a reference with no referenced class; either one is vetoed
     // with introspection key "22".
     if ( containerReference == null || containerReference.getReferencedClass() == null )
     throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
          "22",
          new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"containerReference") }, 
          new java.beans.PropertyChangeEvent(this,"containerReference",this.containerReference,this.containerReference) 
                                      );
     // Reached only when the first check passed, so its first two conditions always hold; for
     // example, a reference whose class is not assignable to WTContainer is vetoed with key "35"
     // and the type name "WTContainerRef".
     if (    (containerReference != null)
          && (containerReference.getReferencedClass() != null) 
          && (!wt.inf.container.WTContainer.class.isAssignableFrom(containerReference.getReferencedClass()))
        )
     throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
          "35",
          new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"containerReference"), "WTContainerRef" }, 
          new java.beans.PropertyChangeEvent(this,"containerReference",this.containerReference,this.containerReference) 
                                      );
   }

   @Override
   public WTPrincipalReference getOrganizationReference()
   {
      // Casts the master to OrganizationOwned; no master yields null.
      try { return ((OrganizationOwned) getMaster()).getOrganizationReference(); }
      catch (NullPointerException npe) { return null; }
   }
   /**
    * Writes through to the master, so every version that shares this master sees the new
    * organization; with no master it throws NullPointerException.
    */
   @Override
   public void setOrganizationReference(WTPrincipalReference organizationReference)
            throws WTPropertyVetoException
   {
     ((OrganizationOwned) getMaster()).setOrganizationReference(organizationReference);
   }
   @Override
   public String getOrganizationUniqueIdentifier()
   {
      // Walks this object's organization, then its identifier; a null at any step yields null.
      try { return ((OrganizationOwned) this).getOrganization().getOrganizationIdentifier().getUniqueIdentifier(); }
      catch (NullPointerException npe) { return null; }
   }
   @Override
   public String getOrganizationCodingSystem()
   {
      // Same chain as getOrganizationUniqueIdentifier, ending at the coding system.
      try { return ((OrganizationOwned) this).getOrganization().getOrganizationIdentifier().getCodingSystem(); }
      catch (NullPointerException npe) { return null; }
   }
   @Override
   public String getOrganizationName()
   {
      // Uses the master-backed reference, so a missing master or a null reference both give null.
      try { return getOrganizationReference().getName(); }
      catch (NullPointerException npe) { return null; }
   }

   /**
    * Nullable count; only negative values are refused.
    */
   Integer minimumRequired;
   public Integer getMinimumRequired()
   {
      return minimumRequired;
   }
   public void setMinimumRequired(Integer minimumRequired)
            throws wt.util.WTPropertyVetoException
   {
     minimumRequiredValidate(minimumRequired) ; this.minimumRequired = minimumRequired;
   }

   void minimumRequiredValidate(Integer minimumRequired) 
          throws wt.util.WTPropertyVetoException
   {
     // Null and zero pass; -1 gives -1.0 after floatValue, which is below 0.0, so it is vetoed
     // with key "21" and a lower bound of "0".
     if ( minimumRequired != null && minimumRequired.floatValue() < 0.0 )
     throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
          "21",
          new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"minimumRequired"), "0" }, 
          new java.beans.PropertyChangeEvent(this,"minimumRequired",this.minimumRequired,minimumRequired) 
                                      );
   }

   /**
    * Has no range check and no check against minimumRequired, so any Integer, including null or a
    * value below the minimum, is stored.
    */
   Integer maximumAllowed;
   public Integer getMaximumAllowed()
   {
      return maximumAllowed;
   }
   public void setMaximumAllowed(Integer maximumAllowed)
            throws wt.util.WTPropertyVetoException
   {
     maximumAllowedValidate(maximumAllowed) ; this.maximumAllowed = maximumAllowed;
   }

   void maximumAllowedValidate(Integer maximumAllowed) 
          throws wt.util.WTPropertyVetoException
   {}

   /**
    * A missing master reads as false, like the other primitive master flags.
    */
   public boolean isCollapsible()
   {
      try { return ((WTPartMaster) getMaster()).isCollapsible(); }
      catch (NullPointerException npe) { return false; }
   }
   public void setCollapsible(boolean collapsible)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setCollapsible(collapsible);
   }

   /**
    * Null when there is no master.
    */
   public GenericType getGenericType()
   {
      try { return ((WTPartMaster) getMaster()).getGenericType(); }
      catch (NullPointerException npe) { return null; }
   }
   public void setGenericType(GenericType genericType)
            throws WTPropertyVetoException
   {
     ((WTPartMaster) getMaster()).setGenericType(genericType);
   }

   /** Upper limit for expressionData.
    *  If -1, then it hasn't been set yet.
    **/
   static int EXPRESSION_DATA_UPPER_LIMIT = -1; 

   /**
    * Accepts any string through an empty validate step; the column store writes it as an inline
    * object paired with the name "blob$expressionData".
    */
   String expressionData;
   public String getExpressionData()
   {
      return expressionData;
   }
   public void setExpressionData(String expressionData)
            throws wt.util.WTPropertyVetoException
   {
     expressionDataValidate(expressionData) ; this.expressionData = expressionData;
   }

   void expressionDataValidate(String expressionData) 
          throws wt.util.WTPropertyVetoException
   {}

   /**
    * Starts as InteropInfo.newDefaultInteropInfo(), so it holds a non-null value before any setter
    * call, which matches the validator's ban on null.
    */
   InteropInfo interopInfo = InteropInfo.newDefaultInteropInfo();
   @Override
   public InteropInfo getInteropInfo()
   {
      return interopInfo;
   }
   @Override
   public void setInteropInfo(InteropInfo interopInfo)
            throws wt.util.WTPropertyVetoException
   {
     interopInfoValidate(interopInfo) ; this.interopInfo = interopInfo;
   }

   /**
    * Vetoes null with fc key "22", so after construction the field stays non-null through this
    * setter.
    */
   void interopInfoValidate(InteropInfo interopInfo) 
          throws wt.util.WTPropertyVetoException
   {
     if ( interopInfo == null )
     throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
          "22",
          new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"interopInfo") }, 
          new java.beans.PropertyChangeEvent(this,"interopInfo",this.interopInfo,interopInfo) 
                                      );
   }

   /**
    * Each instance gets its own WTPartTypeInfo; setTypeInfoWTPart assigns without checks, so it
    * may become null.
    */
   WTPartTypeInfo typeInfoWTPart = new WTPartTypeInfo();
   @Override
   public WTPartTypeInfo getTypeInfoWTPart()
   {
      return typeInfoWTPart;
   }
   @Override
   public void setTypeInfoWTPart(WTPartTypeInfo typeInfoWTPart)
   {
     this.typeInfoWTPart = typeInfoWTPart;
   }

   /**
    * Written as the first long of every object stream; readVersion compares it to choose a reader,
    * so changing the field order in writeExternal without changing this stamp would make readers
    * consume values in the wrong positions.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -2290963533080306236L;

   /** 
    * @return the original Conceptual Classname for this object
    * which may be different from this object's runtime class.
    */
   @Override
   public java.lang.String getConceptualClassname()
   {
      // Returns WTPart's name even when called on a subclass instance.
      return CLASSNAME;
   }

   @Override
   public ClassInfo getClassInfo() throws WTIntrospectionException { 
       // Looks up introspection metadata for WTPart each time through WTIntrospector.
       return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   @Override
   public java.lang.String getType() { 
       // Prefers the introspected display name; if the lookup throws, it falls back to
       // WTStringUtilities.tail of the class name, split at '.'.
       try { 
           return getClassInfo().getDisplayName();
       }
       catch (WTIntrospectionException e){ 
           return WTStringUtilities.tail(getConceptualClassname(),'.');
       }

   }

   @Override
   public void writeExternal(ObjectOutput output) throws IOException
   {
      // The stamp comes before the superclass's data so readExternal can read it first and choose
      // a layout before anything else is consumed.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      // Fields are written in a fixed order, alphabetical by name, that
      // readVersion_2290963533080306236L reads back one for one; inserting or moving a write would
      // shift every later read.
      output.writeObject(containerReference);
      output.writeObject(contractNumber);
      output.writeObject(expressionData);
      output.writeObject(interopInfo);
      output.writeObject(jobAuthorizationNumber);
      output.writeObject(maximumAllowed);
      output.writeObject(minimumRequired);
      output.writeObject(oneOffVersionInfo);
      // Enumerated fields are written as their string values, or null, so the reader rebuilds them
      // by lookup rather than by deserializing the objects.
      output.writeObject(partType == null ? null : partType.getStringValue());
      output.writeObject(phase);
      output.writeObject(source == null ? null : source.getStringValue());
      output.writeObject(typeDefinitionReference);
      output.writeObject(typeInfoWTPart);
      output.writeObject(variation1 == null ? null : variation1.getStringValue());
      output.writeObject(variation2 == null ? null : variation2.getStringValue());
      output.writeObject(view);
      // These seven fields go only to non-PDS outputs, and the matching reader skips them for
      // PDSObjectInput, so both sides must agree on the stream type.
      if (!(output instanceof PDSObjectOutput))
      {
         output.writeObject(contentVector);
         output.writeObject(effVector);
         output.writeObject(federatableInfo);
         output.writeBoolean(hasContents);
         output.writeObject(httpVector);
         output.writeObject(operation);
         output.writeObject(theAttributeContainer);
      }
   }
   /**
    * Gives subclasses a way to call the superclass's stream writer directly when they replace this
    * class's writeExternal.
    */
   protected void super_writeExternal_WTPart(ObjectOutput output) throws IOException
   {
      super.writeExternal(output);
   }
   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
   {
      // Reads the stamp first and passes false for both skip flags, so the superclass state is
      // read before this class's fields.
      long version = input.readLong();
      readVersion((WTPart) this, input, version, false, false);
   }
   protected void super_readExternal_WTPart(ObjectInput input) throws IOException, ClassNotFoundException
   {
      // Exposes the superclass's stream reader to subclasses that override readExternal.
      super.readExternal(input);
   }
   @Override
   public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, DatastoreException 
   {
      // The column store writes named values, so order matters less than in the stream path, but
      // only these fields are kept; the content vectors, federatableInfo, operation and attribute
      // container are not written here.
      super.writeExternal(output);
      output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
      output.setString("contractNumber", contractNumber);
      // expressionData is written as an inline object with a second name, "blob$expressionData",
      // so it is not stored through setString like the other strings.
      output.setInlineObject("expressionData", "blob$expressionData", expressionData);
      output.writeObject("interopInfo", interopInfo, InteropInfo.class, true);
      output.setString("jobAuthorizationNumber", jobAuthorizationNumber);
      output.setIntObject("maximumAllowed", maximumAllowed);
      output.setIntObject("minimumRequired", minimumRequired);
      output.writeObject("oneOffVersionInfo", oneOffVersionInfo, OneOffVersionInfo.class, true);
      // Enumerated types are stored through toString here, while the object stream uses
      // getStringValue.
      output.setString("partType", partType == null ? null : partType.toString());
      output.setString("phase", phase);
      output.setString("source", source == null ? null : source.toString());
      output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
      output.writeObject("typeInfoWTPart", typeInfoWTPart, WTPartTypeInfo.class, true);
      output.setString("variation1", variation1 == null ? null : variation1.toString());
      output.setString("variation2", variation2 == null ? null : variation2.toString());
      // Every other reference here is written with true as the last argument; view uses false, and
      // the reader passes false for it as well.
      output.writeObject("view", view, ViewReference.class, false);
   }
   @Override
   public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, DatastoreException 
   {
      // Reads columns by name into the fields; the three reference reads pass in the current field
      // value along with the class.
      super.readExternal(input);
      containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
      contractNumber = input.getString("contractNumber");
      expressionData = (String) input.getInlineObject("expressionData", "blob$expressionData");
      interopInfo = (InteropInfo) input.readObject("interopInfo", interopInfo, InteropInfo.class, true);
      jobAuthorizationNumber = input.getString("jobAuthorizationNumber");
      maximumAllowed = input.getIntObject("maximumAllowed");
      minimumRequired = input.getIntObject("minimumRequired");
      oneOffVersionInfo = (OneOffVersionInfo) input.readObject("oneOffVersionInfo", oneOffVersionInfo, OneOffVersionInfo.class, true);
      String partType__tmp;
      // When the column is null the field keeps its current value, which for a new object is
      // PartType.getPartTypeDefault() from the field initializer.
      if ((partType__tmp = input.getString("partType")) != null) 
      {
          // First asks ClassInfo for a constrained value tied to the runtime class; only when that
          // gives null does PartType.toPartType convert the string.
          partType = (PartType) ClassInfo.getConstrainedEnum(this.getClass(), "partType", partType__tmp);
          if (partType == null)
              partType = PartType.toPartType(partType__tmp);
      }
      phase = input.getString("phase");
      String source__tmp;
      // Same two-step lookup as partType; a null column leaves the default source in place.
      if ((source__tmp = input.getString("source")) != null) 
      {
          source = (Source) ClassInfo.getConstrainedEnum(this.getClass(), "source", source__tmp);
          if (source == null)
              source = Source.toSource(source__tmp);
      }
      typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
      typeInfoWTPart = (WTPartTypeInfo) input.readObject("typeInfoWTPart", typeInfoWTPart, WTPartTypeInfo.class, true);
      // Same null-keeps-default rule and two-step conversion for variation1.
      String variation1__tmp;
      if ((variation1__tmp = input.getString("variation1")) != null) 
      {
          variation1 = (Variation1) ClassInfo.getConstrainedEnum(this.getClass(), "variation1", variation1__tmp);
          if (variation1 == null)
              variation1 = Variation1.toVariation1(variation1__tmp);
      }
      String variation2__tmp;
      // Same two-step conversion for variation2.
      if ((variation2__tmp = input.getString("variation2")) != null) 
      {
          variation2 = (Variation2) ClassInfo.getConstrainedEnum(this.getClass(), "variation2", variation2__tmp);
          if (variation2 == null)
              variation2 = Variation2.toVariation2(variation2__tmp);
      }
      view = (ViewReference) input.readObject("view", view, ViewReference.class, false);
   }
   /**
    * Reads the layout stamped with the current EXTERNALIZATION_VERSION_UID, consuming values in
    * exactly the order writeExternal(ObjectOutput) wrote them, and returns true.
    */
   boolean readVersion_2290963533080306236L(ObjectInput input, long readSerialVersionUID, boolean skipSuper) throws IOException, ClassNotFoundException
   {
      // Callers that have already read the superclass's data pass true to skip it; readVersion
      // passes its skipSuperPass flag here.
      if (!skipSuper)
         super.readExternal(input);
      containerReference = (WTContainerRef) input.readObject();
      contractNumber = (String) input.readObject();
      expressionData = (String) input.readObject();
      interopInfo = (InteropInfo) input.readObject();
      jobAuthorizationNumber = (String) input.readObject();
      maximumAllowed = (Integer) input.readObject();
      minimumRequired = (Integer) input.readObject();
      oneOffVersionInfo = (OneOffVersionInfo) input.readObject();
      // Unlike the column reader, this always assigns: EnumeratedTypeUtil is tried first, and a
      // WTInvalidParameterException falls back to PartType.toPartType on the same string.
      String partType__tmp = (String) input.readObject();
      try 
      {
          partType = (PartType) EnumeratedTypeUtil.toEnumeratedType(partType__tmp);
      }
      catch (wt.util.WTInvalidParameterException e) 
      {
          partType = PartType.toPartType(partType__tmp);
      }
      phase = (String) input.readObject();
      // Same fallback from EnumeratedTypeUtil to Source.toSource when the string is rejected.
      String source__tmp = (String) input.readObject();
      try 
      {
          source = (Source) EnumeratedTypeUtil.toEnumeratedType(source__tmp);
      }
      catch (wt.util.WTInvalidParameterException e) 
      {
          source = Source.toSource(source__tmp);
      }
      typeDefinitionReference = (TypeDefinitionReference) input.readObject();
      typeInfoWTPart = (WTPartTypeInfo) input.readObject();
      // Same conversion order for variation1: first the generic lookup, then the type's own
      // converter.
      String variation1__tmp = (String) input.readObject();
      try 
      {
          variation1 = (Variation1) EnumeratedTypeUtil.toEnumeratedType(variation1__tmp);
      }
      catch (wt.util.WTInvalidParameterException e) 
      {
          variation1 = Variation1.toVariation1(variation1__tmp);
      }
      // Same conversion order for variation2.
      String variation2__tmp = (String) input.readObject();
      try 
      {
          variation2 = (Variation2) EnumeratedTypeUtil.toEnumeratedType(variation2__tmp);
      }
      catch (wt.util.WTInvalidParameterException e) 
      {
          variation2 = Variation2.toVariation2(variation2__tmp);
      }
      view = (ViewReference) input.readObject();
      // Mirrors the writer: the seven extra fields are present only when the stream is not a
      // PDSObjectInput, with hasContents read as a primitive boolean in sixth place.
      if (!(input instanceof PDSObjectInput))
      {
         contentVector = (Vector) input.readObject();
         effVector = (Vector) input.readObject();
         federatableInfo = (FederatableInfo) input.readObject();
         hasContents = input.readBoolean();
         httpVector = (Vector) input.readObject();
         operation = (HttpContentOperation) input.readObject();
         theAttributeContainer = (AttributeContainer) input.readObject();;
      }
      return true;
   }
   /**
    * Chooses a reader by the stamp read from the stream: the current stamp goes to this class's
    * reader, three other known stamps go to readers on WTPart, and any other stamp goes to
    * readOldVersion.
    */
   protected boolean readVersion(wt.part.WTPart newInstance, ObjectInput input, long readSerialVersionUID, boolean skipSuper, boolean skipSuperPass) throws IOException, ClassNotFoundException
   {
      boolean id_read=true;
      int n = 1;
      // A match returns at once, so the rewrite request below is made only on the readOldVersion
      // path.
      if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
         return readVersion_2290963533080306236L(input, readSerialVersionUID, skipSuperPass);
      // These branches cast this to WTPart, so they need the object to be a WTPart at runtime.
      if (readSerialVersionUID == 5938256617789424362L)
         return ((WTPart) this).readVersion5938256617789424362L(input, readSerialVersionUID, skipSuperPass);
      if (readSerialVersionUID == -6360524394632718960L)
         return ((WTPart) this).readVersion_6360524394632718960L(input, readSerialVersionUID, skipSuperPass);
      if (readSerialVersionUID == 1969555972987043112L)
         return ((WTPart) this).readVersion1969555972987043112L(input, readSerialVersionUID, skipSuperPass);
      // The unmatched-stamp branch; in this class readOldVersion always throws, so the lines after
      // it run only if readOldVersion is overridden to return instead.
      id_read= readOldVersion(input, readSerialVersionUID,skipSuper, skipSuperPass);
      // For a PDSObjectInput that was read through readOldVersion,
      // EvolvableHelper.requestRewriteOfEvolvedBlobbedObject is called before the result is
      // returned.
      if (input instanceof PDSObjectInput ) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject() ;
      return id_read;
   }
   /**
    * Lets subclasses reach the superclass's readVersion when they override this class's version.
    */
   protected boolean super_readVersion_WTPart(_WTPart newInstance, ObjectInput input, long readSerialVersionUID, boolean skipSuper, boolean skipSuperPass) throws IOException, ClassNotFoundException
   {
      return super.readVersion(newInstance, input, readSerialVersionUID, skipSuper, skipSuperPass);
   }
   /**
    * Throws InvalidClassException for any stamp readVersion does not recognize, with both the
    * stream's stamp and the local EXTERNALIZATION_VERSION_UID in the message.
    */
   boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean skipSuper, boolean skipSuperPass) throws IOException, ClassNotFoundException
   {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
