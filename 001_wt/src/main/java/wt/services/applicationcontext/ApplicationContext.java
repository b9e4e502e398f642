package wt.services.applicationcontext;

/**
 * A scope in which services are looked up; a context that also implements
 * ApplicationContextServices is searched after the local providers of its children.
 */
public interface ApplicationContext extends ApplicationContextChild
{
}
