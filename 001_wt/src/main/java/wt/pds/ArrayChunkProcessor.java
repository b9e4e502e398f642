package wt.pds;

import java.util.List;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A part of a statement that holds a list of values which may be too long for one statement: the
 * statement is then run once per chunk of the list.
 */
public interface ArrayChunkProcessor {

    /** @return the number of values */
    int getSize();

    /** @return the number of chunks the values are run in */
    int getChunkCount();

    /** @return the largest number of values in a chunk, -1 for no chunking */
    int getChunkSize();

    /**
     * Setting -1 turns chunking off. The chunk count and the parameters of each chunk follow the
     * size set here.
     */
    void setChunkSize(int chunkSize) throws WTPropertyVetoException;

    /** @return the bind parameters of the values of a chunk */
    List getChunkBindParameters(int chunkIndex) throws WTException;
}
