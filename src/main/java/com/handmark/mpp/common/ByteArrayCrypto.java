/*
 * Exposes Base64 encoding and decoding of byte arrays as encrypt and decrypt; if either conversion
 * throws, the error is logged under the tag "secure" and the input array itself is returned
 * unchanged.
 */
package com.handmark.mpp.common;

import com.handmark.mpp.debug.Diagnostics;

/*
 * Encodes/decodes a byte array with Base64; the key phrase is not used
 */
public class ByteArrayCrypto 
{
	String TAG = "secure";
	
	public ByteArrayCrypto(String keyPhrase)
	{}
	
	public byte[] encrypt(byte[] data)
	{
		byte[] encrypted = data;
		try
		{	
			encrypted = Base64.encode(data);
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e.toString());
		}
		
		return encrypted;
	}
	
	public byte[] decrypt(byte[] data)
	{
		byte[] decrypted = data;
		try
		{
			decrypted = Base64.decode(data);
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e.toString());
		}
		
		return decrypted;
	}
}
