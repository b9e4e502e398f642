package wt.representation;

import java.beans.PropertyVetoException;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.viewmarkup.Fidelity;

/**
 * Marked as a remote interface. Most operations come as a single-object form and a WTCollection
 * form, and the collection forms key their results by the input references. Methods declared to
 * return Void can only return null, so callers should rely on the thrown WTException rather than
 * on the return value to detect failure.
 */
@RemoteInterface
public interface RepresentationService {

    /**
     * @param representable the Representable to get the thumbnail
     * @return thumbnail of the representable according to its default representation.
     */
    ApplicationData getThumbnail(Representable representable) throws WTException;
    /**
     * @param representation the Representation to get the thumbnail
     * @return thumbnail of the input representation.
     */
    ApplicationData getThumbnail(Representation representation) throws WTException;

    /**
     * @param representation input representation
     * @return contributors who are making this representation out-of-date.
     */
    QueryResult getOutOfDateRepresentationContributors(Representation representation) throws WTException;

    /**
     * @param representations input representations
     * @return a WTKeyedMap; key: representation, value: contributors out-of-date for key
     */
    WTKeyedMap getOutOfDateRepresentationContributors(WTCollection representations) throws WTException;

    /**
     * @param object the object who holds the representations
     * @param subtype the subtype of the representations requested
     * @return set of Representations of type subtype held by object
     */
    WTSet getRepresentations(WTReference object, String subtype) throws WTException;

    /**
     * @param rep the rendition participant
     *
     * @return the set of representations that the target object is associated with
     */
    QueryResult getRepresentations(Representable rep) throws WTException;

    /**
     * @param representables - WTCollection of Representable references.
     *                            
     * @return - WTKeyedMap with the Representations for each Representable reference.
     */
    WTKeyedMap getRepresentations(WTCollection representables) throws WTException;

    /**
     * @param representation the Representation
     *
     * @return the Representable associated with the specified representation.
     */
    Representable getRepresentable(Representation representation) throws WTException;
    /**
     * @param representations - WTCollection of Representation references.
     *                            
     * @return  WTValuedMap (Map with key: Representation reference, value: its Representable).
     */
    WTValuedMap getRepresentable(WTCollection representations) throws WTException;
    /**
     * @param representation the Representation object to store
     * @param representable the Representable object associated with the representation
     * @param identity identity of the Representation
     *
     * @return persistent object of Representation
     */
    Representation storeRepresentation(Representation representation, Representable representable, String identity, String contentHolderNumber,
            RepresentationType representationType) throws WTException, WTPropertyVetoException,
            PropertyVetoException;

    /**
     * @param rep the Representation to delete
     * Deletes the representation object and its content
     */
    Void deleteRepresentation(Representation rep) throws WTException;
    /**
     * @param rep the Representation to delete
     * @param notify set this to false and no event will be emitted on representation delete.
     * Deletes the representation object and its content
     */
    Void deleteRepresentation(Representation rep, boolean notify) throws WTException;
    /**
     * @param reps representations to delete
     * @param notify set this to false and no event will be emitted on representation delete.
     * Deletes the representation objects and their content
     */
    Void deleteRepresentation(WTSet reps, boolean notify) throws WTException;

    /**
     * @param representable input representable.
     * @return the default Representation.
     * @throws WTException
     */
    Representation getDefaultRepresentation(Representable representable) throws WTException;
    /**
     * @param representable input WTCollection of Representables.
     * @return WTValuedMap (Map with keys: Representable references, values: default Representation).
     * @throws WTException
     */
    WTValuedMap getDefaultRepresentation(WTCollection representable) throws WTException;

    /**
     * @param representable the Representable object
     * @param representation the Representation object set new default to
     * @return the default representation
     *
     * Sets the representation as the default for the representable
     */
    Representation makeDefaultRepresentation(Representable representable, Representation representation)
            throws WTException, PropertyVetoException;
    /**
     * @param obj
     *
     * Emits a publish event for the input representable or representation.
     */
    void emitReadyToPublishEvent(Persistable obj) throws WTException;  
    /**
     * @param objects
     * @param context
     * 
     * Emits a publish event for the input objects.
     */
    void emitReadyToPublishEvent(Vector objects, ConfigSpec context) throws WTException;  
    /**
     * @param objects
     * @param context
     * @param flags
     * 
     * Emits a publish event for the input objects.
     */
    void emitReadyToPublishEvent(Vector objects, ConfigSpec context, int flags) throws WTException;  
    /**
     * @param representable input representable.
     * @return the 3D thumbnail of the input representable.
     * @throws WTException
     */
    ApplicationData get3DThumbnail(Representable representable) throws WTException;
    /**
     * @param representation the Representation to get the 3d thumbnail
     * @return 3D thumbnail of the input representation.
     */
    ApplicationData get3DThumbnail(Representation representation) throws WTException;
    /**
     * @param representation input representation
     * @return the representation publish parameters as a XML document.
     */
    ApplicationData getPublishParamsXML(Representation representation) throws WTException ;
    /**
     * @param representations a WTCollection of Representation references.
     * @return WTKeyedMap, keys are Representation references, values their bounding boxes.
     */
    WTKeyedMap getBoundingBox(WTCollection representations) throws WTException;
    /**
     * Same functionality as getBoundingBox with pre-caching of octrees
     * @param preCacheArray whether to pre-cache the octrees
     */
    WTKeyedMap getBoundingBox(WTCollection representations, boolean preCacheArray) throws WTException;
    /**
     * Overload of getBoundingBox with preCacheArray plus modifyTheList. The two-argument form
     * documents preCacheArray as pre-caching octrees. What modifyTheList does is left to the
     * implementation, so callers should not assume the input collection is left unchanged.
     */
    WTKeyedMap getBoundingBox(WTCollection representations, boolean preCacheArray, boolean modifyTheList) throws WTException;

    /**
     * Full form of setDefaultRepresentation. The shorter overloads take the same representable,
     * representation and checkModel, and drop fireEvent and checkVoids. checkModel is a Boolean,
     * not a boolean, so it can also be passed as null.
     */
    Representation setDefaultRepresentation(Representable representable, Representation representation, Boolean checkModel,
            boolean fireEvent, boolean checkVoids) throws WTException, PropertyVetoException;
    /**
     * Overload of setDefaultRepresentation
     */
    Representation setDefaultRepresentation(Representable representable, Representation representation, Boolean checkModel,
            boolean fireEvent) throws WTException, PropertyVetoException;
    /**
     * Overload of setDefaultRepresentation
     */
    Representation setDefaultRepresentation(Representable representable, Representation representation, Boolean checkModel) throws WTException, PropertyVetoException;
    /**
     * Emits ViewEvent for a caller-provided Representation.
     *
     * @param representation the content holder the view event is emitted for.
     * @param cv the related content.
     *
     * @return true if view event is triggered otherwise false.
    **/
    Boolean emitViewEvent(ContentHolder representation,  ApplicationData cv) throws WTException;
    /**
     * Emits ViewEvent for a map of Representations.
     * 
     * @param representations - WTKeyedMap with ContentHolder keys and ApplicationData values.
    **/
    void emitViewEvent (WTKeyedMap representations) throws WTException;
    /**
     * Verifies if the input content is a supported content for emitViewEvent.
     */
    Boolean isViewEventContent(ContentHolder targetObject, ApplicationData cv) throws WTException;
    /**
     * Emit a send to print event.
     */
    void emitSentToPrintEvent(WTKeyedMap map) throws WTException;  
    /**
     * Emit a send to print event with additional parameters.
     */
    void emitSentToPrintEvent(Persistable obj, List<String[]> parameters) throws WTException;
    /**
     * Retrieve the Thumbnail_Small.
     */
    ApplicationData getThumbnailSmall(Representable rep) throws WTException;
    /**
     * Representation-level form of getThumbnailSmall. It matches the getThumbnail and
     * get3DThumbnail pairs, which take either the Representable or one Representation.
     */
    ApplicationData getThumbnailSmall(Representation rep) throws WTException;
    /**
     * Generates and associates RepresentationOctree for each input Representation
     *
     * @param reps collection of Representation references
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    void setOctrees(WTCollection reps) throws WTException, WTPropertyVetoException;
    /**
     * Given an input list of Representations find any associated WfDynamicNavCriteriaLink
     * @param reps list of Representations
     * @return QueryResult
     */
    QueryResult findRepsDerivedFromNavCriteriaLink(Set<Representation> reps) throws WTException;
    /**
     * Given an input list of Representations find any Representables with NavCriteriaLink.
     * @param reps list of Representations
     * @return QueryResult
     */
    QueryResult findRepresentableNavCriteriaLink(Set<Representation> reps) throws WTException;
    /**
     * Given an input list of Representations find any Representables that have been configured.
     * @param reps list of Representations
     * @return QueryResult
     */
    QueryResult findRepresentableConfigSpecLink(Set<Representation> reps) throws WTException;
    /**
     * Given an input list of Representations find any RepresentableConfigSpecLink.
     * @param reps list of Representations
     * @return QueryResult
     */
    QueryResult findRepsDerivedFromConfigSpecLink(Set<Representation> reps) throws WTException;
    /**
     * Retrieves the Fidelities of a Representation
     * 
     * @param rep The representation to query for fidelities.
     * @return A WTCollection of Fidelities associated.
     *
     * @throws WTException
     */
    WTCollection getFidelities(Representation rep) throws WTException;
    /**
     * Retrieves Fidelities of the input Representations.
     * 
     * @param reps A WTCollection of Representation references.
     * 
     * @return A WTKeyedMap with Representation references as keys and their Fidelities as values.
     *
     * @throws WTException
     */
    WTKeyedMap getFidelities(WTCollection reps) throws WTException;
    /**
     * Retrieves the Fidelity of a Representation identified by the type (XMLFidelity, STEPFidelity etc.). 
     * 
     * @param rep the representation to query for fidelities.
     * @param type Identifies a type of Fidelity to find for the input Representation.
     *
     * @return The Fidelity instance for the specified type in the representation
     */
    Fidelity getFidelity(Representation rep, String type) throws WTException;
    /**
     * Retrieves the preferred Fidelity of a Representation
     * 
     * @param rep the representation to query for fidelities
     *
     * @return The preferred Fidelity associated with the input representation
     *
     * @throws WTException
     */
    Fidelity getPreferredFidelity(Representation rep) throws WTException;
    /**
     * Retrieves the preferred Fidelity of a Representation identified by the type (XMLFidelity, STEPFidelity etc.). 
     * 
     * @param rep the representation to query for fidelities
     * @param type Identifies a type of Fidelity to find for the input Representation
     *
     * @return The Fidelity instance for the specified type in the representation
     */
    Fidelity getPreferredFidelity(Representation rep, String type) throws WTException;
    /**
     * Retrieves the preferred Fidelities of an input set of Representations.
     * 
     * @param reps set of Representations to query for fidelities
     *
     * @return mapping of input representation to their fidelities
     * 
     * @throws WTException
     */
    WTKeyedMap getPreferredFidelity(WTCollection reps) throws WTException;
    /**
     * Retrieves the preferred Fidelities of an input set of Representations,
     * further limited by the input type.
     * 
     * @param reps set of Representations to query for fidelities
     * @param type fidelity type (XMLFidelity, STEPFidelity etc.)
     * @param getVersioned
     *
     * @return mapping of input representation to their fidelities
     * 
     * @throws WTException
     */
    WTKeyedMap getPreferredFidelity(WTCollection reps,String type,boolean getVersioned) throws WTException;

    /**
     * Extends the three-argument getPreferredFidelity with getBreadContent. It keeps the same
     * result shape: a map keyed by the input Representation references with their fidelities as
     * values.
     */
    WTKeyedMap getPreferredFidelity(WTCollection reps,String type,boolean getVersioned, boolean getBreadContent) throws WTException;

}
