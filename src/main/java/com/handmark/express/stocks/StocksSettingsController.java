/*
 * Drives the stock settings screen, listing StocksConfiguration entries through a SettingsAdapter
 * and opening the add-stock dialog. Pick mode shows the live configuration, while edit mode works
 * on a copy so changes apply only when saved. On save, the edited items replace the live ones. If
 * the item count shrank, cached stocks that no longer match any configuration id are removed from
 * StocksCache, whose observers are then notified.
 */
package com.handmark.express.stocks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.handmark.express.data.StockItem;
import com.handmark.gateway.Home;
import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.gateway.modules.BaseConfiguration;
import com.handmark.gateway.modules.BaseSettingsController;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

import java.util.ArrayList;
import java.util.List;

public class StocksSettingsController extends BaseSettingsController {

    private static final String TAG = "StocksSettingsController";

    public StocksSettingsController() {
        // Registers this controller as an observer so configuration changes made elsewhere, such
        // as by addStock, reach it.
        settingsAdapter = new SettingsAdapter(StocksConfiguration.getInstance());
        StocksConfiguration.getInstance().addObserver(this);
    }

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        try {
            super.onCreate(activity, savedInstanceState);
            View v = findViewById(R.id.mod_settings_add);
            BaseDialogController.updateButtonItem(v, R.string.add);
            v.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = Home.getDialogIntent();
                    intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.stocks.AddController");
                    intent.putExtra("LAYOUT_ID", R.layout.stock_add);
                    getActivity().startActivity(intent);
                }

            });
            // With no stocks configured, the add dialog opens straight away instead of showing an
            // empty list.
            if (settingsAdapter.getCount() == 0) {
                Intent intent = Home.getDialogIntent();
                intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.stocks.AddController");
                intent.putExtra("LAYOUT_ID", R.layout.stock_add);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
    }

    /**
     * Edits go to a fresh copy of the configuration, so the live list stays unchanged until
     * onSaveEdits copies the items back. The add button is hidden while editing, and drops in the
     * list go to the edit adapter.
     */
    protected void setEditMode() {
        super.setEditMode();
        findViewById(R.id.mod_settings_add).setVisibility(View.GONE);
        StocksConfiguration editConfiguration = new StocksConfiguration(StocksConfiguration.getInstance());
        editConfiguration.addObserver(this);
        editAdapter = new SettingsAdapter(editConfiguration);
        listview.setDropListener(editAdapter);
        listview.setAdapter(editAdapter);
        listview.invalidate();
    }

    protected boolean isDeleteAllowed() {
        return true;
    }

    /**
     * Restores the live adapter and clears the drop listener so items cannot be dragged outside
     * edit mode.
     */
    protected void setPickMode() {
        super.setPickMode();
        findViewById(R.id.mod_settings_add).setVisibility(View.VISIBLE);
        listview.setDropListener(null);
        listview.setAdapter(settingsAdapter);
        listview.invalidate();
    }

    /**
     * Turns a symbol into its cached company name when one is set. Otherwise the id is returned
     * unchanged, including when no cached stock has that symbol.
     */
    protected String getDisplayLabel(String id) {
        ArrayList<StockItem> items = StocksCache.getInstance().Items;
        for (StockItem item : items) {
            if (item.getSymbol().equals(id)) {
                if (item.CompanyName != null && item.CompanyName.length() > 0) {
                    id = item.CompanyName;
                }
                else {
                    id = item.getSymbol();
                }
                break;
            }
        }
        return id;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.wea_setting_location;
    }

    @Override
    protected String getModuleName() {
        return getContext().getResources().getString(R.string.module_stocks);
    }

    @Override
    protected boolean isItemEnabled(String id) {
        return StocksConfiguration.getInstance().isItemEnabled(id);
    }

    /**
     * Removal is detected only by a smaller item count, for example 5 live items against 4 edited
     * ones, so a pure reorder skips cache pruning. A cached stock survives when either its symbol
     * or its company name equals some config id. Deletions are collected first and removed
     * afterwards so the cache list is not changed while it is being walked.
     */
    @Override
    protected void onSaveEdits() {
        boolean removed = StocksConfiguration.getInstance().getItems().size() != editAdapter.configuration
                .getItems().size();
        StocksConfiguration.getInstance().setItems(editAdapter.configuration.getItems());
        if (removed) {
            List<StockItem> toDelete = new ArrayList<StockItem>();
            StocksCache stocksCache = StocksCache.getInstance();
            for (int x = 0; stocksCache != null && x < stocksCache.getCount(); x++) {
                StockItem item = stocksCache.getItem(x);
                List<BaseConfiguration.ConfigItem> configItems = StocksConfiguration.getInstance().getItems();
                boolean found = false;
                for (BaseConfiguration.ConfigItem configItem : configItems) {
                    if (configItem.id.equals(item.getSymbol()) || configItem.id.equals(item.CompanyName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Diagnostics.w(TAG, "removed missing item " + item.getSymbol());
                    toDelete.add(item);
                }
            }
            for (StockItem item : toDelete) {
                StocksCache.getInstance().removeStockItem(item);
            }
        }
        StocksCache.getInstance().notifyObservers();
    }

}
