package wt.org.delegate;

import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * Finds the persisted principal that an incoming principal (of an import, say) stands for.
 */
public interface PrincipalMatchDelegate {

    /** @return the matching persisted principal, or null if there is none */
    WTPrincipal match(WTPrincipal target) throws WTException;
}
