/*
 * Exception for version-control errors, with constructors that pass a message, resource bundle
 * key, arguments or cause on to WTException. It can also hold an array of conflict elements
 * through the ConflictHolder accessors. The constructor that takes conflict elements builds its
 * message from them and stores the full set those elements expand to.
 */
package wt.vc;

import java.io.Serializable;
import java.util.ArrayList;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictHolder;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class VersionControlException extends WTException implements ConflictHolder, Serializable
{
    private static final String RESOURCE      = "wt.vc.vcResource";
    private static final String CLASSNAME = VersionControlException.class.getName();
  	/**
  	 * Set only by the conflict-element constructor or by setConflictElements; the other
  	 * constructors leave it null.
  	 */
  	private ConflictElement[] conflictElements;

    public VersionControlException()
    {      
    }

    public VersionControlException(String detail)
    {
        super(detail);
    }
    
    public VersionControlException(String s, String RB, Object o[])
    {
        super(s, RB, o);
    }

    public VersionControlException(Exception exception)
    {
        super(exception);
    }

    public VersionControlException(Exception exception, String s)
    {
        super(exception, s);
    }

    public VersionControlException(Exception exception, String s, String RB, Object o[])
    {
        super(exception, s, RB, o);
    }

    public VersionControlException(ConflictElement elements[])
    {
        // The plain message comes from the conflict messages; after that the stored elements are
        // the full set returned by getAllConflictingObjects' counterpart on ConflictException, and
        // a localized message from the vc resource bundle is set.
        super(ConflictException.getConflictMessages(elements));
        try
        {
            this.setConflictElements(ConflictException.getAllConflictElements(elements));
            setLocalizedMessage(RESOURCE, "46", null);
        }
        catch (WTPropertyVetoException e) {}
    }

	/**
	 * Joins the object collections of every stored element, in array order, into one array; it
	 * expects conflict elements to have been set.
	 */
	public Object[] getAllConflictingObjects()
	{
        ConflictElement elements[] = this.getConflictElements();
        ArrayList objects = new ArrayList();
        for(int i = 0; i < elements.length; i++)
        {
            objects.addAll(elements[i].getObjectCollection());
        }
        return objects.toArray();
	}

    public VersionControlException(String s, String RB, Object o[], Object o1[])
    {
        super(s, RB, o, o1);
    }

    public ConflictElement[] getConflictElements()
    {
        return conflictElements;
    }

    public void setConflictElements(ConflictElement[] conflictelements)
        throws WTPropertyVetoException
    {
        conflictElements = conflictelements;
    }

    public VersionControlException(Exception exception, WTMessage wtmessage, Object o[])
    {
        super(exception, wtmessage, o);        
    }

    public VersionControlException(WTMessage wtmessage, Object o[])
    {
        super(wtmessage, o);        
    }

}
