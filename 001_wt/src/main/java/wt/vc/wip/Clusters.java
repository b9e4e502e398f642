package wt.vc.wip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;

/**
 * Similarity clustering utilities.
 *
 */
public class Clusters {
   /**
    * Returns true if the list holds an object that is similar to <code>object</code> according to the supplied <code>computation</code>.
    */
   public static <T> boolean containsSimilar(List<T> cluster, T object, ClusterComputation<T> computation) throws WTException {
      // Elements are cast back to T without a check, so the list must only hold values the
      // computation accepts; an empty list always gives false.
      for(Object element: cluster) {
         if (computation.similar((T)element, object))
            return true;
      }
      return false;
   }
   /**
    * Partition a collection of objects into similarity clusters.
    * Some examples of similarity computations:<br>
    * <ul>
    *    <li>Two objects are similar when they have the same Id,</li>
    *    <li>Two objects are dissimilar when they are associated with different life-cycles,</li>
    *    <li>Two objects are similar when they share a common master,</li>
    * </ul>
    * @param objects collection of objects to be clustered
    * @param similar true to group similar objects together, false to group mutually dissimilar objects
    * @param computation generates similarity HashCodes and determines similarity
    * @return Collection of Collections representing the clusters found.
    */
   public static <T> Collection<Collection<T>> cluster(Collection<T> objects, boolean similar, ClusterComputation<T> computation) throws WTException {
      //check args:
      if(computation == null)
         throw new NullPointerException();
      //handle unusual cases:
      if(objects == null)
         return null;
      // An empty input yields an immutable empty list, while a null input yields null rather than
      // an empty result.
      if(objects.size() == 0)
         return Collections.emptyList();
      List<Cluster<T>> clusters = new ArrayList<Cluster<T>>();
      // Greedy single pass: each object joins the first existing cluster that accepts it, so the
      // result depends on iteration order and is not re-balanced afterwards.
      for(T object: objects) {
         boolean added = false;
         for(Cluster<T> cluster: clusters) {
            added = cluster.conditionalAdd(object, computation);
            if(added)
               break;
         }
         if(!added) {
            // A fresh cluster always accepts its first object, in both the similar and the
            // dissimilar variant, so every object ends up in exactly one cluster.
            Cluster<T> cluster = newCluster(similar);
            cluster.conditionalAdd(object, computation);
            clusters.add(cluster);
         }
      }
      Collection<Collection<T>> similarCollections = new ArrayList<Collection<T>> ();
      for(Cluster<T> cluster : clusters) {
         Collection<T> collection = null;
         // The output collection type mirrors the input: WTHashSet and HashSet stay sets, every
         // other type becomes a list, so duplicates kept in a cluster may collapse for set inputs.
         if(objects instanceof WTHashSet)
            collection = (Collection<T>) new WTHashSet(cluster.getClusteredObjects());
         else if(objects instanceof WTArrayList)
            collection = (Collection<T>) new WTArrayList(cluster.getClusteredObjects());
         else  if(objects instanceof WTCollection)
            // It is not an array list or hash set though it is subtype of wt collection.
            // returning value as array so that method return type will be matching
            collection = (Collection<T>) new WTArrayList(cluster.getClusteredObjects());
         else  if(objects instanceof HashSet)
            collection = (Collection<T>) new HashSet(cluster.getClusteredObjects());
         else  if(objects instanceof ArrayList)
            collection = (Collection<T>) new ArrayList(cluster.getClusteredObjects());
         else
            // It is not an array list or hash set.
            // returning value as array so that method return type will be matching
            collection = (Collection<T>) new ArrayList(cluster.getClusteredObjects());
         similarCollections.add(collection);
      }
      return similarCollections;
   }

   public static Collection<WTCollection> wtCluster(WTCollection wtObjects, boolean similar, ClusterComputation<WTReference>computation) throws WTException {

	   // Relies on the WTCollection iterating WTReference elements; the unchecked cast is not
	   // verified here.
	   Collection<WTReference> objects = (Collection<WTReference>)wtObjects;

	   Collection<Collection<wt.fc.WTReference>> clusters = cluster(objects, similar, computation);

       // Valid only because cluster() builds WTHashSet or WTArrayList for WTCollection input, so
       // every inner collection is a WTCollection.
       return (Collection<WTCollection>)(Collection)(clusters);
   }

   /////////////////////////////////////////////
   ///begin internal implementation:
   private static <T> Cluster<T> newCluster(boolean similar) {
      if(similar)
         return new SimilarCluster<T>();
      else
         return new DissimilarCluster<T>();
   }

   private static abstract class Cluster<T> {
      public abstract Collection<T> getClusteredObjects();
      public abstract Set<Integer> getHashCodes();
      public abstract boolean conditionalAdd(T object, ClusterComputation<T> computation) throws WTException;
   }

   /**
    * Holds objects sharing one similarity hash; the hash is fixed by the first object added.
    */
   private static class SimilarCluster<T> extends Cluster<T> {
      private int hashCode;
      private List<T> elements = new ArrayList<T>();

      public Set<Integer> getHashCodes() {
         Set<Integer> set = new HashSet<Integer>();
         set.add(hashCode);
         return set;
      }

	  public Collection<T> getClusteredObjects() {
         return Collections.unmodifiableList(elements);
      }

      public boolean conditionalAdd(T object, ClusterComputation<T> computation) throws WTException {
         if(elements.size() == 0) {
            hashCode = computation.similarHashCode(object);
            elements.add(object);
            return true;
         }

         // The hash is compared first as a cheap filter; only equal hashes go on to the full
         // similar() test.
         int iHashCode = computation.similarHashCode(object);
         if(hashCode != iHashCode)
            return false;

         // An object must be similar to at least one member, not to all of them, so similarity
         // chains can join objects that are not directly similar.
         if(containsSimilar(elements, object, computation)) {
            elements.add(object);
            return true;
         }
         return false;
      }
   }

   /**
    * Holds mutually dissimilar objects; objects are bucketed by similarity hash so each new object
    * is tested only against members in its own bucket.
    */
   private static class DissimilarCluster<T> extends Cluster<T> {

      private Map<Integer, List<T>> hashCodesToDissimilarElements = new HashMap<Integer, List<T>>();
      private List<T> elements = new ArrayList<T>();

      public Set<Integer> getHashCodes() {
         return Collections.unmodifiableSet(hashCodesToDissimilarElements.keySet());
      }

	  public Collection<T> getClusteredObjects() {
         return Collections.unmodifiableList(elements);
      }

      public boolean conditionalAdd(T object, ClusterComputation<T> computation) throws WTException {
         int iHashCode = computation.similarHashCode(object);

         List<T> list = hashCodesToDissimilarElements.get(iHashCode);
         if(list==null) {
            list = new ArrayList<T>();
            hashCodesToDissimilarElements.put(iHashCode, list);
         }
         // Rejects the object if any member with the same hash is similar, so the computation must
         // give similar objects equal hashes or dissimilarity is not enforced.
         if(containsSimilar(list, object, computation))
            return false;
         list.add(object);
         elements.add(object);
         return true;
      }
   }
}
