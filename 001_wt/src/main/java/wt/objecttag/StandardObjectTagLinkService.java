/*
 * Copies the tag links of copied taggable objects onto the copies whenever the persistence layer
 * copies links. At startup it registers a listener for the COPY_LINK event, and the listener hands
 * each event to processCopyLinkEvent. That method finds the originals' links with a single query
 * on the link class that a subclass returns from getTagClass. It duplicates each link, points it
 * at the matching copy and passes all duplicates to copyLink in one call.
 */
package wt.objecttag;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class StandardObjectTagLinkService extends StandardManager
        implements ObjectTagLinkService, Serializable 
{

    static private final String CLASSNAME = StandardObjectTagLinkService.class.getName();
    
    @Override 
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    @Override
    protected synchronized void performStartupProcess()
        throws ManagerException
    {
       super.performStartupProcess();
       // The listener is keyed to COPY_LINK only. A WTException raised while copying leaves
       // through the vetoable callback.
       getManagerService().addEventListener (
           new ServiceEventListenerAdapter( this.getConceptualClassname() )
           {
               @Override
               public void notifyVetoableMultiObjectEvent( Object event )
           	   throws WTException
               {
                   processCopyLinkEvent( (KeyedEvent) event);
               }
           }, PersistenceManagerEvent.generateEventKey( 
               "COPY_LINK" ));
    }
    
   /**
    * Copies the tag links of copied taggable objects onto their copies.
    */
   private void processCopyLinkEvent(KeyedEvent event)
      throws WTException
   {
      // The event target maps each original object to its copy; only keys that are ObjectTaggable
      // are handled.
      WTValuedMap vm = (WTValuedMap) event.getEventTarget();
      WTCollection keys = vm.wtKeySet();
      WTCollection objectTaggables = keys.subCollection(ObjectTaggable.class);
      // Nothing to do when none of the copied objects can be tagged.
      if ((objectTaggables == null) || objectTaggables.size() < 1)
         return;

      WTValuedHashMap newObjectTagLinkMap = new WTValuedHashMap();
      HashMap<ObjectReference, HashSet<ObjectTagLink>> basrefMap = getObjectTagLinkMap(objectTaggables);

      Iterator<ObjectReference> iter1 = basrefMap.keySet().iterator();
      while (iter1.hasNext())
      {
         ObjectReference objRef = iter1.next();
         // The map is keyed by each link's role A reference, which is the original, so this looks
         // up the copy of that original.
         ObjectTaggable newObjectTaggable = (ObjectTaggable) vm.getPersistable(objRef);
         HashSet<ObjectTagLink> oldObjectTagLinks = (HashSet<ObjectTagLink>) basrefMap.get(objRef);

         Iterator<ObjectTagLink> iter2 = oldObjectTagLinks.iterator();
         while (iter2.hasNext())
         {
            ObjectTagLink oldTagLink = iter2.next();
            // The duplicate still points at the original until setTaggedBy re-points it. A veto is
            // printed and rethrown as a WTException.
            ObjectTagLink newTagLink = (ObjectTagLink) oldTagLink.duplicate();
            try
            {
               newTagLink.setTaggedBy(newObjectTaggable);
            }
            catch (WTPropertyVetoException ex) 
            {
               ex.printStackTrace();
               throw new WTException(ex.getMessage(), null);
            }
            // Keyed by the original link with its duplicate as the value, which is the shape
            // copyLink receives.
            newObjectTagLinkMap.put(oldTagLink, newTagLink);
         }
      }
      // Skips the copy call when none of the originals had tag links.
      if ( !newObjectTagLinkMap.isEmpty()) 
      {
         PersistenceServerHelper.manager.copyLink(newObjectTagLinkMap);
      }
   }
	
	/**
	 * Groups the tag links of the given objects by their role A reference. Results that are not
	 * ObjectTagLink, or whose role A is not an ObjectReference, are skipped, and objects with no
	 * links get no entry.
	 */
	private HashMap<ObjectReference, HashSet<ObjectTagLink>> getObjectTagLinkMap(WTCollection objectTaggables)
			throws WTException
	{
		long[] ids = objectTaggables.subCollection(ObjectTaggable.class).toIdArray();

		try
		{
			HashMap<ObjectReference, HashSet<ObjectTagLink>> hmap = new HashMap<ObjectReference, HashSet<ObjectTagLink>>();

			QuerySpec qs = new QuerySpec();
			qs.setDescendantQuery(true);
			qs.setUseBind(true);
			int idx = qs.addClassList(getTagClass(), true);
			// Matches links whose role A id is any of the given ids. For example, ids {101, 102}
			// and links with role A 101, 101 and 102 give {101: two links, 102: one link}.
			SearchCondition sc = new SearchCondition(getTagClass(), "roleAObjectRef.key.id", ids);
			qs.appendWhere(sc, new int[]
			{ idx });

			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
			while (qr.hasMoreElements())
			{
				Object[] obj = (Object[]) qr.nextElement();
				Object o = obj[0];
				if (o instanceof ObjectTagLink)
				{
					ObjectTagLink tl = (ObjectTagLink) o;
					WTReference ref = tl.getRoleAObjectRef();
					if (ref instanceof ObjectReference)
					{
						ObjectReference bref = (ObjectReference) ref;
						HashSet<ObjectTagLink> set = null;
						if ((set = (HashSet<ObjectTagLink>) hmap.get(bref)) == null)
						{
							set = new HashSet<ObjectTagLink>();
							hmap.put(bref, set);
						}
						set.add(tl);
					}
				}
			}
			return (hmap);
		}
		catch (WTPropertyVetoException wpve)
		{
			throw new WTException(wpve);
		}
	}
	
    /**
     * Class of the tag links to query; the query also returns its subclasses because it is a
     * descendant query. Rows that are not ObjectTagLink are dropped later.
     */
    protected abstract Class getTagClass();

}//class
