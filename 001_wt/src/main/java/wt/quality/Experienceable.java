package wt.quality;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.change2.Changeable2;
import wt.util.WTException;

/**
 * Persistable marker; implementers supply the Changeable2 that holds their experienced details.
 */
@GenAsPersistable()
public interface Experienceable extends wt.quality._Experienceable {

    /**
     * Returns the changeable object holding the experienced details of this Experienceable.
     * @exception  wt.util.WTException
     * @return  A Changeable2 object.
     */
    public Changeable2 getExperiencedDetails()
	throws WTException;
}
