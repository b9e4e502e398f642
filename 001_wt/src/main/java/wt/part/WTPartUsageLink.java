/*
 * Models a persisted link from a WTPart (role A, usedBy) to the WTPartMaster it uses (role B),
 * carrying find number, quantity, line number, trace code, allocation type, CAD sync status and a
 * component id. A new link is built through newWTPartUsageLink, whose initialize sets the roles
 * and then seeds the quantity, the trace code taken from the used master and a random component
 * id. setRoleBObjectRef applies the same trace-code and component-id seeding when role B is first
 * assigned. The readVersion methods restore fields from a stream in a fixed order that depends on
 * the stored version.
 */
package wt.part;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;
import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.UUID;

import wt.associativity.AssociativeUsageLink;
import wt.build.BuildableLink;
import wt.configuration.SerialNumbered;
import wt.configuration.TraceCode;
import wt.configuration.TraceableLink;
import wt.eff.CalculatedEffRecordable;
import wt.eff.EffGroup;
import wt.esi.Releasable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.archive.Archiveable;
import wt.generic.GenericizableUsageLink;
import wt.occurrence.OccurrenceableLink;
import wt.option.IndependentExpressionAssignable;
import wt.pds.PDSObjectInput;
import wt.type.TypeDefinitionInfo;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.struct.IteratedUsageLink;

/**
 * Each composite unique key pairs the parent part's id with one of line number, component id or
 * reference; NVL swaps a null value for the idA2A2 column, so null values are compared through
 * that column.
 */
@GenAsBinaryLink(
   superClass = IteratedUsageLink.class, 
   interfaces = {
      BuildableLink.class, 
      OccurrenceableLink.class, 
      Archiveable.class, 
      Typed.class, 
      TraceableLink.class, 
      GenericizableUsageLink.class, 
      AssociationConstrainable.class,
      CalculatedEffRecordable.class,
      WTPartUsageLinkTypeInterface.class,
      AssociativeUsageLink.class,
      IndependentExpressionAssignable.class,
      Releasable.class}, 
   versions = {
      -5258375536568013444L, 
      -3904633429282997199L, 
      -3904633429282997199L
   },
   properties = {
      @GeneratedProperty(name = "findNumber", type = String.class), 
      @GeneratedProperty(name = "cadSynchronized", type = SyncedWithCADStatus.class, initialValue = "SyncedWithCADStatus.getSyncedWithCADStatusDefault()", columnProperties = {
         @ColumnProperties(defaultValue = "no")
         }, supportedAPI = SupportedAPI.PUBLIC), 
         @GeneratedProperty(name = "quantity", type = Quantity.class, supportedAPI = SupportedAPI.PUBLIC, accessors = {
            @PropertyAccessors(setExceptions = {})
            }, constraints = {
               @PropertyConstraints(required = true)
               }),
         @GeneratedProperty(name = "lineNumber", type = LineNumber.class, supportedAPI = SupportedAPI.PUBLIC), 
         @GeneratedProperty(name = "allocationType", type = OperationAllocationType.class, supportedAPI = SupportedAPI.PUBLIC)
      }, 
   roleA = @GeneratedRole(
         name = "usedBy", 
         type = WTPart.class, 
         supportedAPI = SupportedAPI.PUBLIC,
         cardinality = Cardinality.ONE_TO_MANY), 
         roleB = @GeneratedRole(
         name = "uses", 
         type = WTPartMaster.class, 
         supportedAPI = SupportedAPI.PUBLIC, 
         cardinality = Cardinality.ONE_TO_MANY, 
         owner = false), 
         tableProperties = {
            @TableProperties(compositeUnique1 = "+ roleAObjectRef.key.id+NVL(lineNumber.value,idA2A2)", compositeUnique2 = "+ roleAObjectRef.key.id+NVL(componentId,idA2A2)", tableName = "WTPartUsageLink", compositeUnique3 = "+ roleAObjectRef.key.id + NVL(reference, idA2A2)", oracleTableSize = OracleTableSize.HUGE)
      })
      public class WTPartUsageLink extends _WTPartUsageLink {
   
   /**
    * Identifies the version of the class which Windchill serializes.
    **/
   static final long serialVersionUID = 1;
   
   private static final String SPACE = " ";
   private static final String HYPHEN = "-";
   
   /**
    * Sets the findNumber value for this WTPartUsageLink.
    * <br>@param findNumber The findNumber to set for this WTPartUsageLink
    * @throws WTPropertyVetoException
    * Also performs alphaNumerical validation on the findNumber string.
    */
   public void setFindNumber(String findNumber) throws WTPropertyVetoException{
      // The generated check runs first, then the service-level check, and the field is assigned
      // only if both pass, so a veto leaves the previous find number in place.
      findNumberValidate(findNumber);
      findNumberValidateAlphaNumerical(findNumber);
      this.findNumber = findNumber;
   }
   
   /**
    * Initializes the link, its quantity, trace code and component id.
    * <br>@param pers1 A Persistable object.
    * <br>@param pers2 A Persistable object.
    * <br>@throws WTException
    */
   protected void initialize( Persistable pers1, Persistable pers2 ) throws WTException {
      // The superclass sets the roles first; getChildRole on the next lines reads role B and
      // depends on this.
      super.initialize( pers1, pers2 );
      // Quantity is a required property, so every new link starts with a fresh Quantity.
      setQuantity( Quantity.newQuantity());   
      // The trace code comes from the used master's default.
      setTraceCode(this.getChildRole().getDefaultTraceCode());
      // Any component id already present is kept.
      initComponentId();
   }
   
   /**
    * Creates and initializes a WTPartUsageLink.
    * <br>@return wt.part.WTPartUsageLink
    * <br>@throws WTException
    */
   public static WTPartUsageLink newWTPartUsageLink(wt.part.WTPart wtpart, wt.part.WTPartMaster wtpartmaster) throws WTException {
      // The constructor alone leaves the quantity, trace code and component id unset; the
      // initialize call fills them.
      WTPartUsageLink wtpartusagelink = new WTPartUsageLink();
      wtpartusagelink.initialize(wtpart, wtpartmaster);
      return wtpartusagelink;
   }
   
   /**
    * <br>@return wt.type.TypeDefinitionInfo, always null
    */
   public TypeDefinitionInfo getTypeDefinitionInfo() { return null; }
   
   public Object getValue() { return null; }
   
   public void setValue(String name, String value) {}
   
   public String getFlexTypeIdPath() { return null; }
   
   // The child role is the used master (role B); initialize and setRoleBObjectRef read its default
   // trace code.
   public SerialNumbered getChildRole(){
      return this.getUses();
   }
   /**
    * Sets the effVector and makes this link the target of each EffGroup in it.
    **/	
   public void setEffVector (java.util.Vector effVectorNew) throws WTPropertyVetoException {
      // A null vector is accepted: the field is set to null and the loop body never runs.
      effVector = effVectorNew;
      for (int i = 0; effVector != null && i < effVector.size(); i++) {
         ((EffGroup) effVector.elementAt(i)).setTarget(this);
      }
   }
   /**
    * Reads the fields written by the matching externalization version.
    */
   boolean readVersion_5258375536568013444L(ObjectInput input,
         long version,
         boolean inheritedRead) 
   throws IOException, ClassNotFoundException
      {
      // When inheritedRead is false the superclass fields have not yet been read, so they are read
      // here first; every readObject below must match the write order exactly or later casts fail.
      if (!inheritedRead)
         super_readExternal_WTPartUsageLink(input);
      
      
      // Enumerated values are stored as strings; EnumeratedTypeUtil resolves them first, and on
      // WTInvalidParameterException the type's own lookup is tried instead.
      String temp_allocationType = (String)input.readObject();
      try
      {
         allocationType = (OperationAllocationType)EnumeratedTypeUtil.toEnumeratedType(temp_allocationType);
      }
      catch (WTInvalidParameterException e)
      {
         allocationType = OperationAllocationType.toOperationAllocationType(temp_allocationType);
      }
      appData = (java.util.Hashtable)input.readObject();
      
      
      
      // Only this version's stream carries cadSynchronized; the other version's reader leaves the
      // field untouched.
      String temp_cadSynchronized = (String)input.readObject();
      try
      {
         cadSynchronized = (SyncedWithCADStatus)EnumeratedTypeUtil.toEnumeratedType(temp_cadSynchronized);
      }
      catch (WTInvalidParameterException e)
      {
         cadSynchronized = SyncedWithCADStatus.toSyncedWithCADStatus(temp_cadSynchronized);
      }
      componentId = (java.lang.String)input.readObject();
      findNumber = (java.lang.String)input.readObject();
      inclusionOption = (java.lang.String)input.readObject();
      lineNumber = (wt.part.LineNumber)input.readObject();
      quantity = (wt.part.Quantity)input.readObject();
      quantityOption = (java.lang.String)input.readObject();
      
      
      reference = (java.lang.String)input.readObject();
      
      
      sourceIdentification = (wt.build.BuildReference)input.readObject();
      
      
      
      
      
      String temp_traceCode = (String)input.readObject();
      try
      {
         traceCode = (TraceCode)EnumeratedTypeUtil.toEnumeratedType(temp_traceCode);
      }
      catch (WTInvalidParameterException e)
      {
         traceCode = TraceCode.toTraceCode(temp_traceCode);
      }
      typeDefinitionReference = (wt.type.TypeDefinitionReference)input.readObject();
      
      
      // A PDSObjectInput stream ends here; other streams also carry the effectivity vector,
      // federation info, attribute container and occurrence vector.
      if (!(input instanceof PDSObjectInput)) {
         effVector = (java.util.Vector)input.readObject();
         federatableInfo = (wt.ufid.FederatableInfo)input.readObject();
         theAttributeContainer = (wt.iba.value.AttributeContainer)input.readObject();
         
         usesOccurrenceVector = (java.util.Vector)input.readObject();
      }
      return true;
   }
   
   // Same order as the version above, minus cadSynchronized and federatableInfo, which stay
   // unchanged when this layout is read.
   boolean readVersion_3904633429282997199L(ObjectInput input,
         long version,
         boolean inheritedRead) 
   throws IOException, ClassNotFoundException
      {
      if (!inheritedRead)
         super_readExternal_WTPartUsageLink(input);
      
      
      String temp_allocationType = (String)input.readObject();
      try
      {
         allocationType = (OperationAllocationType)EnumeratedTypeUtil.toEnumeratedType(temp_allocationType);
      }
      catch (WTInvalidParameterException e)
      {
         allocationType = OperationAllocationType.toOperationAllocationType(temp_allocationType);
      }
      appData = (java.util.Hashtable)input.readObject();
      componentId = (java.lang.String)input.readObject();
      findNumber = (java.lang.String)input.readObject();
      inclusionOption = (java.lang.String)input.readObject();
      lineNumber = (wt.part.LineNumber)input.readObject();
      quantity = (wt.part.Quantity)input.readObject();
      quantityOption = (java.lang.String)input.readObject();
      reference = (java.lang.String)input.readObject();
      sourceIdentification = (wt.build.BuildReference)input.readObject();
      
      String temp_traceCode = (String)input.readObject();
      try
      {
         traceCode = (TraceCode)EnumeratedTypeUtil.toEnumeratedType(temp_traceCode);
      }
      catch (WTInvalidParameterException e)
      {
         traceCode = TraceCode.toTraceCode(temp_traceCode);
      }
      typeDefinitionReference = (wt.type.TypeDefinitionReference)input.readObject();
      
      
      if (!(input instanceof PDSObjectInput)) {
         effVector = (java.util.Vector)input.readObject();
         theAttributeContainer = (wt.iba.value.AttributeContainer)input.readObject();
         usesOccurrenceVector = (java.util.Vector)input.readObject();
      }
      return true;
   }
   
   // Assigns an id only when none exists, so an id restored from a stream or set by an earlier
   // call survives; called from initialize and setRoleBObjectRef.
   private void initComponentId(){
      if(this.componentId == null){
         this.assignComponentId();
      }
   }
   
   public void setRoleBObjectRef(WTReference role) {
      // Seeding happens only on the first assignment of role B; once a reference is set, later
      // calls go straight to the superclass.
      if (this.getRoleBObjectRef() == null) {
         // An existing trace code is kept; otherwise the default of the new master is used, so the
         // reference must resolve to a WTPartMaster.
         if (this.getTraceCode() == null)
          this.setTraceCode(((WTPartMaster)role.getObject()).getDefaultTraceCode());
         initComponentId();
      }
      // The superclass call comes last so that getRoleBObjectRef above still sees the previous
      // value.
      super.setRoleBObjectRef(role);
   }
    
   
   private void assignComponentId(){
      // Each call produces a new random UUID in its 36-character text form, for example eight hex
      // digits, a hyphen, then further groups.
      this.componentId = UUID.randomUUID().toString();
   }
   
   private void findNumberValidateAlphaNumerical(String findNumber) throws WTPropertyVetoException {
      // The service validates an array, so the single value is wrapped in a one-element array.
      String[] findNumbers = new String[1];
      findNumbers[0] = findNumber;
      try {
         WTPartHelper.service.validateFindNumbers(findNumbers);
      } 
      catch (WTException e) {
         // A veto wrapped by the service is unwrapped and rethrown; any other cause becomes a new
         // veto carrying the cause's message and an event whose old and new values are both the
         // proposed find number.
         if(e.getCause() instanceof WTPropertyVetoException){
            throw ((WTPropertyVetoException)e.getCause());
         }else{
            throw new WTPropertyVetoException(e.getCause().getLocalizedMessage(), new PropertyChangeEvent(this, "findNumber", findNumber, findNumber));
         }  
      }      
   }
}
