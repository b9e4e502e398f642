package wt.enterprise.tabularresults;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

/**
 * Finds a table query (BaseQueryService) by name: the one registered for the name as selector in
 * service.properties, else a new instance of the class of that name.
 */
public class QueryServiceProvider {

    public BaseQueryService getqueryService(String name) throws WTException {
        try {
            return (BaseQueryService) DefaultServiceProvider.getService(BaseQueryService.class, name);
        } catch (RuntimeException notRegistered) {
            try {
                return (BaseQueryService) Class.forName(name).newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new WTException(e, "No table query service " + name);
            }
        }
    }
}
