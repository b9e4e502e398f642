/*
 * Finds the occurrence delegate for the requestor through DefaultServiceProvider.getService, keyed
 * by the delegate interface. Each public getter passes its own interface to getDelegate and casts
 * the result back to it. When no delegate is registered for that interface, an OccurrenceException
 * is thrown instead of returning null.
 */
package wt.occurrence;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

/**
 * Finds the occurrence delegates registered for an object's class in service.properties.
 */
public class OccurrenceDelegateFactory {
    /**
     * Resource bundle of the NO_DELEGATE message thrown by getDelegate.
     */
    private static final String RESOURCE = "wt.occurrence.occurrenceResource";

    public OccurrenceModificationDelegate getOccurrenceModificationDelegate(Object requestor) throws WTException {
        return (OccurrenceModificationDelegate) getDelegate(OccurrenceModificationDelegate.class, requestor);
    }

    public OccurrenceNameValidationDelegate getOccurrenceNameValidationDelegate(Object requestor) throws WTException {
        return (OccurrenceNameValidationDelegate) getDelegate(OccurrenceNameValidationDelegate.class, requestor);
    }

    public UsesOccurrenceCreationApprovalDelegate getUsesOccurrenceCreationApprovalDelegate(Object requestor) throws WTException {
        return (UsesOccurrenceCreationApprovalDelegate) getDelegate(UsesOccurrenceCreationApprovalDelegate.class, requestor);
    }

    public OccurrenceableLinkModificationDelegate getOccurrenceableLinkModificationDelegate(Object requestor) throws WTException {
        return (OccurrenceableLinkModificationDelegate) getDelegate(OccurrenceableLinkModificationDelegate.class, requestor);
    }

    /**
     * Shared lookup behind the four getters; a null from the provider becomes an error. Its
     * message names the delegate interface and the requestor's class, for example
     * OccurrenceNameValidationDelegate for the class of the occurrence passed in.
     */
    private Object getDelegate(Class delegateClass, Object requestor) throws WTException {
        Object delegate = DefaultServiceProvider.getService(delegateClass, null, requestor);
        if (delegate == null)
            throw new OccurrenceException(RESOURCE, occurrenceResource.NO_DELEGATE, new Object[] { delegateClass.getName(), requestor.getClass().getName() });
        return delegate;
    }
}
