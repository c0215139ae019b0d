package com.handmark.express.common;

/**
 * Told by SuperCallAccountMgmt how the shared account-create request ended.
 */
public interface OnAccountCreateListener
{
	public void onCreateSucceeded();

	public void onCreateFailed();
}
