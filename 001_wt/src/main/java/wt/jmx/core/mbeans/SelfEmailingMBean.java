package wt.jmx.core.mbeans;

/**
 * Management interface of an MBean that registers itself (see wt.jmx.core.SelfAwareMBean) and can
 * be reported on, e.g. mailed to an administrator, as a whole.
 */
public interface SelfEmailingMBean
{
}
