/*
 * CacheManager subclass that adds no behaviour; its constructor only passes on the superclass's
 * RemoteException.
 */
package wt.shadow;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

public class ShadowContextCache extends CacheManager {

    public ShadowContextCache() throws RemoteException {
    }

}
