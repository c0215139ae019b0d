/*
 * A callback contract; SupercallStocks makes all of one batch's calls inside a lock on the
 * listener, so batches from different SupercallStocks items sharing a listener never interleave.
 */
package com.handmark.express.data;

/**
 * Receives the quotes read by SupercallStocks: onBeginItemsUpdate first, then one
 * onStockItemUpdated per quote, then onEndItemsUpdate with the comma-separated requested symbols
 * that got no quote ("" when all were found).
 */
public interface StockUpdateListener
{
	public void onBeginItemsUpdate();

	public void onStockItemUpdated(StockItem item);

	public void onEndItemsUpdate(String invalidSymbols);
}
