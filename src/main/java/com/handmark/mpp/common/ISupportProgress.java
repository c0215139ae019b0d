/*
 * Callbacks a caller implements to follow server work: a start and a finish with a result code for
 * each request, success or error for each batched command, and account errors.
 */
package com.handmark.mpp.common;

import com.handmark.mpp.server.MppServerBase;

/**
 * Progress callbacks of server requests (MppServerBase) and of the commands of a supercall batch.
 */
public interface ISupportProgress
{
	public void onStartProgress(MppServerBase server);

	public void onFinishedProgress(MppServerBase server, int result_code);

	public void onCommandCompleted(ISupportSupercall command);

	public void onCommandError(ISupportSupercall command);

	public void onAccountError(MppServerBase server);
}
