package com.handmark.express.common;

/**
 * Thrown while a proxy URL is built when no express account (AUID) is stored yet and the request
 * does not allow that. The request reports it to ISupportProgress.onAccountError.
 */
public class NoAccountException extends Exception
{
}
