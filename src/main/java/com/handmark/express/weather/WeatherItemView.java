/*
 * Renders one weather location as a detail panel: a location button, current conditions, and a tab
 * bar that switches among 48-hour segments, a seven-day forecast, a radar image and alert cards.
 * initialize either shows a bare header for a ListActionItem or binds a LocationItem, registers as
 * an observer, and calls refreshDetails. refreshDetails fills the current conditions and hands off
 * to updateSegmentGroup, which hides every content section and shows the one for the static
 * currentTab set by the tab listener. Radar images load on a background thread, and their
 * completion comes back through the ISupportProgress callbacks, which post work to the UI thread.
 * Observer updates fetch the location again from LocationCache and rebuild the display.
 */
package com.handmark.express.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.express.data.weather.CurrentItem;
import com.handmark.express.data.weather.DayOfWeekItem;
import com.handmark.express.data.weather.DetailItem;
import com.handmark.express.data.weather.LocationAlert;
import com.handmark.express.data.weather.LocationItem;
import com.handmark.express.server.RadarImage;
import com.handmark.gateway.Home;
import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ListActionItem;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements ISupportProgress so a radar request can report completion here, and Observer so cache
 * and configuration changes trigger a redraw.
 */
public class WeatherItemView extends LinearLayout implements ISupportProgress, Observer {

	private static final String TAG = "express:WeatherItemView";
	private static final int TAB_48hour = R.id.wea_48hour_tab;
	private static final int TAB_7day = R.id.wea_7day_tab;
	private static final int TAB_Radar = R.id.wea_radar_tab;
	private static final int TAB_Alerts = R.id.wea_alert_tab;
	/**
	 * Static, so the selected tab is shared by every instance and kept when another location's
	 * view is built; it starts on the 48-hour tab, and updateSegmentGroup forces it back there
	 * whenever the location has no current data.
	 */
	private static int currentTab = TAB_48hour;
	/**
	 * Regex for a literal plus sign; replacing it with a comma turns an id such as "a+b" into
	 * "a,b" for display names and radar requests.
	 */
	private static final String ID_DELIM = "\\+";
	/**
	 * View id given to each alert card's hidden details text, so mOnExpandAlert can find that text
	 * inside the tapped card.
	 */
	private static final int ID_ALERT_DETAILS = 1000;

	private LocationItem mLocation;
	/**
	 * Screen-class flags are read once when the view is created and reused by the layout tweaks
	 * below.
	 */
	private boolean mIsLargeLayout = Configuration.isLargeLayout();
	private boolean mIsXLargeLayout = Configuration.isXLargeLayout();
	private boolean mIsMediumPhone = Configuration.isMediumPhone();
	/**
	 * Radar request that is in flight or last finished; mFinishRadarProgressTask reads its bitmap.
	 */
	private RadarImage radarCall;
	/**
	 * Non-null only while the radar tab is shown; updateSegmentGroup clears it for every other
	 * tab, so a late radar result is ignored.
	 */
	private ImageView radarImage;
	/**
	 * Text size for segment labels on screens that are not extra large.
	 */
	private int smallerSegmentTextSize = 12;

	/**
	 * Inflates weather_detail into this view, tiles the flipper_pattern bitmap as the background,
	 * and wires the location button's overlay to open the settings dialog.
	 */
	public WeatherItemView(Context context) {
		super(context, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		this.setLayoutParams(lp);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.weather_detail, this, true);
		BitmapDrawable bd = (BitmapDrawable) Utils.getDrawable(getContext(),
				"flipper_pattern");
		bd.setTileModeX(Shader.TileMode.REPEAT);
		bd.setTileModeY(Shader.TileMode.REPEAT);
		this.setBackgroundDrawable(bd);
		View v = findViewById(R.id.wea_location_name);
		View vv = v.findViewById(R.id.overlay);
		vv.setOnClickListener(mOnClickLocationEditor);
		// On extra-large screens, or in landscape on screens that are not large, the location
		// button is narrowed to 200 and the tab bar moves beside it on the right, aligned to the
		// button's top and bottom.
		if ((Configuration.isXLargeLayout() || !Configuration.isPortrait()) && !Configuration.isLargeLayout()) {
			// put the location button and the tab bar on the same row
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) v.getLayoutParams();
			rlp.width = 200;
			rlp.addRule(RelativeLayout.ABOVE, 0xffffffff);
			rlp.addRule(RelativeLayout.LEFT_OF, R.id.wea_tab_bar);
			View vx = findViewById(R.id.wea_tab_bar);
			RelativeLayout.LayoutParams rlpx = (RelativeLayout.LayoutParams) vx.getLayoutParams();
			rlpx.width = LayoutParams.WRAP_CONTENT;
			// A rule value of 0 clears ALIGN_PARENT_LEFT so it cannot conflict with
			// ALIGN_PARENT_RIGHT.
			rlpx.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			rlpx.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			rlpx.addRule(RelativeLayout.ALIGN_TOP, R.id.wea_location_name);
			rlpx.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.wea_location_name);
		}
		
		if (Configuration.isXHighDensity()) {
			// Height is set in raw pixels, not dp.
			findViewById(R.id.wea_tab_group).getLayoutParams().height = 67;	
		}
	}

	/**
	 * Accepts either a ListActionItem, which shows only a header button with its label, or a
	 * LocationItem, which is bound and displayed; null is ignored. Any other type fails the
	 * LocationItem cast with ClassCastException.
	 */
	public void initialize(Object lItem) {

		if (lItem != null) {
			if (lItem instanceof ListActionItem) {
				// header item: just update the button and hide the content
				View v = findViewById(R.id.wea_location_name);
				BaseDialogController.updateButtonItem(v,
						((ListActionItem) lItem).Label, "");

				findViewById(R.id.tab_specific_message)
						.setVisibility(View.GONE);
				findViewById(R.id.wea_radarImage).setVisibility(View.GONE);
				findViewById(R.id.wea_alert_container).setVisibility(View.GONE);
				findViewById(R.id.wea_non_radar_content).setVisibility(
						View.GONE);
				findViewById(R.id.wea_segmentGroup).setVisibility(View.GONE);
				findViewById(R.id.wea_currentGroup).setVisibility(View.GONE);
				findViewById(R.id.wea_tab_bar).setVisibility(View.GONE);

			} else {
				findViewById(R.id.wea_tab_bar).setVisibility(View.VISIBLE);
				// Once registered, later changes to units or cached data call update, which
				// redraws this view.
				WeatherConfiguration.getInstance().addObserver(this);
				LocationCache.getInstance().addObserver(this);
				mLocation = (LocationItem) lItem;
				Diagnostics.d(TAG, "initialize - " + mLocation.getId());
				// Tab labels are shrunk to size 14 except on extra-large layouts or large
				// medium-density ones.
				boolean isLargePhoneOrTablet = Configuration.isXLargeLayout()
						|| (Configuration.isLargeLayout() && Configuration
								.isMediumDensity());

				RadioButton rb = (RadioButton) findViewById(TAB_48hour);
				if (rb != null) {
					rb.setTypeface(Configuration.getHelveticaCondensedFont());
					if (!isLargePhoneOrTablet) {
						rb.setTextSize(14);
					}					
				}
				rb = (RadioButton) findViewById(TAB_7day);
				if (rb != null) {
					rb.setTypeface(Configuration.getHelveticaCondensedFont());
					if (!isLargePhoneOrTablet) {
						rb.setTextSize(14);
					}
					
				}
				rb = (RadioButton) findViewById(TAB_Radar);
				if (rb != null) {
					rb.setTypeface(Configuration.getHelveticaCondensedFont());
					if (!isLargePhoneOrTablet) {
						rb.setTextSize(14);
					}					
				}
				rb = (RadioButton) findViewById(TAB_Alerts);
				if (rb != null) {
					rb.setTypeface(Configuration.getHelveticaCondensedFont());
					if (!isLargePhoneOrTablet) {
						rb.setTextSize(14);
					}					
				}
				
				View v = findViewById(R.id.wea_location_name);
				BaseDialogController.updateButtonItem(v,
						mLocation.getLocation(), "");
				// refreshDetails reads mLocation, so it runs only after the location has been
				// assigned above.
				refreshDetails();
			}
		}
	}

	/**
	 * Fills the current conditions from the first current item and checks the radio button for
	 * currentTab again before updateSegmentGroup draws the tab content. mLocation must be set
	 * before this is called.
	 */
	private void refreshDetails() {
		// If an earlier refresh already attached the listener and the check state changes,
		// onCheckedChanged also runs updateSegmentGroup.
		RadioButton rb = (RadioButton) findViewById(currentTab);
		if (rb != null) {
			rb.setChecked(true);
		}

		// Current Alert indicator, whether current view is 48 hours or not
		ImageView iv = (ImageView) findViewById(R.id.alert_indicator);
		iv.setVisibility(mLocation.hasAlerts() ? View.VISIBLE : View.GONE);

		// resize alert indicator for small phones
		if (!this.mIsXLargeLayout) {
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			if (mIsMediumPhone) {
				lp.width = 15;
				lp.height = 15;
			} else {
				lp.width = 20;
				lp.height = 20;
			}
		}
		
		// for cases when waiting for weather data
		boolean pendingUpdate = false;

		CurrentItem pb;
		// get the current item or create one with a temporary description
		if (mLocation.getCurrentCount() == 0) {
			pendingUpdate = true;
			pb = new CurrentItem();
			pb.Name = mLocation.getLocation().replaceAll(ID_DELIM, ",");
		} else {
			pb = mLocation.getCurrent(0);
		}

		// get a reference to the current weather icon view
		ImageView weatherIconView = (ImageView) findViewById(R.id.wea_current_icon);

		// populate the image in the view if a valid item
		if (weatherIconView != null) {
			// The icon is hidden while data is pending, since the placeholder item has no image.
			if (pendingUpdate) {
				weatherIconView.setVisibility(View.GONE);
			} else {
				if (mIsMediumPhone) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)weatherIconView.getLayoutParams();
					lp.height = 75;
					lp.width = 75;
				}
				
				weatherIconView.setVisibility(View.VISIBLE);
				// The numeric image code becomes an image id. LocationCache maps that id, together
				// with this location's id, to an enclosure, and ImageLoader loads its URL into the
				// view; the context must be an Activity for the cast.
				String id = LocationItem.getImageUrl(Integer.toString(pb.Image),
						true);
				Enclosure enc = LocationCache.getInstance()
						.getWeatherImageEnclosure(id, mLocation.getId());
				ImageLoader.displayImage(enc.getUrl(),
						(Activity) this.getContext(), weatherIconView);
			}
		}

		View v = findViewById(R.id.wea_location_name);
		BaseDialogController.updateButtonItem(v, mLocation.getLocation(), "");

		// Read once so every temperature in this pass uses the same unit.
		boolean curByCelsius = WeatherConfiguration.useCelsius();

		TextView tv = (TextView) findViewById(R.id.wea_current_comfort);
		if (tv != null) {
			// Shows the feels_like text, a space, the comfort level in the chosen unit and a
			// degree sign, or nothing while data is pending.
			tv.setText(pendingUpdate ? "" : new StringBuilder(this.getResources()
					.getString(R.string.feels_like)).append(" ").append(
					pb.getComfortLevel(curByCelsius)).append("\u00b0")
					.toString());
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
		}
		tv = (TextView) findViewById(R.id.wea_current_temp);
		if (tv != null) {
			tv.setText(pendingUpdate ? this.getResources().getString(
					R.string.no_data_available) : pb.getTemperature(
					curByCelsius) + "\u00b0");
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			
			if (mIsMediumPhone) {
				tv.setTextSize(25);
			}
		}

		tv = (TextView) findViewById(R.id.wea_current_desc);
		if (tv != null) {
			tv.setText(pendingUpdate ? "" : pb.Description);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
		}

		RadioGroup rg = (RadioGroup) findViewById(R.id.wea_tab_group);
		if (rg != null) {
			// The listener is attached only after the checked state has been restored above.
			rg.setOnCheckedChangeListener(onCheckedChangeListener);
		}
		rb = (RadioButton) findViewById(R.id.wea_radar_tab);
		if (rb != null) {
			rb.setTypeface(Configuration.getHelveticaCondensedFont());
		}
		updateSegmentGroup();
	}

	/**
	 * Opens the weather settings dialog through the Home dialog intent, passing the controller
	 * class name and the layout as extras. When the context is not a BaseActivity,
	 * FLAG_ACTIVITY_NEW_TASK is added before startActivity.
	 */
	private OnClickListener mOnClickLocationEditor = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = Home.getDialogIntent();
			i.putExtra("ACTIVITYCONTROLLER",
					"com.handmark.express.weather.WeatherSettingsController");
			i.putExtra("LAYOUT_ID", R.layout.module_settings);
			Context context = getContext();
			if (!(context instanceof BaseActivity)) {
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(i);
		}
	};

	/**
	 * Toggles the tapped alert card's details text between visible and gone. The lookup searches
	 * only inside the tapped card, where getAlertView placed the ID_ALERT_DETAILS child.
	 */
	OnClickListener mOnExpandAlert = new OnClickListener() {
		public void onClick(View pView) {
			View detailsView = pView.findViewById(ID_ALERT_DETAILS);
			if (detailsView.getVisibility() == View.GONE)
				detailsView.setVisibility(View.VISIBLE);
			else
				detailsView.setVisibility(View.GONE);
		}
	};

	/**
	 * Builds one clickable alert card. It holds a single-line summary of title and expiry,
	 * ellipsized at the end, and below it a hidden block with title, expiry, issue time and
	 * description on separate lines, which a tap reveals. The alert is stored as the card's tag.
	 */
	private View getAlertView(LocationAlert pAlert) {
		Resources res = getResources();

		// list item layout
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout llayout = new LinearLayout(getContext());
		llayout.setPadding(0, 0, 0, 0);
		llayout.setOrientation(LinearLayout.VERTICAL);
		// Medium phones in portrait get tight margins of 1 and 2; other screens get 10 on the
		// left, top and right.
		if (Configuration.isMediumPhone() && Configuration.isPortrait()) {
			llParams.setMargins(1, 2, 1, 2);
		} else {
			llParams.setMargins(10, 10, 10, 0);	
		}		
		llayout.setLayoutParams(llParams);
		llayout.setBackgroundDrawable(res.getDrawable(R.drawable.title_button));
		llayout.setClickable(true);
		llayout.setTag(pAlert);
		llayout.setOnClickListener(mOnExpandAlert);

		// Alert description text style
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tvParams.setMargins(0, 0, 0, 0);

		// add the custom layout
		StringBuilder line = new StringBuilder();
		line.append(pAlert.Title).append(" ")
				.append(res.getString(R.string.expires)).append(":").append(" ").append(
						pAlert.ExpirationTime);

		TextView t = new TextView(getContext());
		t.setTextColor(0xffffffff);
		t.setTypeface(Configuration.getHelveticaCondensedFont());
		t.setLayoutParams(tvParams);
		t.setTextSize(18);
		if (mIsLargeLayout) {
			t.setTextSize(15);
		}
		t.setText(line.toString());

		t.setSingleLine();
		t.setEllipsize(TextUtils.TruncateAt.END);
		t.setPadding(3, 3, 3, 3);
		llayout.addView(t);

		// Alert text style
		line.setLength(0);
		line.append(pAlert.Title).append("\n");
		line.append(res.getString(R.string.expires)).append(":").append(" ").append(
				pAlert.ExpirationTime).append("\n");
		line.append(res.getString(R.string.issued)).append(":").append(" ").append(
				pAlert.IssueTime).append("\n");
		line.append(pAlert.Description);

		// hidden details text, toggled by tapping the item
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.setMargins(0, 0, 0, 0);

		t = new TextView(getContext());
		t.setPadding(5, 0, 5, 0);
		t.setId(ID_ALERT_DETAILS);
		t.setLayoutParams(textParams);
		t.setTextSize(16);
		if (mIsLargeLayout) {
			t.setTextSize(13);
		}
		t.setText(line.toString());
		t.setTextColor(0xffffffff);
		llayout.addView(t);
		// Starts hidden; mOnExpandAlert toggles it.
		t.setVisibility(View.GONE);

		return llayout;
	}

	/*
	 * handles visibility and updating child views based on current tab
	 */
	private void updateSegmentGroup() {

		// hide segment and alert containers
		findViewById(R.id.tab_specific_message).setVisibility(View.GONE);
		findViewById(R.id.wea_radarImage).setVisibility(View.GONE);
		findViewById(R.id.wea_alert_container).setVisibility(View.GONE);
		findViewById(R.id.wea_non_radar_content).setVisibility(View.GONE);
		findViewById(R.id.wea_segmentGroup).setVisibility(View.GONE);
		findViewById(R.id.wea_currentGroup).setVisibility(View.GONE);

		// Without current data only the 48-hour tab is drawn, whatever tab was selected before.
		if (mLocation.getCurrentCount() == 0) {
			currentTab = TAB_48hour;
		}

		// The radar tab leaves wea_non_radar_content hidden; every other tab shows it and then
		// fills its own section.
		if (currentTab == TAB_Radar) {
			onSelectRadarTab();
		} else {
			// Clearing radarImage when the radar tab is left makes mFinishRadarProgressTask drop
			// any radar result that arrives afterwards.
			radarImage = null;
			findViewById(R.id.wea_non_radar_content).setVisibility(
					View.VISIBLE);
			if (currentTab == TAB_48hour) {
				onSelect48HourTab();
			} else if (currentTab == TAB_7day) {
				onSelect7DayTab();
			} else if (currentTab == TAB_Alerts) {
				onSelectAlertsTab();
			}
		}

	}

	/**
	 * Lists every warning first, then every watch, as alert cards; the container is emptied first
	 * so selecting the tab again does not duplicate cards. Without alerts, a no-alerts message is
	 * shown, larger on extra-large screens.
	 */
	private void onSelectAlertsTab() {
		if (mLocation.hasAlerts()) {
			// show the alert container and populate selected location alerts

			LinearLayout ll = (LinearLayout) findViewById(R.id.wea_alert_container);
			ll.setVisibility(View.VISIBLE);
			ll.removeAllViews();
			int i;
			for (i = 0; i < mLocation.getWarningsCount(); ++i) {
				ll.addView(getAlertView(mLocation.getWarning(i)));
			}
			for (i = 0; i < mLocation.getWatchesCount(); ++i) {
				ll.addView(getAlertView(mLocation.getWatch(i)));
			}
		} else {
			// no alerts: show the message
			TextView t = (TextView) findViewById(R.id.tab_specific_message);
			if (Configuration.isXLargeLayout()) {
				t.setTextSize(24);
				
			} else {
				t.setTextSize(18);
				
			}
			t.setVisibility(View.VISIBLE);
			t.setText(R.string.no_alerts);
		}
	}

	/**
	 * Fills the segment row from the location's detail items, skipping the first: detail i goes
	 * into child i-1, and the loop stops when children run out. With 5 details and 7 children,
	 * details 1 to 4 fill children 0 to 3, and children 4 to 6 keep whatever they showed before.
	 */
	private void onSelect48HourTab() {
		// show the next 48 hour segments info
		findViewById(R.id.wea_segmentGroup).setVisibility(View.VISIBLE);
		findViewById(R.id.wea_currentGroup).setVisibility(View.VISIBLE);

		DetailItem s;
		ImageView imV;
		LinearLayout alertLayout;
		TextView tv;
		int i;
		LinearLayout segmentGroupLayout = (LinearLayout) findViewById(R.id.wea_segmentGroup);
		int numberOfDetails = mLocation.getDetailCount();
		int numberOfSegments = segmentGroupLayout.getChildCount();
		// With no details at all, the first seven children are blanked: icon, both temperatures,
		// weekday and day segment.
		if (numberOfDetails == 0) {
			for (i = 0; i < 7; ++i) {
				alertLayout = (LinearLayout) segmentGroupLayout.getChildAt(i);
				imV = (ImageView) alertLayout
						.findViewById(R.id.wea_segment_icon);
				imV.setImageDrawable(null);
				tv = (TextView) alertLayout
						.findViewById(R.id.wea_segment_temp1);
				tv.setText("");
				tv = (TextView) alertLayout
						.findViewById(R.id.wea_segment_temp2);
				tv.setText("");
				tv = (TextView) alertLayout
						.findViewById(R.id.wea_segment_dayofweek);
				tv.setText("");
				tv = (TextView) alertLayout.findViewById(R.id.wea_segment_day);
				tv.setText("");
			}
		}

		for (i = 1; i < numberOfDetails && i - 1 < numberOfSegments; ++i) {
			s = mLocation.getDetail(i);

			// A missing detail is logged and its segment is left as it was.
			if (s == null) {
				Diagnostics.e(TAG, "null detailSegment for location "
						+ mLocation);
				continue;
			}

			alertLayout = (LinearLayout) segmentGroupLayout.getChildAt(i - 1);
			imV = (ImageView) alertLayout.findViewById(R.id.wea_segment_icon);
			if (imV != null) {
				if (this.mIsMediumPhone) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imV.getLayoutParams();
					lp.topMargin = 0;
				}
				String id = LocationItem.getImageUrl(Integer
						.toString(s.Image), false);
				imV.setVisibility(View.VISIBLE);
				Enclosure enc = LocationCache.getInstance()
						.getWeatherImageEnclosure(id, s.toString());
				ImageLoader.displayImage(enc.getUrl(),
						(Activity) this.getContext(), imV);
			}

			// high temp; the low temp is hidden for segments
			tv = (TextView) alertLayout.findViewById(R.id.wea_segment_temp1);
			if (tv != null) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(s.getHighTemp(WeatherConfiguration
						.useCelsius()) + "\u00b0");
				if (!mIsXLargeLayout) {
					tv.setTextSize(smallerSegmentTextSize);
					if (mIsMediumPhone) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
						lp.topMargin = 0;
						lp.bottomMargin = 0;
					}
				}								
			}

			// Segments show a single temperature, so the second field is hidden; onSelect7DayTab
			// makes it visible again.
			tv = (TextView) alertLayout.findViewById(R.id.wea_segment_temp2);
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) alertLayout
					.findViewById(R.id.wea_segment_dayofweek);
			if (tv != null) {
				tv.setText(LocationItem.getDOWAbbrev(getContext(),
						s.DayOfWeek));
				if (!mIsXLargeLayout) {
					tv.setTextSize(smallerSegmentTextSize);
					if (mIsMediumPhone) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
						lp.topMargin = 0;
					}
				}
			}

			tv = (TextView) alertLayout.findViewById(R.id.wea_segment_day);
			if (tv != null) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(LocationItem.getDaySegment(getContext(),
						s.DaySegment));
				if (!mIsXLargeLayout) {
					tv.setTextSize(smallerSegmentTextSize);
					if (mIsMediumPhone) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
						lp.topMargin = 0;
					}
				}
			}
		}
	}

	/**
	 * Fills the segment row from the day-of-week items, putting day i into child i, with high and
	 * low temperatures and the weekday. The day-segment label that the 48-hour tab uses is hidden,
	 * and each child's content description is set to its index.
	 */
	private void onSelect7DayTab() {
		// show the seven day segments info
		findViewById(R.id.wea_segmentGroup).setVisibility(View.VISIBLE);
		findViewById(R.id.wea_currentGroup).setVisibility(View.VISIBLE);
		DayOfWeekItem s;
		ImageView imV;
		LinearLayout alertLayout;
		TextView tv;
		int i;
		int max = mLocation.getDowCount();
		LinearLayout segmentGroupLayout = (LinearLayout) findViewById(R.id.wea_segmentGroup);
		for (i = 0; i < max; ++i) {
			s = mLocation.getDow(i);

			if (s == null) {
				Diagnostics.e(TAG, "null daySegment for location "
						+ mLocation);
				continue;
			}

			alertLayout = (LinearLayout) segmentGroupLayout.getChildAt(i);
			alertLayout.setContentDescription(Integer.toString(i));
			imV = (ImageView) alertLayout.findViewById(R.id.wea_segment_icon);
			if (imV != null) {
				if (this.mIsMediumPhone) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imV.getLayoutParams();
					lp.topMargin = 0;
				}
				
				String id = LocationItem.getImageUrl(Integer
						.toString(s.Image), false);
				imV.setVisibility(View.VISIBLE);
				Enclosure enc = LocationCache.getInstance()
						.getWeatherImageEnclosure(id, s.toString());
				ImageLoader.displayImage(enc.getUrl(),
						(Activity) this.getContext(), imV);
			}

			boolean curByCelsius = WeatherConfiguration.useCelsius();

			// high temp
			tv = (TextView) alertLayout.findViewById(R.id.wea_segment_temp1);
			if (tv != null) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(new StringBuilder(s.getHighTemp(curByCelsius))
						.append("\u00b0").toString());
				if (!mIsXLargeLayout) {
					tv.setTextSize(smallerSegmentTextSize);
					if (mIsMediumPhone) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
						lp.topMargin = 0;
						lp.bottomMargin = 0;
					}
				}								
			}

			tv = (TextView) alertLayout.findViewById(R.id.wea_segment_temp2);
			if (tv != null) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(new StringBuilder(s.getLowTemp(curByCelsius))
						.append("\u00b0").toString());
				if (!mIsXLargeLayout) {
					tv.setTextSize(smallerSegmentTextSize);
					if (mIsMediumPhone) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
						lp.topMargin = 0;
						lp.bottomMargin = 0;
					}
				}
			}

			tv = (TextView) alertLayout
					.findViewById(R.id.wea_segment_dayofweek);
			if (tv != null) {
				tv.setText(LocationItem.getDOWAbbrev(getContext(),
						s.DayOfWeek));
				if (!mIsXLargeLayout) {
					tv.setTextSize(12);
					if (mIsMediumPhone) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
						lp.topMargin = 0;
					}
				}
			}

			tv = (TextView) alertLayout.findViewById(R.id.wea_segment_day);
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the location's cached bitmap if there is one. Otherwise, when radar is available, it
	 * shows a short toast and starts a RadarImage request on a new thread, built with this view
	 * and the location id with plus signs turned to commas. When radar is not available, the
	 * not-supported message is shown, larger on extra-large screens.
	 */
	private void onSelectRadarTab() {

		radarImage = (ImageView) findViewById(R.id.wea_radarImage);

		if (mLocation.RadarImage != null) {
			radarImage.setImageBitmap(mLocation.RadarImage);
			radarImage.setVisibility(View.VISIBLE);
		} else {
			if (mLocation.isRadarImageAvailable()) {
				Toast.makeText(this.getContext(),
						this.getResources().getString(R.string.radar_update),
						Toast.LENGTH_SHORT).show();
				radarCall = new RadarImage(this, mLocation.getId().replaceAll(
						ID_DELIM, ","));
				new Thread(radarCall).start();
			} else {
				// no radar available for this location
				TextView t = (TextView) findViewById(R.id.tab_specific_message);
				if (Configuration.isXLargeLayout()) {
					t.setTextSize(24);
				} else {
					t.setTextSize(18);
				}
				t.setVisibility(View.VISIBLE);
				t.setText(R.string.radar_not_supported);
			}

		}
	}

	/**
	 * Runs on the UI thread after a radar request finishes. It does nothing if no request was
	 * made, no location is bound, or the radar tab has been left. Otherwise it caches the bitmap
	 * on the location, so the next radar selection shows it without a new request, and then
	 * displays it.
	 */
	protected final Runnable mFinishRadarProgressTask = new Runnable() {
		public void run() {
			if (radarCall == null || mLocation == null || radarImage == null) {
				return;
			}
			findViewById(R.id.wea_non_radar_content).setVisibility(
					View.INVISIBLE);
			mLocation.RadarImage = radarCall.getBitmap();
			radarImage.setImageBitmap(mLocation.RadarImage);
			radarImage.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Stores the checked tab id in the shared static currentTab and redraws the tab content.
	 */
	protected RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			currentTab = checkedId;
			updateSegmentGroup();
		}
	};

	@Override
	public void onAccountError(MppServerBase arg0) {
		// No Op
	}

	@Override
	public void onCommandCompleted(ISupportSupercall arg0) {
		// No Op
	}

	@Override
	public void onCommandError(ISupportSupercall arg0) {
		// No Op
	}

	/**
	 * Error code 503 posts the network-unavailable toast runnable; any other completion from a
	 * RadarImage posts the radar display task. post moves both onto the UI thread, since the radar
	 * request runs on its own thread.
	 */
	@Override
	public void onFinishedProgress(MppServerBase server, int pErrorCode) {
		// 503: network unavailable
		if (pErrorCode == 503) {
			post(Utils.getNetworkUnavailableToast(getContext()));
		} else if (server instanceof RadarImage) {
			post(mFinishRadarProgressTask);
		}

	}

	@Override
	public void onStartProgress(MppServerBase arg0) {
	}

	/**
	 * Observable notifies on whatever thread triggered the change, so the work is posted to the UI
	 * thread. The location is looked up again by name so the newest parsed item is shown; if the
	 * lookup returns null, the current item is redrawn as it is, which still applies a unit
	 * change.
	 */
	@Override
	/*
	 * Called when the LocationCache or the WeatherConfiguration has been updated
	 */
	public void update(Observable observable, Object data) {
		Diagnostics.w(TAG, "LocationCache updated");
		this.post(new Runnable() {
			public void run() {
				LocationWrapper wrapper = LocationCache.getInstance()
						.getLocation(mLocation.getLocation());
				if (wrapper != null) {
					mLocation = wrapper.getParsedItem();
				}
				refreshDetails();
			}
		});
	}
}
