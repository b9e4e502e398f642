package wt.fc.archive;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * A persistable that carries an ArchiveInfo.
 */
public interface ArchiveInfoHolder extends Persistable {

   /**
    * The archive state, stored inline in the holder's row.
    */
   public ArchiveInfo getArchiveInfo();

   public void setArchiveInfo(ArchiveInfo archiveInfo) throws WTPropertyVetoException;
}
