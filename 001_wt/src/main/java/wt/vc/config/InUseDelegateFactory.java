/*
 * Looks up the InUseDelegate services registered for a class through an application context, and
 * carries that context through Java externalization. The Iterated overload reduces to the Class
 * overload. That overload casts the context to ApplicationContextServices, asks it for
 * InUseDelegate services for the class, and copies them into a typed array. Serialization writes a
 * version number and then the context. Reading branches on that number and accepts the current
 * format or one older format, both laid out as a single context object.
 */
package wt.vc.config;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public class InUseDelegateFactory
    implements ApplicationContextChild, Externalizable
{
    private static final String RESOURCE = "wt.vc.config.configResource";
    private static final String CLASSNAME = InUseDelegateFactory.class.getName();

    /**
     * The version is written first, so a reader can pick the format before it reads the context
     * object. The value is the same as EXTERNALIZATION_VERSION_UID.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(-5727352146206780103L);
        out.writeObject(applicationContext);
    }

    /**
     * The leading version must be read before anything else, because readVersion uses it to decide
     * how to read the rest.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long version;
        version = in.readLong();
        readVersion(this, in, version, false, false);
    }

    /**
     * The current version goes straight to the context reader. Any other version goes through
     * readOldVersion. When the stream is a PDSObjectInput, a rewrite of the stored object is then
     * requested, so it is saved again in the current format.
     */
    protected boolean readVersion(InUseDelegateFactory that, ObjectInput in, long version, boolean must_read_version, boolean classLoadFailed) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion_5727352146206780103L(in, version, classLoadFailed);
        }

        boolean skip = readOldVersion(in, version, must_read_version, classLoadFailed);
        if(in instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return skip;
    }

    /**
     * The old format has the same one-object layout as the current one. Any version other than
     * these two throws InvalidClassException, which names both the stream and local versions and
     * leaves the context unchanged.
     */
    private boolean readOldVersion(ObjectInput in, long version, boolean must_read_version, boolean classLoadFailed) throws IOException, ClassNotFoundException {
        if (version == OLD_FORMAT_VERSION_UID)
        {
            applicationContext = (ApplicationContext)in.readObject();
            return true;
        }
        throw new InvalidClassException(CLASSNAME, (new StringBuilder("Local class not compatible: stream classdesc externalizationVersionUID=")).append(version).append(" local class externalizationVersionUID=").append(-5727352146206780103L).toString());
    }

    public InUseDelegateFactory()
    {

    }

    /**
     * Delegates are chosen by the runtime class of the iteration, not by a declared type, so a
     * subclass gets whatever is registered for it.
     */
    public InUseDelegate[] getInUseDelegates(Iterated theIteration)
    {
        Class theClass = theIteration.getClass();
        return getInUseDelegates(theClass);
    }

    public ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }

    /**
     * Replaces the context used by later lookups. Nothing in this method vetoes the change, even
     * though the exception is declared.
     */
    public void setApplicationContext(ApplicationContext applicationcontext)
        throws WTPropertyVetoException
    {
        applicationContext = applicationcontext;
    }

    private boolean readVersion_5727352146206780103L(ObjectInput in, long version, boolean classLoadFailed) throws IOException, ClassNotFoundException {
        applicationContext = (ApplicationContext)in.readObject();
        return true;
    }


    /**
     * The default services context lets a factory built with the no-argument constructor look up
     * delegates with no further setup. A context given through the setter is cast to
     * ApplicationContextServices at lookup, so any other kind fails there with ClassCastException.
     */
    private ApplicationContext applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();
    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = -5727352146206780103L;
    protected static final long OLD_FORMAT_VERSION_UID = -7418203158344731184L;


    /**
     * This factory is passed as the requester and the selector is null. The returned array has one
     * slot per object from getServices, in the same order. A returned object that is not an
     * InUseDelegate fails the cast in the copy loop.
     */
    public InUseDelegate[] getInUseDelegates(Class theClass)
    {
        ApplicationContextServices applicationcontextservices = (ApplicationContextServices)getApplicationContext();
        Object serviceInstances[] = applicationcontextservices.getServices(this, theClass, "wt.vc.config.InUseDelegate", null);
        InUseDelegate theDelegates[] = new InUseDelegate[serviceInstances.length];
        for(int i = 0; i < theDelegates.length; i++)
            theDelegates[i] = (InUseDelegate)serviceInstances[i];

        return theDelegates;
    }
}
