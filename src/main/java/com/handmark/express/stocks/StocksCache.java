/*
 * Keeps the stock quotes shown by the app in one shared list, persisted as a single delimited
 * string in the "STOCKS" preferences. The private constructor rebuilds the list from that string,
 * or seeds it from configured symbols when nothing is stored. toString writes the same field order
 * the constructor reads back, and saveStockData stores that text. getInstance lazily builds the
 * singleton, while setInstance swaps in a replacement built from getTempInstance and hands it the
 * old observers. Observers are held in their own weak array and are told of replacements and
 * removals through notifyObservers.
 */
package com.handmark.express.stocks;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.express.data.StockItem;
import com.handmark.mpp.data.CleanWeakReferenceArray;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * This is a cache of all the stock data. It is the centralized store for
 * all the stocks data
 */
public class StocksCache extends Observable {
    private static final String TAG = "express:StocksCache";
    private static final String DATA = "DATA";
    /**
     * Separates every serialized field; String.split treats it as a regex, but none of its
     * characters are special, so it matches literally.
     */
    private static final String Delimiter = "!@~";

    /**
     * Kept apart from Observable's own list; addObserver and notifyObservers use only this array,
     * so setChanged is never needed.
     */
    CleanWeakReferenceArray<Observer> observers;
    /**
     * Cache lifetime in milliseconds: 900000 ms is 15 minutes, used by isStale.
     */
    private long expiration = 900000L;
    private static StocksCache instance = null;
    private static SharedPreferences mSharedPrefs = null;

    public Date LastUpdated = null;
    public ArrayList<StockItem> Items = new ArrayList<StockItem>();

    /**
     * Constructor for the StocksCache. Unless temp is set, this loads the
     * saved stock data from preferences, or the configured default symbols
     * when nothing has been saved yet.
     */
    private StocksCache(boolean temp) {
        if (!temp) {
            Context ctx = Configuration.getApplicationContext();
            SharedPreferences settings = ctx.getSharedPreferences("STOCKS", Context.MODE_PRIVATE);
            String content = settings.getString(DATA, "");
            if (content.length() > 0) {
                String[] tokens = content.split(Delimiter);
                int index = 0;
                long ticks = Utils.ParseLong(tokens[index++]);
                LastUpdated = new Date(ticks);
                int count = Utils.ParseInteger(tokens[index++]);
                for (int x = 0; x < count; x++) {
                    StockItem item = new StockItem();
                    item.Id = tokens[index++];
                    item.Trade = tokens[index++];
                    item.Change = tokens[index++];
                    item.DayLow = tokens[index++];
                    item.DayHigh = tokens[index++];
                    item.PreviousClose = tokens[index++];
                    item.Volume = tokens[index++];
                    item.Bid = tokens[index++];
                    item.Ask = tokens[index++];
                    item.YearRange = tokens[index++];
                    item.Open = tokens[index++];
                    item.CompanyName = tokens[index++];
                    item.RiCode = tokens[index++];
                    item.DateString = tokens[index++];
                    item.PercentChange = Utils.ParseFloat(tokens[index++]);
                    item.LastUpdated = Utils.ParseLong(tokens[index++]);

                    addStockItem(item);
                }
            }
            else {
                String mySyms = Configuration.getProperty("myStocks");
                if (mySyms.trim().length() > 0) {
                    String[] myStocks = mySyms.split(",");
                    for (String symb : myStocks) {
                        addStockItem(new StockItem(symb));
                    }
                }
                String[] indices = Configuration.getProperty("stockDefaultIndices").split(",");
                for (String symb : indices) {
                    addStockItem(new StockItem(symb));
                }

            }
        }
    }

    /**
     * Caches the preferences from the first context passed in and returns that same object on
     * every later call.
     */
    static SharedPreferences getSharedPreferences(Context ctx) {
        if (mSharedPrefs == null) {
            mSharedPrefs = ctx.getSharedPreferences("STOCKS", Context.MODE_PRIVATE);
        }
        return mSharedPrefs;
    }

    /**
     * Copies the current observers onto the replacement before swapping, so registered views keep
     * receiving updates, then tells them the data changed.
     */
    public static void setInstance(StocksCache temp) {
        if (instance != null) {
            temp.observers = instance.observers;
        }
        instance = temp;
        instance.notifyObservers();
    }

    /**
     * Skips loading from preferences, giving an empty cache that can be filled and then installed
     * with setInstance.
     */
    public static StocksCache getTempInstance() {
        return new StocksCache(true);
    }

    public static StocksCache getInstance() {
        if (instance == null) {
            instance = new StocksCache(false);
        }
        return instance;
    }

    /**
     * Stale means under a second of the 15-minute lifetime is left and the network is up. For
     * example, an update 10 minutes ago leaves 300000 ms and returns false. With 499 ms left, the
     * remainder rounds to 0 and the result is Utils.isNetworkConnected(). A null LastUpdated is
     * replaced by Utils.MinimumDate and kept.
     */
    public boolean isStale() {
        if (LastUpdated == null) {
            LastUpdated = Utils.MinimumDate;
        }
        long now = System.currentTimeMillis();
        long remaining = expiration - (now - LastUpdated.getTime());
        if (remaining < 1000) {
            remaining = 0;
        }
        Diagnostics.i(TAG, "StocksCache staleness check -- remain=" + remaining);
        if (remaining == 0) {
            return Utils.isNetworkConnected();
        }
        return false;
    }

    public void addStockItem(StockItem item) {
        Items.add(item);
    }

    public void removeStockItem(String companyName) {

        // The break after removing is required, because continuing a for-each over a list it just
        // changed would throw ConcurrentModificationException. Only the first item with that
        // company name is removed.
        for (StockItem item : Items) {
            if (item.CompanyName.equals(companyName)) {
                Items.remove(item);
                notifyObservers();
                break;
            }
        }
    }

    public void removeStockItem(StockItem stockItem) {
        Items.remove(stockItem);
        notifyObservers();
    }


    /**
     * Out-of-range indexes are ignored, and unlike the other overloads this one does not notify
     * observers.
     */
    public void removeStockItem(int index) {
        if (index >= 0 && index < Items.size()) {
            Items.remove(index);
        }
    }

    public int getCount() {
        return Items.size();
    }

    /**
     * Matches on getSymbol() rather than Id and returns null when nothing matches.
     */
    public StockItem getItem(String symbol) {
        for (StockItem item : Items) {
            if (item.getSymbol().equals(symbol))
                return item;
        }
        return null;
    }

    public StockItem getItem(int index) {
        if (index >= 0 && index < Items.size())
            return Items.get(index);
        return null;
    }

    /**
     * Joins Id values with commas, for example "DJI,IXIC", or returns an empty string for an empty
     * list.
     */
    public String getSymbols() {
        StringBuilder builder = new StringBuilder();
        for (StockItem item : Items) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(item.Id);
        }
        return builder.toString();
    }

    /**
     * Produces the stored format read by the constructor. A missing LastUpdated is set to now
     * first. The trailing "DONE" token keeps empty fields of the last item from being dropped,
     * because String.split discards only trailing empty strings.
     */
    public String toString() {
        StringBuilder data = new StringBuilder();
        if (LastUpdated == null) {
            LastUpdated = new Date();
        }
        addElement(data, LastUpdated.getTime());
        addElement(data, Items.size());

        for (StockItem item : Items) {
            addElement(data, item.Id);
            addElement(data, item.Trade);
            addElement(data, item.Change);
            addElement(data, item.DayLow);
            addElement(data, item.DayHigh);
            addElement(data, item.PreviousClose);
            addElement(data, item.Volume);
            addElement(data, item.Bid);
            addElement(data, item.Ask);
            addElement(data, item.YearRange);
            addElement(data, item.Open);
            addElement(data, item.CompanyName);
            addElement(data, item.RiCode);
            addElement(data, item.DateString);
            addElement(data, item.PercentChange);
            addElement(data, item.LastUpdated);
        }

        addElement(data, "DONE");

        return data.toString();
    }

    @Override
    public void addObserver(Observer ob) {
        if (observers == null) {
            observers = new CleanWeakReferenceArray<Observer>();
        }
        observers.add(ob);
    }

    @Override
    public void notifyObservers() {
        // Calls update(this, null) directly on each held observer, regardless of Observable's
        // changed flag.
        if (observers != null) {
            for (Observer ob : observers.getItems()) {
                ob.update(this, null);
            }
        }
    }

    /**
     * Stamps this object's update time, then writes the singleton's serialized text asynchronously
     * through SharedPreferencesCompat.apply.
     */
    public void saveStockData() {
        LastUpdated = new Date();
        SharedPreferences settings = StocksCache.getSharedPreferences(Configuration.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(DATA, StocksCache.getInstance().toString());
        SharedPreferencesCompat.apply(editor);
    }

    private void addElement(StringBuilder data, String element) {
        data.append(element);
        data.append(Delimiter);
    }

    private void addElement(StringBuilder data, int element) {
        data.append(element);
        data.append(Delimiter);
    }

    private void addElement(StringBuilder data, long element) {
        data.append(element);
        data.append(Delimiter);
    }

    private void addElement(StringBuilder data, double element) {
        data.append(element);
        data.append(Delimiter);
    }
}
