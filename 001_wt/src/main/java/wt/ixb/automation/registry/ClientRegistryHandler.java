package wt.ixb.automation.registry;

/**
 * Looks up the handlers registered for client classes.
 */
public class ClientRegistryHandler {
}
