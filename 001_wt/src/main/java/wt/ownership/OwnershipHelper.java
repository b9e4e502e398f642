package wt.ownership;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

public class OwnershipHelper implements Externalizable {

    private static final String RESOURCE = "wt.ownership.ownershipResource";
    private static final String CLASSNAME = OwnershipHelper.class.getName();
    /**
     * Resolved once, when the class loads.
     */
    public static final OwnershipService service = ServiceFactory.getService(OwnershipService.class);
    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = -8111398608871988180L;
    private static final boolean VERBOSE;

    public OwnershipHelper()
    {
    }

    @Override
    public void writeExternal(ObjectOutput objectoutput)
        throws IOException
    {
        // The externalized form is this single long. readExternal must read exactly one long to
        // stay in step with the stream.
        objectoutput.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        long classVersionID = objectinput.readLong();
        readVersion(this, objectinput, classVersionID, false, false);
    }

    /**
     * Dispatches on the stream version. The current version reads nothing further. Any other value
     * goes to readOldVersion, which either accepts it or throws, so the method never returns
     * false.
     */
    protected boolean readVersion(OwnershipHelper ownershiphelper, ObjectInput objectinput, long classVersionID, boolean superHasRead, boolean localOnly)
        throws IOException, ClassNotFoundException
    {
        if(classVersionID == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(objectinput, classVersionID, localOnly);
        // readOldVersion throws for an unknown version, so the rewrite request below is reached
        // only for the accepted older format.
        boolean result = readOldVersion(objectinput, classVersionID, superHasRead, localOnly);
        // Old stream formats are rewritten in the current format when read from a blob
        if(objectinput instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    private boolean readOldVersion(ObjectInput objectinput, long classVersionID, boolean superHasRead, boolean localOnly)
        throws IOException, ClassNotFoundException
    {
        // Only this one older format is accepted. Any other value, such as one from a newer
        // writer, fails with an InvalidClassException that names both identifiers.
        if(classVersionID == OLD_FORMAT_VERSION_UID)
            return true;
        else
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + classVersionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * The current format has no fields after the version, so nothing more is read.
     */
    private boolean readVersion957977401221134810L(ObjectInput objectinput, long classVersionID, boolean localOnly)
        throws IOException, ClassNotFoundException
    {
        return true;
    }

    /**
     * Returns true if the given <code>Ownable</code> is owned. 
     * 
     * @param ownable      the <code>Ownable</code> object to be checked.
     * 
     * @return true if the given <code>Ownable</code> is owned.
     * 
     * @throws WTException
     */
    public static boolean isOwned(Ownable ownable)
        throws WTException
    {
        if(VERBOSE)
            System.out.println("isOwned");
        Ownership ownership = ownable.getOwnership();
        // A null Ownership means not owned rather than an error. The ownable itself must be
        // non-null.
        if(ownership == null)
            return false;
        return ownership.owned();
    }

    /**
     * Checks if an {@link wt.ownership.Ownable Ownable} instance is 
     * assigned to a specific {@link wt.org.WTPrincipal WTPrincipal}. 
     * 
     * @param ownable The <code>Ownable</code> object in question.
     * 
     * @param principal The <code>WTPrincipal</code>.
     * 
     * @return true if the <code>Ownable</code> object is owned by the specified <code>WTPrincipal</code>.
     * 
     * @throws WTException
     * 
     * @see #getOwner
     */
    public static boolean isOwnedBy(Ownable ownable, WTPrincipal principal)
        throws WTException
    {
        if(VERBOSE)
            System.out.println("isOwnedBy");
        Ownership ownership = ownable.getOwnership();
        // With no Ownership the answer is false for any principal.
        if(ownership == null)
            return false;
        return ownership.owned(principal);
    }

    /**
     * Gets the owner of the given {@link wt.ownership.Ownable Ownable}.
     * 
     * @param ownable The <code>Ownable</code> in question.
     * 
     * @return The <code>WTPrincipal</code> who will be its owner
     * if <code>null</code> is returned, then the object is not equal 
     * to any of the conditions listed.
     * 
     * @throws WTException
     * 
     * @see #isOwnedBy
     */
    public static WTPrincipal getOwner(Ownable ownable)
        throws WTException
    {
        if(VERBOSE)
            System.out.println("getOwner");
        Ownership ownership = ownable.getOwnership();
        if(ownership == null)
            return null;
        if(ownership.getOwner() == null)
            return null;
        // The reference comes from getOwnerReference, which repeats the two null checks above, so
        // it is non-null here.
        return getOwnerReference(ownable).getPrincipal();
    }

    /**
     * Use this method to get a <code>SearchCondition</code> for comparing the
     * owner of a type of <code>Ownable</code> with <code>null</code>. 
     * This will be used to create queries to tell whether or not an owner exists.
     * If the <code>notEquals</code> parameter is false, a query is created
     * to find objects that do not have an owner.  In contrast, if
     * this parameter is true, then the query finds the ones having an owner.
     * 
     * @param c         the type of <code>Ownable</code>.
     * @param notEquals if false, it creates a <code>SearchCondition</code>
     * to find objects without an owner; otherwise, the other way around.
     * 
     * @return the <code>SearchCondition</code> object which can be used 
     * in a <code>QuerySpec</code> as part of a query.
     * 
     * @throws QueryException
     */
    public static SearchCondition getSearchCondition(Class c, boolean notEquals)
        throws QueryException
    {
        String operator = "=";
        if(notEquals)
            operator = "<>";
        // Compares the owner key with a newly constructed ObjectIdentifier. "=" selects objects
        // without an owner and "<>" selects those with one.
        return new SearchCondition(c, "ownership.owner.key", operator, new ObjectIdentifier());
    }

    /**
     * Use this method to get a <code>SearchCondition</code> for comparing the
     * owner of a type of <code>Ownable</code> with a given <code>WTPrincipal</code>. 
     * This will be used to create queries to tell who own the objects.
     * If the <code>equal</code> parameter is true, a query is created
     * to find objects that have a owner equal to the given <code>WTPrincipal</code>.  In contrast, if
     * this parameter is false, then the query finds the ones having no owner or different owner.
     * 
     * @param c         the type of <code>Ownable</code>.
     * @param equal if true, it creates a <code>SearchCondition</code>
     *        to find objects that have only this <code>WTPrincipal</code> as owner; otherwise, 
     *        the other way around.
     * 
     * @return the <code>SearchCondition</code> object which can be used 
     * in a <code>QuerySpec</code> as part of a query.
     * 
     * @exception QueryException
     */
    public static SearchCondition getSearchCondition(Class c, WTPrincipal principal, boolean equal)
        throws QueryException
    {
        String operator = "=";
        if(!equal)
            operator = "<>";
        // Compares the owner key with the principal's object identifier. equal=true uses "=" and
        // false uses "<>".
        return new SearchCondition(c, "ownership.owner.key", operator, PersistenceHelper.getObjectIdentifier(principal));
    }

    /**
     * This helper convenience method copies the owner of <code>source</code> to <code>target</code> by 
     * creating a new {@link wt.ownership.Ownership Ownership} for <code>target</code> based on the 
     * {@link wt.ownership.Ownership Ownership} of the <code>source</code>.
     * 
     * @param source   the <code>Ownable</code> containing the owner to be copied to the target.
     * @param target   the <code>Ownable</code> to receive the copy of the source owner.
     * 
     * @exception WTException
     * 
     * @see OwnershipHelper#sameOwnership(Ownable, Ownable)
     */
    public static void copyOwnership(Ownable source, Ownable target)
        throws WTException
    {
        // The target receives a new Ownership built from the source's, not the source's instance.
        // Nothing is persisted here.
        target.setOwnership(Ownership.newOwnership(source.getOwnership()));
    }

    /**
     * Checks if two instances of <code>Ownable</code> have the same ownership.
     * 
     * @param ownable1   an instance of <code>Ownable</code>.
     * @param ownable2   another instance of <code>Ownable</code>.
     * 
     * @return true if they have the same <code>WTPrincipal</code> as owner, false otherwise.
     * 
     * @see #copyOwnership(Ownable, Ownable)
     */
    public static boolean sameOwnership(Ownable ownable1, Ownable ownable2)
    {
        // Two null ownerships count as the same. Otherwise Ownership.equals decides, and its
        // argument may be null.
        Ownership ownership = ownable1.getOwnership();
        if(ownership == null)
            return ownable2.getOwnership() == null;
        return ownership.equals(ownable2.getOwnership());
    }

    /**
     * Sets the owner for the given {@link wt.ownership.Ownable Ownable} without persisting it. 
     * If the <code>WTPrincipal</code> parameter is <code>null</code>, it removes the owner. Note that if the 
     * <code>Ownership</code> does not exist, this method will create an empty one.
     * 
     * @param ownable   an instance of <code>Ownable</code>.
     * @param principal the <code>WTPrincipal</code> to be set as the owner to the object.
     * 
     * @throws WTException
     * @throws OwnershipException if the <code>Ownable</code> has been persisted.
     */
    public static void setOwner(Ownable ownable, WTPrincipal principal)
        throws WTException, OwnershipException
    {
        if(VERBOSE)
            System.out.println("setOwner");
        // Only transient objects may be changed here, and nothing is persisted. A persisted object
        // is rejected with its object identifier as the message argument.
        if(PersistenceHelper.isPersistent(ownable))
        {
            Object args[] = new Object[1];
            args[0] = PersistenceHelper.getObjectIdentifier(ownable).toString();
            throw new OwnershipException(RESOURCE, "3", args);
        }
        Ownership ownership = ownable.getOwnership();
        // Missing ownership is created and attached first. The assign or release below then acts
        // on the instance the ownable holds.
        if(ownership == null)
        {
            ownership = Ownership.newOwnership();
        ownable.setOwnership(ownership);
        }
        // A null principal releases the owner instead of assigning one.
        if(principal != null)
            ownership.assign(principal);
        else
            ownership.release();
    }

    /**
     * Gets read only reference of the principal that the given 
     * <code>Ownable</code> is assigned to.
     * 
     * @param ownable   an instance of <code>Ownable</code>.
     * 
     * @return the <code>WTPrincipalReference</code> that will own the object.
     * if <code>null</code> is returned, then the object is not equal 
     * to any of the conditions listed.
     * 
     * @throws WTException
     */
    public static WTPrincipalReference getOwnerReference(Ownable ownable)
        throws WTException
    {
        if(VERBOSE)
            System.out.println("getOwnerReference");
        Ownership ownership = ownable.getOwnership();
        if(ownership == null)
            return null;
        if(ownership.getOwner() == null)
            return null;
        return ownership.getOwner();
    }

    /**
     *  Gets read only instance of the principal that the given 
     * <code>Ownable</code> is assigned to.
     * 
     * @param ownable   an instance of <code>Ownable</code>.
     * 
     * @return the read only <code>WTPrincipal</code> that will own the object.
     * if <code>null</code> is returned, then the object is not equal 
     * to any of the conditions listed.
     * 
     * @throws WTException
     */
    
    public static WTPrincipal getReadOnlyOwner(Ownable ownable)
        throws WTException
    {
        if(VERBOSE)
            System.out.println("getReadOnlyOwner");
        Ownership ownership = ownable.getOwnership();
        if(ownership == null)
        {
            return null;
        }
        // A reference without a key also yields null, so getReadOnlyObject is only called on a
        // reference that has a key.
        if(ownership.getOwner() == null || ownership.getOwner().getKey() == null)
        {
            return null;
        } else
        {
            return (WTPrincipal)ownership.getOwner().getReadOnlyObject();
        }
    }

    /**
     * Runs once per class load. VERBOSE is final, so every normal path must assign it. A failure
     * is printed to System.err and then rethrown as ExceptionInInitializerError, which leaves
     * OwnershipHelper unusable in this JVM.
     */
    static 
    {
        try
        {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            // Defaults to false when the property is not set.
            VERBOSE = wtproperties.getProperty("wt.ownership.verboseClient", false);
            if(VERBOSE)
                System.out.println("OwnershipHelper: VERBOSE enabled");
        }
        catch(Throwable throwable)
        {
            System.err.println("OwnershipHelper: Error reading wt.ownership.* properties");
        throwable.printStackTrace(System.err);
        throw new ExceptionInInitializerError(throwable);
        }
    }
}
