/*
 * Runs a compose dialog that shares a title and URL from the launching intent as a tweet. The text
 * is prefilled, with the title shortened if needed so it fits in 140 characters. A live counter
 * shows the characters left and disables send when the text is over the limit. Send starts a
 * background post and closes the activity right away, without waiting for the result.
 */
package com.handmark.twitter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.TapjoyPayPerAction;

public class TwitterStatusUpdate extends BaseDialogController {

    /**
     * Typing can go up to 400 characters, so the counter can go negative; send is disabled until
     * the text is back within 140.
     */
    private static final int MAX_TWEET_INPUT_LENGTH = 400;
	private static final int MAX_TWEET_LENGTH = 140;
	private String mChannelId;
	private String mUrl;
	private String mTitle;
	
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
        TextView tv = (TextView) findViewById(R.id.action_name);
        tv.setTypeface(Configuration.getHelveticaCondensedFont());
        tv.setTextSize(getTitleTextSize());
        
    	View buttonView = findViewById(R.id.cancel_btn);
        buttonView.setOnClickListener(mOnClickCancel);
    	updateTitleButtonItem(buttonView, R.string.cancel);
        buttonView = findViewById(R.id.send_btn);
        buttonView.setOnClickListener(mOnClickSend);
    	updateTitleButtonItem(buttonView, R.string.send);
        
    	// Text size by device class: 16 by default; large devices get 20 at medium density and 18
    	// otherwise; extra-large devices get 20.
    	float textSize = 16;
    	if(mIsLargeDevice) {
    		if(mIsMediumDensity) {
    			textSize = 20;
    		}else {
        		textSize = 18;
    		}
    	}else if(mIsXLargeDevice) {
    		textSize = 20;
    	}
    	int margin = 10;
    	if(mIsLargeDevice) {
    		margin = 20;
    	}else if(mIsXLargeDevice) {
    		margin = 40;
    	}
    	
    	if(mIsMediumPhone) {
    		View cancelV = findViewById(R.id.cancel_btn);
    		// Layout params are in pixels, so this sets 60 px and not 60 dp.
    		cancelV.getLayoutParams().width = 60;
    		View sendV = findViewById(R.id.send_btn);
    		sendV.getLayoutParams().width = 60;
    	}
    	
        EditText message = (EditText) findViewById(R.id.message);
        RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) message.getLayoutParams();
        rparams.leftMargin = margin;
        rparams.rightMargin = margin;
        message.addTextChangedListener(mTextWatcher);
        message.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_TWEET_INPUT_LENGTH) });
        message.getBackground().setAlpha(128);
        message.setTextSize(textSize);
        
        // The title and URL extras must both be present, since length() is called on each below.
        mChannelId = getIntent().getStringExtra("ShareChannelId");
        mUrl = getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT);
        
        mTitle = getIntent().getStringExtra(android.content.Intent.EXTRA_TITLE);
        
        // check if we need to truncate the text
        if(mTitle.length() + mUrl.length() + 1 > MAX_TWEET_LENGTH) {
        	// need to truncate title
        	int sLength = Math.max(0, MAX_TWEET_LENGTH - mUrl.length() - 4);
        	// Example: with a 30-character URL and a 120-character title, 120+30+1=151 is over
        	// 140. The title is cut to 140-30-4=106 characters plus the ellipsis, for 107+1+30=138
        	// in all. A URL over 136 characters leaves only the ellipsis.
        	mTitle = mTitle.substring(0, sLength) + "\u2026";
        }
        StringBuilder sb = new StringBuilder(mTitle);
        sb.append(" ").append(mUrl);
        message.setText(sb.toString());
        // Puts the caret at the end of the prefilled text.
        message.setSelection(sb.length());
        updateCharsRemain();
	}

    private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable e) {
    		updateCharsRemain();
		}
	};

	private void updateCharsRemain() {
        EditText message = (EditText) findViewById(R.id.message);
		// A negative value means the text is over the limit; it is shown in red and send is
		// disabled.
		int remain = MAX_TWEET_LENGTH - message.length();
		TextView tv = (TextView) findViewById(R.id.count);
		tv.setText("" + remain);
        if (remain >= 0) {
    		tv.setTextColor(Color.DKGRAY);
	        findViewById(R.id.send_btn).setEnabled(true);
        } else {
    		tv.setTextColor(Color.RED);
	        findViewById(R.id.send_btn).setEnabled(false);
        }
	}

    Runnable mUpdateStatus = new Runnable() {
    	
		@Override
		public void run() {
	        EditText message = (EditText) findViewById(R.id.message);
            StringBuilder tweet = new StringBuilder(message.getText());
            // Cuts the text to 140 characters again before posting.
            tweet.setLength(Math.min(tweet.length(), MAX_TWEET_LENGTH));
			// Blocks this background thread. A failure is only logged, and the share action below
			// is still recorded.
			TwitterSDK.updateStatus(tweet.toString());
			TapjoyPayPerAction.shareChannelAction(mChannelId);
		}
	};

	protected View.OnClickListener mOnClickSend = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideSoftInput();
			findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
			// The toast and finish run without waiting for the post, so "sent" is shown even if
			// posting later fails.
			new Thread(mUpdateStatus).start();
            Toast.makeText(getContext(), getResources().getText(R.string.share_twitter_sent), Toast.LENGTH_SHORT).show();			
			getActivity().finish();
		}
	};
	
	@Override
	protected boolean onCancelButtonClicked() {
		hideSoftInput();
		return super.onCancelButtonClicked();
	}

	void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.message).getWindowToken(), 0);
	}

}
