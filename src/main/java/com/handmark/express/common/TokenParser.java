/*
 * Splits a proxy answer held as bytes into strings. The delimiter is encoded once with the
 * parser's charset and matched byte by byte, and each span before it is decoded with that same
 * charset.
 */
package com.handmark.express.common;

import com.handmark.mpp.debug.Diagnostics;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

/**
 * Reads a proxy response as a stream of text tokens. Each token runs from readPos up to the next
 * delimiter, or to the end of the data when no delimiter follows; the delimiter itself is skipped.
 * readPos is a byte offset into the data, so callers may save it and set it back to read a token
 * again. The delimiter can be changed at any point, e.g. to a closing tag to skip up to it.
 */
public class TokenParser
{
	private static final String TAG = "express:TokenParser";
	private static final String UTF8 = "UTF8";

	/**
	 * Byte offset of the next token. NextToken leaves it just past the delimiter, or at the data's
	 * length after the last token.
	 */
	public int readPos = 0;

	private byte[] mData;
	private String mCharset;
	private String mDelimiter;
	/**
	 * The delimiter in the data's charset, so the search compares encoded bytes and never has to
	 * decode ahead of the token.
	 */
	private byte[] mDelimiterBytes;

	/**
	 * The data is read as UTF-8, with the proxy's token delimiter "!@~".
	 */
	public TokenParser(byte[] data)
	{
		this(data, UTF8);
	}

	public TokenParser(byte[] data, String charset)
	{
		mData = data;
		mCharset = charset;
		SetDelimiter(ProxyServerBase.TOKEN_DELIM);
	}

	public void SetDelimiter(String delimiter)
	{
		mDelimiter = delimiter;
		mDelimiterBytes = getBytes(delimiter);
	}

	public String getDelimiter()
	{
		return mDelimiter;
	}

	/**
	 * For example, with "!@~" the data "a!@~!@~b" gives "a", "" and "b". Once readPos has reached
	 * the end of the data, EOFException is thrown.
	 */
	public String NextToken() throws EOFException
	{
		if (mData == null || readPos >= mData.length)
			throw new EOFException();

		int end = indexOfDelimiter(readPos);
		int next;
		// No delimiter follows readPos, so the rest of the data is the last token, and readPos
		// moves to the end so the next call throws EOFException.
		if (end < 0)
		{
			end = mData.length;
			next = end;
		}
		else
		{
			// For "a!@~" the token is "a" and readPos becomes 4, the data's length, so no empty
			// token follows a trailing delimiter.
			next = end + mDelimiterBytes.length;
		}

		String token = getString(readPos, end - readPos);
		readPos = next;
		return token;
	}

	private int indexOfDelimiter(int from)
	{
		// This is the last start at which a whole delimiter still fits; when fewer bytes remain
		// than the delimiter has, the loop is skipped and -1 is returned.
		int last = mData.length - mDelimiterBytes.length;
		for (int i = from; i <= last; i++)
		{
			int j = 0;
			while (j < mDelimiterBytes.length && mData[i + j] == mDelimiterBytes[j])
				j++;
			if (j == mDelimiterBytes.length)
				return i;
		}
		return -1;
	}

	private byte[] getBytes(String s)
	{
		try
		{
			return s.getBytes(mCharset);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown charset name is logged and the platform default used instead; getString
			// falls back the same way, so the delimiter and the tokens stay in one encoding.
			Diagnostics.e(TAG, e);
			return s.getBytes();
		}
	}

	private String getString(int offset, int length)
	{
		try
		{
			return new String(mData, offset, length, mCharset);
		}
		catch (UnsupportedEncodingException e)
		{
			Diagnostics.e(TAG, e);
			return new String(mData, offset, length);
		}
	}
}
