package wt.httpgw.filter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter of the HTTP gateway's own chain, the counterpart of javax.servlet.Filter.
 */
public interface Filter {

   public void init(FilterConfig filterConfig) throws ServletException;

   /**
    * An implementation that does not call chain.doFilter ends the chain at this filter.
    */
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

   public void destroy();
}
