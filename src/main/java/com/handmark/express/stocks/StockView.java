/*
 * Shows the detail page of one stock, or an add-stocks prompt when given a ListActionItem. The
 * page has a tiled background; data views are shown or hidden per item, and text sizes are tuned
 * per screen class. Tapping the title overlay opens the stocks settings dialog. The view observes
 * StocksConfiguration; on a change it fetches its stock again by symbol from StocksCache and
 * re-initializes on its own UI thread.
 */
package com.handmark.express.stocks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.express.data.StockItem;
import com.handmark.gateway.Home;
import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ListActionItem;

import java.util.Observable;
import java.util.Observer;

public class StockView extends LinearLayout implements Observer {
	private static final String TAG = "express:StockView";

	private StockItem mStockItem = null;
	
    /**
     * Inflates stock_content into this view and registers it as an observer, so every constructed
     * view takes part in configuration updates.
     */
    public StockView(final Context context, AttributeSet attrs) 
    {
    	super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);
		
		BitmapDrawable background = (BitmapDrawable) Utils.getDrawable(getContext(), "flipper_pattern");
		background.setTileModeX(Shader.TileMode.REPEAT);
		background.setTileModeY(Shader.TileMode.REPEAT);
		setBackgroundDrawable(background);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                							LinearLayout.LayoutParams.FILL_PARENT);
        setLayoutParams(params);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.stock_content, this, true);

		setClickable(true);

		StocksConfiguration.getInstance().addObserver(this);
    }

    public StockView(Context context) 
    {
        this(context, null);
    }

    //---------------------------------------------------------------------- 
    // Member functions
    //---------------------------------------------------------------------- 
    public void initialize(Object obj)
    {
    	// A null argument leaves the page unchanged.
    	if (obj != null)
    	{
			View hview = findViewById(R.id.stock_title);
			// The overlay click is wired on every bind, for the placeholder as well as a real
			// stock.
			hview.findViewById(R.id.overlay).setOnClickListener(mOnClickSymbolEditor);

			// Placeholder: every data view is hidden and the title shows the label instead of a
			// company name.
			if (obj instanceof ListActionItem)
			{
				findViewById(R.id.stock_image).setVisibility(View.GONE);
				findViewById(R.id.stock_price).setVisibility(View.GONE);
				findViewById(R.id.stock_change).setVisibility(View.GONE);
				findViewById(R.id.stock_date).setVisibility(View.GONE);
				findViewById(R.id.left).setVisibility(View.GONE);
				findViewById(R.id.right).setVisibility(View.GONE);
				BaseDialogController.updateButtonItem(hview, ((ListActionItem)obj).Label, "");		
			}
			// Populate the content from the stock item
			else
			{
				boolean isXLargeLayout = Configuration.isXLargeLayout();
				boolean isLargeLayout = Configuration.isLargeLayout();
				boolean isMediumTablet = Configuration.isMediumPhone();
				
				// These views are made visible again because a reused view may last have shown the
				// placeholder.
				findViewById(R.id.stock_image).setVisibility(View.VISIBLE);
				findViewById(R.id.stock_price).setVisibility(View.VISIBLE);
				findViewById(R.id.stock_change).setVisibility(View.VISIBLE);
				findViewById(R.id.stock_date).setVisibility(View.VISIBLE);
				findViewById(R.id.left).setVisibility(View.VISIBLE);
				findViewById(R.id.right).setVisibility(View.VISIBLE);

				mStockItem = (StockItem)obj;
				String itemID = mStockItem.Id;

				Diagnostics.d(TAG, "initialize - " + itemID);
	
				ImageView iView = (ImageView) findViewById(R.id.stock_image);
				// X-Large keeps the layout's image size. Large uses 47 and isMediumPhone uses 36,
				// both in raw pixels; anything else uses 40 dip converted by Utils.getDIP.
				if (!isXLargeLayout) {
					if (isLargeLayout) {
						iView.getLayoutParams().width = 47;
						iView.getLayoutParams().height = 47;
					}
					else if (isMediumTablet) {
						iView.getLayoutParams().width = 36;
						iView.getLayoutParams().height = 36;						
					}
					else {
						iView.getLayoutParams().width = Utils.getDIP(40.0);
						iView.getLayoutParams().height = Utils.getDIP(40.0);						
					}
						
				}
				if (mStockItem.isUp())
					iView.setImageResource(R.drawable.up);
				else if (mStockItem.isDown())
					iView.setImageResource(R.drawable.down);
				else
					iView.setImageResource(R.drawable.nochange);
				
				String title = mStockItem.CompanyName;
				// The title falls back to the symbol when the company name is null or empty.
				if (title == null || title.length() == 0)
					title = mStockItem.getSymbol();
				BaseDialogController.updateButtonItem(hview, title, "");
				
				TextView tview = (TextView) findViewById(R.id.stock_price);
				if (isLargeLayout) {
					tview.setTextSize(30);
				}
				else if (isMediumTablet) {
					tview.setTextSize(28);
				}
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				tview.setText(mStockItem.Trade);
							
				tview = (TextView) findViewById(R.id.stock_change);
				if (!isXLargeLayout) {
					tview.setTextSize(12);
				}
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				tview.setText(mStockItem.getChange());

				tview = (TextView) findViewById(R.id.stock_date);
				// Make adjustments for any size phone
				if (!isXLargeLayout) {
					if (!Configuration.isLargeLayout() || !Configuration.isMediumDensity()) {
						tview.setTextSize(12);
					}
				}
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				tview.setText(mStockItem.getLastUpdated());

				tview = (TextView) findViewById(R.id.stock_open);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				tview.setText(mStockItem.Open);

				tview = (TextView) findViewById(R.id.stock_open_label);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				
				// Example: DayLow "10.1" and DayHigh "12.3" give "10.1 - 12.3".
				String temp = String.format("%s - %s", mStockItem.DayLow, mStockItem.DayHigh);
				tview = (TextView) findViewById(R.id.stock_daysrange);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				tview.setText(temp);
				
				tview = (TextView) findViewById(R.id.stock_daysrange_label);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());

				tview = (TextView) findViewById(R.id.stock_52weekrange);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				tview.setText(mStockItem.YearRange);

				tview = (TextView) findViewById(R.id.stock_52weekrange_label);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				
				temp = mStockItem.Volume;
				// An empty or null volume shows as "--"; the previous close below uses the same
				// rule.
				if (temp == null || temp.equals(""))
					temp = "--";

				tview = (TextView) findViewById(R.id.stock_volume);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				tview.setText(temp);
				
				tview = (TextView) findViewById(R.id.stock_volume_label);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());

				temp = mStockItem.PreviousClose;
				if (temp == null || temp.equals(""))
					temp = "--";

				tview = (TextView) findViewById(R.id.stock_prevclose);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				tview.setText(temp);
				
				tview = (TextView) findViewById(R.id.stock_prevclose_label);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());

				// "--" appears only when both sides are empty; for example, Bid "5.1" with Ask ""
				// gives "5.1, ".
				temp = mStockItem.Bid + ", " + mStockItem.Ask;
				if ((mStockItem.Bid == null || mStockItem.Bid.equals(""))
						&& (mStockItem.Ask == null || mStockItem.Ask.equals("")))
					temp = "--";

				tview = (TextView) findViewById(R.id.stock_bidask);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
				tview.setText(temp);
				
				tview = (TextView) findViewById(R.id.stock_bidask_label);
				tview.setTypeface(Configuration.getHelveticaCondensedFont());
			}
    	}
    }
    
    /**
     * Opens the dialog activity with the stocks settings controller and the module_settings
     * layout. FLAG_ACTIVITY_NEW_TASK is added when the context is not a BaseActivity, because
     * Android requires it when an activity is started from outside an activity context.
     */
    private View.OnClickListener mOnClickSymbolEditor = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v)
        {            
    		Intent intent = Home.getDialogIntent();
    		intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.stocks.StocksSettingsController");
    		intent.putExtra("LAYOUT_ID", R.layout.module_settings);

            Context context = StockView.this.getContext();
            if (!(context instanceof BaseActivity))
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    		context.startActivity(intent);
        }
    };


	@Override
	public void update(Observable observable, Object data) {
		// Posted to the view's UI thread. With no stock shown yet it takes cache item 0; otherwise
		// it finds the current one by symbol. initialize ignores a null result.
		post(new Runnable() {
			public void run() {
				StockItem item = null;
				if (mStockItem == null)
					item = StocksCache.getInstance().getItem(0);
				else
					item = StocksCache.getInstance().getItem(mStockItem.getSymbol());
				initialize(item);
				invalidate();
			}
		});
	}
}
