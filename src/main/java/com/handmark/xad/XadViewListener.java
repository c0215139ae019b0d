/*
 * Callbacks an XadView reports to; each method takes the view that fired, so one listener can
 * serve several views.
 */
package com.handmark.xad;

/**
 * Events of an XadView: a request starts, a listing arrives, the request fails (reason and the
 * response code), or the user opens one of the listing's links (url is the link or "tel:" number).
 */
public interface XadViewListener
{
	public void onRequestAd(XadView view);

	public void onReceiveAd(XadView view);

	public void onFailedToReceiveAd(XadView view, int reason, int code);

	public void onClickAd(XadView view, String url);
}
