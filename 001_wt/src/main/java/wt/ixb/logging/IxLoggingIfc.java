package wt.ixb.logging;

/**
 * A logger of import/export messages.
 */
public interface IxLoggingIfc {

   public void warn(String message);

   public void error(String message);

   /**
    * Takes the exception itself, so an implementation can log its stack trace.
    */
   public void logException(Exception e);
}
