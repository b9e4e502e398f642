package wt.tools.javarmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles one tunneled RMI request: the query string names the command and its argument
 * ("forward=PORT"), which runs against this request's body and response. Holds no shared state,
 * so each request gets its own handler.
 */
public class CGIHandlerTS {

   private final HttpServletRequest request;
   private final HttpServletResponse response;
   private final CGICommandHandlerTS[] commands;

   public CGIHandlerTS(HttpServletRequest request, HttpServletResponse response) {
      this.request = request;
      this.response = response;
      // Commands are matched by name, in this order.
      this.commands = new CGICommandHandlerTS[] { new CGIForwardCommandTS(this) };
   }

   public HttpServletResponse getResponse() {
      return response;
   }

   public InputStream getInputStream() throws IOException {
      return request.getInputStream();
   }

   public OutputStream getOutputStream() throws IOException {
      return response.getOutputStream();
   }

   /** The length of the request body, -1 when not known. */
   public int getContentLength() {
      return request.getContentLength();
   }

   /** Runs the command of the query string; a failure is answered with its status and message. */
   public void run() throws IOException {
      String query = request.getQueryString();
      try {
         if (query == null)
            throw new CGIClientExceptionTS("invalid query string: none");
         // Splits at the first '=': "forward=1099" gives name "forward" and argument "1099". A
         // query without '=' is a name with an empty argument.
         int eq = query.indexOf('=');
         String name = (eq < 0) ? query : query.substring(0, eq);
         String param = (eq < 0) ? "" : query.substring(eq + 1);
         for (CGICommandHandlerTS command : commands) {
            // Names match without regard to case.
            if (command.getName().equalsIgnoreCase(name)) {
               command.execute(param);
               return;
            }
         }
         throw new CGIClientExceptionTS("invalid command: " + name);
      }
      catch (CGIClientExceptionTS e) {
         // Only these two exceptions are answered here. Others, including an IOException from the
         // command, go to the caller with no error status sent.
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
      }
      catch (CGIServerExceptionTS e) {
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
   }
}
