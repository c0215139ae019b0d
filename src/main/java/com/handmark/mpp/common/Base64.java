/*
 * Both calls pass the bytes straight to android.util.Base64 with DEFAULT flags, so decode reverses
 * what encode produced.
 */
package com.handmark.mpp.common;

/**
 * Base64 with the default alphabet and line breaks, as android.util.Base64.DEFAULT.
 */
public class Base64
{
	public static byte[] encode(byte[] data)
	{
		return android.util.Base64.encode(data, android.util.Base64.DEFAULT);
	}

	public static byte[] decode(byte[] data)
	{
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
