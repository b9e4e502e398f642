package wt.vc.baseline;

/**
 * Gives each managed baseline its type info (a ManagedBaselineTypeInfo), stored under
 * TYPE_INFO_MANAGED_BASELINE.
 */
public interface ManagedBaselineTypeInterface {

    /**
     * This attribute name must match the getter and setter below.
     */
    public static final String TYPE_INFO_MANAGED_BASELINE = "typeInfoManagedBaseline";

    public ManagedBaselineTypeInfo getTypeInfoManagedBaseline();

    public void setTypeInfoManagedBaseline(ManagedBaselineTypeInfo typeInfoManagedBaseline);
}
