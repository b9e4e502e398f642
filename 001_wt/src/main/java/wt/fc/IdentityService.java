package wt.fc;

import java.util.Map;

import wt.util.WTException;

/**
 * Changes the identities of Identified objects.
 */
public interface IdentityService {

   /**
    * Gives each object (a key of the map, as object or reference) the identity of its
    * identification object (the value).
    */
   public void changeIdentities(Map identities) throws WTException;

   /** Changes the identity of the object to the given one and returns the object. */
   public Identified changeIdentity(Identified object, IdentificationObject identity) throws WTException;
}
