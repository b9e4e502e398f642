/*
 * Restores a collaboration template from a serialized stream in either of two layouts, and checks
 * whether any collaboration container still refers to the template. The base class writes a
 * version number ahead of the fields, and readVersion here uses that number to pick the field
 * order. The persistence annotation marks name and structure as required and makes the name unique
 * within one container reference id.
 */
package wt.workflow.collaboration;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Enumeration;

import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.pds.PDSObjectInput;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.xml.XMLLob;

/**
 * CollaborationTemplate this class represent the definition for a CollaborationContainer.
 **/

@GenAsPersistable(superClass = Item.class, interfaces = {WTContained.class}, properties = {
    @GeneratedProperty(name = "name", type = java.lang.String.class, javaDoc = "The name of the template.", constraints = @PropertyConstraints(required = true)),
    @GeneratedProperty(name = "description", type = java.lang.String.class, javaDoc = "The description for the template"),
    @GeneratedProperty(name = "structure", type = wt.xml.XMLLob.class, javaDoc = "Contains the xml definition that must be used when instantiating DiscussionForum objects for this template.", constraints = @PropertyConstraints(required = true))}, tableProperties = @TableProperties(compositeUnique1 = "containerReference.key.id + name"), versions =
        6981182632498803143L)
public abstract class CollaborationTemplate
        extends _CollaborationTemplate {
  static final long serialVersionUID = 1L;
  // Version number of the older stream layout, which holds description, name and structure but no
  // container reference.
  private static final long R60_EXTERNALIZATION_VERSION_UID = -6176500483319203283L;

  @Override
  protected boolean readVersion(wt.workflow.collaboration.CollaborationTemplate classInstance, ObjectInput input, long externalizationVersion, boolean isDBOnlyExtern, boolean primaryVersionSet) throws IOException, ClassNotFoundException {
    boolean clusterable = true;
    // The older layout has no container reference in the stream, so containerReference keeps
    // whatever value the object already had.
    if (externalizationVersion == R60_EXTERNALIZATION_VERSION_UID) {
      if (!primaryVersionSet)
        super_readExternal_CollaborationTemplate(input);
      description = (String)input.readObject();
      name = (String)input.readObject();
      structure = (XMLLob)input.readObject();
    } else if (externalizationVersion == EXTERNALIZATION_VERSION_UID) {
      if (!primaryVersionSet)
        super_readExternal_CollaborationTemplate(input);
      // The read order must match _CollaborationTemplate.writeExternal: container reference,
      // description, name, structure.
      containerReference = (WTContainerRef)input.readObject();
      description = (String)input.readObject();
      name = (String)input.readObject();
      structure = (XMLLob)input.readObject();
    } else {
      // As declared in the base class, readOldVersion throws InvalidClassException, so the rewrite
      // request below runs only if an override returns normally and the input came from the
      // datastore.
      clusterable = readOldVersion(input, externalizationVersion, isDBOnlyExtern, primaryVersionSet);
      if (input instanceof PDSObjectInput)
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

    }
    return clusterable;
  }

  // Returns true only when no CollaborationContainer has a definitionReference pointing at this
  // template's object identifier; a single referencing container makes it false.
  public boolean canDelete() throws WTException {
    QuerySpec qSpec = new QuerySpec(CollaborationContainer.class);
    SearchCondition tsquery = new SearchCondition(CollaborationContainer.class, "definitionReference.key", "=", PersistenceHelper.getObjectIdentifier(this));
    qSpec.appendWhere(tsquery);
    return !((Enumeration)PersistenceHelper.manager.find(qSpec)).hasMoreElements();
  }

  @Override
  boolean readVersion6981182632498803143L(ObjectInput input, long externalizationVersion, boolean primaryVersionSet) throws IOException, ClassNotFoundException {
    if (!primaryVersionSet)
      super_readExternal_CollaborationTemplate(input);
    containerReference = (WTContainerRef)input.readObject();
    description = (String)input.readObject();
    name = (String)input.readObject();
    structure = (XMLLob)input.readObject();
    return true;
  }
}
