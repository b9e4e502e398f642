package wt.tools.javarmi;

/**
 * A command of the RMI-over-HTTP handler, named in the query string ("name=argument").
 */
public interface CGICommandHandlerTS {

   /** The name of the command in the query string. */
   public String getName();

   /** Runs the command with the argument of the query string. */
   public void execute(String param) throws CGIClientExceptionTS, CGIServerExceptionTS;
}
