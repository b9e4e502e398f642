/*
 * Holds the persisted state of a part master: number, name, flags, unit, trace code, generic type,
 * container and organization references, plus translation, federation and attribute data. Each
 * public setter except setAttributeContainer first calls a package-private validate method, which
 * may throw WTPropertyVetoException before the field changes. For number, name, containerReference
 * and organizationReference, validation also refuses any change when IdentityHelper reports the
 * object not changeable. State is saved two ways: a versioned ObjectOutput/ObjectInput stream
 * whose leading long picks the reader in readVersion, and named columns through
 * PersistentStoreIfc/PersistentRetrieveIfc, which carry no version.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.analytics.AnalyticsManageableMaster;
import wt.aum.AlternateUnitAssignable;
import wt.build.BuildTargetMaster;
import wt.configuration.SerialNumberedConfiguredMaster;
import wt.configuration.TraceCode;
import wt.eff.EffContext;
import wt.eff.ProductSolution;
import wt.enterprise.Master;
import wt.esi.EnterpriseDataMastered;
import wt.esi.Releasable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.UniquelyIdentified;
import wt.generic.GenericType;
import wt.generic.GenericizableMaster;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.objecttag.ObjectTagger;
import wt.occurrence.PathOccurrenceMasterContext;
import wt.occurrence.PathOwner;
import wt.option.IndependentAssignableContext;
import wt.option.OptionSetAssignable;
import wt.org.OrganizationOwned;
import wt.org.OrganizationOwnedMaster;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.deliverable.MasteredSubjectOfDeliverable;
import wt.representation.RepresentableMaster;
import wt.translate.MasterTranslatable;
import wt.translate.TranslationInfo;
import wt.type.TypeManaged;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;

/**
 * Abstract base whose instances are cast to WTPartMaster in readExternal and readVersion, so every
 * concrete instance must be a WTPartMaster for deserialization to work.
 */
public abstract class _WTPartMaster extends Master implements MasterTranslatable, PartMaster, UniquelyIdentified, IBAHolder, ProductSolution, Federatable, WTContained, OrganizationOwnedMaster, WTContainedIdentified, Releasable, BuildTargetMaster, RepresentableMaster, EffContext, PathOccurrenceMasterContext, PathOwner, SerialNumberedConfiguredMaster, GenericizableMaster, AlternateUnitAssignable, AnalyticsManageableMaster, TypeManaged, OptionSetAssignable, ObjectTagger, EnterpriseDataMastered, IndependentAssignableContext, MasteredSubjectOfDeliverable, Externalizable
{
   /**
    * Field-layout changes of the stream are tracked by EXTERNALIZATION_VERSION_UID, which
    * writeExternal writes before any data, not by this value.
    */
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.part.partResource";
   /**
    * Holds WTPartMaster's name, not this abstract class's; it is the introspection key for upper
    * limits and the property owner named in every veto message.
    */
   static final String CLASSNAME = WTPartMaster.class.getName();
   public static final String NUMBER = "number";
   /**
    * A value of -1 means the limit has not been loaded yet; numberValidate replaces it on first
    * use, and the static is then shared by all instances.
    */
   static int NUMBER_UPPER_LIMIT = -1;
   java.lang.String number;
   public static final String NAME = "name";
   public java.lang.String getNumber ()
   {
      return number;
   }
   
   /**
    * Sets the number; the value is stored in upper case.
    **/
   public void setNumber (java.lang.String value)throws wt.util.WTPropertyVetoException
   {
      // Validation runs on the raw value before upper-casing, so null or blank input is vetoed
      // before toUpperCase; "abc-1" is stored as "ABC-1".
      numberValidate(value);
      number = ((value != null) ? value.toUpperCase() : null);
   }
   
   /**
    * Checks run in a fixed order: changeability, then non-blank, then loading the length limit
    * once, then the stored-length test, so the cheapest rejections come first.
    */
   void numberValidate (java.lang.String value)throws wt.util.WTPropertyVetoException
   {
      //
      // Check for changeabilty
      if (!IdentityHelper.isChangeable(this))
      {
         // The PropertyChangeEvent carries the current number and the proposed one, so whoever
         // handles the veto can report both.
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"number")} , new java.beans.PropertyChangeEvent(this, "number", this.number, value));
      }
      // Validate constraints
      if ((((value == null) ? true : (int)value.trim().length() == 0)))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"number")} , new java.beans.PropertyChangeEvent(this, "number", this.number, value));
      }
      // The limit comes from the "UpperLimit" metadata of the number property; if introspection
      // throws WTIntrospectionException, 40 is used instead and kept for later calls.
      if (NUMBER_UPPER_LIMIT < 1)
      {
         try
         {
            NUMBER_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("number").getValue("UpperLimit")).intValue();
         }
         catch (wt.introspection.WTIntrospectionException wte)
         {
            NUMBER_UPPER_LIMIT = 40;
         }
      }
      if ((value != null))
      {
         // The veto message quotes the smaller of the configured limit and DB_MAX_SQL_STRING_SIZE
         // / DB_MAX_BYTES_PER_CHAR, so the reported maximum never exceeds what that ratio allows.
         if ((!PersistenceHelper.checkStoredLength(value.toString(), NUMBER_UPPER_LIMIT, true)))
         {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"number"),(java.lang.String.valueOf(java.lang.Math.min(NUMBER_UPPER_LIMIT,(PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))))} , new java.beans.PropertyChangeEvent(this, "number", this.number, value));
         }
      }
   }
   
   /**
    * Cached limit for name; -1 until nameValidate first loads it, with 60 as the fallback when
    * introspection fails.
    */
   static int NAME_UPPER_LIMIT = -1;
   java.lang.String name;
   public static final String END_ITEM = "endItem";
   public java.lang.String getName ()
   {
      return name;
   }
   
   /**
    * Unlike setNumber, the name is stored exactly as given, with no case change.
    */
   public void setName (java.lang.String name)throws wt.util.WTPropertyVetoException
   {
      nameValidate(name);
      this.name = name;
   }
   
   /**
    * Follows the same order as numberValidate: changeability, non-blank, lazy limit load, then
    * stored-length test.
    */
   void nameValidate (java.lang.String value)throws wt.util.WTPropertyVetoException
   {
      //
      // Check for changeabilty
      if (!IdentityHelper.isChangeable(this))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"name")} , new java.beans.PropertyChangeEvent(this, "name", this.name, value));
      }
      // Validate constraints
      if ((((value == null) ? true : (int)value.trim().length() == 0)))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"name")} , new java.beans.PropertyChangeEvent(this, "name", this.name, value));
      }
      if (NAME_UPPER_LIMIT < 1)
      {
         try
         {
            NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
         }
         catch (wt.introspection.WTIntrospectionException wte)
         {
            NAME_UPPER_LIMIT = 60;
         }
      }
      if ((value != null))
      {
         if ((!PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true)))
         {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"name"),(java.lang.String.valueOf(java.lang.Math.min(NAME_UPPER_LIMIT,(PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))))} , new java.beans.PropertyChangeEvent(this, "name", this.name, value));
         }
      }
   }
   
   /**
    * Plain boolean flag, false until set or read from storage.
    */
   boolean endItem = false;
   public static final String EFF_PROPAGATION_STOP = "effPropagationStop";
   
   public boolean isEndItem ()
   {
      return endItem;
   }
   
   public void setEndItem (boolean endItem)throws wt.util.WTPropertyVetoException
   {
      endItemValidate(endItem);
      this.endItem = endItem;
   }
   
   /**
    * Accepts every value; the setter still routes through it so all setters share the
    * validate-then-assign shape.
    */
   void endItemValidate (boolean value)throws wt.util.WTPropertyVetoException
   {
   }
   
   /**
    * Starts as true, unlike the other boolean flags here, which start false.
    */
   boolean effPropagationStop = true;
   
   public static final String PHANTOM = "phantom";

   public boolean isEffPropagationStop ()
   {
      return effPropagationStop;
   }
   
   public void setEffPropagationStop (boolean effPropagationStop)throws wt.util.WTPropertyVetoException
   {
      effPropagationStopValidate(effPropagationStop);
      this.effPropagationStop = effPropagationStop;
   }
   
   void effPropagationStopValidate (boolean value)throws wt.util.WTPropertyVetoException
   {
   }
   
   /**
    * Plain boolean flag, false by default; phantomValidate accepts either value.
    */
   boolean phantom = false;
   public static final String HIDE_PART_IN_STRUCTURE = "hidePartInStructure";

   public boolean isPhantom ()
   {
      return phantom;
   }
   
   public void setPhantom (boolean phantom)throws wt.util.WTPropertyVetoException
   {
      phantomValidate(phantom);
      this.phantom = phantom;
   }
   
   void phantomValidate (boolean value)throws wt.util.WTPropertyVetoException
   {
   }
   
   /**
    * Boxed Boolean starting at false; the setter refuses null, so through the setter it only ever
    * holds true or false.
    */
   Boolean hidePartInStructure = false;
   public static final String DEFAULT_UNIT = "defaultUnit";
   
   public Boolean getHidePartInStructure ()
   {
      return hidePartInStructure;
   }
   
   public void setHidePartInStructure (Boolean hidePartInStructure)throws wt.util.WTPropertyVetoException
   {
      hidePartInStructureValidate(hidePartInStructure);
      this.hidePartInStructure = hidePartInStructure;
   }
   
   /**
    * Null is the only rejected value; there is no changeability check, so this flag can change
    * even when the identity fields cannot.
    */
   void hidePartInStructureValidate (Boolean value)throws wt.util.WTPropertyVetoException
   {
      // Validate constraints
      if ((value == null))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"hidePartInStructure")} , new java.beans.PropertyChangeEvent(this, "hidePartInStructure", this.hidePartInStructure, value));
      }
   }
   
   /**
    * Cached length limit for the unit's string form; -1 until defaultUnitValidate loads it, with
    * 30 as the fallback.
    */
   static int DEFAULT_UNIT_UPPER_LIMIT = -1;
   /**
    * Each new instance starts with QuantityUnit.getQuantityUnitDefault(), so a master never begins
    * with a null unit.
    */
   QuantityUnit defaultUnit  = QuantityUnit.getQuantityUnitDefault();
   public static final String EFF_CALCULATION_STATUS = "effCalculationStatus";
   /**
    * No initializer, so this stays null until set or read; both writers store null for it in that
    * case.
    */
   EffectivityCalculationStatus effCalculationStatus;
   public static final String SERVICEKIT = "servicekit";

   public QuantityUnit getDefaultUnit ()
   {
      return defaultUnit;
   }
   
   public void setDefaultUnit (QuantityUnit defaultUnit)throws wt.util.WTPropertyVetoException
   {
      defaultUnitValidate(defaultUnit);
      this.defaultUnit = defaultUnit;
   }
   
   /**
    * The length test is applied to value.toString(), which is the same form the column writer
    * stores for defaultUnit.
    */
   void defaultUnitValidate (QuantityUnit value)throws wt.util.WTPropertyVetoException
   {
      // Validate constraints
      if ((value == null))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"defaultUnit")} , new java.beans.PropertyChangeEvent(this, "defaultUnit", this.defaultUnit, value));
      }
      if (DEFAULT_UNIT_UPPER_LIMIT < 1)
      {
         try
         {
            DEFAULT_UNIT_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("defaultUnit").getValue("UpperLimit")).intValue();
         }
         catch (wt.introspection.WTIntrospectionException wte)
         {
            DEFAULT_UNIT_UPPER_LIMIT = 30;
         }
      }
      if ((value != null))
      {
         if ((!PersistenceHelper.checkStoredLength(value.toString(), DEFAULT_UNIT_UPPER_LIMIT, true)))
         {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"defaultUnit"),(java.lang.String.valueOf(java.lang.Math.min(DEFAULT_UNIT_UPPER_LIMIT,(PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))))} , new java.beans.PropertyChangeEvent(this, "defaultUnit", this.defaultUnit, value));
         }
      }
   }
   
   public EffectivityCalculationStatus getEffCalculationStatus ()
   {
      return effCalculationStatus;
   }
   
   public void setEffCalculationStatus (EffectivityCalculationStatus effCalculationStatus)throws wt.util.WTPropertyVetoException
   {
      effCalculationStatusValidate( effCalculationStatus);
      this.effCalculationStatus = effCalculationStatus;
   }
   
   /**
    * Accepts any value, including null, so a calculation status can be cleared.
    */
   void effCalculationStatusValidate (EffectivityCalculationStatus value)throws wt.util.WTPropertyVetoException
   {
   }
   
   /**
    * Boxed flag starting at false; its validator accepts null, so after a null set both writers
    * store null.
    */
   Boolean servicekit = false;
   public static final String SERVICEABLE = "serviceable";

   public Boolean getServicekit ()
   {
      return servicekit;
   }
   
   public void setServicekit (Boolean servicekit)throws wt.util.WTPropertyVetoException
   {
      servicekitValidate(servicekit);
      this.servicekit = servicekit;
   }
   
   void servicekitValidate (Boolean value)throws wt.util.WTPropertyVetoException
   {
   }
   
   /**
    * Boxed flag starting at true; like servicekit, null is accepted and stored as-is.
    */
   Boolean serviceable = true;
   
   public Boolean getServiceable ()
   {
      return serviceable;
   }
   
   public void setServiceable (Boolean serviceable)throws wt.util.WTPropertyVetoException
   {
      serviceableValidate(serviceable);
      this.serviceable = serviceable;
   }
   
   void serviceableValidate (Boolean value)throws wt.util.WTPropertyVetoException
   {
   }
   
   /**
    * Each instance gets its own TranslationInfo; the setter refuses null, so a master normally
    * always has one.
    */
   TranslationInfo translationInfo = new TranslationInfo() ;
   
   public TranslationInfo getTranslationInfo ()
   {
      return translationInfo;
   }
   
   public void setTranslationInfo (TranslationInfo translationInfo)throws wt.util.WTPropertyVetoException
   {
      translationInfoValidate(translationInfo);
      this.translationInfo = translationInfo;
   }
   
   void translationInfoValidate (TranslationInfo value)throws wt.util.WTPropertyVetoException
   {
      // Validate constraints
      if ((value == null))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"translationInfo")} , new java.beans.PropertyChangeEvent(this, "translationInfo", this.translationInfo, value));
      }
   }
   
   /**
    * Not written by the column path; on streams it travels only when the output is not a
    * PDSObjectOutput.
    */
   AttributeContainer theAttributeContainer ;
   
   public AttributeContainer getAttributeContainer ()
   {
      return theAttributeContainer;
   }
   
   /**
    * No validation and no veto: null and any container are accepted and replace the current one
    * directly.
    */
   public void setAttributeContainer (AttributeContainer theAttributeContainer)
   {
      this.theAttributeContainer = theAttributeContainer;
   }
   
   /**
    * Starts null even though the setter refuses null; like the attribute container, it is carried
    * only by non-PDS streams.
    */
   FederatableInfo federatableInfo ;
   
   public FederatableInfo getFederatableInfo ()
   {
      return federatableInfo;
   }
   
   public void setFederatableInfo (FederatableInfo federatableInfo)throws wt.util.WTPropertyVetoException
   {
      federatableInfoValidate(federatableInfo);
      this.federatableInfo = federatableInfo;
   }
   
   void federatableInfoValidate (FederatableInfo value)throws wt.util.WTPropertyVetoException
   {
      // Validate constraints
      if ((value == null))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"federatableInfo")} , new java.beans.PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, value));
      }
   }
   
   /**
    * Returns the name of the container, or null if there is no container reference.
    **/
   public String getContainerName ()
   {
      // A missing container reference makes getName fail with NullPointerException, which is
      // turned into a null result; an NPE raised inside getName is caught the same way.
      try
      {
         return getContainerReference().getName();
      }
      catch (NullPointerException npe)
      {
         return null;
      }
   }
   
   /**
    * Returns the container object referenced by the container reference, or null if there is none.
    * @see wt.inf.container.WTContainerRef
    **/
   public WTContainer getContainer ()
   {
      // Resolves the reference via getObject and casts the result; references set through
      // setContainerReference must point at a WTContainer subtype, so the cast matches them.
      return  ((this.containerReference != null) ? (WTContainer)this.containerReference.getObject() : null);
   }
   
   /**
    * Returns the WTContainerRef of the part master
    **/
   public WTContainerRef getContainerReference ()
   {
      return containerReference;
   }
   
   /**
    * Sets the WTContainerRef corresponding to the specified WTContainer.
    * @see #setContainerReference
    **/
   public void setContainer (WTContainer container)throws wt.util.WTPropertyVetoException, wt.util.WTException
   {
      // A null container becomes a null reference, which containerReferenceValidate then vetoes,
      // so setContainer(null) throws instead of clearing the container.
      setContainerReference(container==null ? (WTContainerRef)null : WTContainerRef.newWTContainerRef(container));
   }
   
   /**
    * Sets the WTContainerRef of the part master.
    * @see #setContainer
    * @see wt.inf.container.WTContainerRef#newWTContainerRef
    **/
   public void setContainerReference (WTContainerRef containerReference)throws wt.util.WTPropertyVetoException
   {
      containerReferenceValidate(containerReference);
      this.containerReference = containerReference;
   }
   
   /**
    * Refuses when the object is not changeable, when the reference is null or has no referenced
    * class, and when that class is not a WTContainer subtype.
    */
   void containerReferenceValidate (WTContainerRef value)throws wt.util.WTPropertyVetoException
   {
      //
      // Check for changeabilty
      if (!IdentityHelper.isChangeable(this))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"containerReference")} , new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
      }
      // Validate constraints
      if ((value == null)||((value.getReferencedClass() == null)))
      {
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"containerReference")} , new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
      }
      if ((value != null)&&(value.getReferencedClass() != null))
      {
         // For example, a reference whose referenced class is a plain persistable type, not a
         // container, is rejected here.
         if ((WTContainer.class.isAssignableFrom(value.getReferencedClass()) == false))
         {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"containerReference"),"WTContainerRef"} , new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
         }
      }
   }
   
   /**
    * Declared after its accessors; Java allows this, and it is the field that all container
    * methods read and write.
    */
   WTContainerRef containerReference ;
   
   /**
    * Get the value of organizationReference.
    * @return value of organizationReference.
    **/
   public WTPrincipalReference getOrganizationReference ()
   {
      return organizationReference;
   }
   
   /**
    * Set the value of organizationReference.
    * @param organizationReference  Value to set organizationReference to.
    **/
   public void setOrganizationReference (WTPrincipalReference organizationReference)throws wt.util.WTPropertyVetoException
   {
      organizationReferenceValidate(organizationReference);
      this.organizationReference = organizationReference;
   }
   
   /**
    * Enforces the same changeability rule as the identity fields, then refuses null, so a master
    * cannot lose its organization reference through the setter.
    */
   void organizationReferenceValidate (WTPrincipalReference value)throws wt.util.WTPropertyVetoException
   {
      //
      // Check for changeabilty
      if (!IdentityHelper.isChangeable(this))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"organizationReference")} , new java.beans.PropertyChangeEvent(this, "organizationReference", this.organizationReference, value));
      }
      // Validate constraints
      if ((value == null))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"organizationReference")} , new java.beans.PropertyChangeEvent(this, "organizationReference", this.organizationReference, value));
      }
   }
   
   WTPrincipalReference organizationReference ;
   
   /**
    * Get the unique identifier of the owning organization.
    * @return the unique identifier of the owning organization, or null if it is not available
    **/
   public String getOrganizationUniqueIdentifier ()
   {
      try
      {
         // Walks organization, identifier and unique identifier in turn; a null at any step raises
         // NullPointerException, which is reported as null.
         return ((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
      }
      catch (java.lang.NullPointerException e)
      {
         return null;
      }
   }
   
   /**
    * Get the coding system of the owning organization.
    * @return the coding system of the owning organization, or null if it is not available
    **/
   public String getOrganizationCodingSystem ()
   {
      try
      {
         // Same walk as getOrganizationUniqueIdentifier, ending at the coding system; any missing
         // link yields null.
         return ((OrganizationOwned)this).getOrganization().getOrganizationIdentifier().getCodingSystem();
      }
      catch (java.lang.NullPointerException e)
      {
         return null;
      }
   }
   
   /**
    * Get the name of the referenced organization.
    * @return  The name of the referenced organization, or null if there is no organization reference.
    **/
   public String getOrganizationName ()
   {
      try
      {
         // A null organization reference ends in a NullPointerException that is turned into a null
         // name.
         return getOrganizationReference().getName();
      }
      catch (java.lang.NullPointerException e)
      {
         return null;
      }
   }
   
   /**
    * Cached limit for the trace code's string form; when introspection fails the fallback is 1.
    */
   static int DEFAULT_TRACE_CODE_UPPER_LIMIT = -1;
   /**
    * Starts as TraceCode.UNTRACED, so a trace code is present even before any setter runs.
    */
   TraceCode defaultTraceCode = TraceCode.UNTRACED;
   
   public TraceCode getDefaultTraceCode ()
   {
      return defaultTraceCode;
   }
   
   public void setDefaultTraceCode (TraceCode defaultTraceCode)throws wt.util.WTPropertyVetoException
   {
      defaultTraceCodeValidate(defaultTraceCode);
      this.defaultTraceCode = defaultTraceCode;
   }
   
   /**
    * Refuses null, then checks the length of value.toString(), the same form the column writer
    * stores.
    */
   void defaultTraceCodeValidate (TraceCode value)throws wt.util.WTPropertyVetoException
   {
      // Validate constraints
      if ((value == null))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"defaultTraceCode")} , new java.beans.PropertyChangeEvent(this, "defaultTraceCode", this.defaultTraceCode, value));
      }
      if (DEFAULT_TRACE_CODE_UPPER_LIMIT < 1)
      {
         try
         {
            DEFAULT_TRACE_CODE_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("defaultTraceCode").getValue("UpperLimit")).intValue();
         }
         catch (wt.introspection.WTIntrospectionException wte)
         {
            DEFAULT_TRACE_CODE_UPPER_LIMIT = 1;
         }
      }
      if ((value != null))
      {
         if ((!PersistenceHelper.checkStoredLength(value.toString(), DEFAULT_TRACE_CODE_UPPER_LIMIT, true)))
         {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"defaultTraceCode"),(java.lang.String.valueOf(java.lang.Math.min(DEFAULT_TRACE_CODE_UPPER_LIMIT,(PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))))} , new java.beans.PropertyChangeEvent(this, "defaultTraceCode", this.defaultTraceCode, value));
         }
      }
   }
   
   /**
    * Plain boolean flag, false by default; its validator accepts either value.
    */
   boolean collapsible = false;
   
   public boolean isCollapsible ()
   {
      return collapsible;
   }
   
   public void setCollapsible (boolean collapsible)throws wt.util.WTPropertyVetoException
   {
      collapsibleValidate(collapsible);
      this.collapsible = collapsible;
   }
   
   void collapsibleValidate (boolean value)throws wt.util.WTPropertyVetoException
   {
   }
   
   /**
    * Starts as GenericType.STANDARD; genericTypeValidate refuses null, so through the setter it is
    * never cleared.
    */
   GenericType genericType = GenericType.STANDARD;
   /**
    * @return Generic Type
    **/
   public GenericType getGenericType ()
   {
      return genericType;
   }
   
   public void setGenericType (GenericType genericType)throws wt.util.WTPropertyVetoException
   {
      genericTypeValidate(genericType);
      this.genericType = genericType;
   }
   
   void genericTypeValidate (GenericType value)throws wt.util.WTPropertyVetoException
   {
      // Validate constraints
      if ((value == null))
      {
         throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new wt.introspection.PropertyDisplayName(CLASSNAME,"genericType")} , new java.beans.PropertyChangeEvent(this, "genericType", this.genericType, value));
      }
   }
   
   /**
    * Returns the conceptual class name of the persistent object.
    * @return  the conceptual class name of the persistent object.
    **/
   public String getConceptualClassname ()
   {
      // Always returns WTPartMaster's name, whatever the runtime class, so getClassInfo and
      // getType look up WTPartMaster's metadata.
      return CLASSNAME;
   }
   
   /**
    * Returns the meta-data information of the specific persistent object's
    * concrete type.
    * @see wt.introspection.WTIntrospector
    **/
   public ClassInfo getClassInfo ()
      throws wt.introspection.WTIntrospectionException
   {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }
   
   /**
    * Returns the display name of the class, or the short class name if
    * introspection fails.
    **/
   public String getType ()
   {
      try
      {
         return getClassInfo().getDisplayName();
      }
      catch (wt.introspection.WTIntrospectionException e)
      {
         return wt.util.WTStringUtilities.tail(getConceptualClassname(),'.');
      }
   }
   
   /**
    * writeExternal writes this first and readVersion compares against it; any change to the stream
    * field order or content needs a new value and a matching reader.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 1620391356050844401L;
   
   public void writeExternal (ObjectOutput output)throws IOException
   {
      // Layout: version long, then Master's state, then this class's fields in alphabetical order
      // by name; readVersion1620391356050844401L reads them back in exactly this order.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeBoolean(this.collapsible);
      output.writeObject(this.containerReference);
      // Enumerated fields are written as their getStringValue strings, or null when unset, and are
      // turned back into types by the readers.
      output.writeObject((this.defaultTraceCode == null) ? null : this.defaultTraceCode.getStringValue());
      output.writeObject((this.defaultUnit == null) ? null : this.defaultUnit.getStringValue());
      output.writeObject((this.effCalculationStatus == null) ? null : this.effCalculationStatus.getStringValue());
      output.writeBoolean(this.effPropagationStop);
      output.writeBoolean(this.endItem);
      output.writeObject((this.genericType == null) ? null : this.genericType.getStringValue());
      output.writeObject(this.hidePartInStructure);
      output.writeObject(this.name);
      output.writeObject(this.number);
      output.writeObject(this.organizationReference);
      output.writeBoolean(this.phantom);
      output.writeObject(this.serviceable);
      output.writeObject(this.servicekit);
      output.writeObject(this.translationInfo);
      // PDS streams omit federatableInfo and the attribute container; the reader applies the same
      // instanceof test on its input, so both sides must be of the matching PDS kind.
      if (!(output instanceof PDSObjectOutput))
      {
         output.writeObject(this.federatableInfo);
         output.writeObject(this.theAttributeContainer);
      }
   }
   
   /**
    * Lets subclasses write only Master's part of the stream, bypassing this override and its
    * version long.
    */
   protected void super_writeExternal_WTPartMaster (ObjectOutput output)throws IOException
   {
      super.writeExternal(output);
   }
   
   public void readExternal (ObjectInput input)throws IOException, ClassNotFoundException
   {
      // The version long must be read before anything else, because it selects which reader parses
      // the rest of the stream.
      long version = input.readLong();
      // Passing false for skipSuper makes the chosen reader read Master's state first, matching
      // writeExternal, which writes it right after the version.
      readVersion((WTPartMaster)this, input, version, false, false);
   }
   
   /**
    * Lets subclasses read only Master's part of the stream without the version dispatch done here.
    */
   protected void super_readExternal_WTPartMaster (ObjectInput input)throws IOException, ClassNotFoundException
   {
      super.readExternal(input);
   }
   
   /**
    * The column path writes no version and stores enumerated types with toString() rather than
    * getStringValue(); federatableInfo and theAttributeContainer get no columns here.
    */
   public void writeExternal (PersistentStoreIfc output)throws SQLException, DatastoreException
   {
      super.writeExternal(output);
      output.setBoolean("collapsible", this.collapsible);
      // References are written as nested objects under their property name, with their declared
      // class passed alongside.
      output.writeObject("containerReference", this.containerReference, wt.inf.container.WTContainerRef.class, true);
      output.setString("defaultTraceCode", (this.defaultTraceCode == null) ? null : this.defaultTraceCode.toString());
      output.setString("defaultUnit", (this.defaultUnit == null) ? null : this.defaultUnit.toString());
      output.setString("effCalculationStatus", (this.effCalculationStatus == null) ? null : this.effCalculationStatus.toString());
      output.setBoolean("effPropagationStop", this.effPropagationStop);
      output.setBoolean("endItem", this.endItem);
      output.setString("genericType", (this.genericType == null) ? null : this.genericType.toString());
      output.setBooleanObject("hidePartInStructure", this.hidePartInStructure);
      output.setString("name", this.name);
      output.setString("number", this.number);
      output.writeObject("organizationReference", this.organizationReference, wt.org.WTPrincipalReference.class, true);
      output.setBoolean("phantom", this.phantom);
      output.setBooleanObject("serviceable", this.serviceable);
      output.setBooleanObject("servicekit", this.servicekit);
      output.writeObject("translationInfo", this.translationInfo, wt.translate.TranslationInfo.class, true);
   }
   
   /**
    * Reads the columns with the same names the column writer used; no validator runs, so stored
    * values bypass every veto rule.
    */
   public void readExternal (PersistentRetrieveIfc input)throws SQLException, DatastoreException
   {
      super.readExternal(input);
      this.collapsible = input.getBoolean("collapsible");
      this.containerReference = (wt.inf.container.WTContainerRef)input.readObject("containerReference", this.containerReference, wt.inf.container.WTContainerRef.class, true);
      // A null column leaves the field at its initializer, so defaultTraceCode stays UNTRACED,
      // defaultUnit stays at getQuantityUnitDefault(), and genericType stays STANDARD.
      java.lang.String sDefaultTraceCode = input.getString("defaultTraceCode");
      if ((sDefaultTraceCode != null))
      {
         // First asks ClassInfo.getConstrainedEnum for a value constrained to this property; only
         // if that gives null does it fall back to TraceCode.toTraceCode.
         this.defaultTraceCode = (TraceCode)ClassInfo.getConstrainedEnum(this.getClass(), "defaultTraceCode", sDefaultTraceCode);
         if ((this.defaultTraceCode == null))
         {
            this.defaultTraceCode = TraceCode.toTraceCode(sDefaultTraceCode);
         }
      }
      java.lang.String sDefaultUnit = input.getString("defaultUnit");
      if ((sDefaultUnit != null))
      {
         this.defaultUnit = (QuantityUnit)ClassInfo.getConstrainedEnum(this.getClass(), "defaultUnit", sDefaultUnit);
         if ((this.defaultUnit == null))
         {
            this.defaultUnit = QuantityUnit.toQuantityUnit(sDefaultUnit);
         }
      }
      // effCalculationStatus has no initializer, so a null column keeps it null rather than some
      // default.
      java.lang.String sEffCalculationStatus = input.getString("effCalculationStatus");
      if ((sEffCalculationStatus != null))
      {
         this.effCalculationStatus = (EffectivityCalculationStatus)ClassInfo.getConstrainedEnum(this.getClass(), "effCalculationStatus", sEffCalculationStatus);
         if ((this.effCalculationStatus == null))
         {
            this.effCalculationStatus = EffectivityCalculationStatus.toEffectivityCalculationStatus(sEffCalculationStatus);
         }
      }
      this.effPropagationStop = input.getBoolean("effPropagationStop");
      this.endItem = input.getBoolean("endItem");
      java.lang.String sGenericType = input.getString("genericType");
      if ((sGenericType != null))
      {
         this.genericType = (GenericType)ClassInfo.getConstrainedEnum(this.getClass(), "genericType", sGenericType);
         if ((this.genericType == null))
         {
            this.genericType = GenericType.toGenericType(sGenericType);
         }
      }
      // Boxed flags come from getBooleanObject and are assigned directly, without the null check
      // that setHidePartInStructure applies.
      this.hidePartInStructure = input.getBooleanObject("hidePartInStructure");
      this.name = input.getString("name");
      this.number = input.getString("number");
      this.organizationReference = (wt.org.WTPrincipalReference)input.readObject("organizationReference", this.organizationReference, wt.org.WTPrincipalReference.class, true);
      this.phantom = input.getBoolean("phantom");
      this.serviceable = input.getBooleanObject("serviceable");
      this.servicekit = input.getBooleanObject("servicekit");
      this.translationInfo = (wt.translate.TranslationInfo)input.readObject("translationInfo", this.translationInfo, wt.translate.TranslationInfo.class, true);
   }
   
   /**
    * Reads fields in the same order as writeExternal; skipSuper true lets a caller that has
    * already read Master's state skip it. It returns true whenever it finishes without an
    * exception.
    */
   boolean readVersion1620391356050844401L (ObjectInput input, long version, boolean skipSuper)throws IOException, ClassNotFoundException
   {
      if (!skipSuper)
      {
         super.readExternal(input);
      }
      this.collapsible = input.readBoolean();
      this.containerReference = (wt.inf.container.WTContainerRef)input.readObject();
      // Each enumerated field is read as a string; EnumeratedTypeUtil.toEnumeratedType is tried
      // first, and a WTInvalidParameterException switches to the type's own toTraceCode-style
      // converter.
      java.lang.String sDefaultTraceCode = (java.lang.String)input.readObject();
      try
      {
         this.defaultTraceCode = (TraceCode)EnumeratedTypeUtil.toEnumeratedType(sDefaultTraceCode);
      }
      catch (wt.util.WTInvalidParameterException wtipe)
      {
         this.defaultTraceCode = TraceCode.toTraceCode(sDefaultTraceCode);
      }
      java.lang.String sDefaultUnit = (java.lang.String)input.readObject();
      try
      {
         this.defaultUnit = (QuantityUnit)EnumeratedTypeUtil.toEnumeratedType(sDefaultUnit);
      }
      catch (wt.util.WTInvalidParameterException wtipe)
      {
         this.defaultUnit = QuantityUnit.toQuantityUnit(sDefaultUnit);
      }
      java.lang.String sEffCalculationStatus = (java.lang.String)input.readObject();
      try
      {
         this.effCalculationStatus = (EffectivityCalculationStatus)EnumeratedTypeUtil.toEnumeratedType(sEffCalculationStatus);
      }
      catch (wt.util.WTInvalidParameterException wtipe)
      {
         this.effCalculationStatus = EffectivityCalculationStatus.toEffectivityCalculationStatus(sEffCalculationStatus);
      }
      this.effPropagationStop = input.readBoolean();
      this.endItem = input.readBoolean();
      java.lang.String sGenericType = (java.lang.String)input.readObject();
      try
      {
         this.genericType = (GenericType)EnumeratedTypeUtil.toEnumeratedType(sGenericType);
      }
      catch (wt.util.WTInvalidParameterException wtipe)
      {
         this.genericType = GenericType.toGenericType(sGenericType);
      }
      // Boxed flags and references are cast straight from readObject, so a stream with a different
      // type at this position fails with ClassCastException.
      this.hidePartInStructure = (Boolean)input.readObject();
      this.name = (java.lang.String)input.readObject();
      this.number = (java.lang.String)input.readObject();
      this.organizationReference = (wt.org.WTPrincipalReference)input.readObject();
      this.phantom = input.readBoolean();
      this.serviceable = (Boolean)input.readObject();
      this.servicekit = (Boolean)input.readObject();
      this.translationInfo = (wt.translate.TranslationInfo)input.readObject();
      // Mirrors the writer: only non-PDS inputs contain the federation info and attribute
      // container, so PDS reads leave both untouched.
      if (!(input instanceof PDSObjectInput))
      {
         this.federatableInfo = (FederatableInfo)input.readObject();
         this.theAttributeContainer = (AttributeContainer)input.readObject();
      }
      return true;
   }
   
   /**
    * Routes on the stream version: the current value is handled in this class, three other known
    * values go to readers on WTPartMaster, and any other version falls through to readOldVersion.
    */
   protected boolean readVersion (WTPartMaster theWTPartMaster, ObjectInput input, long version, boolean localOnly, boolean skipSuper)throws IOException, ClassNotFoundException
   {
   
      int writtenVersionSelector = 1;
      // A stream written by writeExternal above begins with 1620391356050844401L, so it always
      // takes this first branch.
      if (version == 1620391356050844401L)
      {
         return readVersion1620391356050844401L(input, version, skipSuper);
      }
      else
      {
         if (version == 6631538301462009371L)
         {
            return ((WTPartMaster)this).readVersion6631538301462009371L(input, version, skipSuper);
         }
         else
         {
            if (version == 3731295112445243478L)
            {
               return ((WTPartMaster)this).readVersion3731295112445243478L(input, version, skipSuper);
            }
            else
            {
               if (version == 6163764165180131279L)
               {
                  return ((WTPartMaster)this).readVersion6163764165180131279L(input, version, skipSuper);
               }
            }
         }
      }
      // readOldVersion here always throws, so the rewrite request below runs only if
      // readOldVersion is overridden to return normally.
      boolean result = readOldVersion(input, version, localOnly, skipSuper);
      // For PDS input, a successfully read unmatched version asks EvolvableHelper to rewrite the
      // stored blob after the read.
      if ((input instanceof PDSObjectInput))
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return result;
   }
   
   /**
    * Gives subclasses direct access to Master's readVersion, skipping the dispatch in this class.
    */
   protected boolean super_readVersion_WTPartMaster (_WTPartMaster theWTPartMaster, ObjectInput input, long version, boolean localOnly, boolean skipSuper)throws IOException, ClassNotFoundException
   {
      return super.readVersion(theWTPartMaster, input, version, localOnly, skipSuper);
   }
   
   boolean readOldVersion (ObjectInput input, long version, boolean localOnly, boolean skipSuper)throws IOException, ClassNotFoundException
   {
      // Reports both the stream's version and EXTERNALIZATION_VERSION_UID, so a mismatch shows
      // which format was found and which one this class reads.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
