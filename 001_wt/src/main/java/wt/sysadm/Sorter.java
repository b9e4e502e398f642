package wt.sysadm;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts the names shown in the system administration trees.
 */
public class Sorter
{
  /** Returns the strings sorted in place, nulls (unused slots) last. */
  public String[] sort ( String[] values )
  {
    // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
    Arrays.sort ( values, Comparator.nullsLast ( Comparator.<String>naturalOrder() ) );
    return values;
  }
}
