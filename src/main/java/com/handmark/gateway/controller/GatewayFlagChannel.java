/*
 * Lets the user report a channel by toggling four reasons, typing comments and pressing Send.
 * onCreate reads the channel id and path from the intent, wires Cancel, Send and the reason rows,
 * and sizes text and margins by device class, leaving Send disabled. mOnClickReason toggles one
 * flag per reason, updates its label color and icon, and enables Send while at least one reason is
 * set. mOnClickSend joins the set reasons with commas, appends the channel path to the comments,
 * starts report and unsubscribe requests on two new threads and finishes the activity without
 * waiting.
 */
package com.handmark.gateway.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppChannelUnsub;
import com.handmark.mpp.server.MppReportChannel;
import com.handmark.mpp.util.Utils;

public class GatewayFlagChannel extends ChannelCasterBaseDialog
{
    /**
     * Overwritten in onCreate by getStringExtra, which gives null when the extra is absent.
     */
    private String mChannelID = "";
    private String mChannelPath = "";

    /**
     * One flag per reason, toggled by mOnClickReason and read by mOnClickSend.
     */
    private boolean mSexual = false;
    private boolean mViolent = false;
    private boolean mHateful = false;
    private boolean mOther = false;

    /**
     * Tokens joined into the reason string that is sent with the report.
     */
    private static final String sexual = "sexual";
    private static final String violent = "violent";
    private static final String hateful = "hateful";
    private static final String other = "other";

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState)
    {
        super.onCreate(activity, savedInstanceState);
        

        mChannelID = getIntent().getStringExtra("CHANNELID");
        mChannelPath = getIntent().getStringExtra("CHANNELPATH");

        // Wire the 'Cancel' button.  
        View v = findViewById(R.id.cancel_btn);
        v.setOnClickListener(mOnClickCancel);
        if(mIsXHighDensity)
            v.getLayoutParams().width = Utils.getDIP(67);
        // Cancel uses the inherited listener, which finishes the activity.
        updateTitleButtonItem(v, R.string.cancel);
        
        // Wire the 'Send' button. 
        v = findViewById(R.id.send_btn);
        v.setOnClickListener(mOnClickSend);

        if(mIsXHighDensity)
            v.getLayoutParams().width = Utils.getDIP(67);
        
        updateTitleButtonItem(v, R.string.send);
        // Disabled after styling, because updateTitleButtonItem does not touch color or
        // clickability; it is re-enabled by mOnClickReason.
        enableTitleButton(v, false);

        
        // Now do the reasons
        v = findViewById(R.id.sexual);
        // All four reason rows share one listener, which tells them apart by view id.
        v.setOnClickListener(mOnClickReason);

        v = findViewById(R.id.violent);
        v.setOnClickListener(mOnClickReason);

        v = findViewById(R.id.hateful);
        v.setOnClickListener(mOnClickReason);

        v = findViewById(R.id.other);
        v.setOnClickListener(mOnClickReason);
        
        TextView tv = (TextView) findViewById(R.id.action_name);
        tv.setTypeface(Configuration.getHelveticaCondensedFont());
        float sz = getTitleTextSize();
        tv.setTextSize(sz);
        
        tv = (TextView)findViewById(R.id.sexual);
        sz = getReasonTextSize();
        tv.setTextSize(sz);
        
        tv = (TextView)findViewById(R.id.hateful);
        sz = getReasonTextSize();
        tv.setTextSize(sz);
        
        tv = (TextView)findViewById(R.id.violent);
        sz = getReasonTextSize();
        tv.setTextSize(sz);
        
        tv = (TextView)findViewById(R.id.other);
        sz = getReasonTextSize();
        tv.setTextSize(sz);
        
        // Comments label: 16 by default, 20 on xlarge or on large medium-density; the comment
        // field below uses 14 or 18 on the same rule.
        float textSize = 16.0f;
        if(mIsLargeDevice)
            textSize = mIsMediumDensity?20.0f:16.0f;
        else if(mIsXLargeDevice)
            textSize = 20.0f;
        
        tv = (TextView)findViewById(R.id.additional_comments);
        tv.setTextSize(textSize);
        
        textSize = 14.0f;
        if(mIsLargeDevice)
            textSize = mIsMediumDensity?18.0f:14.0f;
        else if(mIsXLargeDevice)
            textSize = 18.0f;
        
        tv = (TextView)findViewById(R.id.comments);
        tv.setTextSize(textSize);
        
        // On medium phones the buttons become 70 pixels wide and the rows get margins from
        // getDialogMargin (20 in portrait, 40 in landscape). These rows must have RelativeLayout
        // params, or the casts fail.
        if(mIsMediumPhone){
            findViewById(R.id.cancel_btn).getLayoutParams().width = 70;
            findViewById(R.id.send_btn).getLayoutParams().width = 70;
            
            ViewGroup.LayoutParams lp = findViewById(R.id.reason1).getLayoutParams();
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)lp;
            rlp.leftMargin = getDialogMargin();
            rlp.topMargin = getDialogMargin();
            
            lp = findViewById(R.id.reason2).getLayoutParams();
            rlp = (RelativeLayout.LayoutParams)lp;
            rlp.leftMargin = getDialogMargin();
            
            lp = findViewById(R.id.reason3).getLayoutParams();
            rlp = (RelativeLayout.LayoutParams)lp;
            rlp.leftMargin = getDialogMargin();
            
            lp = findViewById(R.id.reason4).getLayoutParams();
            rlp = (RelativeLayout.LayoutParams)lp;
            rlp.leftMargin = getDialogMargin();
            
            lp = findViewById(R.id.additional_comments).getLayoutParams();
            rlp = (RelativeLayout.LayoutParams)lp;
            rlp.leftMargin = getDialogMargin();
            rlp.topMargin = getDialogMargin();  
            
            lp = findViewById(R.id.comments).getLayoutParams();
            rlp = (RelativeLayout.LayoutParams)lp;
            rlp.leftMargin = getDialogMargin();
            rlp.rightMargin = getDialogMargin();
        }
    }

    /**
     * 24 on xlarge or on large medium-density, otherwise 18.
     */
    protected float getReasonTextSize()
    {
        float sz = 18.0f;
        if(mIsLargeDevice)
            sz = mIsMediumDensity?24.0f:18.0f;
        else if(mIsXLargeDevice)
            sz = 24.0f;
        
        return sz;
    }
    
    
    View.OnClickListener mOnClickSend = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Tokens are appended in a fixed order (sexual, hateful, violent, other) regardless of
            // tap order, with a comma only after an earlier token; choosing other and hateful
            // gives "hateful,other".
            StringBuilder reason = new StringBuilder();
            String comments = ((TextView)findViewById(R.id.comments)).getText().toString();

            if (mSexual) {
                reason.append(sexual);
            }

            if (mHateful) {
                if (reason.length() > 0) reason.append(",");
                reason.append(hateful);
            }

            if (mViolent) {
                if (reason.length() > 0) reason.append(",");
                reason.append(violent);
            }
            if (mOther) {
                if (reason.length() > 0) reason.append(",");
                reason.append(other);
            }

            // The channel path is added after a blank line, so a comment "spam" becomes "spam", an
            // empty line, then "ChannelPath = " and the path.
            comments = comments + "\n\nChannelPath = " + mChannelPath;

            // File a report on a background thread.
            MppReportChannel report = new MppReportChannel(null, mChannelID, reason.toString(), comments);
            // The report and unsubscribe requests run on separate unjoined threads with no
            // ordering between them, and the activity finishes at once without waiting for either.
            new Thread(report).start();
            
            // Unsubscribe on a background thread.
            MppChannelUnsub ps = new MppChannelUnsub(null, mChannelID);
            new Thread(ps).start();

            // Done...
            getActivity().finish();
        }
    };
    
    View.OnClickListener mOnClickReason = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            boolean bEnabled=false;
            int iconid = 0;
            
            // Each reason tap first hides the keyboard opened for the comments field.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.comments).getWindowToken(), 0);
            
            TextView tv  = (TextView)v;
            if (v.getId() == R.id.sexual) {
                // Each tap inverts the flag; the icons map sexual to icon1, hateful to icon2,
                // violent to icon3 and other to icon4.
                mSexual = (mSexual==false);
                iconid = R.id.icon1;
                bEnabled=mSexual;                
            }
            else if (v.getId() == R.id.hateful) {
                mHateful = (mHateful==false);
                iconid = R.id.icon2;
                bEnabled=mHateful;                
            }
            else if (v.getId() == R.id.violent) {
                mViolent = (mViolent==false);
                iconid = R.id.icon3;
                bEnabled=mViolent;                
            }
            else if (v.getId() == R.id.other) {
                mOther = (mOther==false);
                iconid = R.id.icon4;
                bEnabled=mOther;
            }
            
            ImageView iv = (ImageView)findViewById(iconid);
            // A set reason shows a black label and the active flag; a cleared one shows gray 63
            // and the idle flag.
            if (bEnabled==true) 
            {
                tv.setTextColor(android.graphics.Color.rgb(0, 0, 0));
                iv.setImageResource(R.drawable.flag_active);
            }
            else {
                tv.setTextColor(android.graphics.Color.rgb(63, 63, 63));
                iv.setImageResource(R.drawable.flag_idle);
            }
            
            View w = findViewById(R.id.send_btn);
            // Send is enabled exactly when at least one of the four reasons is set.
            enableTitleButton(w, mSexual | mViolent | mHateful | mOther);
        }
    };
}
