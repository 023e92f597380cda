package com.pelravex.hba.event;

/**
 * An adapter that provides empty implementations of the {@code NpivListener}.
 *
 * @see NpivListener
 * 
 */
public class NpivAdapter implements NpivListener
{
	/**
	 * An empty implementation that does nothing.
	 */
	public void portCreated(final NpivEvent npivEvent)
	{
	}

	/**
	 * An empty implementation that does nothing.
	 */
	public void portDestroyed(final NpivEvent npivEvent)
	{
	}

	/**
	 * An empty implementation that does nothing.
	 */
	public void pathChanged(final NpivPropertyEvent npivPropertyEvent)
	{
	}
}
