/*
 * Base for views over a ByteBuffer, where each subclass reports its fixed size.
 */
package com.pelravex.hba;

import java.nio.ByteBuffer;

abstract class Struct
{
	static final String ENCODING = "US-ASCII";

	final ByteBuffer buffer;

	protected Struct(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	public abstract int getSize();
}
