package wt.projmgmt.resource;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.execution.ProjectPlan;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/** 
 * Base class for project resources.
 **/
public abstract class _ProjectResource extends Item implements WTContained, Indexable, TypeManaged, Externalizable { 

  static final long serialVersionUID = 1;    
  /**
   * The name of the resource.
   */
  public static final String NAME = "name"; 
  static int  NAME_UPPER_LIMIT = -1;
  String name;
    /**
     * @return the name of the resource
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the resource.
     * @param name the value to set.
     */
    public void setName(String name) {
        this.name = name;
    }

  /**
   * The description of the resource.
   */
  public static final String DESCRIPTION = "description"; 
  static int  DESCRIPTION_UPPER_LIMIT = -1;
  String description;
    /**
     * The description of the resource.
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * The description of the resource.
     * @param description the value to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }

  /**
   * The category that the resource belongs.
   */
  public static final String CATEGORY = "category"; 
  ResourceCategory category;
    /**
     * The category that the resource belongs.
     * @return the category
     */
    public ResourceCategory getCategory() {
        return category;
    }

    /**
     * The category that the resource belongs.
     * @param category the ResourceCategory value to set.
     */
    public void setCategory(ResourceCategory category) {
        this.category = category;
    }

  /**
   * Whether the resource is enabled.
   */
  public static final String ENABLED = "enabled"; 
  /**
   * New resources start enabled. Both readExternal methods overwrite this from stored data.
   */
  boolean enabled = true;
    /**
     * @return whether the resource is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether the resource is enabled.
     * @param enabled the value to set.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

  public static final String PLAN = "plan"; 
  public static final String PLAN_REFERENCE = "planReference"; 
  ObjectReference  planReference;

/**
 * @return the referenced ProjectPlan, or null if no plan reference is set
 */
    public ProjectPlan getPlan()  {
        if (planReference == null) 
            return null; 
        return (ProjectPlan) planReference.getObject();
    }
/**
 * @return the reference to the ProjectPlan
 */
    public ObjectReference getPlanReference()  {
        return this.planReference;
    }
   
/**
 * Sets the plan through a new ObjectReference.
 * @param p the ProjectPlan to set.
 * @exception wt.util.WTPropertyVetoException 
 */
    public void setPlan(ProjectPlan p) throws WTPropertyVetoException , WTException  {
        // A null plan becomes a null reference, which planReferenceValidate vetoes, so the plan
        // cannot be cleared through this method.
        ObjectReference ref = null;
        if (p != null) 
             ref = ObjectReference.newObjectReference(p);
        setPlanReference(ref);
    }
/**
 * @param ref the ObjectReference to a ProjectPlan to set.
 * @exception wt.util.WTPropertyVetoException 
 */
    public void setPlanReference(ObjectReference ref) throws WTPropertyVetoException  {
        // Validation runs before assignment, so a vetoed reference leaves the current plan
        // reference unchanged.
        planReferenceValidate(ref);
        this.planReference = ref;
    }
   
/**
 * The plan reference is required and must refer to a ProjectPlan.
 * @param ref the ObjectReference to validate.
 * @exception wt.util.WTPropertyVetoException 
 */
    void planReferenceValidate(ObjectReference ref) throws WTPropertyVetoException  {
        // A null reference, or one with no referenced class, is vetoed. The event carries the
        // current value as both old and new, since the rejected value is never stored.
        if (ref == null || ref.getReferencedClass() == null) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "planReference")}, new PropertyChangeEvent(this, "planReference", planReference, planReference));
        }
       else if (ref != null && ref.getReferencedClass() != null && ! ProjectPlan.class.isAssignableFrom(ref.getReferencedClass())) {
            // A reference to anything other than a ProjectPlan or a subclass of it is vetoed.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {new PropertyDisplayName(CLASSNAME, "planReference"), "ObjectReference" }, new PropertyChangeEvent(this, "planReference", planReference, planReference));
        }
    }


  // WTContained
  WTContainerRef  containerReference;

/**
 * @return the name of the container, or null if no container reference is set
 */
    @Override
    public String getContainerName()  {
		try{ 
        	// With no container reference, the call below throws NullPointerException and null is
        	// returned instead.
        	return getContainerReference().getName();
		} catch(NullPointerException ne){ 
        return null;
		}
    }

  
/**
 * @return the container, or null if no container reference is set
 */
    @Override
    public WTContainer getContainer()  {
        if (containerReference == null) 
            return null; 
        else
            return (WTContainer) containerReference.getObject();
    }
/**
 * @return the reference to the container
 */
    @Override
    public WTContainerRef getContainerReference()  {
        return this.containerReference;
    }
   
/**
 * Sets the container through a new WTContainerRef.
 * @param c the WTContainer to set.
 * @exception wt.util.WTPropertyVetoException 
 */
    public void setContainer(WTContainer c) throws WTPropertyVetoException , WTException  {
        WTContainerRef ref = null;
		 if (c != null) 
              ref = WTContainerRef.newWTContainerRef(c);
        // As with setPlan, a null container gives a null reference, which the validator vetoes.
        setContainerReference(ref);
    }
/**
 * @param ref the WTContainerRef to set.
 * @exception wt.util.WTPropertyVetoException 
 */
    @Override
    public void setContainerReference(WTContainerRef ref) throws WTPropertyVetoException  {
        // Validated before assignment; on veto the old reference stays in place.
        containerReferenceValidate(ref);
        this.containerReference = ref;
    }

/**
 * The container reference is required and must refer to a WTContainer.
 * @param ref the WTContainerRef to validate.
 * @exception wt.util.WTPropertyVetoException  
 */
    void containerReferenceValidate(WTContainerRef ref) throws WTPropertyVetoException  {
        // A null reference, or one without a referenced class, is rejected. Only WTContainer types
        // pass the next check.
        if (ref == null || ref.getReferencedClass() == null) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference")}, new PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
        }
       else if (ref != null && ref.getReferencedClass() != null && ! WTContainer.class.isAssignableFrom(ref.getReferencedClass())) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
        }
    }

  static int  INDEXER_SET_UPPER_LIMIT = -1;
  IndexerSet indexerSet;
    /**
     * @return the indexerSet
     */
    public IndexerSet getIndexerSet() {
        return indexerSet;
    }

  /**
   * Sets the indexerSet.
   **/
   public void setIndexerSet(IndexerSet indexerSet) {
      this.indexerSet = indexerSet;
    }

  /**
   * Returns the conceptual class name.
   */
  @Override
  public String getConceptualClassname() { 
    return CLASSNAME; 
  }
  
  /**
   * @return ClassInfo for this class
   */
  @Override
  public ClassInfo getClassInfo() throws WTIntrospectionException { 
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  
  /**
   * This method returns the translated type.
   */
  @Override
  public String getType() {
    String typestring;
    try {
      ClassInfo ci = getClassInfo();
      typestring = ci.getDisplayName();
    } catch (WTIntrospectionException e) {
      // If introspection fails, the type falls back to the tail of the class name after '.'.
      typestring = WTStringUtilities.tail(this.getConceptualClassname(), '.');
        
    }
    return typestring;
  }

  static final String RESOURCE = "wt.projmgmt.resource.resourceResource";
  /**
   * Names the concrete ProjectResource class rather than this base, so introspection and veto
   * messages use the concrete type.
   */
  static final String CLASSNAME = ProjectResource.class.getName();

  public static final long EXTERNALIZATION_VERSION_UID = 15033327284473509L;

  /**
   * Writes the version UID first, then superclass state, then the fields in a fixed order.
   * readVersion15033327284473509L reads them back in exactly this order, so a change to one must
   * be matched in the other and needs a new EXTERNALIZATION_VERSION_UID.
   */
  @Override
  @SuppressWarnings("deprecation")
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    // Category goes into the stream as its string value, or null, and is turned back into a
    // ResourceCategory on read.
    output.writeObject(category == null ? null : category.getStringValue());
    output.writeObject(containerReference);
    output.writeObject(description);
    output.writeBoolean(enabled);
    output.writeObject(indexerSet);
    output.writeObject(name);
    output.writeObject(planReference);
  }

  /**
   * Lets a subclass reach the superclass stream writer directly, bypassing the override in this
   * class.
   */
  protected void super_writeExternal_ProjectResource(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // The leading UID must be consumed before any other data, because it selects which field
    // layout follows.
    long readLong = input.readLong();
    readVersion((ProjectResource)this, input, readLong, false, false);
  }

  /**
   * Lets a subclass reach the superclass stream reader directly, without the version dispatch
   * here.
   */
  protected void super_readExternal_ProjectResource(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
    super.writeExternal(store);
    // The datastore column holds category.toString(), while the stream uses getStringValue().
    // readExternal(PersistentRetrieveIfc) must accept this column form.
    store.setString("category", category == null ? null : category.toString()); 
    store.writeObject("containerReference", containerReference, WTContainerRef.class, true); 
    store.setString("description", description); 
    store.setBoolean("enabled", enabled); 
    store.setString("indexerSet", indexerSet == null ? null : indexerSet.toString()); 
    store.setString("name", name); 
    store.writeObject("planReference", planReference, ObjectReference.class, true); 
  }

  @Override
  @SuppressWarnings("deprecation")
  public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
    super.readExternal(retrieve);
    String tempStringValue;
    tempStringValue = retrieve.getString("category"); 
    if(tempStringValue != null) {
      // The constrained enum for this class is tried first, then the plain ResourceCategory set
      // when that gives null. A null column leaves category unchanged.
      category = (ResourceCategory)ClassInfo.getConstrainedEnum(getClass(), "category", tempStringValue);
       if (category == null) category = ResourceCategory.toResourceCategory(tempStringValue); 
    } 
    containerReference = (WTContainerRef)retrieve.readObject("containerReference", containerReference, WTContainerRef.class, true); 
    description = retrieve.getString("description"); 
    enabled = retrieve.getBoolean("enabled"); 
    // Built with a constructor, so indexerSet is never null after a datastore read.
    indexerSet = new IndexerSet(retrieve.getString("indexerSet")); 
    name = retrieve.getString("name"); 
    planReference = (ObjectReference)retrieve.readObject("planReference", planReference, ObjectReference.class, true); 
  }

  /**
   * When readSuperDone is true the caller has already read the superclass state, so reading it
   * here again would consume the wrong bytes.
   */
  boolean readVersion15033327284473509L(ObjectInput input, long version, boolean readSuperDone) throws IOException, ClassNotFoundException {
    if (!readSuperDone) {
      super.readExternal(input);
    }
    String tempStringValue;
    tempStringValue = (String)input.readObject();
    try {
	      // If the generic enumerated-type lookup rejects the string, the value is resolved
	      // against the ResourceCategory set instead.
	      category = (ResourceCategory)EnumeratedTypeUtil.toEnumeratedType(tempStringValue);
    } catch (WTInvalidParameterException e) {
      category = ResourceCategory.toResourceCategory(tempStringValue);
    }
    containerReference = (WTContainerRef)input.readObject();
    description = (String)input.readObject();
    enabled = input.readBoolean();
    indexerSet = (IndexerSet)input.readObject();
    name = (String)input.readObject();
    planReference = (ObjectReference)input.readObject();
    return true;
  }

  /**
   * Only the current UID reads the current layout. Any other UID goes to readOldVersion, which
   * throws here, so the rewrite request below runs only if an override of readOldVersion returns.
   */
  protected boolean readVersion(ProjectResource thisObject, ObjectInput input, long version, boolean skipDeclaredFields, boolean skipSuperCall) throws IOException, ClassNotFoundException {
    int count = 1;
    if(version == EXTERNALIZATION_VERSION_UID) {
      return readVersion15033327284473509L(input, version, skipSuperCall);
    }
    if(version == EXTERNALIZATION_VERSION_UID) {
      return ((ProjectResource)this).readVersion15033327284473509L(input, version, skipSuperCall);
    }
    boolean complete = readOldVersion(input, version, skipDeclaredFields, skipSuperCall);
    if (input instanceof PDSObjectInput) {
      // A blob read from the datastore in an older layout is flagged to be written back in the
      // current layout.
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return complete;
  }

  protected boolean super_readVersion_ProjectResource(_ProjectResource thisObject, ObjectInput input, long version, boolean skipDeclaredFields, boolean skipSuperCall) throws IOException, ClassNotFoundException {
    return super.readVersion(thisObject, input, version, skipDeclaredFields, skipSuperCall);
  }

  @SuppressWarnings({"unused", "deprecation"})
  boolean readOldVersion(ObjectInput input, long version, boolean skipDeclaredFields, boolean skipSuperCall) throws IOException, ClassNotFoundException {
    // No older stream layout is accepted. The message reports both the stream UID and the local
    // UID.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
