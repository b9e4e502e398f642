/*
 * Declares the server-side operations on federation identifiers: reading the Ufid of one
 * Federatable or of a collection, assigning and storing identifiers singly or in bulk, finding the
 * local objects that match identifiers, mapping object ids to remote ids, and deleting
 * identifiers. Most methods report failure as UfidException. The two setUfid overloads declare no
 * checked exception, and storeUfidIfNecessary declares WTException.
 */
package wt.ufid;

import java.util.HashMap;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.util.WTException;

/**
 * Server-side service that assigns, stores, finds and deletes the federation identifiers of
 * objects.
 */
public interface UfidSrvService {

   public Ufid getUfid(Federatable f) throws UfidException;

   /**
    * The collection forms return a WTKeyedHashMap keyed by the federatables; the second overload
    * adds a flag named inflate.
    */
   public WTKeyedHashMap getUfids(WTCollection federatables) throws UfidException;

   public WTKeyedHashMap getUfids(WTCollection federatables, boolean inflate) throws UfidException;

   public void setUfid(Federatable f);

   public void setUfid(Federatable f, Ufid ufid);

   public void assignAndStoreUfid(Federatable fed, Ufid ufid) throws UfidException;

   /**
    * The bulk form takes a map from Federatable to Ufid and returns a WTKeyedHashMap.
    */
   public WTKeyedHashMap assignAndStoreUfid(WTKeyedHashMap fedToUfidMap) throws UfidException;

   public void storeUfidIfNecessary(Federatable fed) throws WTException;

   public Federatable findCorrespondingObject(Ufid ufid) throws UfidException;

   /**
    * The local objects that correspond to the federation identifiers, keyed by identifier.
    */
   public HashMap findCorrespondingObjectSet(Vector listOfUfids) throws UfidException;

   public boolean hasCorrespondingObject(Ufid ufid) throws UfidException;

   public RemoteObjectId getRemoteObjectId(ObjectIdentifier oid) throws UfidException;

   public RemoteObjectId getRemoteObjectId(String remoteId) throws UfidException;

   /**
    * Takes a Vector of identifiers and returns a HashMap from each Ufid to a String.
    */
   public HashMap<Ufid, String> getRemoteObjectIds(Vector uFids) throws UfidException;

   public void deleteUfid(Federatable fed) throws UfidException;

   public void performDeletionOfUfid(RemoteObjectInfo rospec, boolean foundMoreThanOneUfidForFederatable) throws UfidException;
}
