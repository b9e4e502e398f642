package wt.tools.javarmi;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>JavaRMIServlet</code> forwards Java-RMI calls tunneled over HTTP POST
 * to an RMI server. To use the servlet, configure it as follows:<p>
 *
 * <pre>
 * &nbsp;   &lt;servlet&gt;
 * &nbsp;     &lt;servlet-name&gt;javarmi&lt;/servlet-name&gt;
 * &nbsp;     &lt;servlet-class&gt;<strong>wt.tools.javarmi.JavaRMIServlet</strong>&lt;/servlet-class&gt;
 * &nbsp;     &lt;init-param&gt; <i><strong>optional</strong></i>
 * &nbsp;        &lt;param-name&gt;<strong>serverHost</strong>&lt;/param-name&gt;
 * &nbsp;        &lt;param-value&gt;<strong>&lt;RMI server's hostname&gt;</strong>&lt;/param-value&gt;
 * &nbsp;     &lt;/init-param&gt;
 * &nbsp;     &lt;init-param&gt; <i><strong>optional</strong></i>
 * &nbsp;        &lt;param-name&gt;<strong>minPort</strong>&lt;/param-name&gt;
 * &nbsp;        &lt;param-value&gt;<strong>&lt;minimum RMI server port number&gt;</strong>&lt;/param-value&gt;
 * &nbsp;     &lt;/init-param&gt;
 * &nbsp;     &lt;init-param&gt; <i><strong>optional</strong></i>
 * &nbsp;        &lt;param-name&gt;<strong>maxPort</strong>&lt;/param-name&gt;
 * &nbsp;        &lt;param-value&gt;<strong>&lt;maximum RMI server port number&gt;</strong>&lt;/param-value&gt;
 * &nbsp;     &lt;/init-param&gt;
 * &nbsp;     &lt;init-param&gt; <i><strong>optional</strong></i>
 * &nbsp;        &lt;param-name&gt;<strong>debug</strong>&lt;/param-name&gt;
 * &nbsp;        &lt;param-value&gt;<strong>&lt;"true" or "false"&gt;</strong>&lt;/param-value&gt;
 * &nbsp;     &lt;/init-param&gt;
 * &nbsp;   &lt;/servlet&gt;
 * </pre>
 *
 * <p>Initialization parameters:
 * <dl compact><b>
 * <dt>serverHost
 * </b><dd>  DNS hostname or IP address of RMI server machine. Outgoing socket connections
 * created by this servlet will have this endpoint. Default is the local host.
 * <b>
 * <dt>minPort
 * </b><dd>  Minimum RMI server port number, default is 1024.
 * <b>
 * <dt>maxPort
 * </b><dd>  Maximum RMI server port number, default is 65535.
 * <b>
 * <dt>debug
 * </b><dd>  Set to "true" to enable debugging output, default is "false".
 * </dl>
 */
public class JavaRMIServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   /**
    * Static, so every servlet instance shares these, and the last init to run sets them.
    * CGIForwardCommandTS reads them.
    */
   static InetAddress serverAddr;
   /**
    * The defaults stay when an init parameter is absent.
    */
   static int minPort = 1024;
   static int maxPort = 65535;
   static boolean debug = false;

   public void init(ServletConfig config) throws ServletException {
      try {
         String serverHost = config.getInitParameter("serverHost");
         if (serverHost != null) {
            // An unresolvable host fails init through the ServletException below.
            serverAddr = InetAddress.getByName(serverHost);
         } else {
            serverAddr = InetAddress.getLocalHost();
         }
         String minPortStr = config.getInitParameter("minPort");
         if (minPortStr != null) {
            // A non-numeric value fails init. minPort and maxPort are not checked against each
            // other; if minPort is above maxPort, every port is rejected.
            minPort = Integer.parseInt(minPortStr);
         }
         String maxPortStr = config.getInitParameter("maxPort");
         if (maxPortStr != null) {
            maxPort = Integer.parseInt(maxPortStr);
         }
         String debugStr = config.getInitParameter("debug");
         // Anything but "true" in any case, including an absent parameter, turns debugging off.
         debug = "true".equalsIgnoreCase(debugStr);
      }
      catch (Exception e) {
         throw new ServletException(e);
      }
   }

   protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException {
      // Only POST is forwarded; other methods get the default HttpServlet behaviour.
      invokeCGIHandler(req, resp);
   }

   protected void invokeCGIHandler(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
      // A new handler is made for each request.
      new CGIHandlerTS(req, resp).run();
   }
}
