package wt.services.ac;

/**
 * The requestor of a service lookup, by which the serving implementation is chosen.
 */
public interface ACRequestor
{
}
