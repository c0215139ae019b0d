/*
 * Runs a dialog for adding a weather location, chosen by browsing country, state and city lists,
 * by typed search, or from the device's current position. The place list is parsed once from an
 * XML resource into a static list shared by all instances. The browse position lives in
 * currentCountry, currentState, currentList and pickLevel, and the list adapter reads these on
 * every redraw. Typing three or more characters schedules a prefix search over all city names
 * after a one-second pause. Each way of adding ends in selectionComplete, which shows a progress
 * window and starts a weather request on a new thread; onLocationUpdated caches a result and
 * closes the activity, while MyHandler turns a response error into an alert.
 */
package com.handmark.express.weather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.weather.LocationUpdatedListener;
import com.handmark.express.server.SupercallWeather;
import com.handmark.gateway.controller.ChannelCasterBaseDialog;
import com.handmark.gateway.widget.ModalProgressWindow;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GeoLocation;
import com.handmark.mpp.data.GeoLocationListener;
import com.handmark.mpp.data.LocationUtils;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Serves as list click listener, geolocation listener and location-updated listener, so all of
 * these callbacks change the same browse state.
 */
public class AddLocationController extends ChannelCasterBaseDialog 
	implements AdapterView.OnItemClickListener, GeoLocationListener, LocationUpdatedListener {

	private static final String TAG = "AddLocationController";
	/**
	 * Separator for request strings; selectionComplete turns commas into it before sending.
	 */
	private static final String DELIM = "+";
	private static final String CITY ="city";
	private static final String STATE ="state";
	private static final String COUNTRY="country";
	public static final String TYPE ="type";
	/**
	 * pickLevel value meaning the list holds search hits rather than a browse level: onItemClick
	 * adds a hit directly, and onUpLevel treats it as already at the top.
	 */
	private static final int SEARCH_LEVEL = -1;
	
	/**
	 * Comma form of the location being sent, used only to name it in the failure alert.
	 */
	private String addingLocation = "";
	
    private MyBaseAdapter adapter = new MyBaseAdapter();
    private String defaultCountryCode = null;
    /**
     * While true, initializeCurrentList may apply the default country; it is cleared after each
     * rebuild and set again when the search text is emptied.
     */
    private boolean initialList = true;
    private Country currentCountry = null;
    private State currentState = null;
    /**
     * Rows behind the adapter, holding Country, State or String items depending on the level; each
     * row shows the item's toString.
     */
    private ArrayList<? extends Object> currentList = null;
    /**
     * Static, so it is shared across instances and loadPickList parses only while it is empty.
     */
    private static ArrayList<Country> countryList_WEA = null;
    /**
     * Carries the search delay, posted list work and request progress callbacks; a no-argument
     * Handler binds to the looper of the thread that builds the controller.
     */
    protected MyHandler  mHandler = new MyHandler();
    /**
     * 0 at the top browse level, raised by one per country or state picked, lowered by onUpLevel,
     * and set to SEARCH_LEVEL while hits are shown.
     */
    private int pickLevel = 0;	

	private EditText searchText;

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        initialize(activity);
        if (savedInstanceState != null)
        	resumePreviousState(savedInstanceState.getString("adapterState"));
        
        TextView tv = (TextView)findViewById(R.id.wea_add_title);
        tv.setTypeface(Configuration.getHelveticaCondensedFont());
        tv.setTextSize(getTitleTextSize());
        findViewById(R.id.wea_add_close).setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
            	getActivity().finish();
            }
        });

        
        ListView lv = (ListView)findViewById(R.id.wea_location_matches);
        if (lv != null) {
        	lv.setAdapter(adapter);
        	lv.setOnItemClickListener(this);
        	lv.setFastScrollEnabled(true);
        	lv.setSelector(R.drawable.transparent_selector);
        } 
        
        // Medium phones in portrait get narrow search bar margins; otherwise extra-high-density
        // screens get a fixed taller bar.
        if (mIsMediumPhone && mIsPortrait) {
        	View searchBar = findViewById(R.id.search_bar);
        	if (searchBar!=null) {
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)searchBar.getLayoutParams();
        		params.leftMargin = 5;
        		params.rightMargin = 5;
        	}
        }
        else if (mIsXHighDensity){
        	findViewById(R.id.search_bar).getLayoutParams().height=75;
        }
        
        searchText = (EditText) findViewById(R.id.searchbar_text);
        searchText.addTextChangedListener(mSearchTextWatcher);
        searchText.setOnKeyListener(mSearchKeyListener);
        searchText.setBackgroundDrawable(null);
        searchText.setTextSize(16);

		// Without location hardware the current-location button is hidden, but it keeps its layout
		// space because INVISIBLE is used rather than GONE.
		if (!LocationUtils.isLocationHardwareAvailable(getContext())) {
			findViewById(R.id.wea_current).setVisibility(View.INVISIBLE);
		} else {
            findViewById(R.id.wea_current).setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                	addCurrentLocation(getContext());
					}
				});
		}
		
        findViewById(R.id.clear_search).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Emptying the text fires the text watcher, which returns the list to the top
                    // browse level.
                    searchText.setText("");
                    searchText.invalidate();     
                }});
        
        // The search icon reuses the Enter path by handing the key listener a synthetic Enter
        // key-down.
        findViewById(R.id.search_icon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				mSearchKeyListener.onKey( searchText, 0, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER));     	
			}});        
		
   }
       
    /**
     * Enter adds the typed text at once, completed with '+' separators, without waiting for search
     * hits; returning true marks the key as consumed.
     */
    View.OnKeyListener mSearchKeyListener = new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					selectionComplete(getCompletedLocation(searchText.getText().toString(), false, DELIM));
					handled = true;
				}						
				return handled;
			} 
	    };
	    
	/**
	 * Called before a list pick or a location request so the keyboard does not cover the progress
	 * window or the list.
	 */
	void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	    
	/**
	 * Each edit cancels any pending search. Text of three or more characters schedules a new one.
	 * Empty text restores the top browse list, and one or two characters only cancel the search
	 * and leave the list as it is.
	 */
	TextWatcher mSearchTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				String search = searchText.getText().toString();
				mHandler.removeCallbacks(mStartSearch);
				if(search.length() >= 3){
					// wait a second after typing before searching
					mHandler.postDelayed(mStartSearch, 1000L);
				} else {
					if (search.length() == 0) {
						initialList = true;
						pickLevel = 0;
						initializeCurrentList();
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}; 

   Runnable mStartSearch = new Runnable() {
		public void run() {
			try {
			String key = searchText.getText().toString();
			initialList = false;
			// Search mode starts with the hits, so a row tapped during the pause is still a pick.
			pickLevel = SEARCH_LEVEL;
			// Row 0 is always the typed text completed with commas, so it can be added even when
			// no city matches; for "spr" with no country chosen it reads "spr,US". It is shown
			// before the slower scan.
			ArrayList<String> hits = new ArrayList<String>();
			String lcKey;
			StringBuilder sb = new StringBuilder();
			hits.add(getCompletedLocation(key, false, ","));
			currentList = hits;
			adapter.notifyDataSetChanged();
			if (key.length()>0) {
				lcKey = key.toLowerCase();
				// Case-insensitive prefix match over every city name. Countries with states are
				// searched only through their states' cities, giving rows like "City,ST,CC"; the
				// other countries give "City,CC".
				for (Country country:  countryList_WEA) {
					if (country.states != null) {
						for (State state: country.states) {
							if (state.cities != null){
								for (String city : state.cities) {
									if (city.toLowerCase()
											.startsWith(lcKey)) {
										sb.append(city).append(",")
												.append(state.code).append(",")
												.append(country.code);
										hits.add(sb.toString());
										sb.setLength(0);
									}
								}
							}
						}
					} else {
						if (country.cities != null) {
							for (String city : country.cities) {
								if (city.toLowerCase().startsWith(lcKey)) {
									sb.append(city).append(",")
										.append(country.code);
									hits.add(sb.toString());
									sb.setLength(0);
								}
							}
						}
					}
				}
			}
			currentList = hits;
			adapter.notifyDataSetChanged();
			} catch (Exception e) {
				Diagnostics.e(TAG, e);
			}
		}
	};
	Runnable mNotifyDataSet = new Runnable() {
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};    
	
	/**
	 * Splits a comma-separated entry into city, state and country, then rejoins the non-empty
	 * parts with delim; a null or empty entry gives "". Two parts mean city and state when typed,
	 * with the country taken from currentCountry or else "US", but city and country when fromList.
	 * For example, a typed "Springfield,IL" with no country chosen gives "Springfield+IL+US" when
	 * delim is "+".
	 */
	private String getCompletedLocation(String entry, boolean fromList, String delim) {
        String city = null;
        String state = null;
        String country = null;
        StringBuilder location;
        String []bits;
        String s = "";
        
        if (null != entry && entry.length() != 0) {
            bits = entry.split(",");
            if (bits.length == 2){
            	if (currentCountry == null) {
            		if (!fromList) {
                		country="US";
            			state = bits[1];
            			city = bits[0];
					} else {
						country = bits[1];
						city = bits[0];
					}
            	} else {
                	if (!fromList) {
                		country=currentCountry.code;
            			state = bits[1];
            			city = bits[0];
					} else {
						country = bits[1];
						city = bits[0];
					}
            	}            	
            } else if(bits.length > 2) {
            	country = bits[2];
            	state = bits[1];
            	city = bits[0];	
            } else {
            	// One part is a bare name placed under the current browse country and state. With
            	// no country chosen, typed text that does not start with a digit defaults to "US":
            	// "12345" stays "12345", while "Paris" becomes "Paris,US" when delim is ",".
            	if (currentCountry != null) {
            		country = currentCountry.code;
					} else {
						if (!fromList && !Character.isDigit(entry.charAt(0)) && country==null)
							country = "US";
					}
				if (currentState != null)
					state = currentState.code;
				city = entry;
            }
            location = new StringBuilder();
            if (city !=  null && city.length() > 0)
            	location.append(city);
            if (state != null && state.length() > 0) {
            	location.append(delim).append(state);
            }
            if (country != null && country.length() > 0) {
            	location.append(delim).append(country);
            }
            s = location.toString();
        } 
        
        return s;
    }
	
    /**
     * Parsing is posted rather than run inline, so it happens on a later turn of the handler.
     */
    private void initialize(Context context) {
        mHandler.post( new Runnable() {   	
             public void run() {
            	 loadPickList();
            }});
    }
    
    /**
     * True when a country is active at pickLevel 0, as after initializeCurrentList applies the
     * default country; row 0 then becomes "choose another country" and all other rows shift down
     * by one.
     */
    private boolean needsExtraListItem() {
		if (currentCountry != null && pickLevel == 0 ) {
			 return true;
		} else {
			return false;
		}
	}
	    
	/**
	 * Creates the shared list on first use, so callers never receive null.
	 */
	private ArrayList<Country> getCountryList() {
		if (countryList_WEA == null) countryList_WEA = new ArrayList<Country>();
		return countryList_WEA;		
	}
	    
    /**
     * A country tag starts a new country and resets the current state. A state tag attaches to the
     * last country. A city tag goes to the last state, or to the country itself before that
     * country's first state. Attribute 0 is the code (or the city name) and attribute 1 the
     * display name. A parse error is logged and keeps whatever was read so far.
     */
    private void loadPickList(){
    	ArrayList<Country> countries = getCountryList();
    	if (countries.size()==0) {
    		long startTime = System.currentTimeMillis();
    		XmlPullParser xpp = getContext().getResources().getXml(R.xml.weather_cities);
    		Country parsedCountry = null;
    		State parsedState = null;
    		try {
    			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
    				if (xpp.getEventType() == XmlPullParser.START_TAG) {
    					String str = xpp.getName();
    					if (str.equals(COUNTRY)) {
    						parsedCountry = new Country();
    						parsedCountry.code = xpp.getAttributeValue(0);
    						parsedCountry.name = xpp.getAttributeValue(1);
    						parsedState = null;
    						countries.add(parsedCountry);
    					} else if (str.equals(STATE)) {
    						parsedState = new State();
    						parsedState.code = xpp.getAttributeValue(0);
    						parsedState.name = xpp.getAttributeValue(1);
    						if (parsedCountry.states == null)
    							parsedCountry.states = new ArrayList<State>();
    						parsedCountry.states.add(parsedState);
    					} else if (str.equals(CITY)) {
    						if (parsedState==null) {
    							if (parsedCountry.cities==null)
    								parsedCountry.cities = new ArrayList<String>();
    							parsedCountry.cities.add(xpp.getAttributeValue(0));
    						} else {
    							if (parsedState.cities == null)
    								parsedState.cities = new ArrayList<String>();
    							parsedState.cities.add(xpp.getAttributeValue(0));
    						}
    					}
    				}
    				xpp.next();
    			}
    		} catch (Exception e) {
    			Diagnostics.e(TAG, "Unable to load pick list " + e);
    		}
    		Diagnostics.d(TAG, (System.currentTimeMillis() - startTime)
    				+ "ms parsing picklist");
    	}
    	// The list is rebuilt through a second post, so it follows parsing on the handler whether
    	// or not parsing ran this time.
    	mHandler.post(new Runnable() {
     	
    		public void run() {
    			initializeCurrentList();
  			}
    	});
    }
  
   /**
    * Picks currentList for the browse position: the chosen state's cities; otherwise the chosen
    * country's states, or its cities when it has no states; otherwise all countries. While
    * initialList is set and no country is chosen, a matching default country code is selected
    * first. initialList is cleared and the list redrawn even after an error.
    */
   private void initializeCurrentList() {
        ArrayList<Country> countries = getCountryList();
        if (countries == null) return;
        try {
        	if (currentState != null) {
          		currentList = currentState.cities;
        	} else {
        		if (defaultCountryCode != null && currentCountry == null && initialList) {		
        			// have a default country; check if we're at a country picking level
        			if (currentCountry == null) {
        				// yes, see if it's in the list
        				if (defaultCountryCode != null) {
        					for (Country country : countries) {
        						if (country.code.equals(defaultCountryCode)) {
        							currentCountry = country;
        							break;
        						}
        					}
        				}
        			}
        		}
        		if (currentCountry != null) {
        			if (currentCountry.states != null)
        				currentList = currentCountry.states;
        			else
        				currentList = currentCountry.cities;
        		} else
        			currentList = countries;
        	}
        } catch (Exception e) {
        	Diagnostics.e(TAG, "initializeCurrentList"+e);
        } finally {
        	initialList = false;
        	adapter.notifyDataSetChanged();
        }
        
    }    
    
    public String getCountryCode() {
    	return currentCountry != null ? currentCountry.code : null;
    }

    public String getStateCode() {
    	return currentState != null ? currentState.code : null;
    }

    /**
     * True once the list shows cities, which means a state is chosen or the chosen country has no
     * states.
     */
    public boolean isCitySelectionTime() {
    	return (currentCountry != null) && (currentState != null || currentCountry.states == null);
	}
    
    /**
     * Restores a path from getCurrentSelection; "US,CA" selects country US and then state CA, and
     * "US," splits to just "US". The first part raises pickLevel even when no code matches. The
     * second part is read only when the selected country has states, and it then raises pickLevel
     * again.
     */
    public void resumePreviousState(String prevState) {
    	ArrayList<Country> countries = getCountryList();
    	if (prevState != null && prevState.length() != 0) {
    		String[] selectionPath = prevState.split(",");
    		if (selectionPath.length > 0 && selectionPath[0] != null && countries != null) {
    			for (Country country : countries) {
    				if (country.code.equals(selectionPath[0])) {
    					currentCountry = country;
    					break;
    				}
    			}
    			++pickLevel;
    		}
    		if (selectionPath.length > 1 && currentCountry != null && currentCountry.states != null) {
    			for (State state : currentCountry.states) {
    				if (state.code.equals(selectionPath[1])) {
    					currentState = state;
    					break;
    				}
    			}
    			++pickLevel;
    		}
    		initializeCurrentList();
    	}
    }
   
    /**
     * Produces "CC," with only a country, "CC,ST" with both and "" with neither, in the form
     * resumePreviousState reads back.
     */
    public String getCurrentSelection() {
    	StringBuilder sb = new StringBuilder();
    	if (currentCountry != null) sb.append(currentCountry.code).append(",");
    	if (currentState != null) sb.append(currentState.code);
    	return sb.toString();
    }    
    
    /**
     * Shows currentList, with a leading "choose another country" row whenever needsExtraListItem
     * is true.
     */
    public class MyBaseAdapter extends BaseAdapter {

        /**
         * The count is the list size plus one for the extra row; with no list yet, it installs all
         * countries as currentList and counts those.
         */
        public int getCount() {
        	int count = 0;
        	int pos=0;
        	if(currentList != null) {
        		if (needsExtraListItem()) {
        			pos = 1;
          		}
        		count = pos+currentList.size();
        	} else {
        		ArrayList<Country> countries = getCountryList();
        		if(countries != null) {
        			currentList = countries;
        			count = currentList.size();
        		}
        	}
        	return count;
        }

        /**
         * Positions past the extra row are shifted down by one; an out-of-range position yields an
         * empty string instead of throwing.
         */
        public Object getItem(int position) {
        	int pos;
        	if (needsExtraListItem()) {
        		if (position==0)
        			return getContext().getResources().getString(R.string.choose_another_country);
        		else pos = position-1;
        	} else {
        		pos = position;
        	}
        	
        	Object obj = "";
        	if (pos < currentList.size() && pos >= 0) {
        		obj = currentList.get(pos).toString();
        	}
        	return obj;
        }

        public long getItemId(int position)  
        {
            return position;
        }

        /**
         * Reuses a recycled row view when one is given; otherwise it inflates a new picker row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
            	view = convertView;
			    } else {
			        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			        view = inflater.inflate(R.layout.express_picker_item, null);
			    }
            TextView tv = (TextView) view.findViewById(R.id.picker_item);
            if (tv != null) {
            	tv.setText(getItem(position).toString());
            }

    		// Extra-large devices and large medium-density layouts get larger row text.
    		if(mIsXLargeDevice || (Configuration.isLargeLayout() && Configuration.isMediumDensity())){
    			tv.setTextSize(20);
    		}
    		

            return view;
        }
    }  
    
    /**
     * Progress target given to each request in selectionComplete; of its callbacks, only
     * onFinishedProgress acts, and only on a response error.
     */
    public class MyHandler extends Handler implements ISupportProgress {

        public void onStartProgress(final MppServerBase ps)
        {
        }

        public void onAccountError(final MppServerBase ps) 
        {
        }

        /**
         * Hide the progress window
         * @param ps
         * @param resultCode
         */
        public void onFinishedProgress(final MppServerBase ps, final int resultCode)
        {
        	  // on a response error, put up an alert
            if (ps.isResponeError())
            {
                // Posting runs the alert work on this handler's thread; the message adds the
                // location being sent when one is known.
                post(new Runnable() {
                    public void run() 
                    {
                        ModalProgressWindow.hide();
                        Resources res = getResources();
                        StringBuilder message = new StringBuilder();
                        message.append(res.getString(R.string.unable_to_add));
                        if (addingLocation!=null && addingLocation.length()>0)
                        	message.append(" ").append(addingLocation);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(res.getString(R.string.not_added))
                                .setMessage(message.toString())
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int arg1) 
                                    {
                                    	dialog.dismiss();
                                    }})
                                .show();
                    }});
            } 
        }

        public void onCommandCompleted(ISupportSupercall sps)
        {
        }

        public void onCommandError(final ISupportSupercall sps)
        {
        }
    }    
    
    /**
     * Wraps the content under its id, stores it in the shared location cache, then removes the
     * progress window and closes the activity.
     */
    public void onLocationUpdated(final String locationId, final String content) {
     	LocationWrapper locWrapper = new LocationWrapper(locationId);
    	locWrapper.setContent(content);
    	LocationCache.getInstance().addLocationItem(locWrapper);
        ModalProgressWindow.hide();
        getActivity().finish();
    }
    
    /**
     * A tap on the extra row backs out to the country list. A search hit is added directly, a
     * country or state drills one level deeper, and a city is added with the browse country and
     * state attached. The size check allows one position past the end to cover the extra row.
     */
    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
    	hideSoftInput();
        if (currentList != null && position <= currentList.size()) {
  			if (needsExtraListItem()) {
  				if (position == 0) {
  					// back up to country picking level
  					currentCountry = null;
  	            	currentState = null;
  	            	initializeCurrentList();
  					return;
  				}
        		else 
        			position = position-1;
            }
        	if (pickLevel == SEARCH_LEVEL) {
	    		// Search rows are comma strings such as "Paris,FR" and are passed on unchanged.
	    		String selected = ((String)currentList.get(position)).trim();
	        	selectionComplete(selected);	
        	} else {
            	if (currentCountry == null) {
            		currentCountry = (Country)currentList.get(position);
            	} else if (currentState != null || currentCountry.states == null) {
            		Object city = currentList.get(position);
            		if (city!=null && city instanceof String) {
            			// A city name without commas takes the one-part branch of
            			// getCompletedLocation, so the browse country and state complete it:
            			// "Austin" under state TX in US gives "Austin+TX+US".
            			selectionComplete(getCompletedLocation((String)city, position!=0, DELIM));
            		} 
            		return;
            	} else {
            		currentState = (State)currentList.get(position);
            	}
            	// Only drill-down taps raise the level; city taps have already returned without
            	// changing it.
            	pickLevel++;
            	initializeCurrentList();
        	}
        }
    }

    /**
     * Steps back one level by clearing the state if one is set, or else the country, then rebuilds
     * the list. It returns false at the top or in search mode, so Back is reported as unhandled
     * there.
     */
    boolean onUpLevel() {
    	boolean upLevel;
    	if (pickLevel <= 0) {
    		upLevel = false;
     	} else {
            pickLevel--;
            if(currentState != null) 
            	currentState = null;
            else if (currentCountry != null)  {
            	currentCountry = null;
            	currentState = null;
            }
            initializeCurrentList();
      		upLevel = true;
      	}
    	return upLevel;
    }
   
    /**
     * Shows the progress window unless it is already up, as it is for current-location requests.
     * It keeps a comma form for the alert and sends a '+' form, so "Paris,FR" is sent as
     * "Paris+FR". The request runs on a new thread and reports progress to mHandler.
     */
    private void selectionComplete(final String loc) {
    	if(!ModalProgressWindow.isShown()){
			ModalProgressWindow.show(getContext(), R.string.add_dot_dot_dot, null);
    	}
    	addingLocation = loc.replaceAll("\\+", ",");
    	
    	String s = loc.replaceAll(",", "+");
 		SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mHandler);
		ps.Items.add(new SupercallWeather(s, this));
		(new Thread(ps)).start();

    }
    
    
	/**
	 * When location access is allowed, the request runs behind a progress window; otherwise the
	 * refusal is logged and the user is asked to enable location.
	 */
	private void addCurrentLocation(Context context) {
    	hideSoftInput();
		if (LocationUtils.canRequestLocation(context)) {
    			ModalProgressWindow.show(context, R.string.requesting_location, null);
    			LocationUtils.requestGeoLocation(context, this);
    	} else {
			Diagnostics.w(TAG, "addCurrentLocation - location information not allowed.");
	    	LocationUtils.promptToEnableGeoLocation(context);
    	}
	}
	

	/**
	 * A non-empty resolved location retitles the progress window and starts the add. An empty
	 * result or an exception falls through to a short toast, and the window is hidden on the UI
	 * thread.
	 */
	public void onLocationChanged(GeoLocation loc) {
    	try {
    		String location = ModuleAdapterWeather.onResolveLatLong(loc);
    		if (location!=null && location.length() > 0) {
    			ModalProgressWindow.setTitle(getContext(), R.string.add_dot_dot_dot);
        		selectionComplete(location);
        		return;
    		}
    	} catch (Exception e) {
    		Diagnostics.e(TAG, e);
    	}    			
    	
		Diagnostics.w(TAG, "unable to find address");
		getActivity().runOnUiThread(new Runnable() { 
			public void run() {
    			Toast.makeText(getActivity(), 
    				getActivity().getResources().getString(R.string.no_current_address), Toast.LENGTH_SHORT).show();
    			ModalProgressWindow.hide();
			}
		});
	
	}	
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the browse path under "adapterState", the key that onCreate and
		// onRestoreInstanceState read back.
		outState.putString("adapterState", getCurrentSelection());
	}
	
    @Override
	public void onRestoreInstanceState(Bundle savedState) {
		resumePreviousState(savedState.getString("adapterState"));
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (ModalProgressWindow.isShown()) {
    			returnValue = true;
    			ModalProgressWindow.hide();
    			
    		} else {
        		if (onUpLevel())
        			returnValue = true;
    		}
    	}
    	return returnValue;
	}

	/**
	 * This and the menu, dialog and navigation hooks below all report that nothing is handled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog) {
		return false;
	}

	@Override
	public boolean onIsNavButtonEnabled(int id, View contentview) {
		return false;
	}
	
	/**
	 * A country holds any cities read before its first state, plus its states; toString returns
	 * the display name shown in the list.
	 */
	private final class Country {
		String name;
		String code;
		ArrayList<String> cities;
		ArrayList<State> states;
		
		public String toString() {
			return name;
		}		
  }

	/**
	 * A state's cities are the rows of the last browse level; toString returns its display name.
	 */
	private final class State {
		String name;
		String code;
		ArrayList<String> cities;
		
		public String toString() {
			return name;
		}
  }

	@Override
	public boolean onHandleCheckStateData() {
		return false;
	}

	/**
	 * These lifecycle hooks do nothing.
	 */
	@Override
	public void onDestroy() {
        
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

}
