/*
 * Builds the app's "about" panel: it inflates a layout holding seven buttons, hooks each button's
 * overlay child to its own click handler, and styles each button through updateButtonItem. Most
 * handlers open a web page with an ACTION_VIEW intent. The others start a dialog activity for the
 * terms, call the activity callback to show app details, or build a share popover.
 * setActivityCallback must be called before the app-details button is tapped, because that handler
 * reaches the callback through mActivityCallback.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.ActivityControllerCallback;
import com.handmark.gateway.Home;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.ShareHelper;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.ActionItem;
import com.handmark.quickaction.QuickActionPopover;

public class About extends RelativeLayout {
	
	public About(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.gateway_about, this, true);
		
		// The listener fields declared below are already set here, because Java runs field
		// initializers right after super() and before the rest of the constructor body. Each
		// listener goes on the overlay child, the same view that updateButtonItem later casts to
		// GatewayChannelOverlay and tints.
		View button = findViewById(R.id.btn_share_app);
		button.findViewById(R.id.overlay).setOnClickListener(mOnClickShare);
		updateButtonItem(button, R.string.share_app);	
		
		button = findViewById(R.id.btn_onelouderapps);
		button.findViewById(R.id.overlay).setOnClickListener(mOnClickOneLouderApps);
		updateButtonItem(button, R.string.onelouderapps);				
		
		button = findViewById(R.id.btn_help);
		button.findViewById(R.id.overlay).setOnClickListener(mOnClickHelp);
		updateButtonItem(button, R.string.help);			
	
		button = findViewById(R.id.btn_feedback);
		button.findViewById(R.id.overlay).setOnClickListener(mOnClickFeedback);
		updateButtonItem(button, R.string.feedback);				
		
		button = findViewById(R.id.btn_aboutus);
		button.findViewById(R.id.overlay).setOnClickListener(mOnClickAboutUs);
		updateButtonItem(button, R.string.aboutus);						
		
		button = findViewById(R.id.btn_appdetails);
		button.findViewById(R.id.overlay).setOnClickListener(mOnClickDetails);
		updateButtonItem(button, R.string.app_details);	
		
		button = findViewById(R.id.btn_terms);
		button.findViewById(R.id.overlay).setOnClickListener(mOnClickTerms);
		updateButtonItem(button, R.string.terms_conditions);	
				
		
	}
	/**
	 * Only calls super, so nothing is inflated and no buttons are wired. Just the two-argument
	 * constructor, which Android uses when inflating from XML, builds the panel.
	 */
	public About(Context context) {
		super(context, null);
	}	
	
	public void setActivityCallback(ActivityControllerCallback callback) {
		mActivityCallback = callback;
	}	
	
	/**
	 * Read only by mOnClickDetails. It stays null until setActivityCallback is called.
	 */
	private ActivityControllerCallback mActivityCallback = null;
	private static final String TAG = "About";
	
	/**
	 * Builds a fresh ShareHelper and popover on every tap. Helper, context and popover are final
	 * so that each item's inner listener can capture them; a listener starts its share action and
	 * then dismisses the popover.
	 */
	OnClickListener mOnClickShare = new OnClickListener() {

		public void onClick(View v) {	
			// A null view would leave the popover nothing to anchor to, so the handler logs and
			// stops.
			if (v == null) {
				Diagnostics.e(TAG, "mOnClickShare, v == null");
				return;
			}
			final Context context = getContext();
			final ShareHelper helper = new ShareHelper();
			final QuickActionPopover qa = new QuickActionPopover(v);
			
			helper.setTagline(context.getString(R.string.share_this_app_email_tagline));
			helper.setTitle(context.getString(R.string.share_this_app_email_subj));
			helper.setUrl(context.getString(R.string.share_this_app_url));
			// The tagline, subject and link all come from string resources, and the helper is
			// flagged to share the app itself rather than an item.
			helper.setShareApp(true);
			
			// create the items to add to share menu
			ActionItem shareEmail = new ActionItem(context.getString(R.string.share_email), context.getResources().getDrawable(R.drawable.ic_email));
			shareEmail.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {	
					ShareItem shareItem = new ShareItem(0, "", ShareItem.EmailAction, false);
					helper.startShareAction(context, shareItem);
					qa.dismiss();
				}});
			
			ActionItem shareSMS = new ActionItem(context.getString(R.string.text_message_sms), context.getResources().getDrawable(R.drawable.ic_messaging));
			shareSMS.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {	
					ShareItem shareItem = new ShareItem(0, "", ShareItem.SMSAction, false);
					helper.startShareAction(context, shareItem);
					qa.dismiss();
				}});
			
			ActionItem shareTwitter = new ActionItem(context.getString(R.string.tweet), context.getResources().getDrawable(R.drawable.ic_tweet));
			shareTwitter.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {	
					ShareItem shareItem = new ShareItem(0, "", ShareItem.TwitterAction, true);
					helper.startShareAction(context, shareItem);
					qa.dismiss();
				}}); 
			
			ActionItem shareFacebook = new ActionItem(context.getString(R.string.share_via_facebook), context.getResources().getDrawable(R.drawable.ic_facebook));
			shareFacebook.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {	
					ShareItem shareItem = new ShareItem(0, "", ShareItem.FaceBookAction, true);
					helper.startShareAction(context, shareItem);
					qa.dismiss();
				}});
			
			// now add items to quickaction pane //
			qa.addActionItem(shareEmail);
			// The SMS entry is added only when the device reports telephony. On a device without
			// it, the popover shows three entries: email, Twitter and Facebook, in that order.
			if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
				qa.addActionItem(shareSMS);
			}
			qa.addActionItem(shareTwitter);
			qa.addActionItem(shareFacebook);
			// Shown only after all items are added.
			qa.show();		
		}};		
	
	OnClickListener mOnClickFeedback = new OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse("http://support.appmaker.example/forums/20167386");
			i.setData(u);
			getContext().startActivity(i);			
		}}; 
		
	OnClickListener mOnClickOneLouderApps = new OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse("http://appmaker.example/apps");
			i.setData(u);
			getContext().startActivity(i);			
		}};		
		
	OnClickListener mOnClickAboutUs = new OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse("http://appmaker.example/company");
			i.setData(u);
			getContext().startActivity(i);			
		}};
		
	OnClickListener mOnClickDetails = new OnClickListener() {
		public void onClick(View v) {
			// Depends on setActivityCallback having been called first.
			mActivityCallback.showAppDetails();			
		}}; 
		
	OnClickListener mOnClickHelp = new OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse("http://support.appmaker.example/forums/20260008");
			i.setData(u);
			getContext().startActivity(i);
		}};
		
	OnClickListener mOnClickTerms = new OnClickListener() {
		public void onClick(View v) {
			// Starts from the intent that Home supplies and adds two extras: the name of the
			// controller class and the layout resource to use.
			Intent i = Home.getDialogIntent();
			i.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.TermsAndConditions");
			i.putExtra("LAYOUT_ID", R.layout.gateway_terms_cond);
			getContext().startActivity(i);
		}};		
		
	/**
	 * A textId of 0 skips the text styling, but the button is still sized and tinted. Text size is
	 * 14 sp, or 18 on extra-large screens, or 20 on large medium-density screens.
	 */
	private void updateButtonItem(View button, int textId) {
		if (textId != 0) {
			TextView tv = (TextView)button.findViewById(R.id.text);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setText(textId);
			// Here LayoutParams resolves to RelativeLayout.LayoutParams, because this class
			// extends RelativeLayout. The text view's parent must therefore be a RelativeLayout,
			// or the cast throws.
			LayoutParams r_params = (LayoutParams) tv.getLayoutParams();
			r_params.width = LayoutParams.FILL_PARENT;
			r_params.height = LayoutParams.FILL_PARENT;
			float textsize = 14;
			if (Configuration.isXLargeLayout()) {
				textsize = 18;
			} else if (Configuration.isLargeLayout() && Configuration.isMediumDensity()) {
				textsize = 20;
			} 			
			tv.setTextSize(textsize);
			tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			tv.setPadding(15, 0, 0, 0);
	
		}
		// The button's parent must be a LinearLayout for this cast.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
		// Checks run in this order, so a medium phone that also counts as large gets the phone
		// sizes. Extra-large gets 300x56 and large gets 240x57, both in raw pixels. A medium phone
		// is 140 wide in portrait or 170 in landscape, by 46 dip. Any other device gets 160x46
		// dip.
		if (Configuration.isXLargeLayout()) {	
			params.width = 300;
			params.height = 56;
		} else if (Configuration.isMediumPhone()) {
			if (Configuration.isPortrait()) {
				params.width = 140;
			} else {
				params.width = 170;
			}
			params.height = Utils.getDIP(46);
		}else if (Configuration.isLargeLayout()) {	
			params.height = 57;
			params.width = 240;;
		} else {
			params.width = Utils.getDIP(160);
			params.height = Utils.getDIP(46);
		}
		
		GatewayChannelOverlay overlay = (GatewayChannelOverlay)button.findViewById(R.id.overlay);
		// Every button gets the same flat dark grey, with the cell pattern turned off.
		overlay.setChannelColor(Color.rgb(68, 68, 68));
		overlay.setUseCellPattern(false);
	}
}
