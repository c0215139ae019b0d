/*
 * A dialog controller that lets the user add stock symbols, either typed as a comma-separated list
 * or chosen from the configured stock indices that are not yet in the stocks configuration. Typed
 * symbols are normalized, given a "US:" prefix when they have none, and sent in one supercall on a
 * background thread. The controller is itself the update listener: onStockItemUpdated counts and
 * stores every symbol that returns a company name, and onEndItemsUpdate reports the rest in an
 * alert. MyHandler gets the request's progress callbacks and, on success, saves the cache and
 * closes the activity once every entered symbol was added. nSymbolsEntered and nSymbolsAdded are
 * shared by these callbacks and reset by each new batch.
 */
package com.handmark.express.stocks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.StockItem;
import com.handmark.express.data.StockUpdateListener;
import com.handmark.express.server.SupercallStocks;
import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.gateway.widget.ModalProgressWindow;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

public class AddController extends BaseDialogController implements StockUpdateListener
{
	// Tag to identify Diagnostics.
	private static final String TAG = "AddController";
	/**
	 * Built lazily by ItemsAdapter.getCount; holds one entry, with its checkbox state, for each
	 * configured index whose symbol is not yet in the stocks configuration.
	 */
	ArrayList<IndexConfiguration> indiciesNotAdded;
	private EditText searchText;
	protected MyHandler mHandler = new MyHandler();;
	private ItemsAdapter adapter = new ItemsAdapter();
	/**
	 * nSymbolsEntered is set when a batch is sent; nSymbolsAdded counts the symbols confirmed
	 * valid in that batch.
	 */
	private int nSymbolsAdded = 0, nSymbolsEntered = 0;

	/**
	 * Row state for one index; the position is kept as a string and parsed back into an index into
	 * the adapter's name and code arrays.
	 */
	class IndexConfiguration
	{
		boolean enabled = false;
		String postionIntoIndiceArray;
		
		public IndexConfiguration(String position, boolean enabled)
		{
			postionIntoIndiceArray = position;
			this.enabled = enabled;
		}
	}

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		try
		{
			TextView tv = (TextView) findViewById(R.id.stocks_add_title);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(getTitleTextSize());
			
			View close = findViewById(R.id.stock_add_close);
			close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Start adding the entered symbols, if any.
					if (!onAddSymbols())
					{
						// There are no stocks to be added hence finish the activity.
						getActivity().finish();
					}
				}
			});
			
			searchText = (EditText) findViewById(R.id.symbol_edit);
			searchText.setOnKeyListener(mSearchKeyListener);
			searchText.setBackgroundDrawable(null);

			if(!mIsTabletDevice) 
			{
				// set the height and margin values for non-tablet layouts
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)findViewById(R.id.search_bar).getLayoutParams();
				params.height =Utils.getDIP(37.0);
				params.leftMargin = Utils.getDIP(10.0);
				params.rightMargin = Utils.getDIP(10.0);
				
				params = (LinearLayout.LayoutParams)findViewById(R.id.add_help).getLayoutParams();
				params.leftMargin = Utils.getDIP(10.0);
				params.rightMargin = Utils.getDIP(10.0);
				
				params = (LinearLayout.LayoutParams)findViewById(R.id.indicies_label).getLayoutParams();
				params.leftMargin = Utils.getDIP(10.0);
				
				params = (LinearLayout.LayoutParams)findViewById(R.id.stock_indicies).getLayoutParams();
				params.leftMargin = Utils.getDIP(10.0);
				params.rightMargin = Utils.getDIP(10.0);
			}
			
			View search = findViewById(R.id.clear_search);
			// The clear button stays hidden until the key listener sees text in the field.
			search.setVisibility(View.GONE);
			search.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					searchText.setText("");
				}

			});
			
			ListView lv = (ListView) findViewById(R.id.stock_indicies);
			lv.setSelector(R.drawable.transparent_selector);
			lv.setOnItemClickListener(mItemClicked);
			// getCount builds the index list here; if every configured index is already added, the
			// list and its label are hidden.
			if (adapter.getCount() == 0 )
			{
				lv.setVisibility(View.GONE);
				findViewById(R.id.indicies_label).setVisibility(View.GONE);
			}
			else
			{
				lv.setAdapter(adapter);
			}
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
		}
	}

    // Key listener for the search bar.
    View.OnKeyListener mSearchKeyListener = new View.OnKeyListener()
    {
    	public boolean onKey(View v, int keyCode, KeyEvent event)
    	{
    		boolean bConsumed = false;
    		try
    		{
	    		// Enter starts the add and is consumed; any other key is left to the field, only
	    		// revealing the clear button once the field holds text.
	    		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
	    		{
	    			onAddSymbols();
	    			bConsumed = true;
	    		}
	    		else
	    		{
	    			if (searchText.getText().length() > 0)
	    			{
	    				findViewById(R.id.clear_search).setVisibility(View.VISIBLE);
	    			}
	    		}
    		}
			catch (Exception e) {
				Diagnostics.e(TAG, e);
			}
    		return bConsumed;
    	}
    };
    
    /*
     * if indicies are enabled/disabled by user, then it adds/removes the
     * IndexStock into config file accordingly.
     */
    AdapterView.OnItemClickListener mItemClicked =
			new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					boolean newState;
					// Toggles the stored state, since the row view is redrawn from it when
					// recycled.
					newState = !indiciesNotAdded.get(position).enabled;
					indiciesNotAdded.get(position).enabled = newState;
					ItemsAdapter adapter = (ItemsAdapter) parent.getAdapter();
					ImageView ivEnabled = (ImageView) v.findViewById(R.id.enabled);
					if (newState)
					{
						ivEnabled.setImageDrawable(Utils.getDrawable(getContext(), "chk_on"));
						// Checking an index requests its full configured code through its own
						// supercall on a background thread; the same handler receives the result.
						SupercallProxyServer ps = SupercallProxyServer.
								InitializeContentRequest(mHandler);
						// add selected index symbol inside supercall
						ps.Items.add(new SupercallStocks(adapter.getSymbol(position), AddController.this));
						new Thread(ps).start();
					}
					else
					{
						ivEnabled.setImageDrawable(Utils.getDrawable(getContext(), "chk_off"));
						// remove the unselected index from stock cache and stock config file.
						StocksConfiguration.getInstance().removeStock((String) adapter.getItem(position));
						StocksCache.getInstance().removeStockItem((String) adapter.getItem(position));
					}
					ivEnabled.invalidate();
				}
			};

	class ItemsAdapter extends BaseAdapter
	{
		/**
		 * Both arrays come from comma-separated properties, and the same stored position indexes
		 * each, so the name at position n is shown for the code at position n.
		 */
		private String[] indexNames =
			Configuration.getProperty("stockIndicesNames").split(",");
		private String[] indexCodes =
			Configuration.getProperty("stockIndices").split(",");

		@Override
		public int getCount()
		{
			// The list is built once; indices added later stay listed until the controller is
			// created again.
			if(indiciesNotAdded == null)
			{
				indiciesNotAdded = new ArrayList<IndexConfiguration>(indexCodes.length);
				for (int i = 0; i < indexCodes.length; i++)
				{
					// Get the symbol name for IndexStock item
					String[] id = indexCodes[i].split(":");
					// Only entries with a part after the colon are considered, and that part is
					// what is looked up, e.g. an entry "market:symbol" checks "symbol".
					if (id.length > 1)
					{
						// Check for the stock item in stocks configuration
						// if symbol doesn't exist in the list, add them to
						// indiciesNotAdded list
						if (StocksConfiguration.getInstance().getItem(id[1]) == null)
						{
							indiciesNotAdded.add(new IndexConfiguration(String.valueOf(i), false));							
						}
					}
				}				
			}
			return indiciesNotAdded.size();
		}

		public String getSymbol(int position)
		{
			int pos = 0;
			try
			{
				// If parsing fails, pos stays 0 and the first code is returned.
				pos = Integer.parseInt(indiciesNotAdded.get(position).postionIntoIndiceArray);
			}
			catch (Exception e)
			{
				Diagnostics.w(TAG, e);
			}
			// An out-of-range position yields an empty symbol instead of an exception.
			return (pos >= 0 && pos < indexCodes.length) ? indexCodes[pos] : "";
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		@Override
		public Object getItem(int position)
		{
			if(position>=0 && position<indiciesNotAdded.size()){
				int pos = 0;
				try
				{
					pos = Integer.parseInt(indiciesNotAdded.get(position).postionIntoIndiceArray);
				}
				catch (Exception e)
				{
					Diagnostics.w(TAG, e);
				}
				// Same bounds rule as getSymbol, applied to display names.
				return (pos >= 0 && pos < indexNames.length) ? indexNames[pos] : "";
			}
			return "";
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			try
			{
				if (convertView != null)
				{
					view = convertView;
				}
				else
				{
					LayoutInflater layout = LayoutInflater.from(parent.getContext());
					view = layout.inflate(R.layout.wea_setting_location, null);
				}
				boolean enabled =
					indiciesNotAdded.get(position).enabled;
				// The location row layout is reused, so its icon and remove views are hidden.
				view.findViewById(R.id.icon).setVisibility(View.GONE);
				view.findViewById(R.id.remove).setVisibility(View.GONE);
				TextView textView = (TextView) view.findViewById(R.id.location_name);

				if (textView != null)
				{
					textView.setText(getItem(position).toString());
					if (enabled)
					{
						// Checked rows are drawn blue, unchecked rows grey.
						textView.setTextColor(Color.rgb(0, 96, 138));
					}
					else
					{
						textView.setTextColor(Color.rgb(146, 146, 146));
					}
				}
				if (mIsXLargeDevice || (Configuration.isLargeLayout() && Configuration.isMediumDensity()))
				{
					textView.setTextSize(20);
				}
				else if (mIsLargeDevice)
				{
					textView.setTextSize(14);
				}
				ImageView ivEnabled = (ImageView) view.findViewById(R.id.enabled);
				ivEnabled.setClickable(false);
				if (ivEnabled != null)
				{
					if (enabled)
					{
						ivEnabled.setImageDrawable(Utils.getDrawable(getContext(), "chk_on"));
					}
					else
					{
						ivEnabled.setImageDrawable(Utils.getDrawable(getContext(), "chk_off"));
					}
				}
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG, e);
			}
			return view;
		}

	};
	class MyHandler extends Handler implements ISupportProgress
	{
		@Override
		public void onAccountError(MppServerBase ps)
		{
			
		}

		@Override
		public void onCommandCompleted(ISupportSupercall sc)
		{
			
		}

		@Override
		public void onCommandError(ISupportSupercall sc)
		{
			
		}

		@Override
		public void onFinishedProgress(MppServerBase ps, int completionCode)
		{
			// On a response error the progress window is only hidden; the dialog stays open so the
			// user can edit the symbols.
			if(ps.isResponeError())
			{
				// This callback runs on the network thread, so post the
				// hide back to this handler's thread.
				post(new Runnable()
		            {
		                public void run()
		                {
		                	ModalProgressWindow.hide();
		                }
		            });
			}
			else
			{
				StocksCache.getInstance().saveStockData();
				// If all the symbols are added and,number of the added symbols are greater than  
				// zero,then close the activity.
				if(nSymbolsAdded == nSymbolsEntered && nSymbolsAdded > 0)
				{
					getActivity().finish();
				}
			}
		}

		@Override
		public void onStartProgress(MppServerBase ps)
		{
			
		}

	};

	void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.symbol_edit).getWindowToken(), 0);
	}
	
	/**
	 * Returns true only when non-empty input was sent to the server; the result arrives later
	 * through the listener and MyHandler callbacks.
	 */
	private boolean onAddSymbols()
	{
		boolean bSymbValid = false;
		try
		{
			hideSoftInput();
			EditText edit = (EditText) findViewById(R.id.symbol_edit);
			String addsymbols = edit.getText().toString().toUpperCase().trim();
			// E.g. " aapl, msft " becomes "AAPL,MSFT", then each symbol without a colon is
			// prefixed, giving "US:AAPL" and "US:MSFT".
			addsymbols = addsymbols.replace(" ", "");
			// Only proceed if any symbols were entered.
			if (addsymbols.length() > 0)
			{
				// Show the progress window
				ModalProgressWindow.show(getContext(), R.string.add_dot_dot_dot, null);
				String[] sym_array = addsymbols.split(",");
				nSymbolsEntered = sym_array.length;
				// Resetting the count here keeps confirmations from an earlier batch out of this
				// one's comparison.
				nSymbolsAdded = 0;
	
				StocksCache tempInstance = StocksCache.getTempInstance();
				for (String sym : sym_array)
				{
					if (!sym.contains(":"))
						sym = "US:" + sym;
					tempInstance.addStockItem(new StockItem(sym));
				}
	
				SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mHandler);
				// All symbols go in one request, built from the getSymbols result of the temporary
				// cache.
				ps.Items.add(new SupercallStocks(tempInstance.getSymbols(), AddController.this));
				new Thread(ps).start();
				bSymbValid = true;
			}
		}
		catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		return bSymbValid;
	}

	@Override
	public void onEndItemsUpdate(String symbols){
		// Called with the symbols that could not be found.
		Diagnostics.w("AddController", "Invalid symbols=" + symbols);
		// Removes every "US:" prefix so the user sees the symbols as they were typed.
		final String invalidSymbols = symbols.replaceAll("US:", "");
		ModalProgressWindow.hide();
		if (invalidSymbols != null && invalidSymbols.length() > 0)
		{
			mHandler.post(new Runnable()
	        {
	            public void run()
	            {
	            	Resources res = getResources();
	            	StringBuilder message = new StringBuilder();
	            	// With one symbol entered, the message quotes the search field text itself.
	            	if(nSymbolsEntered == 1)
	            	{
	                	message.append(
	                			String.format(res.getString(R.string.stock_no_match), 
	                					searchText.getText()));
	                	message.append("\n");
	                	message.append(String.format(res.getString(R.string.try_again)));
	            	}
	            	else
	            	{
	            		String[] symbols = invalidSymbols.split(",");
	            		message.append(
	            				String.format(res.getString(R.string.not_added_multiple), 
	            						(nSymbolsEntered - nSymbolsAdded), 
	            						nSymbolsEntered)).append("\n");
	            		if(symbols.length == 1)
	            		{
		            		message.append(
		                			String.format(res.getString(R.string.stock_no_match), 
		                					symbols[0])).append("\n");
	            		}
	            		else
	            		{
		            		String lastSymbol = symbols[symbols.length - 1];
		            		// E.g. invalid "AAA,BBB,CCC": lastSymbol is "CCC" and most is the text
		            		// before its preceding comma, "AAA,BBB", so the message can name the
		            		// final symbol separately.
		            		String most = invalidSymbols.substring(0, invalidSymbols.lastIndexOf(lastSymbol)  - 1);
		            		message.append(
		                			String.format(res.getString(R.string.stocks_no_match), 
		                					most, lastSymbol));
	            		}
	            	}
	    			new AlertDialog.Builder(getActivity())
					.setTitle(res.getString(R.string.not_added))
					.setMessage(message.toString())
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Putting the rejected symbols back in the field lets the user correct
							// and resend them.
							searchText.setText(invalidSymbols);
							dialog.dismiss();
						}
					}).show();
	            }
	        });
			
		}
	
	}

	@Override
	public void onStockItemUpdated(StockItem item)
	{
		// Logs each update only when diagnostics level 4 is enabled.
		if(Diagnostics.getInstance().isEnabled(4))
		{
			Diagnostics.w("AddController", "Updated symbol=" + item);
		}
		// If stock id is valid, add it to stock Cache
		// and add it to stock config file
		if (item.CompanyName != null && item.CompanyName.length() > 0)
		{
			nSymbolsAdded++;
			StocksCache.getInstance().addStockItem(item);
			StocksConfiguration.getInstance().addStock(item, true);
		}
	}

	@Override
	public void onBeginItemsUpdate(){
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return false;
	}

	@Override
	public Dialog onCreateDialog(int id){
		return null;
	}

	@Override
	public void onDestroy(){
		
	}

	@Override
	public boolean onHandleCheckStateData(){
		return false;
	}

	@Override
	public boolean onIsNavButtonEnabled(int navButtonId, View contentview){
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean bConsumed = false;
		// Back closes a showing progress window and is consumed; otherwise it is left to default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (ModalProgressWindow.isShown()))
		{
			ModalProgressWindow.hide();
			bConsumed = true;
		}
		return bConsumed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return false;
	}

	@Override
	public void onPause(){
		
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog){
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return false;
	}

	@Override
	public void onStart(){
		
	}

	@Override
	public void onStop(){
		
	}
}
