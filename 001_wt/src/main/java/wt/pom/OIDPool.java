package wt.pom;

import java.io.IOException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * Hands out the ids of new persistable objects. Ids are drawn from the datastore sequence
 * "id_sequence"; when the sequence steps by more than one (wt.pom.idSequenceIncrement), each value
 * drawn opens a block of that many ids, handed out one by one before the sequence is read again.
 */
class OIDPool {

    private static final Logger LOGGER = LogR.getLogger("wt.pom.oidPool");

    private static final String RESOURCE = "wt.pom.pomResource";

    static final String SEQUENCE_NAME = "id_sequence";

    private static final int BLOCK_SIZE;

    static {
        int size = 1;
        try {
            size = WTProperties.getServerProperties().getProperty("wt.pom.idSequenceIncrement", 1);
        } catch (IOException e) {
            LOGGER.warn("Cannot read wt.pom.idSequenceIncrement, using 1", e);
        }
        // Zero or negative values fall back to 1, that is, one sequence read per id.
        BLOCK_SIZE = Math.max(1, size);
    }

    private long next = 0L;
    private long limit = 0L;

    /**
     * @param wc connection to read the sequence through when the pool is empty
     * @return a new id
     */
    synchronized long newId(WTConnection wc) throws PersistenceException {
        // Also true on the first call, as both start at 0, so the first id always comes from the
        // sequence.
        if (next >= limit) {
            String value = wc.getPds().getNextSequence(wc, SEQUENCE_NAME);
            if (value == null) {
                throw new PersistenceException(RESOURCE, pomResource.NO_SEQUENCE_VALUE, new Object[] { SEQUENCE_NAME });
            }
            // The value is trimmed before parsing; text that is not a number throws
            // NumberFormatException.
            next = Long.parseLong(value.trim());
            // Example: sequence value 1000 with a block of 50 gives ids 1000 to 1049 before the
            // next read. The block must not exceed the sequence's step, or ids of two blocks would
            // overlap.
            limit = next + BLOCK_SIZE;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("newId(): new block " + next + " to " + (limit - 1));
            }
        }
        return next++;
    }
}
