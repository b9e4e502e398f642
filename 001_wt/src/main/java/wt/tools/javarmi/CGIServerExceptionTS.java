package wt.tools.javarmi;

/**
 * The request failed on the server side (answered with "500 Internal Server Error").
 */
public class CGIServerExceptionTS extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * The message becomes the text of the 500 response.
    */
   public CGIServerExceptionTS(String message) {
      super(message);
   }
}
