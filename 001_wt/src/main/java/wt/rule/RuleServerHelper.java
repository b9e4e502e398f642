/*
 * Resolves the rule service for server-side code and externalizes helper instances as a bare
 * version number with no fields. writeExternal emits only the current version UID; readExternal
 * reads it back and readVersion accepts that UID or the old-format UID, rejecting any other with
 * InvalidClassException.
 */
package wt.rule;

public class RuleServerHelper implements java.io.Externalizable
{
    private static final String CLASSNAME = RuleServerHelper.class.getName();

    /**
     * Looked up once when the class initializes; if the registered manager is not a
     * RuleServiceSvr, the cast fails during class initialization.
     */
    public static final RuleServiceSvr service = (RuleServiceSvr) wt.services.ManagerServiceFactory.getDefault().getManager(RuleService.class);

    static final long serialVersionUID = 1;

    //-------------------------------------------------------------------------
    // Externalization
    //-------------------------------------------------------------------------

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    @Override
	public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        // The whole serialized form is this single long.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
	public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long vuid = input.readLong();
        this.readVersion(this, input, vuid, false, false);
    }

    protected boolean readVersion(RuleServerHelper _obj, java.io.ObjectInput input, long readVersionUID, boolean skipTopClass, boolean skipNewClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        if (readVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            return this.readVersion957977401221134810L(input, readVersionUID, skipNewClass);
        }
        // Any UID besides the current one lands here, where it is either accepted as the old
        // format or makes readOldVersion throw.
        boolean status = readOldVersion(input, readVersionUID, skipTopClass, skipNewClass);
        // Reached only after an old-format UID was accepted, so a stored object read through the
        // persistence input is flagged to be rewritten in the current format.
        if (input instanceof wt.pds.PDSObjectInput)
        {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return status;
    }
    
    protected static final long OLD_FORMAT_VERSION_UID = -8840330698863978380L;

    private boolean readOldVersion(java.io.ObjectInput input, long readVersionUID, boolean skipTopClass, boolean skipNewClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        boolean status = true;
        if (readVersionUID == OLD_FORMAT_VERSION_UID)
        {
            // old stream format carries no data: nothing to read
        }
        else
        {
            throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        return status;
    }

    private boolean readVersion957977401221134810L(java.io.ObjectInput input, long readVersionUID, boolean skipTopClass)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // The current format has no fields after the UID, so nothing is read.
        return true;
    }

}
