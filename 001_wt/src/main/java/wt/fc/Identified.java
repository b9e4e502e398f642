package wt.fc;

import wt.util.WTException;

/**
 * A persistent object whose identifying attributes are changed only through an
 * IdentificationObject (see IdentityHelper).
 */
public interface Identified extends Persistable {

   /**
    * Returns the identification object through which this object's identity is changed.
    */
   public IdentificationObject getIdentificationObject() throws WTException;
}
