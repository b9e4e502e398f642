package wt.intersvrcom;

import java.util.Enumeration;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The sites (installations of this server) that this one communicates with.
 */
@RemoteInterface
public interface InterSvrComService {

    /** All sites, this one included. */
    public Enumeration getAllSites() throws WTException;

    /** The site that stands for this installation. */
    public Site getLocalSite() throws WTException;

    /** The site of that name, or null. */
    public Site getSite(String name) throws WTException;
}
