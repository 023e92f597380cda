package com.pelravex.system.event;

/**
 * Convenience adapter for flash events.
 */
public abstract class FlashAdapter implements FlashListener{
	/**
	 * Only subclasses can create instances; they override just the callbacks they need and inherit
	 * no-ops.
	 */
	protected FlashAdapter(){

	}


	/** {@inheritDoc} */
	public void flashAccessible(FlashEvent fe){}


	/** {@inheritDoc} */
	public void flashInaccessible(FlashEvent fe){}


	/** {@inheritDoc} */
	public void flashUpdated(FlashEvent fe){}
}
