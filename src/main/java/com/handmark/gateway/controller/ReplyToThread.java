/*
 * Lets the user post a comment or reply to one item, found by the bookmark and story ids in the
 * intent. The send handler passes the typed text to FacebookItem.comment or TwitterItem.reply,
 * depending on the item's type. It then finishes the activity in every case. For Twitter items the
 * field is prefilled, either with the message extra or with an @ mention of the author, and the
 * send button is relabelled.
 */
package com.handmark.gateway.controller;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.handmark.facebook.FacebookItem;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.dev.R;
import com.handmark.twitter.TwitterItem;

public class ReplyToThread extends BaseActivityController {
	/**
	 * Compared with getClassName() to tell an item that is itself a TwitterItem from one that
	 * holds Twitter data under the "twitter" parsed content.
	 */
	private static final String CLASSNAME_TWITTERITEM = TwitterItem.class.getName();

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		String bookMarkId = this.getIntent().getStringExtra("BOOKMARKID");
		String itemId = this.getIntent().getStringExtra("STORY_ID");
		String message = getIntent().getStringExtra("extra_message");
		final EditText entryField = (EditText) this.findViewById(R.id.comment_text);
		// baseItem may be null; both uses below check it before touching it.
		final BaseItem baseItem = ItemsDataCache.getInstance().getBookmarkItemById(bookMarkId)
				.getItem(itemId);
		
		float[] outerR = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		ShapeDrawable normaldrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		normaldrawable.getPaint().setColor(Color.argb(255, 146, 146, 146));
		ShapeDrawable presseddrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		presseddrawable.getPaint().setColor(Color.argb(255, 255, 255, 255));
		StateListDrawable bkDrawable = new StateListDrawable();
		bkDrawable.addState(new int[] { android.R.attr.state_pressed }, presseddrawable);
		bkDrawable.addState(new int[] {}, normaldrawable);

		// Text drops to 14 on every screen except extra-large ones and large medium-density ones.
		if (!Configuration.isXLargeLayout() && !(Configuration.isLargeLayout() && Configuration.isMediumDensity())) {
			entryField.setTextSize(14);
		}
		View btnSend = findViewById(R.id.send);
		BaseDialogController.updateButtonItem(btnSend, R.string.post_comment);
		btnSend.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no item, or a Twitter item whose parsed content is null, nothing is posted,
				// but the activity still finishes.
				if (baseItem != null) {
					if (baseItem.isFacebook()) {
						((FacebookItem) baseItem).comment(entryField.getText().toString(), null);
					} else if (baseItem.isTwitter()) {
						TwitterItem twItem;
						if (baseItem.getClassName().equals(CLASSNAME_TWITTERITEM)) {
							twItem = (TwitterItem) baseItem;
						} else {
							twItem = (TwitterItem) baseItem.getParsedContent("twitter");
						}
						if (twItem != null) {
							twItem.reply(entryField.getText().toString(), null);
						}
					}
				}
				getActivity().finish();
			}
		});
		if ((baseItem != null) && baseItem.isTwitter()) {
			TwitterItem twItem;
			if (baseItem.getClassName().equals(CLASSNAME_TWITTERITEM)) {
				twItem = (TwitterItem) baseItem;
			} else {
				twItem = (TwitterItem) baseItem.getParsedContent("twitter");
			}
            // A non-empty message extra takes priority over the @ mention prefix.
            if(null != message && message.length()>0){
                entryField.setText(message);
            }else if(twItem!=null){
                entryField.setText("@"+twItem.getScreenName()+" ");
                // The cursor goes just after the prefix: for screen name "bob" the text "@bob " is
                // 5 characters long, so the selection lands at 3 + 2 = 5.
                entryField.setSelection(twItem.getScreenName().length()+2);
            }
			// Only Twitter items get the reply label; others keep the post-comment label.
			BaseDialogController.updateButtonItem(btnSend, R.string.tweet_reply);
		}
	}

}
