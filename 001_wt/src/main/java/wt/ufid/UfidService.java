package wt.ufid;

import wt.method.RemoteInterface;

/**
 * The remote federation identifier service. Its server side is UfidSrvService; this one keeps the
 * repository entries unique as they are stored.
 */
@RemoteInterface
public interface UfidService {
}
