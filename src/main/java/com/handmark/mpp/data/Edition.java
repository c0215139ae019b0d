/*
 * Only the locale string is kept; it is public and null until set.
 */
package com.handmark.mpp.data;

/**
 * One edition (language/region) the app can show; locale is the edition string, e.g. "en-US".
 */
public class Edition
{
	public String locale;
}
