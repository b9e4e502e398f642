package wt.epm.util;

import wt.util.WTException;

/**
 * Decides whether a CAD document or part iteration is kept.
 */
public interface EPMFilter {

    /**
     * Returns true to keep the object, and may throw while checking it.
     */
    boolean accept(Object object) throws WTException;
}
