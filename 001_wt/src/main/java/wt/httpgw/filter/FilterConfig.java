package wt.httpgw.filter;

/**
 * The configuration given to an HTTP gateway filter; a servlet filter configuration.
 */
public interface FilterConfig extends javax.servlet.FilterConfig {
}
