/*
 * Sizes and styles dialog-style activity screens by device class, using layout and density flags
 * read once from Configuration into static fields. onCreate clears the window background, gives
 * tablets a fixed window size and sets the title bar height. Static helpers restyle button views
 * (font, text size, color, overlay color, height) for subclasses to call after super.onCreate. The
 * back key and the shared cancel listener both go through onCancelButtonClicked, which by default
 * finishes the activity, and onStop dismisses any open quick-action popover.
 */
package com.handmark.gateway.controller;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.widget.GatewayChannelOverlay;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.QuickActionPopover;

public class BaseDialogController extends BaseActivityController {
	/**
	 * These static flags are evaluated once, when the class is first loaded, and are shared by
	 * every instance and every static helper below.
	 */
	protected static boolean mIsMediumDensity = Configuration.isMediumDensity();
	protected static boolean mIsXHighDensity = Configuration.isXHighDensity();
	protected static boolean mIsMediumPhone = Configuration.isMediumPhone();

	protected static boolean mIsLargeDevice = Configuration.isLargeLayout();
	protected static boolean mIsXLargeDevice = Configuration.isXLargeLayout();
	/**
	 * True when either the large or the xlarge layout flag is set.
	 */
	protected static boolean mIsTabletDevice = (mIsLargeDevice || mIsXLargeDevice);

	/**
	 * Unlike the static flags, this is read each time a controller object is constructed, so it
	 * reflects the orientation at that moment.
	 */
	protected boolean mIsPortrait = Configuration.isPortrait();

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		Window window = activity.getWindow();
		window.setBackgroundDrawable(null);

		// Tablet window size in pixels: xlarge gets 600x680; large gets 550 wide and 680 tall in
		// portrait or 550 tall in landscape. Phones keep the window's default size.
		if(mIsTabletDevice) {
			int width = 600, height = 680;
			if(mIsLargeDevice) {
				width = 550;
				height = mIsPortrait?680:550;
			}
			window.setLayout(width, height);
		}
		
		// Title bar height: 42 on medium phones, else 56 on medium density, else 37 scaled by
		// Utils.getDIP. The medium-phone check comes first, so it wins when both flags are set.
		View v = findViewById(R.id.dialog_title_bar);
		if(v != null) {
			if(mIsMediumPhone)
				v.getLayoutParams().height = 42;
			else if(mIsMediumDensity)
				v.getLayoutParams().height = 56;
			else
				v.getLayoutParams().height = Utils.getDIP(37);
		}
	}

	/**
	 * Colors the label white when enabled or gray 105 when disabled, looking first for R.id.text
	 * and falling back to R.id.channel_name. Clickability is set on the R.id.overlay child, which
	 * the view must contain.
	 */
	public static void enableButton(View v, boolean bEnabled) {
		TextView t = (TextView) v.findViewById(R.id.text);
		if(t == null)
			t = (TextView) v.findViewById(R.id.channel_name);
		if(t != null) {
			int c = android.graphics.Color.rgb(255, 255, 255);
			if(bEnabled == false)
				c = android.graphics.Color.rgb(105, 105, 105);
			t.setTextColor(c);
		}
		v.findViewById(R.id.overlay).setClickable(bEnabled);
	}

	/**
	 * Title-bar variant: v itself must be a TextView, and both its color and its clickability
	 * follow bEnabled.
	 */
	public static void enableTitleButton(View v, boolean bEnabled){
		TextView t = (TextView) v;
		int c = android.graphics.Color.rgb(255, 255, 255);
		if(bEnabled == false)
			c = android.graphics.Color.rgb(105, 105, 105);
		t.setTextColor(c);
		t.setClickable(bEnabled);
	}

	/**
	 * A resource id of 0 yields an empty string, which the full overload treats as "leave the
	 * current text unchanged"; the button is always styled as enabled.
	 */
	public static void updateButtonItem(View button, int buttonText) {
		String buttonString = "";
		if (buttonText != 0)
			buttonString = button.getContext().getString(buttonText);
		updateButtonItem(button, buttonString, "");
	}

	public static void updateButtonItem(View button, int buttonText, 
			int descriptionText) 
	{
		String buttonString = "";
		if (buttonText != 0)
			buttonString = button.getContext().getString(buttonText);

		String textString = "";
		if (descriptionText != 0)
			textString = button.getContext().getString(descriptionText);

		updateButtonItem(button, buttonString, textString, true);
	}

	public static void updateButtonItem(View button, String buttonText, 
			String descriptionText) 
	{
		updateButtonItem(button, buttonText, descriptionText, true);
	}

	/**
	 * Text size is 14 by default, 18 on xlarge or on large medium-density, 16 on xhigh density,
	 * checked in that order. Empty strings keep the existing text. Every child lookup except
	 * R.id.overlay is null-checked, so the overlay is required.
	 */
	public static void updateButtonItem(View button, String buttonText, 
			String descriptionText, boolean enabled) 
	{
		float buttonTextSize = 14;
		if (mIsXLargeDevice)
			buttonTextSize = 18;
		else if(mIsLargeDevice && mIsMediumDensity)
			buttonTextSize = 18;
		else if (mIsXHighDensity)
			buttonTextSize = 16;

		// Set button text
		TextView t = (TextView) button.findViewById(R.id.text);
		if(t != null)
		{
			t.setTypeface(Configuration.getHelveticaCondensedFont());
			if(buttonText.length() != 0)
				t.setText(buttonText);
			t.setTextSize(buttonTextSize);
		}

		t = (TextView) button.findViewById(R.id.channel_name);
		if(t != null)
		{	
			t.setTypeface(Configuration.getHelveticaCondensedFont());
			if(buttonText.length() != 0)
				t.setText(buttonText);
			t.setTextSize(buttonTextSize);
		}

		// R.id.text2 holds the description; on medium phones it gets 20 pixels of right padding.
		t = (TextView) button.findViewById(R.id.text2);
		if(t != null)
		{
			if(mIsMediumPhone)
				t.setPadding(5, 0, 20, 0);

			t.setTypeface(Configuration.getHelveticaCondensedFont());

			if(descriptionText.length() != 0)
				t.setText(descriptionText);
			t.setTextSize(buttonTextSize);
		}

		GatewayChannelOverlay overlay = (GatewayChannelOverlay)button.findViewById(R.id.overlay);
		// Disabled buttons get a lighter gray channel color (79) and stop taking clicks; enabled
		// ones use gray 47. invalidate redraws the overlay with the new color.
		if(!enabled)
		{
			overlay.setChannelColor(android.graphics.Color.rgb(79, 79, 79));
			overlay.setClickable(false);
			overlay.invalidate();
		}
		else
		{
			overlay.setChannelColor(android.graphics.Color.rgb(47, 47, 47));
			overlay.setClickable(true);
			overlay.invalidate();
		}
		overlay.setUseCellPattern(false);

		ImageView iv = (ImageView) button.findViewById(R.id.subscribed);
		if(iv != null)
		{
			iv.setImageResource(R.drawable.fav_off);
			iv.setVisibility(View.VISIBLE);
		}

		// Height is applied only for RelativeLayout or LinearLayout params; a button in any other
		// parent keeps its height.
		ViewGroup.LayoutParams lp = button.getLayoutParams();
		if(lp instanceof RelativeLayout.LayoutParams)
		{
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)lp;
			rlp.height = getButtonHeight(button.getContext());
		}
		else if(lp instanceof LinearLayout.LayoutParams)
		{
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lp;
			llp.height = getButtonHeight(button.getContext());
		}
		
		button.setVisibility(View.VISIBLE);
	}
	
	public static void updateTitleButtonItem(View button, int buttonText) 
	{
		String buttonString = "";
		if (buttonText != 0)
			buttonString = button.getContext().getString(buttonText);
		updateTitleButtonItem(button, buttonString, true);
	}
	
	/**
	 * Same text sizing as updateButtonItem, applied to a button that is itself a TextView; padding
	 * is zeroed and the height comes from getTitleButtonHeight.
	 */
	public static void updateTitleButtonItem(View button, 
			String buttonText, boolean enabled) 
	{
		float buttonTextSize = 14;
		if (mIsXLargeDevice)
			buttonTextSize = 18;
		else if(mIsLargeDevice && mIsMediumDensity)
			buttonTextSize = 18;
		else if (mIsXHighDensity)
			buttonTextSize = 16;
		
		// Set button text
		TextView t = (TextView) button;
		if(t != null)
		{
			t.setTypeface(Configuration.getHelveticaCondensedFont());
			if(buttonText.length() != 0)
				t.setText(buttonText);
			t.setTextSize(buttonTextSize);
			t.setPadding(0, 0, 0, 0);
		}
		
		ViewGroup.LayoutParams lp = button.getLayoutParams();
		if(lp instanceof RelativeLayout.LayoutParams)
		{
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)lp;
			rlp.height = getTitleButtonHeight(button.getContext());
		}
		else if(lp instanceof LinearLayout.LayoutParams)
		{
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lp;
			llp.height = getTitleButtonHeight(button.getContext());
		}
		
		button.setVisibility(View.VISIBLE);
	}
	
	@Override
    public void onStop() 
    {
		QuickActionPopover.dismissPopover();
    }
	
	/**
	 * The large check runs before xlarge: large gives 28 on medium density or 22 otherwise, xlarge
	 * gives 28, xhigh density 22, otherwise 18. A large high-density tablet therefore gets 22.
	 */
	protected float getTitleTextSize() {
		float sz = 18.0f;

		if (mIsLargeDevice)
			sz = mIsMediumDensity ? 28.0f : 22.0f;
		else if (mIsXLargeDevice)
			sz = 28.0f;
		else if (mIsXHighDensity)
			sz = 22.0f;

		return sz;
	}

	/**
	 * Raw pixel heights, not scaled: 54 on large or xlarge, 44 on medium phones, 95 on xhigh
	 * density, 60 otherwise.
	 */
	protected static int getButtonHeight(Context context) {
		int buttonHeight = 60;
		if(mIsLargeDevice)
			buttonHeight = 54;
		else if(mIsXLargeDevice)
			buttonHeight = 54;
		else if(mIsMediumPhone)
			buttonHeight = 44;
		else if(mIsXHighDensity)
			buttonHeight = 95;

		return buttonHeight;
	}
	
	/**
	 * Only the default 32 is scaled through Utils.getDIP; the xlarge (44), large (48) and
	 * medium-phone (36) values are raw pixels.
	 */
	protected static int getTitleButtonHeight(Context context) {
		int height = Utils.getDIP(32);
		
		if(mIsXLargeDevice)
			height = 44;
		else if(mIsLargeDevice)
			height = 48;
		else if(mIsMediumPhone)
			height = 36;
		
		return height;
	}

	/**
	 * 40 on xlarge or in any landscape orientation, else 30 on xhigh density, else 20; a portrait
	 * xhigh phone gets 30.
	 */
	protected int getDialogMargin() {
		int margin = 20;
		if (mIsXLargeDevice || !mIsPortrait)
			margin = 40;
		else if (mIsXHighDensity)
			margin = 30;

		return margin;
	}

	/**
	 * Back is consumed according to what onCancelButtonClicked returns; every other key goes to
	 * the base controller.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;

		switch (keyCode)
		{

		case KeyEvent.KEYCODE_BACK :
		{
			rtn = onCancelButtonClicked();
			break;
		}
		default: 
		{
			rtn = super.onKeyDown(keyCode, event);
			break;
		}
		}

		return rtn;
	}

	/**
	 * Both the back key and mOnClickCancel land here, so an override changes both; returning true
	 * marks the key as handled.
	 */
	protected boolean onCancelButtonClicked() {
		getActivity().finish();
		return true;
	}
	
	
	protected View.OnClickListener mOnClickCancel = new View.OnClickListener(){
	       @Override
	        public void onClick(View v){
	    	   onCancelButtonClicked();
	       }
	   };

	/**
	 * Every callback is empty, so attaching this watcher has no effect unless a subclass overrides
	 * its methods.
	 */
	class LocalTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {


		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}
}
