package wt.fc;

import wt.util.WTException;

/**
 * A reference to a persistent object: it holds a key and, once fetched, the object itself.
 */
public interface WTReference extends ObjectMappable {

   public QueryKey getKey();

   public void setKey(QueryKey key) throws wt.util.WTPropertyVetoException;

   /**
    * StandardPersistenceManager.inflateAttribute calls this only for its fetch and discards the
    * result.
    */
   public Persistable getObject();

   public Class getReferencedClass();

   public boolean references(Persistable persistable);

   public void refresh() throws WTException;
}
