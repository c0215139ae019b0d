/*
 * Holds the stock module's settings list, one ConfigItem per stock keyed by company name or,
 * failing that, by symbol. The ids tie each entry back to StocksCache entries, and the default
 * list is built from whatever the cache holds. A singleton is restored once, and the copy
 * constructor makes a separate edit copy whose items can be changed and later copied back. Changes
 * to the list notify observers, and addStock also persists them.
 */
package com.handmark.express.stocks;

import com.handmark.express.data.StockItem;
import com.handmark.gateway.modules.BaseConfiguration;
import com.handmark.mpp.debug.Diagnostics;

public class StocksConfiguration extends BaseConfiguration {

    private static final String TAG = "StocksConfiguration";

    protected String getSharedPrefsName() {
        return "STOCKS";
    }

    private static StocksConfiguration instance = null;

    public static StocksConfiguration getInstance() {
        if (instance == null) {
            instance = new StocksConfiguration();
            instance.restoreConfiguration();
        }
        return instance;
    }

    private StocksConfiguration() {
        super();
    }

    /**
     * Builds an editing copy flagged with isEditConfiguration that starts with the source's items,
     * so edits can be discarded without touching the source.
     */
    public StocksConfiguration(StocksConfiguration source) {
        isEditConfiguration = true;
        mItems.addAll(source.getItems());
    }

    /**
     * Resolves an id against the cache by company name first, then by symbol, matching how ids are
     * chosen in addStock. It logs and returns null when no stock matches.
     */
    public Object getItem(String id) {
        StocksCache stocksCache = StocksCache.getInstance();
        if (stocksCache != null) {
            for (int x = 0; x < stocksCache.getCount(); x++) {
                StockItem item = stocksCache.getItem(x);
                if ((item.CompanyName != null && item.CompanyName.equals(id))
                        || item.getSymbol().equals(id)) {
                    return item;
                }
            }
        }
        Diagnostics.w(TAG, "Unable to find item with id " + id);
        return null;
    }

    /**
     * Adds one entry per cached stock, enabled only for the DJI and IXIC symbols.
     */
    protected void restoreDefaultConfiguration() {
        StocksCache stocksCache = StocksCache.getInstance();
        if (stocksCache != null) {
            for (int x = 0; x < stocksCache.getCount(); x++) {
                StockItem item = stocksCache.getItem(x);
                boolean enabled = false;
                if (item.getSymbol().equals("DJI") || item.getSymbol().equals("IXIC")) {
                    enabled = true;
                }

                String id = item.CompanyName;
                if (id == null || id.length() == 0) {
                    id = item.getSymbol();
                }
                mItems.add(new ConfigItem(id, enabled));
            }
        }
    }

    /**
     * Returns right after removing, because continuing the for-each over the modified list would
     * throw ConcurrentModificationException.
     */
    public void removeStock(String company) {
        for (ConfigItem item : mItems) {
            if (item.id.equals(company)) {
                mItems.remove(item);
                notifyObservers();
                return;
            }
        }
        Diagnostics.w(TAG, "unable to remove "+company);
    }

    /**
     * Uses the same id rule as restoreDefaultConfiguration, then saves and notifies so the change
     * is persisted and shown.
     */
    public void addStock(StockItem item, boolean enabled) {
        String id = item.CompanyName;
        if (id == null || id.length() == 0) {
            id = item.getSymbol();
        }
        mItems.add(new ConfigItem(id, enabled));
        saveConfiguration();
        notifyObservers();
    }

}
