package wt.pds.subStringIndex;

/**
 * The server side of the substring index service.
 */
public interface SubStringIndexServiceSvr {
}
