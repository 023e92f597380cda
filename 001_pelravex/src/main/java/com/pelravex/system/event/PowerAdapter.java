package com.pelravex.system.event;

/**
 * Convenience adapter for power events.
 */
public abstract class PowerAdapter implements PowerListener{
	/** {@inheritDoc} */
	public void devicePoweredUp(PowerEvent pe){}

	/** {@inheritDoc} */
	public void devicePoweredDown(PowerEvent pe){}

	/** {@inheritDoc} */
	public void devicePowerUpFailed(PowerEvent pe){}

	/** {@inheritDoc} */
	public void devicePowerDownFailed(PowerEvent pe){}
}
