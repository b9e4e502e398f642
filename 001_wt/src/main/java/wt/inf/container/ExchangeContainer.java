package wt.inf.container;

/**
 * The site container: the root of the container hierarchy.
 */
public abstract class ExchangeContainer implements WTContainer {

    static final long serialVersionUID = 1L;
}
