package wt.inf.container;

/**
 * The site container: the root of the container hierarchy.
 */
public interface ExchangeContainer extends WTContainer {
}
