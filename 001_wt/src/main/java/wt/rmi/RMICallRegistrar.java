package wt.rmi;

import wt.util.CallRegistrar;

/**
 * Statistics of the incoming RMI calls of this VM.
 */
public final class RMICallRegistrar
{
	/**
	 * Created once and shared by the whole VM, so every caller counts into the same statistics.
	 */
	public static final CallRegistrar registrar = new CallRegistrar();

	/**
	 * The class only holds the shared registrar and is never instantiated.
	 */
	private RMICallRegistrar()
	{
	}
}
