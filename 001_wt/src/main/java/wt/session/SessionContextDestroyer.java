package wt.session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

import wt.httpgw.WTContextBeanHandler;
import wt.log4j.LogR;
import wt.templateutil.processor.ServletSessionCookieManager;

/**
 * 
 * The SessionContextDestroyer destroys the session context when the http
 * session is destroyed.  As a filter it remembers the remote host of each
 * request's session, which is needed to find the session context on destruction.
 * 
 */
public class SessionContextDestroyer implements HttpSessionListener, Filter, wt.httpgw.filter.Filter {

	private static final String CLASSNAME = SessionContextDestroyer.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	private static final String SESSION_BASE_KEY = "wt.session.WTSessionDestroyer";
	private static final String SESSION_REMOTE_HOST_KEY = SESSION_BASE_KEY + ".remoteHost";
	private static final String SERVLET_CONTEXT_BASE_KEY = SESSION_BASE_KEY + ":";


	/**
     * A no op for the session created event.  This class is only concerned about session destruction.
     */
    public void sessionCreated(HttpSessionEvent event) {
    	//do nothing
    }


	/**
     * The session is being destroyed, this listener will do the following:
     * 
     * 1.  Retrieve the remote host and make sure it is not null
     * 2.  Retrieve the session id and make sure it is not null
     * 3.  Destroy the session context given the remote host and the session id.
     */
	public void sessionDestroyed(HttpSessionEvent se) {
		
	    // This stays empty when IP addresses are ignored, so the context is then looked up by
	    // session id alone.
	    String remoteHost = "";
	    
	    // Get the session
	    HttpSession httpSession = se.getSession();

	    // Acquire the remote host
	    if (!ServletSessionCookieManager.shouldIgnoreIPAddress) {
    	    // Get the remote host
    	    remoteHost = getRemoteHost(httpSession);
    	    // Without a remembered host the context cannot be located, so destruction is skipped.
    	    if (remoteHost == null) {
    	    	//error: remote info not available!
    	    	return;
    	    }
	    }

        // Get session id and verify it is not null
        String sessionId = httpSession.getId();
		if (sessionId == null) { // session id 
			//error: session id not available!
			return;
		}
		
		//
		// Destroy the session context within a context bean handler
		//

		Throwable throwable = null;
		// The destroy call runs inside a context bean so that any failure is passed to its
		// destroy. Errors other than VirtualMachineError are swallowed, which keeps container
		// session teardown from failing.
		WTContextBeanHandler wtBean = new WTContextBeanHandler();
		try {
			SessionHelper.manager.destroySessionContext(remoteHost, sessionId);
		} catch (Throwable t) {
			throwable = t;
			
			if (t instanceof VirtualMachineError)
				throw (VirtualMachineError)t;
		} finally {
			wtBean.destroy(throwable);
		}
	}
	
	/**
	 * Returns the remote host remembered for the session.  If the ServletContext
	 * keeps session attributes during destruction, it is read from the session;
	 * otherwise from the servlet context using
	 * SERVLET_CONTEXT_BASE_KEY + sessionId.
	 * @param session - the http session needing the remote host
	 * @return the remote host associated with the http session
	 */
	private static String getRemoteHost(HttpSession session) {
		//acquire the session or return null if not exist
		if (null == session) {
			//error: no http session!
			return null;
		}	    

		// Acquire the remote host for the session
		ServletContext servletContext = session.getServletContext();
		// This must use the same storage choice as rememberRemoteHost, or the lookup misses.
		if (sessionAttrsStayDuringDestroy(servletContext)) {
			return (String) session.getAttribute(SESSION_REMOTE_HOST_KEY);
		} else {
			return (String) servletContext.getAttribute(getServletContextKey(session));
		}
		
	}
	
	/**
	 * Remembers the remote host for the session, in the session if the
	 * ServletContext keeps session attributes during destruction, otherwise
	 * in the servlet context.
	 * @param session - the http session needing the remote host
	 */
	private static void rememberRemoteHost(HttpSession session, String remoteHost) {
		ServletContext servletContext = session.getServletContext();
		if (sessionAttrsStayDuringDestroy(servletContext)) {
			session.setAttribute(SESSION_REMOTE_HOST_KEY, remoteHost);
		} else {
			// Entries stored under the servlet-context key are keyed per session id and are not
			// removed in this class.
			servletContext.setAttribute(getServletContextKey(session), remoteHost);
		}
	}
	
	private static String getServletContextKey(HttpSession session) {
		return SERVLET_CONTEXT_BASE_KEY + session.getId();		
	}
	
	/**
	 * As of version in the 2.4 servlet spec, session attributes will
	 * stay during destruction.
	 * @param servletContext
	 * @return true iff servletContext version >= 2.4
	 */
	private static boolean sessionAttrsStayDuringDestroy(ServletContext servletContext) {
		// Returns true for servlet version 2.4 or later. For example, 3.0 returns true and 2.3
		// returns false.
		int majorVersion = servletContext.getMajorVersion();
		return (majorVersion > 2) || 
				(majorVersion == 2 && servletContext.getMinorVersion() >= 4);		
	}
	
	/* 
	 * The doFilter method determines if the session has been established.
	 * If the session exists, then the remote host name is made available
	 * for the session for subsequent calls. 
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		doFilterInternal(request, response, chain);
	}

	private static void doFilterInternal(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
	    try {
	        // The host is recorded after the chain runs, even if it throws, so a session created
	        // during the request is also covered.
	        chain.doFilter(request, response);
	    } finally {
	    	if (request instanceof HttpServletRequest) {
	    		if (!ServletSessionCookieManager.shouldIgnoreIPAddress) {
		    		// Passing false avoids creating a session only to record its host.
		    		HttpSession session = ((HttpServletRequest) request).getSession(false);
		    		if (null != session) {
		    			String remoteHost = request.getRemoteHost();
		    			if (null != remoteHost) {
		    				rememberRemoteHost(session, remoteHost);
		    			}
		    		}
	    		}
	    	}    
	    }
	}

	/* 
	 * This init method does no special initialization.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		initInternal(filterConfig);
	}

	private static void initInternal(FilterConfig filterConfig) throws ServletException {
		// no initialization needed
	}

	/* 
	 * destroy() does nothing.
	 */
	public void destroy() {
		//do nothing
	}
	
	/* 
	 * The wt.httpGW doFilter, same as the servlet doFilter above. 
	 */
	public void doFilter(ServletRequest request, ServletResponse response, wt.httpgw.filter.FilterChain chain) throws IOException, ServletException {
        doFilterInternal(request, response, chain);
	}
	
	/* 
	 * This init method does no special initialization. 
	 */
	public void init(wt.httpgw.filter.FilterConfig filterConfig) throws ServletException {
        initInternal(filterConfig);
	}


}
