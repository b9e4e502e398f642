package wt.util;

/**
 * An object that can give an Evolvable form of itself, safe to store (e.g. in a message kept in
 * the database).
 */
public interface EvolvableAdaptable
{
	/**
	 * Returns a form that carries its own version, so it can be read back after the class evolves.
	 */
	public Evolvable toEvolvable();
}
