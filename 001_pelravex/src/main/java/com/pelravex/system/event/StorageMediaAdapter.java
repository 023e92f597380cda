/*
 * Empty implementations of both storage media callbacks, so subclasses override only the ones they
 * need.
 */
package com.pelravex.system.event;

public abstract class StorageMediaAdapter implements StorageMediaListener{
	/** {@inheritDoc} */
	public void mediaAvailable(StorageMediaEvent e){}

	/** {@inheritDoc} */
	public void mediaUnavailable(StorageMediaEvent e){}
}
