/*
 * Holds the stored state of a product container and exposes it as bean-style properties. Most
 * container and team properties are not kept in fields of their own: their getters and setters
 * pass through to the shared containerInfo and containerTeamManagedInfo objects, and a missing
 * info object turns a read into null or false. Setters that enforce a rule call a package-private
 * *Validate method first, and that method throws WTPropertyVetoException before the field is
 * changed. The state is written and read in two ways. One is a Java Externalizable stream that
 * starts with a version number and lists the fields in a fixed order. The other is a persistent
 * store that addresses named columns. On read, readExternal sends the version it finds to
 * readVersion, which picks the matching reader.
 */
package wt.pdmlink;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.access.AclEntrySet;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.iba.value.AttributeContainer;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerInfo;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedInfo;
import wt.inf.team.ContainerTeamManagedState;
import wt.inf.team.ContainerTeamReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.option.OptionSetAssignable;
import wt.org.OrganizationOwned;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract base for PDMLinkProduct. Several members cast this to PDMLinkProduct, and CLASSNAME
 * names that class, so every instance is expected to be that subclass or a subtype of it.
 */
public abstract class _PDMLinkProduct
   extends WTObject
   implements ContainerTeamManaged, Typed, WTContainer, PDMLinkProductTypeInterface, OptionSetAssignable, Indexable, Externalizable {

   /**
    * Stream compatibility is not decided by this value. It is decided by
    * EXTERNALIZATION_VERSION_UID, which writeExternal writes itself and readVersion checks.
    */
   static final long serialVersionUID = 1L;


   static final String RESOURCE = "wt.pdmlink.pdmlinkResource";

   /**
    * This is the concrete subclass name, not the name of this abstract class. It is used in every
    * veto message, in getConceptualClassname and in the InvalidClassException message.
    */
   static final String CLASSNAME = PDMLinkProduct.class.getName();


   public static final String PART = "part";

   /**
    * This field goes only into the plain Java stream. It is skipped for PDSObjectOutput and is
    * absent from the column-based writeExternal.
    */
   WTPart part;

   protected WTPart getPart() {
      return part;
   }

   /**
    * Validation runs before the assignment, so a rejected value leaves the old part in place.
    */
   protected void setPart(WTPart part)throws WTPropertyVetoException {
      partValidate(part);
      this.part = part;
   }


   /**
    * Only null is refused. The event carries the current part as the old value and the refused
    * argument as the new value.
    */
   void partValidate(WTPart part)throws WTPropertyVetoException {
      if (part == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new PropertyDisplayName(CLASSNAME, "part")}, new PropertyChangeEvent(this, "part", this.part, part));
      }

   }


   /**
    * These paths match the derived getters getProductNumber and getProductName, which read the
    * attribute through the referenced product master.
    */
   public static final String PRODUCT_NUMBER = "product>number";

   public static final String PRODUCT_NAME = "product>name";

   public static final String PRODUCT = "product";

   public static final String PRODUCT_REFERENCE = "productReference";

   /**
    * The product is held only as a reference, and it is resolved again on each call to getProduct.
    */
   ObjectReference productReference;

   /**
    * If there is no reference, or it resolves to null, the NullPointerException is caught and null
    * is returned. Any NullPointerException raised inside getNumber is turned into null in the same
    * way.
    */
   public String getProductNumber( ) {
      try{
         return getProduct().getNumber();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public String getProductName( ) {
      try{
         return getProduct().getName();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   /**
    * A null reference gives null without resolving anything. Otherwise the resolved object is cast
    * to WTPartMaster.
    */
   public WTPartMaster getProduct( ) {
      return productReference != null ? ((WTPartMaster)productReference.getObject()) : null;
   }

   public ObjectReference getProductReference( ) {
      return productReference;
   }

   /**
    * A non-null master is wrapped in a new ObjectReference, and null clears the reference.
    * Validation accepts both, because productReferenceValidate lets null through.
    */
   public void setProduct( WTPartMaster product ) throws WTPropertyVetoException, WTException {
      this.setProductReference( (product == null) ? null : ObjectReference.newObjectReference(product));
   }

   public void setProductReference( ObjectReference productReference ) throws WTPropertyVetoException {
      productReferenceValidate( productReference );
      this.productReference = productReference;
   }

   /**
    * A reference is refused only when its referenced class is known and lies outside the
    * WTPartMaster hierarchy. A null reference, or one whose class is null, passes.
    */
   void productReferenceValidate( ObjectReference productReference ) throws WTPropertyVetoException {
      if (productReference != null
          && productReference.getReferencedClass() != null
          && !WTPartMaster.class.isAssignableFrom(productReference.getReferencedClass())) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object [] {new PropertyDisplayName(CLASSNAME, "productReference"), "ObjectReference"}, new PropertyChangeEvent(this, "productReference", this.productReference, this.productReference));
      }

   }


   /**
    * Backs the team-related getters below. Once set through the setter it cannot be null, because
    * the validator refuses null.
    */
   ContainerTeamManagedInfo containerTeamManagedInfo;


   public ContainerTeamManagedInfo getContainerTeamManagedInfo( ) {
      return containerTeamManagedInfo;
   }


   public void setContainerTeamManagedInfo( ContainerTeamManagedInfo containerTeamManagedInfo ) throws WTPropertyVetoException {
      this.containerTeamManagedInfoValidate(containerTeamManagedInfo);
      this.containerTeamManagedInfo = containerTeamManagedInfo;
   }


   /**
    * A null value is refused with the fcResource "22" message for containerTeamManagedInfo.
    */
   void containerTeamManagedInfoValidate( ContainerTeamManagedInfo containerTeamManagedInfo ) throws WTPropertyVetoException {
      if (containerTeamManagedInfo == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new PropertyDisplayName(CLASSNAME, "containerTeamManagedInfo")}, new PropertyChangeEvent(this, "containerTeamManagedInfo", this.containerTeamManagedInfo, containerTeamManagedInfo));
      }

   }

   /**
    * Each team getter follows the same rule: when containerTeamManagedInfo is null, the
    * NullPointerException is caught and the getter returns null, or false for the boolean ones.
    */
   @Override
   public ContainerTeamManagedState getCtmState( ) {
      try{
         return getContainerTeamManagedInfo().getState();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public boolean isSendInvitations( ) {
      try{
         return getContainerTeamManagedInfo().isSendInvitations();
      } catch( NullPointerException e ) {
         return false;
      }
   }

   public boolean isAllowUserToConfigureAccess( ) {
      try{
         return getContainerTeamManagedInfo().isAllowUserToConfigureAccess();
      } catch( NullPointerException e ) {
         return false;
      }
   }

   public String getInvitationMsg( ) {
      try{
         return getContainerTeamManagedInfo().getInvitationMsg();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   /**
    * Unlike the getters, this setter has no null guard, so it throws NullPointerException when no
    * team info has been set.
    */
   public void setInvitationMsg( String invitationMsg ) throws WTPropertyVetoException {
      getContainerTeamManagedInfo().setInvitationMsg(invitationMsg);
   }

   public boolean isActiveFlag( ) {
      try{
         return getContainerTeamManagedInfo().isActiveFlag();
      } catch( NullPointerException e ) {
         return false;
      }
   }

   public Timestamp getActualStart( ) {
      try{
         return getContainerTeamManagedInfo().getActualStart();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public Timestamp getActualEnd( ) {
      try{
         return getContainerTeamManagedInfo().getActualEnd();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   /**
    * The team reference comes from getContainerTeamId on the info object. The shared team below
    * comes from getSharedTeamId.
    */
   @Override
   public ContainerTeamReference getContainerTeamReference( ) {
      try{
         return getContainerTeamManagedInfo().getContainerTeamId();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   @Override
   public ContainerTeamReference getSharedTeamReference( ) {
      try{
         return getContainerTeamManagedInfo().getSharedTeamId();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public boolean isExtendable( ) {
      try{
         return getContainerTeamManagedInfo().isExtendable();
      } catch( NullPointerException e ) {
         return false;
      }
   }


   /**
    * Backs the many container properties below, such as name, owner, cabinets, domains and
    * description. It can be replaced only while the object is not yet persistent.
    */
   WTContainerInfo containerInfo;


   public WTContainerInfo getContainerInfo( ) {
      return containerInfo;
   }


   /**
    * Protected. Together with the persistence check in the validator, this keeps the info object
    * fixed once the container is stored.
    */
   protected void setContainerInfo( WTContainerInfo containerInfo ) throws WTPropertyVetoException {
      this.containerInfoValidate(containerInfo);
      this.containerInfo = containerInfo;
   }


   /**
    * The persistence check runs first, so a stored object gets the "36" message even when the
    * argument is null. An object that is not yet persistent and is given null gets the "22"
    * message instead.
    */
   void containerInfoValidate( WTContainerInfo containerInfo ) throws WTPropertyVetoException {
      if (PersistenceHelper.isPersistent(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] {new PropertyDisplayName(CLASSNAME, "containerInfo")}, new PropertyChangeEvent(this, "containerInfo", this.containerInfo, containerInfo));
      }
      if (containerInfo == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new PropertyDisplayName(CLASSNAME, "containerInfo")}, new PropertyChangeEvent(this, "containerInfo", this.containerInfo, containerInfo));
      }

   }


   /**
    * Container getters follow the same pattern as the team getters: a null containerInfo makes
    * them return null, or false for the boolean ones.
    */
   @Override
   public WTGroup getAdministrators( ) {
      try{
         return getContainerInfo().getAdministrators();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   /**
    * This setter and the other containerInfo setters below do not guard against a null
    * containerInfo. They throw NullPointerException if it is unset, and they let any WTException
    * from the info object propagate.
    */
   public void setAdministrators( WTGroup administrators ) throws WTPropertyVetoException, WTException {
      getContainerInfo().setAdministrators(administrators);
   }

   public WTPrincipalReference getAdministratorsReference( ) {
      try{
         return getContainerInfo().getAdministratorsRef();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setAdministratorsReference( WTPrincipalReference administratorsRef ) throws WTPropertyVetoException {
      getContainerInfo().setAdministratorsRef(administratorsRef);
   }

   public boolean isBusinessNamespace( ) {
      try{
         return getContainerInfo().isBusinessNamespace();
      } catch( NullPointerException e ) {
         return false;
      }
   }

   protected void setBusinessNamespace( boolean businessNamespace ) throws WTPropertyVetoException {
      getContainerInfo().setBusinessNamespace(businessNamespace);
   }

   public WTPrincipal getCreator( ) {
      try{
         return getContainerInfo().getCreator();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setCreator( WTPrincipal creator ) throws WTPropertyVetoException, WTException {
      getContainerInfo().setCreator(creator);
   }

   public WTPrincipalReference getCreatorReference( ) {
      try{
         return getContainerInfo().getCreatorRef();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setCreatorReference( WTPrincipalReference creatorRef ) throws WTPropertyVetoException {
      getContainerInfo().setCreatorRef(creatorRef);
   }

   @Override
   public Cabinet getDefaultCabinet( ) {
      try{
         return getContainerInfo().getDefaultCabinet();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setDefaultCabinet( Cabinet defaultCabinet ) throws WTPropertyVetoException, WTException {
      getContainerInfo().setDefaultCabinet(defaultCabinet);
   }

   public CabinetReference getDefaultCabinetReference( ) {
      try{
         return getContainerInfo().getDefaultCabinetRef();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setDefaultCabinetReference( CabinetReference defaultCabinetRef ) throws WTPropertyVetoException {
      getContainerInfo().setDefaultCabinetRef(defaultCabinetRef);
   }

   public AdministrativeDomain getDefaultDomain( ) {
      try{
         return getContainerInfo().getDefaultDomain();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setDefaultDomain( AdministrativeDomain domain ) throws WTPropertyVetoException, WTException {
      getContainerInfo().setDefaultDomain(domain);
   }

   @Override
   public AdminDomainRef getDefaultDomainReference( ) {
      try{
         return getContainerInfo().getDefaultDomainRef();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setDefaultDomainReference( AdminDomainRef domainRef ) throws WTPropertyVetoException {
      getContainerInfo().setDefaultDomainRef(domainRef);
   }

   public String getDescription( ) {
      try{
         return getContainerInfo().getDescription();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setDescription( String description ) throws WTPropertyVetoException {
      getContainerInfo().setDescription(description);
   }

   /**
    * This is the one container property that is not read from containerInfo. It is computed by
    * WTContainerHelper.service from this object, and its WTException propagates.
    */
   @Override
   public String getInternetDomain( ) throws WTException {
      return WTContainerHelper.service.getInternetDomain(this);
   }

   @Override
   public String getName( ) {
      try{
         return getContainerInfo().getName();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setName( String name ) throws WTPropertyVetoException {
      // This container is passed along with the name, so the info object sees which container is
      // being renamed.
      getContainerInfo().setName(this,name);
   }

   public WTPrincipal getOwner( ) {
      try{
         return getContainerInfo().getOwner();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setOwner( WTPrincipal owner ) throws WTPropertyVetoException, WTException {
      getContainerInfo().setOwner(owner);
   }

   public WTPrincipalReference getOwnerReference( ) {
      try{
         return getContainerInfo().getOwnerRef();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setOwnerReference( WTPrincipalReference ownerRef ) throws WTPropertyVetoException {
      getContainerInfo().setOwnerRef(ownerRef);
   }

   // Tells if access is private or public.
   public boolean isPrivateAccess( ) {
      try{
         return getContainerInfo().isPrivateAccess();
      } catch( NullPointerException e ) {
         return false;
      }
   }

   /**
    * Read-only here, since no setter for the public parent domain appears in this class. The same
    * holds for the reference variant below.
    */
   public AdministrativeDomain getPublicParentDomain( ) {
      try{
         return getContainerInfo().getPublicParentDomain();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public AdminDomainRef getPublicParentDomainReference( ) {
      try{
         return getContainerInfo().getPublicParentDomainRef();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   // Tells if sharing is enabled.
   public boolean isSharingEnabled( ) {
      try{
         return getContainerInfo().isSharingEnabled();
      } catch( NullPointerException e ) {
         return false;
      }
   }

   public void setSharingEnabled( boolean sharingEnabled ) throws WTPropertyVetoException {
      getContainerInfo().setSharingEnabled(sharingEnabled);
   }

   @Override
   public Cabinet getSystemCabinet( ) {
      try{
         return getContainerInfo().getSystemCabinet();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setSystemCabinet( Cabinet systemCabinet ) throws WTPropertyVetoException, WTException {
      getContainerInfo().setSystemCabinet(systemCabinet);
   }

   public CabinetReference getSystemCabinetReference( ) {
      try{
         return getContainerInfo().getSystemCabinetRef();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setSystemCabinetReference( CabinetReference systemCabinetRef ) throws WTPropertyVetoException {
      getContainerInfo().setSystemCabinetRef(systemCabinetRef);
   }

   @Override
   public AdministrativeDomain getSystemDomain( ) {
      try{
         return getContainerInfo().getSystemDomain();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setSystemDomain( AdministrativeDomain systemDomain ) throws WTPropertyVetoException, WTException {
      getContainerInfo().setSystemDomain(systemDomain);
   }

   @Override
   public AdminDomainRef getSystemDomainReference( ) {
      try{
         return getContainerInfo().getSystemDomainRef();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   public void setSystemDomainReference( AdminDomainRef systemDomainRef ) throws WTPropertyVetoException {
      getContainerInfo().setSystemDomainRef(systemDomainRef);
   }

   /**
    * The template reference is write-once because its validator refuses any change once the object
    * is persistent.
    */
   WTContainerTemplateRef containerTemplateReference;

   /**
    * <B>Immutable(write-once)</B>
    * <br><br>The template from which the Container was generated.
    **/
   public WTContainerTemplate getContainerTemplate( )  {
      return containerTemplateReference != null ? ((WTContainerTemplate)containerTemplateReference.getObject()) : null;
   }

   /**
    * <B>Immutable(write-once)</B>
    * <br><br>The template from which the Container was generated.
    **/
   public WTContainerTemplateRef getContainerTemplateReference( )  {
      return containerTemplateReference;
   }

   /**
    * <B>Immutable(write-once)</B>
    * <br><br>The template from which the Container was generated.
    **/
   public void setContainerTemplate( WTContainerTemplate containerTemplate ) throws WTPropertyVetoException, WTException  {
      // Passing null forwards a null reference, and the validator always refuses that. The
      // template therefore cannot be cleared.
      this.setContainerTemplateReference( (containerTemplate == null) ? null : WTContainerTemplateRef.newWTContainerTemplateRef(containerTemplate) );
   }

   public void setContainerTemplateReference( WTContainerTemplateRef containerTemplateReference ) throws WTPropertyVetoException {
      containerTemplateReferenceValidate( containerTemplateReference );
      this.containerTemplateReference = containerTemplateReference;
   }

   /**
    * Three checks run in order. A persistent object is refused with "36". A null reference, or one
    * without a referenced class, is refused with "22". A referenced class that is not a
    * WTContainerTemplate is refused with "35".
    */
   void containerTemplateReferenceValidate( WTContainerTemplateRef containerTemplateReference ) throws WTPropertyVetoException {
      if (PersistenceHelper.isPersistent(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] {new PropertyDisplayName(CLASSNAME, "containerTemplateReference")}, new PropertyChangeEvent(this, "containerTemplateReference", this.containerTemplateReference, this.containerTemplateReference));
      }
      if (containerTemplateReference == null
          || containerTemplateReference.getReferencedClass() == null) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object [] {new PropertyDisplayName(CLASSNAME, "containerTemplateReference")}, new PropertyChangeEvent(this, "containerTemplateReference", this.containerTemplateReference, this.containerTemplateReference));
      }
      if (containerTemplateReference != null
          && containerTemplateReference.getReferencedClass() != null
          && !WTContainerTemplate.class.isAssignableFrom(containerTemplateReference.getReferencedClass())) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object [] {new PropertyDisplayName(CLASSNAME, "containerTemplateReference"), "WTContainerTemplateRef"}, new PropertyChangeEvent(this, "containerTemplateReference", this.containerTemplateReference, this.containerTemplateReference));
      }

   }

   /**
    * Written first by writeExternal and compared first by readVersion. A stream carrying this
    * value is read field by field in the order fixed below, so any change to that order needs a
    * new value here and a matching reader.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -646881011032776514L;
   /**
    * Access-control entries are set without validation. The column store keeps them as an inline
    * blob under the names "entrySet" and "blob$entrySet".
    */
   AclEntrySet entrySet;

   public AclEntrySet getEntrySet() {
      return entrySet;
   }

   public void setEntrySet(AclEntrySet entrySet) {
      this.entrySet = entrySet;
   }

   AdministrativeLock administrativeLock;

   public AdministrativeLock getAdministrativeLock() {
      return administrativeLock;
   }

   /**
    * The validator has no checks, so any lock, including null, is accepted.
    */
   public void setAdministrativeLock(AdministrativeLock lock) throws WTPropertyVetoException {
      administrativeLockValidate(lock);
      administrativeLock = lock;
   }

   void administrativeLockValidate(AdministrativeLock lock) throws WTPropertyVetoException {
   }

   /**
    * Stored as a plain boolean in both formats. A new instance starts false.
    */
   boolean inheritedDomain;
   @Override
   public boolean isInheritedDomain() {
      return inheritedDomain;
   }

   @Override
   public void setInheritedDomain(boolean id) throws WTPropertyVetoException {
      inheritedDomainValidate(id);
      inheritedDomain = id;
   }

   void inheritedDomainValidate(boolean id) throws WTPropertyVetoException {
   }

   AdminDomainRef domainRef;
   @Override
   public AdminDomainRef getDomainRef() {return domainRef;}
   /**
    * The domain reference has no validator, so any value, including null, is stored.
    */
   @Override
   public void setDomainRef(AdminDomainRef ref) {
      domainRef = ref;
   }

   /**
    Federation information.
    **/
   FederatableInfo federatableInfo;


   @Override
   public FederatableInfo getFederatableInfo() {
      return federatableInfo;
   }


   /**
    * Null is refused. This value travels only in the plain Java stream, because the column writer
    * does not write it.
    */
   @Override
   public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
      this.federatableInfoValidate(federatableInfo);
      this.federatableInfo = federatableInfo;
   }


   void federatableInfoValidate(FederatableInfo federatableInfo) throws WTPropertyVetoException {
      if (federatableInfo == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new PropertyDisplayName(CLASSNAME, "federatableInfo")}, new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));
      }

   }

   /**
    * The container in which this Container resides.
    **/
   WTContainerRef containerReference;

   /**
    * The container in which this Container resides.
    **/
   @Override
   public WTContainer getContainer( )  {
      // Resolves the reference on each call, and returns null when no reference is set.
      return containerReference != null ? ((WTContainer)containerReference.getObject()) : null;
   }

   /**
    * The container in which this Container resides.
    **/
   @Override
   public WTContainerRef getContainerReference( )  {
      return containerReference;
   }

   /**
    * Passing null forwards a null reference, which containerReferenceValidate always refuses.
    */
   public void setContainer( WTContainer container ) throws WTPropertyVetoException, WTException  {
      this.setContainerReference( (container == null) ? null : WTContainerRef.newWTContainerRef(container) );
   }

   /**
    * The container in which this Container resides.
    **/
   @Override
   public void setContainerReference( WTContainerRef containerReference ) throws WTPropertyVetoException {
      containerReferenceValidate( containerReference );
      this.containerReference = containerReference;
   }

   /**
    * Changes are gated by IdentityHelper.isChangeable and not by a persistence check. After that
    * the rules match the template reference: null, or a missing referenced class, is refused, and
    * so is a class outside WTContainer.
    */
   void containerReferenceValidate( WTContainerRef containerReference ) throws WTPropertyVetoException {
      if (!IdentityHelper.isChangeable(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] {new PropertyDisplayName(CLASSNAME, "containerReference")}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
      }
      if (containerReference == null
          || containerReference.getReferencedClass() == null) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object [] {new PropertyDisplayName(CLASSNAME, "containerReference")}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
      }
      if (containerReference != null
          && containerReference.getReferencedClass() != null
          && !WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object [] {new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
      }

   }

   /**
    * The name of the container in which this Container resides.
    **/
   @Override
   public String getContainerName( ) {
      try{
         return getContainerReference().getName();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   /**
    * Reference to the organization to which this container is
    *         related.
    **/
   WTPrincipalReference organizationReference;

   @Override
   public WTPrincipalReference getOrganizationReference()  {
      return organizationReference;
   }

   /**
    * Reference to the organization to which this container is
    *         related.
    **/
   @Override
   public void setOrganizationReference( WTPrincipalReference organizationReference ) throws WTPropertyVetoException {
      organizationReferenceValidate( organizationReference );
      this.organizationReference = organizationReference;
   }

   /**
    * The isChangeable gate runs before the null check, so an object that is not changeable gets
    * "36" for any argument.
    */
   void organizationReferenceValidate( WTPrincipalReference organizationReference ) throws WTPropertyVetoException {
      if (!IdentityHelper.isChangeable(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] {new PropertyDisplayName(CLASSNAME, "organizationReference")}, new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
      }
      if (organizationReference == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new PropertyDisplayName(CLASSNAME, "organizationReference")}, new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
      }

   }

   /**
    * Reads through the OrganizationOwned view of this object. Only a NullPointerException anywhere
    * in the chain is turned into null.
    */
   @Override
   public String getOrganizationUniqueIdentifier( ) {
      try{
         return ((OrganizationOwned)(this)).getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   @Override
   public String getOrganizationCodingSystem( ) {
      try{
         return ((OrganizationOwned)(this)).getOrganization().getOrganizationIdentifier().getCodingSystem();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   /**
    * The organization name comes from the stored reference, not from the organization itself.
    */
   @Override
   public String getOrganizationName( ) {
      try{
         return getOrganizationReference().getName();
      } catch( NullPointerException e ) {
         return null;
      }
   }

   static int EVENT_SET_UPPER_LIMIT = (-1);

   /**
    * The column store writes this set as its toString text. On read it always builds a new
    * WTStringSet from that column, so the constructor receives a stored null instead of the field
    * being restored to null.
    */
   WTStringSet eventSet;

   public WTStringSet getEventSet( )  {
      return eventSet;
   }

   public void setEventSet( WTStringSet eventSet ) {
      this.eventSet = eventSet;
   }

   /**
    * A collection of security labels.
    **/
   SecurityLabels securityLabels;

   /**
    * A collection of security labels.
    **/
   public SecurityLabels getSecurityLabels( )  {
      return securityLabels;
   }

   /**
    * A collection of security labels.
    **/
   public void setSecurityLabels( SecurityLabels securityLabels ) {
      // Security labels are set without validation and are stored as a column-mapped object.
      this.securityLabels = securityLabels;
   }


   TypeDefinitionReference typeDefinitionReference;

   @Override
   public TypeDefinitionReference getTypeDefinitionReference( ) {
      return typeDefinitionReference;
   }

   @Override
   public void setTypeDefinitionReference( TypeDefinitionReference typeDefinitionReference ) throws WTPropertyVetoException {
      this.typeDefinitionReferenceValidate(typeDefinitionReference);
      this.typeDefinitionReference = typeDefinitionReference;
   }

   void typeDefinitionReferenceValidate( TypeDefinitionReference typeDefinitionReference ) throws WTPropertyVetoException {
      if (typeDefinitionReference == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object [] {new PropertyDisplayName(CLASSNAME, "typeDefinitionReference")}, new PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference));
      }

   }


   AttributeContainer theAttributeContainer;

   @Override
   public AttributeContainer getAttributeContainer( ) {
      return theAttributeContainer;
   }

   @Override
   public void setAttributeContainer( AttributeContainer theAttributeContainer ) {
      this.theAttributeContainer = theAttributeContainer;
   }

   /**
    * Created up front so that a new instance has type info. The setter still accepts null.
    */
   PDMLinkProductTypeInfo typeInfoPDMLinkProduct = new PDMLinkProductTypeInfo();

   @Override
   public PDMLinkProductTypeInfo getTypeInfoPDMLinkProduct( ) {
      return typeInfoPDMLinkProduct;
   }

   @Override
   public void setTypeInfoPDMLinkProduct( PDMLinkProductTypeInfo typeInfoPDMLinkProduct ) {
      this.typeInfoPDMLinkProduct = typeInfoPDMLinkProduct;
   }

   static int INDEXER_SET_UPPER_LIMIT = (-1);

   /**
    * Handled like eventSet: the column store writes it as toString text and rebuilds it through
    * the IndexerSet string constructor.
    */
   IndexerSet indexerSet;

   public IndexerSet getIndexerSet( )  {
      return indexerSet;
   }

   public void setIndexerSet( IndexerSet indexerSet ) {
      this.indexerSet = indexerSet;
   }

   /**
    * Returns the PDMLinkProduct name, so introspection and the display type use the subclass
    * metadata and not this abstract class.
    */
   @Override
   public String getConceptualClassname( ) {
      return CLASSNAME;
   }

   @Override
   public ClassInfo getClassInfo( ) throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * When introspection fails, the display name falls back to WTStringUtilities.tail of the
    * conceptual class name, taken at '.'.
    */
   @Override
   public String getType( ) {
      try{
         return getClassInfo().getDisplayName();
      } catch( WTIntrospectionException wte ) {
         return WTStringUtilities.tail(getConceptualClassname(),'.');
      }
   }

   /**
    * The writer puts down the version number, then WTObject state, then the fields in a fixed
    * alphabetical order. readVersion_646881011032776514L reads them back in the same order, and it
    * reads inheritedDomain as a boolean between indexerSet and organizationReference.
    */
   @Override
   public void writeExternal(ObjectOutput output)
      throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(administrativeLock);
      output.writeObject(containerInfo);
      output.writeObject(containerReference);
      output.writeObject(containerTeamManagedInfo);
      output.writeObject(containerTemplateReference);
      output.writeObject(domainRef);
      output.writeObject(entrySet);
      output.writeObject(eventSet);
      output.writeObject(indexerSet);
      output.writeBoolean(inheritedDomain);
      output.writeObject(organizationReference);
      output.writeObject(productReference);
      output.writeObject(securityLabels);
      output.writeObject(typeDefinitionReference);
      output.writeObject(typeInfoPDMLinkProduct);

      // The last three fields are left out of PDS streams, and the reader skips them on the same
      // condition. The output type and the input type must therefore agree, or the following reads
      // fall out of step.
      if(!(output instanceof PDSObjectOutput)) {
         output.writeObject(federatableInfo);
         output.writeObject(part);
         output.writeObject(theAttributeContainer);
      }

   }

   /**
    * Lets a subclass write WTObject state directly, without the version number and fields added
    * here.
    */
   protected void super_writeExternal_PDMLinkProduct(ObjectOutput output)
      throws IOException {
      super.writeExternal(output);
   }

   @Override
   public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException {
      // The version is read before anything else. Passing skipSuper as false makes the chosen
      // reader also read WTObject state.
      long readVersion = input.readLong();
      readVersion((PDMLinkProduct) this, input, readVersion, false, false);
   }

   protected void super_readExternal_PDMLinkProduct(ObjectInput input)
      throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * Column-based persistence uses named slots, so order does not matter, but each name must match
    * the one readExternal(PersistentRetrieveIfc) uses. federatableInfo, part and
    * theAttributeContainer are not written here.
    */
   @Override
   public void writeExternal(PersistentStoreIfc output)
      throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
      output.writeObject("containerInfo", containerInfo, WTContainerInfo.class, true);
      output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
      output.writeObject("containerTeamManagedInfo", containerTeamManagedInfo, ContainerTeamManagedInfo.class, true);
      output.writeObject("containerTemplateReference", containerTemplateReference, WTContainerTemplateRef.class, true);
      output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
      output.setInlineObject("entrySet","blob$entrySet",entrySet);
      output.setString("eventSet", eventSet == null ? null : eventSet.toString());
      output.setString("indexerSet", indexerSet == null ? null : indexerSet.toString());
      output.setBoolean("inheritedDomain", inheritedDomain);
      output.writeObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
      output.writeObject("productReference", productReference, ObjectReference.class, true);
      output.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
      output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
      output.writeObject("typeInfoPDMLinkProduct", typeInfoPDMLinkProduct, PDMLinkProductTypeInfo.class, true);

   }

   @Override
   public void readExternal(PersistentRetrieveIfc input)
      throws SQLException, DatastoreException {
      // Mirrors the column writer name for name. entrySet comes back from its inline blob, and the
      // two string sets are rebuilt from their text form.
      super.readExternal(input);
      administrativeLock = (AdministrativeLock) input.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
      containerInfo = (WTContainerInfo) input.readObject("containerInfo", containerInfo, WTContainerInfo.class, true);
      containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
      containerTeamManagedInfo = (ContainerTeamManagedInfo) input.readObject("containerTeamManagedInfo", containerTeamManagedInfo, ContainerTeamManagedInfo.class, true);
      containerTemplateReference = (WTContainerTemplateRef) input.readObject("containerTemplateReference", containerTemplateReference, WTContainerTemplateRef.class, true);
      domainRef = (AdminDomainRef) input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
      entrySet=(AclEntrySet)input.getInlineObject("entrySet","blob$entrySet");
      eventSet = new WTStringSet(input.getString("eventSet"));
      indexerSet = new IndexerSet(input.getString("indexerSet"));
      inheritedDomain = input.getBoolean("inheritedDomain");
      organizationReference = (WTPrincipalReference) input.readObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
      productReference = (ObjectReference) input.readObject("productReference", productReference, ObjectReference.class, true);
      securityLabels = (SecurityLabels) input.readObject("securityLabels", securityLabels, SecurityLabels.class, true);
      typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
      typeInfoPDMLinkProduct = (PDMLinkProductTypeInfo) input.readObject("typeInfoPDMLinkProduct", typeInfoPDMLinkProduct, PDMLinkProductTypeInfo.class, true);

   }

   /**
    * Reads one stream written with the current version. Callers that have already read WTObject
    * state pass skipSuper as true so that state is not read twice.
    */
   boolean readVersion_646881011032776514L(ObjectInput input, long readVersion, boolean skipSuper)
      throws IOException, ClassNotFoundException {
      if (!skipSuper) {
         super.readExternal(input);
      }
      administrativeLock = (AdministrativeLock)input.readObject();
      containerInfo = (WTContainerInfo)input.readObject();
      containerReference = (WTContainerRef)input.readObject();
      containerTeamManagedInfo = (ContainerTeamManagedInfo)input.readObject();
      containerTemplateReference = (WTContainerTemplateRef)input.readObject();
      domainRef = (AdminDomainRef)input.readObject();
      entrySet = (AclEntrySet)input.readObject();
      eventSet = (WTStringSet)input.readObject();
      indexerSet = (IndexerSet)input.readObject();
      inheritedDomain = input.readBoolean();
      organizationReference = (WTPrincipalReference)input.readObject();
      productReference = (ObjectReference)input.readObject();
      securityLabels = (SecurityLabels)input.readObject();
      typeDefinitionReference = (TypeDefinitionReference)input.readObject();
      typeInfoPDMLinkProduct = (PDMLinkProductTypeInfo)input.readObject();

      // Matches the writer's PDSObjectOutput check, so only non-PDS streams carry these three
      // trailing fields.
      if(!(input instanceof PDSObjectInput)) {
         federatableInfo = (FederatableInfo)input.readObject();
         part = (WTPart)input.readObject();
         theAttributeContainer = (AttributeContainer)input.readObject();
      }


      return true;
   }

   /**
    * The current version is read locally. Two older versions are handed to PDMLinkProduct methods.
    * Any other version goes to readOldVersion.
    */
   protected boolean readVersion(PDMLinkProduct instance, ObjectInput input, long readVersion, boolean passThrough, boolean skipSuper)
      throws IOException, ClassNotFoundException {
      boolean result = false;


      if (readVersion == EXTERNALIZATION_VERSION_UID)
      {
         return readVersion_646881011032776514L(input, readVersion, skipSuper);
      }

      // older stream versions are read by the concrete subclass
      if (readVersion == -5726858767724347394L) {
         return ((PDMLinkProduct)this).readVersion_5726858767724347394L(input, readVersion, skipSuper);
      }
      if (readVersion == -1243533430039436512L) {
         return ((PDMLinkProduct)this).readVersion_1243533430039436512L(input, readVersion, skipSuper);
      }
      // Here readOldVersion always throws, so the lines after it run only if a same-package
      // subclass overrides it and returns.
      result = readOldVersion(input, readVersion, passThrough, skipSuper);
      // An older layout read from a PDS blob triggers a rewrite request so the stored blob can be
      // upgraded to the current layout.
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return result;

   }

   /**
    * Gives subclasses access to WTObject's version dispatch, skipping the one here.
    */
   protected boolean super_readVersion_PDMLinkProduct(_PDMLinkProduct instance, ObjectInput input, long readVersion, boolean passThrough, boolean skipSuper)
      throws IOException, ClassNotFoundException  {
      return super.readVersion(instance, input, readVersion, passThrough, skipSuper);
   }

   boolean readOldVersion(ObjectInput input, long readVersion, boolean passThrough, boolean skipSuper) throws IOException, ClassNotFoundException {
      // For example, a stream carrying 5 produces "Local class not compatible: stream classdesc
      // externalizationVersionUID=5 local class externalizationVersionUID=-646881011032776514".
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
