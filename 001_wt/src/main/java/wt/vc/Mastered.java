package wt.vc;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * The master of an Iterated object: it holds what all versions and iterations share, among them
 * the name of the series their version labels come from.
 */
public interface Mastered extends Persistable {

    /**
     * A series name, not a version label.
     */
    public String getSeries();

    public void setSeries(String series) throws WTPropertyVetoException;
}
