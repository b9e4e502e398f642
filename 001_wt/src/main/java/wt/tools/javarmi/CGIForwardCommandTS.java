/*
 * Handles the "forward" command by relaying a tunneled POST body to an RMI server socket and
 * streaming the reply back. The port must lie in JavaRMIServlet's minPort..maxPort range, and the
 * socket connects to serverAddr. The request goes out as an HTTP/1.0 POST header followed by the
 * copied client body. Only Content-length is taken from the server's response headers, and the
 * body is then copied to the client as application/octet-stream. The call is timed through
 * RMICallRegistrar, and the socket is closed in a finally on every path.
 */
package wt.tools.javarmi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import wt.rmi.RMICallRegistrar;

public class CGIForwardCommandTS implements CGICommandHandlerTS {
   /**
    * An 8192-byte buffer, reused by both the request copy loop and the response copy loop.
    */
   private static final int BUFSIZ = (16 * 512);
   /**
    * Copied once when this class initializes, so it keeps the value JavaRMIServlet.debug held at
    * that moment.
    */
   private static final boolean DEBUG = JavaRMIServlet.debug;

   private CGIHandlerTS cgi;

   public CGIForwardCommandTS(CGIHandlerTS cgi) {
      this.cgi = cgi;
   }

   /**
    * @return The command name.
    */
   public String getName() {
      return "forward";
   }

   /**
    * Forwards the request body to the given server port and copies the server's response back to the client.
    */
   public void execute(String portString) throws CGIClientExceptionTS, CGIServerExceptionTS {
      // Execute the command.
      Socket fsock = null;

      // Paired with endCallNanos in the innermost finally, so the call is recorded on every exit,
      // including exceptions.
      long time = RMICallRegistrar.registrar.startCallNanos();

      try {
         try {
            int port;
            try {
               // A non-numeric value such as "abc" is reported as a client error, not a server
               // error.
               port = Integer.parseInt(portString);
            }
            catch (NumberFormatException e) {
               throw new CGIClientExceptionTS("invalid port number: " + portString);
            }

            InetAddress addr = JavaRMIServlet.serverAddr;
            int minPort = JavaRMIServlet.minPort;
            int maxPort = JavaRMIServlet.maxPort;

            // Both bounds are inclusive; with the defaults 1024..65535, port 80 is rejected.
            if (port < minPort || port > maxPort) {
               throw new CGIClientExceptionTS("invalid port: " + port);
            }
            try {
               if (DEBUG) {
                  System.out.println("creating socket, addr = " + addr + ", port = " + port);
               }
               fsock = new Socket(addr, port);
            }
            catch (IOException e) {
               System.err.println(e);
               throw new CGIServerExceptionTS("could not connect to server port");
            }

            // Forward the body of the request to the server:
            byte[] buf = new byte[BUFSIZ];
            try {
               InputStream in = cgi.getInputStream();
               OutputStream out = fsock.getOutputStream();
               // A negative value means the length is unknown, and the body is then read until
               // EOF.
               int req_clen = cgi.getContentLength();
               if (DEBUG) {
                  System.out.println("request content-length = " + req_clen);
               }
               int nbytes_read = 0;
               boolean headers_written = false;
               // For a known length the header goes out before any body bytes, even when the
               // length is 0.
               if (req_clen >= 0) {
                  headers_written = writeHeaders(out, req_clen);
               }
               // With a known length the loop stops after exactly req_clen bytes; with an unknown
               // length it runs until read returns -1.
               while ((nbytes_read < req_clen) || (req_clen < 0)) {
                  // Never requests more than remains; for example, with req_clen 10000, after 8192
                  // bytes the limit is 1808.
                  int limit = (req_clen < 0) ? BUFSIZ : Math.min((req_clen - nbytes_read), BUFSIZ);
                  int n;
                  try {
                     if (DEBUG) {
                        System.out.println("reading from client");
                     }
                     n = in.read(buf, 0, limit);
                     if (DEBUG) {
                        System.out.println("read " + n + " bytes");
                     }
                  }
                  catch (IOException e) {
                     throw new CGIClientExceptionTS("error reading request body");
                  }
                  if (n >= 0) {
                     if (DEBUG) {
                        System.out.println("writing to server");
                     }
                     if (n > 0) {
                        // Reached only for an unknown length. The header is sent once the first
                        // data arrives, and it has no Content-length line because req_clen is
                        // negative.
                        if (!headers_written) {
                           headers_written = writeHeaders(out, req_clen);
                        }
                        out.write(buf, 0, n);
                     }
                     nbytes_read += n;
                  } else {
                     /*
                      * No more data is available in inputstream.
                      */
                     if (req_clen > 0 && nbytes_read < req_clen) {
                        // Only a known positive length that was cut short is an error; a body of
                        // unknown length ends normally at EOF.
                        throw new CGIClientExceptionTS("unexpected EOF reading request body");
                     }
                     break;
                  }
               }
               if (DEBUG) {
                  System.out.println("flushing request to server");
               }
               // In case none of the data were transmitted to the server, we still have
               // to send the headers:
               if (!headers_written) {
                  // Reached only for an unknown-length request with an empty body, so nbytes_read
                  // is 0 and the header says Content-length: 0.
                  headers_written = writeHeaders(out, nbytes_read);
               }
               out.flush();
            }
            catch (IOException e) {
               throw new CGIServerExceptionTS("error writing to server");
            }

            // Server responds: Header(s), followed by body.
            // Let's parse the header(s) first. We are only interested in Content-length:
            int srv_clen = -1;
            DataInputStream in;
            try {
               in = new DataInputStream(new BufferedInputStream(fsock.getInputStream(), 64));
            }
            catch (IOException e) {
               throw new CGIServerExceptionTS("error reading from server");
            }
            while (true) {
               String hline;
               try {
                  if (DEBUG) {
                     System.out.println("reading response header from server");
                  }
                  // DataInputStream.readLine ends a line at \n, \r or \r\n and drops the
                  // terminator, so the blank line that ends the headers arrives as "".
                  hline = in.readLine();
                  if (DEBUG) {
                     System.out.println("read " + hline);
                  }
               }
               catch (IOException e) {
                  throw new CGIServerExceptionTS("error reading from server");
               }
               if (hline == null) {
                  throw new CGIServerExceptionTS("unexpected EOF reading server response");
               }
               // The match ignores case, and substring(15) skips the 15 characters of
               // "content-length:". For example, "Content-Length: 512" gives 512. If the header
               // repeats, the last value wins.
               if (hline.toLowerCase().startsWith("content-length:")) {
                  srv_clen = Integer.parseInt(hline.substring(15).trim());
               }
               // The header block ends at an empty line; lines that still begin with \r or \n are
               // also treated as the end.
               if (hline.length() == 0 || hline.charAt(0) == '\r' || hline.charAt(0) == '\n') {
                  break;
               }
            }
            if (DEBUG) {
               System.out.println("response content-length = " + srv_clen);
            }

            // Now read the body of the response:
            try {
               OutputStream out = cgi.getOutputStream();
               cgi.getResponse().setContentType("application/octet-stream");
               // A length of 0 leaves the response length unset. A length of -1, meaning no header
               // was seen, makes the loop below copy until EOF.
               if (srv_clen > 0) {
                  cgi.getResponse().setContentLength(srv_clen);
               }
               int nbytes_read = 0;
               // Uses the same loop shape as the request copy: exactly srv_clen bytes when the
               // length is known, otherwise until EOF.
               while ((nbytes_read < srv_clen) || (srv_clen < 0)) {
                  int limit = (srv_clen < 0) ? BUFSIZ : Math.min((srv_clen - nbytes_read), BUFSIZ);
                  int n;
                  try {
                     if (DEBUG) {
                        System.out.println("reading from server");
                     }
                     n = in.read(buf, 0, limit);
                     if (DEBUG) {
                        System.out.println("read " + n + " bytes");
                     }
                  }
                  catch (IOException e) {
                     throw new CGIClientExceptionTS("error reading from server");
                  }
                  if (n >= 0) {
                     if (DEBUG) {
                        System.out.println("writing to client");
                     }
                     out.write(buf, 0, n);
                     nbytes_read += n;
                  } else {
                     /*
                      * No more data is available in inputstream.
                      */
                     if (srv_clen > 0 && nbytes_read < srv_clen) {
                        throw new CGIClientExceptionTS("unexpected EOF reading server response");
                     }
                     break;
                  }
               }
               if (DEBUG) {
                  System.out.println("flushing response to client");
               }
               out.flush();
            }
            catch (IOException e) {
               throw new CGIServerExceptionTS("error writing response");
            }
         }
         catch (CGIServerExceptionTS ex) {
            // Printed here and rethrown unchanged, so the caller still sees the original exception
            // type.
            ex.printStackTrace();
            // Pass the exception up the call chain
            throw ex;
         }
         catch (CGIClientExceptionTS ex) {
            ex.printStackTrace();
            // Pass the exception up the call chain
            throw ex;
         }
      }
      finally {
         /*
          * Make sure we free up the server socket.
          */
         try {
            if (fsock != null) {
               try {
                  if (DEBUG) {
                     System.out.println("closing socket");
                  }
                  fsock.close();
               }
               catch (IOException e) {
                  // In Java, an exception thrown here replaces any exception already leaving the
                  // try block.
                  throw new CGIServerExceptionTS("error closing forwarding socket");
               }
            }
         }
         finally {

            // Runs even when closing the socket throws, so every startCallNanos has a matching
            // end.
            RMICallRegistrar.registrar.endCallNanos(time);

         }
      }
   }

   /**
    * Always returns true, so callers can assign the result straight to headers_written.
    */
   private static boolean writeHeaders(OutputStream out, int clen)
         throws IOException {
      /*
       * The body of the method is passed in a ByteArrayOutputStream so that it can be directly sent as one datagram.
       * Otherwise each write() method results in an individual datagram being sent.
       */
      ByteArrayOutputStream baout = new ByteArrayOutputStream(64);
      DataOutputStream dout = new DataOutputStream(baout);
      // Always an HTTP/1.0 request line with path "/", whatever the client sent.
      dout.writeBytes("POST / HTTP/1.0\r\n");
      // The Content-length line is written only for non-negative lengths.
      if (clen >= 0) {
         dout.writeBytes("Content-length: " + clen + "\r\n");
      }
      // The blank line ends the headers; the body bytes follow directly after it.
      dout.writeBytes("\r\n");
      dout.flush();
      // The header bytes reach the socket in a single write.
      baout.writeTo(out);

      return true;
   }
}
