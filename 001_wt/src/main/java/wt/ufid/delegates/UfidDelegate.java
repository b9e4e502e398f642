package wt.ufid.delegates;

/**
 * The service key under which the federation identifier delegates are looked up.
 */
public interface UfidDelegate {
}
