package wt.tools.javarmi;

/**
 * The client's request cannot be served (answered with "400 Bad Request").
 */
public class CGIClientExceptionTS extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * The message becomes the text of the 400 response.
    */
   public CGIClientExceptionTS(String message) {
      super(message);
   }
}
