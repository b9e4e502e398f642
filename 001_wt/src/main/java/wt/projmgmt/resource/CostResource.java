package wt.projmgmt.resource;

/**
 * A project resource whose use costs money: a rate per hour of work and a cost per use.
 */
public interface CostResource {

    /**
     * EquipmentResource starts both values at zero.
     */
    CurrencyRate getStandardRate();

    void setStandardRate(CurrencyRate value);

    Currency getCostPerUse();

    void setCostPerUse(Currency value);
}
