package wt.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.services.ManagerService;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Event fired by the version control service. Most operations on iterations are announced by a
 * pre-<OPERATION> event and followed by a post-<OPERATION> event. The operations with pre and post events are :
 * Supersede, 
 * Rollback, 
 * Rollup, 
 * Insert Iteration, 
 * Delete Iteration(s), 
 * Merge.
 */

public class VersionControlServiceEvent extends KeyedEvent implements Serializable
{
    private static final String RESOURCE = "wt.vc.vcResource";
    private static final String CLASSNAME = VersionControlServiceEvent.class.getName();

    /**
     * This EventKey will be used when a new iteration is created.
     */
    public static final String NEW_ITERATION = "NEW_ITERATION";
    /**
     * This EventKey will be used when a new version is created.
     */
    public static final String NEW_VERSION = "NEW_VERSION";
    /**
     * This EventKey will be used before a supersede. For a single-object event the event target is a Vector 
     * whose first element is the superseded iteration and whose second element is the superseding iteration.
     */
    public static final String PRE_SUPERSEDE = "PRE_SUPERSEDE";
    /**
     * This EventKey will be used after a supersede.
     */
    public static final String POST_SUPERSEDE = "POST_SUPERSEDE";
    /**
     * This EventKey will be used before a rollback. The event target is a Vector of iterations, 
     * see getRolledBackIterations().
     */
    public static final String PRE_ROLLBACK = "PRE_ROLLBACK";
    /**
     * This EventKey will be used after a rollback. The event target is a Vector of iterations, 
     * see getRolledBackIterations().
     */
    public static final String POST_ROLLBACK = "POST_ROLLBACK";
    /**
     * This EventKey will be used before a rollup. The event target is a Vector of iterations, 
     * see getRolledUpIterations().
     */
    public static final String PRE_ROLLUP = "PRE_ROLLUP";
    /**
     * This EventKey will be used after a rollup. The event target is a Vector of iterations, 
     * see getRolledUpIterations().
     */
    public static final String POST_ROLLUP = "POST_ROLLUP";

    /**
     * This EventKey will be used before an iteration is inserted. The event target is the inserted 
     * iteration
     */
    public static final String PRE_INSERT_ITERATION = "PRE_INSERT_ITERATION";
    /**
     * This EventKey will be used after an iteration is inserted. The event target is the inserted 
     * iteration
     */
    public static final String POST_INSERT_ITERATION = "POST_INSERT_ITERATION";
    /**
     * This EventKey will be used before an iteration is deleted. The event target is the 
     * iteration to be deleted.
     */
    public static final String PRE_DELETE_ITERATION = "PRE_DELETE_ITERATION";
    /**
     * This EventKey will be used after an iteration is deleted. The event target is the 
     * deleted iteration.
     */
    public static final String POST_DELETE_ITERATION = "POST_DELETE_ITERATION";

    /**
     * This EventKey will be used when an iteration is about to be Merged. 
     * The event target will be the merged iteration. The Auxiliary Data will be an
     * array of iterations. The first entry will be the source iteration, 
     * the second entry will be the destination iteration.
     */
    public static final String PRE_MERGE = "PRE_MERGE";

    /**
     * This EventKey will be used when an iteration merge is completed. 
     * The event target will be the merged iteration. The Auxiliary Data will be an
     * array of iterations. The first entry will be the source iteration, 
     * the second entry will be the destination iteration.
     */
    public static final String POST_MERGE = "POST_MERGE";
    
    /**
     * This EventKey will be used before a new version is created.
     */
    public static final String PRE_NEW_VERSION = "PRE_NEW_VERSION";

    /**
     * This EventKey will be used before iterations are deleted.
     */
    public static final String PRE_DELETE_ITERATIONS = "PRE_DELETE_ITERATIONS";
    
    /**
     * This EventKey will be used after iterations are deleted.
     */
    public static final String POST_DELETE_ITERATIONS = "POST_DELETE_ITERATIONS";
    private Object auxEventData;

    /**
     * @return Object auxEventData that was passed in the constructor, or null.
     */
    public Object getAuxEventData() {
        return this.auxEventData;
    }

    /**
     * Constructs an event for an operation on a single version.
     * @param eventType is the name for the pre or post event for the operation.
     * @param versioned is the event target.
     */
    public VersionControlServiceEvent(String eventType, Versioned versioned) throws VersionControlException, WTPropertyVetoException
    {
        super(eventType, versioned);
    }

    /**
     * Constructs an event with an arbitrary event target.
     * @param eventType is the name for the pre or post event for the operation.
     * @param eventTarget is the event target.
     */
    public VersionControlServiceEvent(String eventType, Object eventTarget) throws VersionControlException, WTPropertyVetoException
    {
        super(eventType, eventTarget);
    }
    
    /**
     * This is simple constructor of this class used for a collection of iterations in vector 
     * corresponding to operations for either superseding or rollup.
     * @param eventType is the name for the pre or post event for the operation.
     * @param eventTarget is the event target.
     */
    public VersionControlServiceEvent(String eventType, Vector eventTarget) throws VersionControlException, WTPropertyVetoException
    {
        super(eventType, eventTarget);
    }
    
    /**
     * This method constructs an event where the event target is the iteration whose operation is 
     * called out by eventType.
     */
    public VersionControlServiceEvent(String eventType, Iterated eventTarget) throws VersionControlException, WTPropertyVetoException
    {
        super(eventType, eventTarget);
    }

    /**
     * This method constructs an event where the event target is the primary iteration in the operation 
     * called out by eventType, and auxEventData carries additional information for the operation.
     */
    public VersionControlServiceEvent(String eventType, Iterated eventTarget, Object auxEventData) throws VersionControlException, WTPropertyVetoException
    {
        // Delegates to the Iterated constructor so the target is set by the superclass before the
        // auxiliary data is stored; the auxiliary field is never passed to the superclass.
        this(eventType, eventTarget);
        this.auxEventData = auxEventData;
    }

    /**
     * This method constructs an event where the target is the collection of versioned objects for the operation 
     * represented in the eventType.
     */
    public VersionControlServiceEvent(String eventType, WTCollection eventTarget) throws VersionControlException, WTPropertyVetoException
    {
        super(eventType, eventTarget);
    }

    /**
     * This method constructs an event where the target is the collection of versioned objects for the operation 
     * represented in the eventType.
     */
    public VersionControlServiceEvent(String eventType, WTCollection eventTarget, Object auxEventData) throws VersionControlException, WTPropertyVetoException
    {
        super(eventType, eventTarget);
        this.auxEventData = auxEventData;
    }

    /**
     * This method constructs an event where the target is a map of versioned objects for the operation 
     * represented in the eventType.
     */
    public VersionControlServiceEvent(String eventType, WTValuedMap eventTarget) throws VersionControlException, WTPropertyVetoException
    {
        super(eventType, eventTarget);
    }

    /**
     * Generate a unique key for this class.
     */
    public static String generateEventKey(String eventType)
    {
        return KeyedEvent.generateEventKey(VersionControlServiceEvent.class.getName(), eventType);
    }    

    /**
     * @return the superseded iteration of a single-object supersede event
     **/
    public Iterated getSupersededIteration()
    {
        Vector vector = (Vector)getEventTarget();
        return (Iterated)vector.elementAt(0);
    }


    /**
     * @return the superseding iteration of a single-object supersede event
     **/
    public Iterated getSupersedingIteration()
    {
        Vector vector = (Vector)getEventTarget();
        return (Iterated)vector.elementAt(1);
    }

    /**
     * @return the rolledback iterations for a Rollback event 
     **/
    public Vector getRolledBackIterations() 
    {
        return (Vector)getEventTarget();
    }

    /**
     * @return the rolledup iterations for a Rollup event 
     **/
    public Vector getRolledUpIterations() 
    {
        return (Vector)getEventTarget();
    }

    /**
     * @return the appended iteration; same as getIteration().  
     **/
    public Iterated getAppendedIteration() {
        return getIteration();
    }
    
    /**
     * This method returns the source side iteration in a single-object merge event.
     * @return source iteration for PRE_MERGE, POST_MERGE events.
     */
    public Versioned getMergeSourceIteration()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getMergeSourceIteration() on non-merge event!");
        } 
        else if(getEventTarget() instanceof WTCollection)        
        {
            throw new UnsupportedOperationException("Can only call getMergeSourceIteration() on single-object merge event!");
        }
        else
        {
            // Single-object merge events carry a two-element array as auxiliary data, built by
            // createSingleObjectMergeEvent: index 0 is the source and index 1 is the destination.
            // Any other auxiliary data fails here with a ClassCastException.
            Versioned[] iterations = (Versioned[]) getAuxEventData();
            return iterations[0];
        }
    }
    
    /**
     * This method returns the destination side iteration in a single-object merge event.
     * @return destination iteration for PRE_MERGE, POST_MERGE events.
     */
    public Versioned getMergeDestinationIteration()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getMergeDestinationIteration() on non-merge event!");
        }
        else if(getEventTarget() instanceof WTCollection)        
        {
            throw new UnsupportedOperationException("Can only call getMergeDestinationIteration() on single-object merge event!");
        }
        else
        {
            // Index 1 of the two-element array is the destination iteration. The layout is set in
            // createSingleObjectMergeEvent.
            Versioned[] iterations = (Versioned[]) getAuxEventData();
            return iterations[1];
        }        
    }
    
    /**
     * This method returns the merged iteration in a single-object merge event.
     * @return the merged iteration for PRE_MERGE, POST_MERGE events.
     */
    public Versioned getMergedIteration()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getMergedIteration() on non-merge event!");
        }
        else if(getEventTarget() instanceof WTCollection)        
        {
            throw new UnsupportedOperationException("Can only call getMergedIteration() on single-object merge event!");
        }
        else
        {
            return (Versioned) getEventTarget();
        }        
    }

    /**
     * @return the event target as an iteration
     **/
    public Iterated getIteration()
    {
        return (Iterated)getEventTarget();
    }

    /**
     * Splits a multi-object event into single-object events. Rollup events are grouped by master, 
     * merge events yield one event per source iteration and PRE_SUPERSEDE map events yield one event per entry.
     * @return an array of single-object events.
     */
    public KeyedEvent[] toSingleObjectEvents() throws WTException
    {
        KeyedEvent[] singleObjectEvents = null;
        Object eventTarget = getEventTarget();
        if( eventTarget instanceof WTCollection )
        {
            if( getEventType().equals(PRE_ROLLUP) )
            {
                // Rollup iterations are grouped by master reference, so each resulting event holds
                // every rolled-up iteration of one master. For example, five iterations across two
                // masters yield two events, holding for instance three and two iterations.
                Map groupToEventTarget = new HashMap();
    
                Iterator iterator = getTargetCollectionIterator();
                while( iterator.hasNext() )
                {
                    Iterated iterated = (Iterated)iterator.next();
                                                                                                                       
                    ObjectReference groupReference = iterated.getMasterReference();
                    // The first iteration seen for a master starts a new Vector. Later ones are
                    // appended to that same Vector, so the put in the else branch only re-stores
                    // the same instance.
                    if( groupToEventTarget.get(groupReference) == null )
                    {
                        Vector vector = new Vector();
                        vector.add(iterated);
                        groupToEventTarget.put(groupReference, vector);    
                    }
                    else
                    {
                        Vector v = (Vector)groupToEventTarget.get(groupReference);
                        v.add(iterated);
                        groupToEventTarget.put(groupReference, v);
                    }
                }
    
                // The events come out in HashMap order, not in the order the iterations appeared
                // in the collection.
                iterator = groupToEventTarget.values().iterator();
                List singleObjectEventList = new ArrayList();
                while( iterator.hasNext() )
                {
                    try {
                        singleObjectEventList.add(new VersionControlServiceEvent(getEventType(), (Vector)iterator.next() ));
                    } catch (WTPropertyVetoException e) {
                        throw new WTRuntimeException(e, "Unexpected Run Time Exception");
                    }
                }
    
                singleObjectEvents = (KeyedEvent[])singleObjectEventList.toArray(new KeyedEvent[singleObjectEventList.size()]);
            }
            else if(PRE_MERGE.equals(getEventType()) || POST_MERGE.equals(getEventType()) )
            {
                // Multi-object merge events carry a four-element array of maps, built by
                // createMultiObjectMergeEvent. Only index 0 (source to destination) and index 1
                // (source to merged) are needed to rebuild the single-object events.
                WTValuedMap[] maps = (WTValuedMap[]) getAuxEventData();
                WTValuedMap sourceToDestinationsMap = maps[0];
                WTValuedMap sourceToMergedIterationsMap = maps[1];
                
                // The result is sized by the source-to-destination map, so every source key must
                // also be a key in the source-to-merged map. If one is missing, mergedRef is null
                // and the dereference below throws.
                singleObjectEvents = new VersionControlServiceEvent[sourceToDestinationsMap.size()];
                int i = 0;
                for(Iterator iter = sourceToDestinationsMap.entrySet().iterator(); iter.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    WTReference sourceRef = (WTReference) entry.getKey();                   
                    WTReference destRef = (WTReference) entry.getValue();
                    WTReference mergedRef = (WTReference) sourceToMergedIterationsMap.get(sourceRef);

                    Versioned sourceIteration = (Versioned) sourceRef.getObject();
                    Versioned destinationIteration = (Versioned) destRef.getObject();
                    Versioned mergedIteration = (Versioned) mergedRef.getObject();
                    
                    try 
                    {
                        singleObjectEvents[i] = createSingleObjectMergeEvent( getEventType(), mergedIteration, sourceIteration, destinationIteration);
                        // The index only advances after an event has been created, so the slots
                        // fill in map iteration order with no gaps.
                        i++;
                    } 
                    catch (WTPropertyVetoException e) 
                    {
                        throw new WTRuntimeException(e, "Unexpected Run Time Exception");
                    }
                }                        
                
            } 
            else 
            {
                singleObjectEvents = super.toSingleObjectEvents();
                
                // The superclass split does not know about auxEventData, so for PRE_NEW_VERSION it
                // is copied onto each single-object event. The same instance is shared by all of
                // them.
                if(PRE_NEW_VERSION.equals(getEventType()) && getAuxEventData() != null)
                    for(int i = 0; i < singleObjectEvents.length; i++)
                        copyAuxEventData(singleObjectEvents[i]);
            }
        }
        else if( eventTarget instanceof WTValuedMap )
        {
            List singleObjectEventList = new ArrayList();
            
            Iterator iterator = getTargetMapIterator();
            // Only PRE_SUPERSEDE map targets are split here. For any other event type with a map
            // target, the method returns null.
            if( getEventType().equals(PRE_SUPERSEDE) )
            {
                while( iterator.hasNext() )
                {
                    Object key = iterator.next();
                    Persistable auxData = getTargetMap().getPersistable((Persistable)key);

                    // Each entry becomes a two-element Vector laid out as getSupersededIteration
                    // and getSupersedingIteration expect: index 0 is the map key and index 1 is
                    // its mapped value.
                    Vector vector = new Vector(2);
                    vector.addElement(key);
                    vector.addElement(auxData);

                    try {
                        singleObjectEventList.add(new VersionControlServiceEvent(getEventType(), vector));
                    } catch (WTPropertyVetoException e) {
                        throw new WTRuntimeException(e, "Unexpected Run Time Exception");
                    }
                }

                singleObjectEvents = (KeyedEvent[])singleObjectEventList.toArray(new KeyedEvent[singleObjectEventList.size()]);
            }
        }
        
        // Stays null for a Vector or plain Persistable target, and for map targets that are not
        // PRE_SUPERSEDE.
        return singleObjectEvents;
    }

    /**
     * Converts a single-object event into the corresponding multi-object event. Merge events, single-object 
     * PRE_SUPERSEDE and PRE_ROLLUP events are converted here; other Vector targets yield null.
     * @return the multi-object event.
     */
    public KeyedEvent toMultiObjectEvent()
    {
        KeyedEvent multiObjectEvent = null;

        Object eventTarget = getEventTarget();
        if( eventTarget instanceof Persistable )
        {
            if( PRE_MERGE.equals(getEventType()) || POST_MERGE.equals(getEventType()) )
            {
                // These three getters re-check the event type and target shape. This path only
                // reaches them for single-object merge events, so they do not throw here.
                Versioned primary = getMergedIteration();
                Versioned source = getMergeSourceIteration();    
                Versioned destination = getMergeDestinationIteration();
                
                // All four maps are built, each with one entry, so the multi-object event has the
                // same four-map auxiliary layout as events fired by fireMultiObjectMergeEvent.
                WTValuedMap sourceToDestinationIterationsMap = new WTValuedHashMap(1);
                sourceToDestinationIterationsMap.put(source, destination);
    
                WTValuedMap sourceToMergedIterationsMap = new WTValuedHashMap(1);
                sourceToMergedIterationsMap.put(source, primary);
                
                WTValuedMap mergedToDestinationIterationsMap = new WTValuedHashMap(1);
                mergedToDestinationIterationsMap.put(primary, destination);
                
                WTValuedMap destinationToMergedIterationsMap = new WTValuedHashMap(1);
                destinationToMergedIterationsMap.put(destination, primary);
                
                try
                {
                    multiObjectEvent = createMultiObjectMergeEvent(getEventType(), sourceToDestinationIterationsMap, sourceToMergedIterationsMap, mergedToDestinationIterationsMap, destinationToMergedIterationsMap);
                }
                catch(VersionControlException vce)
                {
                    throw new WTRuntimeException(vce, "Unexpected Run Time Exception");
                }
                catch (WTPropertyVetoException e)
                {
                    throw new WTRuntimeException(e, "Unexpected Run Time Exception");
                }
            }
            else
            {
                multiObjectEvent = super.toMultiObjectEvent();
                // Carries PRE_NEW_VERSION auxiliary data across to the combined event. For other
                // event types this call does nothing.
                copyAuxEventData(multiObjectEvent);
            }
        }
        else if( eventTarget instanceof Vector )
        {
            try
            {
                // Only PRE_SUPERSEDE and PRE_ROLLUP Vector targets are converted. Rollback and
                // other Vector events leave the result null.
                if( getEventType().equals(PRE_SUPERSEDE) )
                {
                    WTValuedHashMap map = new WTValuedHashMap(1);
                    // Rebuilds the one-entry map from the Vector layout, with the superseded
                    // iteration as key and the superseding iteration as value. This reverses the
                    // split done in toSingleObjectEvents.
                    map.put(getSupersededIteration(), getSupersedingIteration());
        
                    multiObjectEvent = new VersionControlServiceEvent(getEventType(), map);
                }
                else if( getEventType().equals(PRE_ROLLUP) )
                {
                    WTArrayList wtArrayList = new WTArrayList();
                    wtArrayList.addAll(getRolledUpIterations());
    
                    multiObjectEvent = new VersionControlServiceEvent(getEventType(), wtArrayList);
                }
            }
            catch(VersionControlException vce)
            {
                throw new WTRuntimeException(vce, "Unexpected Run Time Exception");
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTRuntimeException(e, "Unexpected Run Time Exception");
            }
        }

        return multiObjectEvent;
    }
    
    /**
     * @return the event target as a map.
     */
    public WTValuedMap getTargetMap()
    {
        return (WTValuedMap)getEventTarget();
    }

    public WTCollection getTargetCollection()
    {
        return (WTCollection)getEventTarget();
    }
 
    //For multi-object events the WTValuedMap returned by this method is unmodifiable. 
    public WTValuedMap getMergeSourceToDestinationsMap()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getMergeSourceToDestinationsMap() on non-merge event!");
        }
        else if(getEventTarget() instanceof WTCollection)
        {
            // For multi-object events, index 0 of the four-map auxiliary array is the unmodifiable
            // source-to-destination map.
            WTValuedMap[] maps = (WTValuedMap[]) getAuxEventData();
            return maps[0];
        }
        else
        {
            // For a single object, a new one-entry map is built on every call. Changes made to it
            // do not affect the event.
            Versioned source = getMergeSourceIteration();
            Versioned destination = getMergeDestinationIteration();
            WTValuedMap map = new WTValuedHashMap(1);
            map.put(source, destination);    
            return map;
        }
    }
    
    //For multi-object events the WTValuedMap returned by this method is unmodifiable. 
    public WTValuedMap getMergeSourceToMergedIterationsMap()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getMergeSourceToMergedIterationsMap() on non-merge event!");
        }
        else if(getEventTarget() instanceof WTCollection)
        {        
            // Index 1 of the four-map auxiliary array holds the source-to-merged map.
            WTValuedMap[] maps = (WTValuedMap[]) getAuxEventData();
            return maps[1];
        }
        else
        {        
            Versioned source = getMergeSourceIteration();
            Versioned merged = getMergedIteration();
            WTValuedMap map = new WTValuedHashMap(1);
            map.put(source, merged);    
            return map;    
        }        
    }

    //For multi-object events the WTValuedMap returned by this method is unmodifiable. 
    public WTValuedMap getMergedIterationToDestinationsMap()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getMergedIterationToDestinationsMap() on non-merge event!");
        }
        else if(getEventTarget() instanceof WTCollection)
        {        
            // Index 2 of the four-map auxiliary array holds the merged-to-destination map.
            WTValuedMap[] maps = (WTValuedMap[]) getAuxEventData();
            return maps[2];
        }
        else
        {        
            Versioned merged = getMergedIteration();
            Versioned destination = getMergeDestinationIteration();
            WTValuedMap map = new WTValuedHashMap(1);
            map.put(merged, destination);    
            return map;    
        }        
    }

    //For multi-object events the WTValuedMap returned by this method is unmodifiable.    
    public WTValuedMap getDestinationsToMergedIterationMap()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getDestinationsToMergedIterationMap() on non-merge event!");
        }
        else if(getEventTarget() instanceof WTCollection)
        {        
            // Index 3 of the four-map auxiliary array holds the destination-to-merged map.
            WTValuedMap[] maps = (WTValuedMap[]) getAuxEventData();
            return maps[3];
        }
        else
        {        
            Versioned destination = getMergeDestinationIteration();
            Versioned merged = getMergedIteration();
            WTValuedMap map = new WTValuedHashMap(1);
            map.put(destination, merged);    
            return map;    
        }        
    }

    //For multi-object events the following methods return views of the unmodifiable merge maps.
    
    public WTSet getMergeSourceIterations()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getMergeSourceIterations() on non-merge event!");
        }
        else if(getEventTarget() instanceof WTCollection)                
        {
            // The key set of the source-to-merged map gives the sources.
            return getMergeSourceToMergedIterationsMap().wtKeySet();
        }
        else
        {
            Versioned source = getMergeSourceIteration();
            WTSet set = new WTHashSet(1);
            set.add(source);    
            return set;            
        }
    }

    public WTCollection getMergeDestinationIterations()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getMergeDestinationIterations() on non-merge event!");
        }
        else if(getEventTarget() instanceof WTCollection)                        
        {
            // Values of the source-to-destination map can repeat, so the destinations are returned
            // as a collection rather than a set.
            return getMergeSourceToDestinationsMap().wtValues();
        }
        else
        {
            Versioned destination = getMergeDestinationIteration();
            WTCollection collection = new WTArrayList(1);
            collection.add(destination);    
            return collection;
        }
    }
    
    public WTSet getMergedIterations()
    {
        if(!PRE_MERGE.equals(getEventType()) && !POST_MERGE.equals(getEventType()))
        {
            throw new UnsupportedOperationException("Cannot call getMergedIterations() on non-merge event!");
        }
        else if(getEventTarget() instanceof WTCollection)                                
        {
            // The key set of the merged-to-destination map gives the merged iterations.
            return getMergedIterationToDestinationsMap().wtKeySet();
        }
        else
        {        
            Versioned merged = getMergedIteration();
            WTSet set = new WTHashSet(1);
            set.add(merged);    
            return set;
        }
    }        

    private Iterator getTargetMapIterator() throws WTException
    {
        WTValuedMap wtValuedMap = getTargetMap();
        // Iterates the keys as Persistable objects. toSingleObjectEvents uses these keys to look
        // up the paired value in the map.
        return wtValuedMap.wtKeySet().persistableIterator();
    }

    private Object getAuxObjFromTargetMap(Object key) throws WTException
    {
        WTValuedMap wtValuedMap = getTargetMap();
        return wtValuedMap.get(key);
    }

    private Iterator getTargetCollectionIterator() throws WTException
    {
        WTCollection wtCollection = getTargetCollection();
        return wtCollection.persistableIterator();
    }

    private static VersionControlServiceEvent createSingleObjectMergeEvent( String eventType, Versioned primary, Versioned source, Versioned destination) throws VersionControlException, WTPropertyVetoException
    {            
        // The array order, with source at 0 and destination at 1, is relied on by
        // getMergeSourceIteration and getMergeDestinationIteration.
        Versioned[] source_destination = new Versioned[2];
        source_destination[0] = source;
        source_destination[1] = destination;
        return new VersionControlServiceEvent(eventType, primary, source_destination);
    }

    /**
     * This method will fire a merge against a single versioned business object.
     *
     * @param sm A ManagerService used to fire the event
     * @param eventType the type of merge event, PRE_MERGE or POST_MERGE
     * @param primary the merged iteration, used as the event target
     * @param source the source iteration of the merge
     * @param destination the destination iteration of the merge 
     * 
     * @throws WTException thrown by the ManagerService
     * @throws VersionControlException thrown by the VersionControlServiceEvent
     * @throws WTPropertyVetoException thrown by the VersionControlServiceEvent
     */
    static void fireSingleObjectMergeEvent( ManagerService sm, String eventType, Versioned primary, Versioned source, Versioned destination) throws WTException, VersionControlException, WTPropertyVetoException
    {
        VersionControlServiceEvent vcse = createSingleObjectMergeEvent(eventType, primary, source, destination);
        // The event is dispatched as vetoable, so a listener can abort the merge by throwing, and
        // that exception reaches the caller.
        sm.dispatchVetoableEvent(vcse, vcse.getEventKey());
    }

    private static VersionControlServiceEvent createMultiObjectMergeEvent( String eventType, WTValuedMap sourceToDestinationIterationsMap, WTValuedMap sourceToMergedIterationsMap, WTValuedMap mergedToDestinationIterationsMap, WTValuedMap destinationToMergedIterationsMap) throws VersionControlException, WTPropertyVetoException
    {
        // The maps are wrapped as unmodifiable, so listeners cannot alter the merge data held by
        // the event. A null map is kept as null.
        if(sourceToDestinationIterationsMap != null)
            sourceToDestinationIterationsMap = CollectionsHelper.unmodifiableWTValuedMap(sourceToDestinationIterationsMap);
        
        if(sourceToMergedIterationsMap != null)
            sourceToMergedIterationsMap = CollectionsHelper.unmodifiableWTValuedMap(sourceToMergedIterationsMap);
        
        if(mergedToDestinationIterationsMap != null)
            mergedToDestinationIterationsMap = CollectionsHelper.unmodifiableWTValuedMap(mergedToDestinationIterationsMap);
        
        if(destinationToMergedIterationsMap != null)
            destinationToMergedIterationsMap = CollectionsHelper.unmodifiableWTValuedMap(destinationToMergedIterationsMap);
        
        // The merged iterations, taken as the key set of the merged-to-destination map, become the
        // event target. This map must not be null, or this line throws.
        WTSet primary = mergedToDestinationIterationsMap.wtKeySet();
        // The order here fixes the auxiliary array layout read by the getters: 0 is source to
        // destination, 1 is source to merged, 2 is merged to destination and 3 is destination to
        // merged.
        WTValuedMap[] aux = new WTValuedMap[4];
        aux[0] = sourceToDestinationIterationsMap; 
        aux[1] = sourceToMergedIterationsMap;
        aux[2] = mergedToDestinationIterationsMap;
        aux[3] = destinationToMergedIterationsMap;
        return new VersionControlServiceEvent(eventType, primary, aux);                    
    }

    /**
     * This method will fire a merge against many versioned business objects.
     *
     * @param sm A ManagerService used to fire the event
     * @param eventType the type of merge event, PRE_MERGE or POST_MERGE
     * @param sourceToDestinationIterationsMap a map in which source iterations are mapped to their destination iterations
     * @param sourceToMergedIterationsMap a map in which source iterations are mapped to their merged iterations
     * @param mergedToDestinationIterationsMap a map in which merged iterations are mapped to their destination iterations
     * @param destinationToMergedIterationsMap a map in which destination iterations are mapped to their merged iterations
     * 
     * @throws WTException thrown by the ManagerService
     * @throws VersionControlException thrown by the VersionControlServiceEvent
     * @throws WTPropertyVetoException thrown by the VersionControlServiceEvent
     */    
    static void fireMultiObjectMergeEvent(ManagerService sm, String eventType, WTValuedMap sourceToDestinationIterationsMap, WTValuedMap sourceToMergedIterationsMap, WTValuedMap mergedToDestinationIterationsMap, WTValuedMap destinationToMergedIterationsMap) throws WTException, VersionControlException, WTPropertyVetoException
    {
        VersionControlServiceEvent vcse = createMultiObjectMergeEvent(eventType, sourceToDestinationIterationsMap, sourceToMergedIterationsMap, mergedToDestinationIterationsMap, destinationToMergedIterationsMap);
        // The multi-object dispatch delivers this single event; toSingleObjectEvents splits it for
        // listeners that need one event per object.
        sm.dispatchVetoableMultiObjectEvent(vcse, vcse.getEventKey());
    }
    
    /**
     * This method constructs an event where the target is a Vector of iterations for the operation 
     * represented in the eventType.
     */
    protected VersionControlServiceEvent(String eventType, Vector eventTarget, Object auxEventData) throws VersionControlException, WTPropertyVetoException
    {
        this(eventType, eventTarget);
        this.auxEventData = auxEventData;
    }

    /*
     *  Copies the aux event data to the given event for PRE_NEW_VERSION events.
     */
    private void copyAuxEventData(KeyedEvent event) {
        // Only PRE_NEW_VERSION events pass on auxiliary data, and only when it is non-null. The
        // cast requires the target event to be a VersionControlServiceEvent.
        if(PRE_NEW_VERSION.equals(getEventType()) && getAuxEventData() != null)
            ((VersionControlServiceEvent)event).setAuxEventData(getAuxEventData());            
    }

    /*
     *  Method to set the auxiliary event data.
     */
    private void setAuxEventData(Object auxEventData) {
        this.auxEventData = auxEventData;
    }
}
