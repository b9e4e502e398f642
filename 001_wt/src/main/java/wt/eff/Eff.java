package wt.eff;

import wt.fc.Persistable;

/**
 * An effectivity statement: it says for which range (of dates, serial numbers, lots...) of an effectivity context a target version is effective.
 */
public interface Eff extends Persistable {
}
