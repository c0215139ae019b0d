/*
 * Shows one horoscope module item over a tiled background: the birthday message with lucky
 * numbers, the celebrity birthday list, or a sign's message with its star rating. initialize
 * chooses the case from the item id and wires both subtitle overlays to open the module settings
 * dialog. For text items the message is not set at once. Instead a flag is raised, and the next
 * dispatchDraw, when views are measured, splits the text. The first part fills the lines that fit
 * the image's height in vText1, and the rest goes into vText2.
 */
package com.handmark.express.horoscopes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.express.data.DailyHoroscope;
import com.handmark.express.data.HoroscopeItem;
import com.handmark.gateway.Home;
import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class HoroscopeView extends LinearLayout{

	private static final String TAG = "express:HoroscopeView";
	/**
	 * Set by the birthday and sign setups when strWrapContent needs splitting; cleared after a
	 * successful split or by the celebrity setup.
	 */
	private boolean mSplitRequired = false;
	/**
	 * Character index in strWrapContent where the text moves from vText1 to vText2.
	 */
	private int mBreakIdx = 0;
	private String strWrapContent;
	private HoroscopeItem mHoroscopeItem;
	private TextView vText1;
	private TextView vText2;
	private ImageView vImage;
	
	public HoroscopeView(Context context) {
		this(context,null);
	}

	public HoroscopeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(LinearLayout.VERTICAL);
		// The drawable is cast to BitmapDrawable so it can be tiled in both directions.
		BitmapDrawable bd = ((BitmapDrawable)Utils.getDrawable(getContext(), "flipper_pattern"));
		bd.setTileModeX(Shader.TileMode.REPEAT);
		bd.setTileModeY(Shader.TileMode.REPEAT);
		setBackgroundDrawable(bd);
		LayoutParams vParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(vParams);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.horoscope_detail, this, true);
		
		vText1 = (TextView)findViewById(R.id.content_desc_1);
		vText2 = (TextView)findViewById(R.id.content_desc_2);
		vImage = (ImageView)findViewById(R.id.content_image);
		
		
		// Text size is 16 sp by default, and 20 sp on extra-large layouts or on large
		// medium-density layouts.
		float textsize = 16;
		if (Configuration.isXLargeLayout() ||
				(Configuration.isLargeLayout() && Configuration.isMediumDensity()))
		  textsize = 20;        	
  	  	vText1.setTextSize(textsize);
  	    vText2.setTextSize(textsize);        	    		
		
  	    setClickable(true);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
    	// Splitting waits for drawing because wrapContent reads measured sizes, which are not yet
    	// known before layout.
    	if (mSplitRequired) {
			splitContentText();
    	}
		super.dispatchDraw(canvas);
	}
	
	public void initialize(String itemID, int itemPos){

		// A null id leaves the view as it is; any exception during setup is logged rather than
		// thrown.
		if (itemID != null) {
			try{
				if (itemID.equals("BIRTHDAYS")){
					initializeBday();
				}
				else if (itemID.equals("CELEBS")){
					initializeCelebs();
				}
				else {
					// Any other id is taken as a sign name; mHoroscopeItem must be set before
					// initializeMonth, which reads its name, stars and message.
					mHoroscopeItem = HoroscopeConfiguration.getInstance().getHoroscope().getSign(itemID);
					initializeMonth(mHoroscopeItem.Name);
				}
				
				final View view = findViewById(R.id.content_subtitle1);
				// On extra-high-density screens the subtitle widths come from Utils.getDIP(160.0)
				// and, below, Utils.getDIP(133.0).
				if (Configuration.isXHighDensity())
					view.getLayoutParams().width = Utils.getDIP(160.0);
			    final View view_overlay = view.findViewById(R.id.overlay);
			    view_overlay.setOnClickListener(mOnClickSettings);
				BaseDialogController.updateButtonItem(view, getResources().getString(R.string.celebrity_birthdays_caps), "");
				
				View view2 = findViewById(R.id.content_subtitle2);
				if (Configuration.isXHighDensity())
					view2.getLayoutParams().width = Utils.getDIP(133.0);
			    final View view2_overlay = view2.findViewById(R.id.overlay);
			    view2_overlay.setOnClickListener(mOnClickSettings);
				
			}
			catch(Exception ex) {
				Diagnostics.e(TAG, ex);
	        }
		}
	}

	public void initializeBday(){
		
		// Null values become empty strings; an empty birthday message then makes splitContentText
		// return without showing either text view.
		String birthday = HoroscopeConfiguration.getInstance().getHoroscope().BirthdayMessage;
		String numbers = HoroscopeConfiguration.getInstance().getHoroscope().LuckyNumbers;
		if (birthday == null)
			birthday = "";
		if (numbers == null)
			numbers = "";
		
		findViewById(R.id.content_subcontainer1).setVisibility(GONE);
		findViewById(R.id.content_stars).setVisibility(GONE);
		// Set Front Image
		vImage.setImageResource(HoroscopeItem.getDrawableId("BIRTHDAYS"));
		
		// Set Numbers
		TextView vNumbers = (TextView)findViewById(R.id.content_numbers);
		vNumbers.setVisibility(VISIBLE);
		vNumbers.setText(numbers);
						
		// Set Dialog Buttom Title
		findViewById(R.id.content_subcontainer2).setVisibility(VISIBLE);
		View view = findViewById(R.id.content_subtitle2);
		BaseDialogController.updateButtonItem(view, getResources().getString(R.string.happy_birthday_caps), "");
		
		// Set Content
		strWrapContent = birthday;
    	mSplitRequired = true;
	}
	
	public void initializeCelebs() {
		// Rows are rebuilt from scratch: old children of content_birthdays are removed, then one
		// birthday_item row per celebrity is inflated with its name and age.
		ArrayList<DailyHoroscope.Celebrity> celebs = HoroscopeConfiguration.getInstance().getHoroscope().Celebs;
		View v = null;
		DailyHoroscope.Celebrity celeb = null;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout bLayout = (LinearLayout)findViewById(R.id.content_birthdays);
		bLayout.removeAllViews();
		vImage.setVisibility(GONE);
	    findViewById(R.id.content_subcontainer2).setVisibility(GONE);
		findViewById(R.id.content_stars).setVisibility(GONE);
		findViewById(R.id.content_numbers).setVisibility(GONE);
	    vText1.setVisibility(GONE);
	    vText2.setVisibility(GONE);
	    
	    findViewById(R.id.content_subcontainer1).setVisibility(VISIBLE);
	    findViewById(R.id.content_subtitle1).setVisibility(VISIBLE);
	    findViewById(R.id.content_birthdays).setVisibility(VISIBLE);

	    Iterator<DailyHoroscope.Celebrity> celebsIter = celebs.iterator();
	    while(celebsIter.hasNext()) {
	    	celeb = celebsIter.next();        			
			v = inflater.inflate(R.layout.birthday_item, null, false);
    		TextView name = (TextView) v.findViewById(R.id.birthday_name);
    		name.setText(celeb.Name);
    		TextView age = (TextView) v.findViewById(R.id.birthday_age);
    		age.setText(celeb.Age);
    		bLayout.addView(v);
	    }
	    // This case has no text to split, so any split still pending from an earlier item is
	    // cancelled.
	    mSplitRequired = false;
	}

	public void initializeMonth(String itemID) {
		Diagnostics.d(TAG, "initialize - " + itemID);

		// Set Front Image
		vImage.setVisibility(VISIBLE);
		vImage.setImageResource(HoroscopeItem.getDrawableId(itemID));
		findViewById(R.id.content_subcontainer1).setVisibility(GONE);
		findViewById(R.id.content_numbers).setVisibility(GONE);
		
		// Set Dialog Buttom Title
		findViewById(R.id.content_subcontainer2).setVisibility(VISIBLE);
		View view = findViewById(R.id.content_subtitle2);
		BaseDialogController.updateButtonItem(view, mHoroscopeItem.Name, "");

		// The first Stars views are shown and the rest hidden; e.g. Stars = 3 shows star_1 to
		// star_3 and hides star_4 and star_5, while 5 or more shows all five and 0 or less shows
		// none.
		int stars[] = { R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5 }; 
		for (int i=0;i<5;i++) {
			if (mHoroscopeItem.Stars > i)
				findViewById(stars[i]).setVisibility(VISIBLE);
			else						
				findViewById(stars[i]).setVisibility(GONE);
		}
		
		findViewById(R.id.content_stars).setVisibility(VISIBLE);
		
		// Set Content
		strWrapContent = mHoroscopeItem.Message;
    	mSplitRequired = true;
	}
	
	
	/**
	 * Opens the dialog activity, naming HoroscopeSettingsController as its controller and
	 * module_settings as its layout.
	 */
	View.OnClickListener mOnClickSettings = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = Home.getDialogIntent();
			intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.horoscopes.HoroscopeSettingsController");
			intent.putExtra("LAYOUT_ID", com.handmark.mpp.dev.R.layout.module_settings);
			getContext().startActivity(intent);				
		}
	};
	
	void splitContentText() {
		try {
			// Null or empty text returns with mSplitRequired still set, so each later draw checks
			// again.
			if (strWrapContent == null || strWrapContent.length() == 0)
				return;
			wrapContent();
			vText1.setVisibility(VISIBLE);
			vText2.setVisibility(VISIBLE);
	    	vText1.setText(strWrapContent.subSequence(0,mBreakIdx));
	    	vText2.setText(strWrapContent.subSequence(mBreakIdx,strWrapContent.length()));
	    	// The flag is cleared only after both views have their text; if anything throws, it
	    	// stays set and the split is retried on the next draw.
	    	mSplitRequired = false;
		}
		catch(Exception ex) {
			Diagnostics.e(TAG, ex);
        }
	}
	
	// Finds the index where the text stops fitting beside the image, breaking on word boundaries
	void wrapContent() {
		// Reset on each call; if no lines fit, the index stays 0 and all the text goes to vText2.
		mBreakIdx = 0;
	
		int lineHeight = vText1.getLineHeight();
		int mesuredWidth = vText1.getMeasuredWidth();
		int mesuredHeight = vImage.getMeasuredHeight();
		// Lines beside the image are the image height divided by the line height, rounded; e.g. a
		// 200 px image with 27 px lines gives round(7.41) = 7 lines.
		int nmbLines = Math.round((float)mesuredHeight / (float)lineHeight);
	
		if (Diagnostics.getInstance().isEnabled(5)) {
			Diagnostics.v(TAG, "mesuredWidth=" + mesuredWidth);
			Diagnostics.v(TAG, "mesuredHeight=" + mesuredHeight);
			Diagnostics.v(TAG, "nmbLines=" + nmbLines);
		}
	
		Paint mPaint = vText1.getPaint();

		String fullTextStr = strWrapContent;
	
		for (int i = 0; i < nmbLines; ++i) {
			// Counts how many leading characters of the remaining text fit in vText1's measured
			// width.
			int breakText = mPaint.breakText(fullTextStr.toCharArray(), 0,
					fullTextStr.length(), mesuredWidth, null);
			String shortTextLine = fullTextStr.substring(0, breakText).trim();
	
			if (Diagnostics.getInstance().isEnabled(5)) {
				Diagnostics.v(TAG, "shortTextLine=" + shortTextLine);
				Diagnostics.v(TAG, "shortTextLine.length=" + shortTextLine.length());
				Diagnostics.v(TAG, "breakText=" + breakText);
				if (breakText < fullTextStr.length())
					Diagnostics.v(TAG, "fullTextStr[breakText]=" + fullTextStr.charAt(breakText));
				if (shortTextLine.length() < fullTextStr.length())
					Diagnostics.v(TAG, "fullTextStr.charAt(shortTextLine.length())=" + fullTextStr.charAt(shortTextLine.length()));
			}
	
			// The break stays if it lands on a space, if the trimmed line is shorter and a space
			// follows it, or if the line is all the remaining text. Otherwise it moves back to
			// just after the line's last space; e.g. for the remaining text "the quick brown" with
			// 12 characters fitting, "the quick br" ends mid-word, so the break moves to 10, after
			// "quick ".
			if ((breakText < fullTextStr.length() && fullTextStr.charAt(breakText) == ' ')
					|| (shortTextLine.length() < breakText && fullTextStr
							.charAt(shortTextLine.length()) == ' ')
					|| shortTextLine.equals(fullTextStr.trim())) {
				// Okay it break on space
			} else {
				int idx = shortTextLine.lastIndexOf(" ");
				// With no space after the first character, the line keeps its mid-word break.
				if (idx > 0)
					breakText = idx + 1;
			}
			// Each line's length is added to mBreakIdx, so after the loop it is the split point in
			// the full string.
			fullTextStr = fullTextStr.substring(breakText);
			mBreakIdx += breakText;
		}
	}

}
