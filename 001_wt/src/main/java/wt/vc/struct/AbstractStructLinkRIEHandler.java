package wt.vc.struct;

import java.util.Iterator;

import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.StandardReferentialIntegrityExceptionHandler;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.util.WTException;
import wt.util.WTMessage;

/**
  * Referential Integrity Exception Handler for link objects that describe
  * structural relationships. Reports a message per role B object listing the
  * role A objects that still refer to it.
  **/
public abstract class AbstractStructLinkRIEHandler 
    extends StandardReferentialIntegrityExceptionHandler 
{
    private static final String RESOURCE = 
        "wt.vc.struct.structResource";
    private static final String CLASSNAME = 
        AbstractStructLinkRIEHandler.class.getName();

    public AbstractStructLinkRIEHandler() {
        super();
    }

    /**
      * Generate messages indicating the master cannot be deleted because there
      * are dependent objects. This handler processes only link objects that
      * indicate structural relationships between work items.
      **/
    public int buildMessage(WTValuedMap root_map,
                            Object[] messages,
                            int position,
                            AbstractStructLinkRIEHandler hdlr
)
    throws WTException
    {   
        // Counts only the messages this call writes, so the caller can advance its own write
        // position by the returned value.
        int mpos = 0;
        // Groups links by role B object so each role B object yields one message, however many
        // links point at it.
        WTKeyedMap role_b_map = new WTKeyedHashMap(); // per master
        for (Iterator links=root_map.wtKeySet().persistableIterator(); 
                        links.hasNext();
        ) {
            ObjectToObjectLink next_link = (ObjectToObjectLink)links.next();
            // Runs before any grouping, so a link of the wrong type aborts the whole call with a
            // WTException and no message is written.
            hdlr.validate(next_link);   // reject invalid types
            Persistable nxt_ra= next_link.getRoleAObject();
            Persistable nxt_rb= next_link.getRoleBObject();
            // A role A object linked twice to the same role B object is listed once, since the set
            // ignores duplicates.
            WTSet map_set = (WTSet)role_b_map.get(nxt_rb);
            if (map_set==null) {
                map_set = new WTHashSet();
                role_b_map.put(nxt_rb, map_set);
            }
            map_set.add(nxt_ra);    // add role A object to current set
        }
        WTCollection role_b_set = (WTCollection)role_b_map.wtKeySet();
        for (Iterator rb_objs = role_b_set.persistableIterator();
                        rb_objs.hasNext();
        ) {
            Persistable master = (Persistable)rb_objs.next();
            WTSet ra_objects_set = (WTSet)role_b_map.get(master);
            Object[] prms={
                IdentityFactory.getDisplayIdentifier(master),
                this.getRoleAObjectIdentities(ra_objects_set)};
            // The array must have room from position onward for one slot per distinct role B
            // object, otherwise an ArrayIndexOutOfBoundsException is thrown. An empty root map
            // writes nothing and returns 0.
            messages[position+mpos++] = hdlr.getMessage(prms);
        }
        return mpos;
    }

    /**
      * Returns a message indicating the cross-version link for the association
      * between the checked out rolea objects linked with the checked out 
      * role b object.
      **/
    protected abstract WTMessage getMessage(Object[] prms) throws WTException;

    /**
      * Validates the specified link object.
      **/
    protected abstract void validate(ObjectToObjectLink link) throws WTException;

    private String getRoleAObjectIdentities(WTSet ra_objects_set) 
    throws WTException
    {
        // Presizes the buffer at 200 characters per name, so three role A objects start it at 600.
        StringBuffer name_list = new StringBuffer(ra_objects_set.size()*200);
        Iterator ra_objects = ra_objects_set.persistableIterator();
        // The first name is appended without a separator so the list reads "a, b, c". The set is
        // never empty here, because every set is created only when a role A object is about to be
        // added.
        name_list.append(IdentityFactory.getDisplayIdentifier((Persistable)ra_objects.next()));
        while (ra_objects.hasNext()) {
            Persistable next_child= (Persistable)ra_objects.next();
            name_list.append(", ");
            name_list.append(IdentityFactory.getDisplayIdentifier(next_child));
        }
        return name_list.toString();
    }
}
