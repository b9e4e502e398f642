package wt.httpgw.filter;

/**
 * The chain of the HTTP gateway's filters; a servlet filter chain.
 */
public interface FilterChain extends javax.servlet.FilterChain {
}
