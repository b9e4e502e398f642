/*
 * Abstract base for delegates that carry one Ufid, read and written through getUfid and setUfid,
 * and that process either a single Federatable or a collection with a keyed map.
 */
package wt.ufid.delegates;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.ufid.Federatable;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class UfidSetDelegate
    implements UfidDelegate
{
    private static final String CLASSNAME = UfidSetDelegate.class.getName();
    /**
     * Null until setUfid is called.
     */
    private Ufid ufid;

    protected UfidSetDelegate() {
    }

    public Ufid getUfid() {
        return ufid;
    }

    public void setUfid(Ufid ufid)
        throws WTPropertyVetoException
    {
        this.ufid = ufid;
    }

    public abstract void process(Federatable object);

    public abstract void process(WTCollection wtcollection, WTKeyedHashMap map)
        throws WTException;

}
