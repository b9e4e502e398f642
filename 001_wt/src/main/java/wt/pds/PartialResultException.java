/*
 * Persistence exception for a query that reached its result limit. It carries the limit as a
 * message argument, and optionally the results gathered so far, which getQueryResult returns.
 */
package wt.pds;

import org.apache.log4j.Logger;

import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.pom.PersistenceException;

public class PartialResultException extends PersistenceException {
   private static final String RESOURCE = "wt.pds.pdsResource";
   private static final Logger LOGGER = LogR.getLogger( "wt.pds.exception" );

    private QueryResult partialResult = null;

   public PartialResultException( int resultLimit, QueryResult qr ) {
      // Message 22 of the pds resource bundle is built with the limit as its only argument; the
      // stack is logged only at trace level.
      this( RESOURCE, "22", new Object[] { Integer.valueOf( resultLimit ) } );
      if ( LOGGER.isInfoEnabled() ) {
         LOGGER.info( "PartialResultException(): queryLimit=" + resultLimit );
         if ( LOGGER.isTraceEnabled() ) {
            LOGGER.trace( "PartialResultException thrown:", this );
         }
      }
      this.partialResult = qr;
   }
   public PartialResultException( int resultLimit) {
   	this(resultLimit, null);
   }
   
    public PartialResultException(String bundle, String messageID, Object[] args) {
        super(bundle, messageID, args);
    }

    public QueryResult getQueryResult(){
      return partialResult;
    }

}
