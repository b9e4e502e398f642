/*
 * Builds one localized message per entry of a valued map, naming each key's Iterated object by its
 * display identity, and writes them into a caller-supplied array from a given index.
 */
package wt.vc;

import java.util.Set;

import wt.fc.StandardReferentialIntegrityExceptionHandler;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.util.WTException;
import wt.util.WTMessage;

public class IteratedRIEHandler
  extends StandardReferentialIntegrityExceptionHandler
{
  private static final String RESOURCE = "wt.vc.vcResource";
  
  public int buildMessage(WTValuedMap theMap, Object[] theMessages, int startIndex)
    throws WTException
  {
    int n_messages = 0;
    Set<WTValuedMap.WTValuedEntry> entries = (Set<WTValuedMap.WTValuedEntry>) theMap.entrySet();
    for (WTValuedMap.WTValuedEntry entry : entries)
    {
      Iterated iter = (Iterated)entry.getKeyAsPersistable();
      // Slots from startIndex onward are filled, so the array needs room for every entry; three
      // entries from index 2 fill slots 2 to 4 and return 3.
      theMessages[(startIndex + n_messages++)] = new WTMessage("wt.vc.vcResource", "49", 
        new Object[] { IdentityFactory.getDisplayIdentity(iter) });
    }
    return n_messages;
  }
}
