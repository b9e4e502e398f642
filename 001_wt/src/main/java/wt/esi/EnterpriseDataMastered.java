package wt.esi;

/**
 * Marks a master class whose versions may hold enterprise data.
 */
public interface EnterpriseDataMastered {
}
