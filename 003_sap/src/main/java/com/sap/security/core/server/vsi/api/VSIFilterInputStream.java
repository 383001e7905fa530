/*
 * Abstract buffered base stream wrapping a source stream with caller-sized buffering.
 */
package com.sap.security.core.server.vsi.api;

import java.io.BufferedInputStream;
import java.io.InputStream;

public abstract class VSIFilterInputStream extends BufferedInputStream
{
	public VSIFilterInputStream(InputStream in, int bufsize)
	{
		// A bufsize of zero or less makes BufferedInputStream throw IllegalArgumentException.
		super(in, bufsize);
	}
}
