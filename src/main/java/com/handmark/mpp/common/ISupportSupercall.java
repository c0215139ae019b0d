/*
 * A batched command takes part twice: first it appends its numbered piece to the shared URL
 * builder, then it reads its own share of the combined response from the server object.
 */
package com.handmark.mpp.common;

import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;

/**
 * One command of a supercall batch: it adds its part to the batch URL and reads its part of the
 * response.
 */
public interface ISupportSupercall
{
	public void ConstructURL(int CallNum, StringBuilder sb);

	public String getCommand();

	public Object getResponseContent();

	public String getDesc();

	public int getCallId();

	public boolean ProcessResponse(MppServerBase ps) throws EOFException;
}
