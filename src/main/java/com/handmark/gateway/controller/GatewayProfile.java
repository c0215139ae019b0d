/*
 * Drives a dialog controller with three modes, picked by the "dialogmode" intent extra: creating a
 * profile, editing the current user's profile, or signing in. Each mode shows one of the layout's
 * screens. Text watchers copy each field into a string field, and most of them re-evaluate the
 * done button through isProfileReady or isLoginReady. The done handler then starts an MppNewUser
 * or MppSetUser request on a new thread, and onFinishedProgress either chains a successful
 * MppNewUser into createProfile or posts to mHandler to show an error or finish the activity.
 * mCurScreen records which screen is showing (0 main, 1 profile image, 2 forgot password), and
 * both the cancel and save handlers branch on it. showProfilePrompt is the static entry point that
 * registers a listener in the shared list and launches this controller.
 */
package com.handmark.gateway.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.facebook.FacebookSDK;
import com.handmark.gateway.Home;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.CleanWeakReferenceArray;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.data.MppCurrentUser;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppSetUser;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.twitter.TwitterSDK;

/**
 * Works on the views of the layout named by the LAYOUT_ID extra through findViewById.
 * GatewayProfile.this is handed to every request it starts, and onFinishedProgress is where their
 * results are handled.
 */
public class GatewayProfile extends ChannelCasterBaseDialog {
	/**
	 * Tag passed to Diagnostics.e when logging errors from this controller.
	 */
	private static final String TAG = "GatewayProfile";
	/**
	 * Value of the dialogmode extra that selects profile creation; onCreate, the save handler,
	 * isProfileReady and onFinishedProgress compare against it with equals.
	 */
	public static final String CREATE = "create";
	/**
	 * Value of the dialogmode extra that selects editing of the cached current user's profile.
	 */
	public static final String EDIT = "edit";
	/**
	 * Value of the dialogmode extra that selects the sign-in screen, the only mode from which the
	 * forgot password screen is reached.
	 */
	public static final String LOGIN = "login";
	/**
	 * Compared for exact equality with the server's response string in onFinishedProgress; a match
	 * shows the i_forgot_failure message instead of the raw text.
	 */
	private static final String USER_NOT_FOUND = "User could not be found.";	
	/**
	 * Shared by every instance of this dialog. showProfilePrompt adds the caller's listener before
	 * the dialog starts. Cancel notifies onLoginFailed, and a successful save notifies onLoggedIn;
	 * a listener is removed once notified.
	 */
	private static CleanWeakReferenceArray<ProfileLoginListener> mListeners = new CleanWeakReferenceArray<ProfileLoginListener>();

	/**
	 * Adds a listener to the shared static list. showProfilePrompt calls this just before starting
	 * the dialog, so the new instance can report the outcome.
	 */
	public static void registerLoginListener(ProfileLoginListener listener)
	{
		mListeners.add(listener);
	}	
	
	/**
	 * Read from the intent in onCreate. It must be non-null, because every mode check calls equals
	 * on it.
	 */
	private String mDialogMode;	
	/**
	 * Snapshot of the cached current user, taken when this instance is constructed and before
	 * onCreate runs. restorePorfile writes these five values back when the dialog is cancelled
	 * from its main screen.
	 */
	private String mSavedUsername = UserCache.getInstance().getCurrentUser().getUser();
	private String mSavedPassword = UserCache.getInstance().getCurrentUser().getPassword();
	private String mSavedBio = UserCache.getInstance().getCurrentUser().getBio();
	private String mSavedIcon = UserCache.getInstance().getCurrentUser().getIconUrl();
	private String mSavedEmail = UserCache.getInstance().getCurrentUser().getEmail();
	/**
	 * Values typed into the create/edit details screen, kept in step by the text watchers below.
	 * mProfileIconUrl is the exception: it is set by the avatar choices and, in edit mode, seeded
	 * from the current user.
	 */
	private String mProfileUsername = "";
	private String mProfileEmail = "";
	private String mProfileIconUrl = "";
	private String mProfileDescription = "";
	private String mProfilePassword = "";
	private String mProfilePasswordConfirm = "";
    /**
     * Edit-mode change-password fields. A non-empty mPasswordNew is what turns on the password
     * checks in the save handler, and any of the three having text tightens isProfileReady.
     */
    private String mPasswordNew = "";
    private String mPasswordCurrent = "";
    private String mPasswordNewConfirm = "";	
	/**
	 * Sign-in fields. mLoginEmail belongs to the forgot password screen and is used only by the
	 * reminder request.
	 */
	private String mLoginUsername = "";
	private String mLoginPassword = "";
	private String mLoginEmail = "";
	/**
	 * 0 means the mode's main screen, 1 the profile image screen and 2 the forgot password screen;
	 * the slide handlers set it and cancel, save and onFinishedProgress branch on it.
	 */
	private int mCurScreen = 0;
	
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		mDialogMode = getIntent().getStringExtra("dialogmode");
		// Computed once here. It decides whether the fixed 70 and 100 pixel widths below are
		// applied instead of the xhdpi sizes.
		boolean mediumPhonePortrait = (Configuration.isMediumPhone() && Configuration.isPortrait());
		
		TextView tv = (TextView) findViewById(R.id.action_name);
		tv.setTypeface(Configuration.getHelveticaCondensedFont());
        tv.setTextSize(getTitleTextSize());
		

		View done = findViewById(R.id.done_btn);
		done.setOnClickListener(mOnClickSave);
		updateTitleButtonItem(done, R.string.guide_save);		
		
		View cancel = findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(mOnClickCancel);
		updateTitleButtonItem(cancel, R.string.cancel);
		
		

		// Text size in sp for the photo button: 18 on extra-large screens or large medium-density
		// ones, 16 on other extra-high-density screens, otherwise 14. For example, a large xhdpi
		// device fails the first test (not medium density) and gets 16.
		float textsize = 14;
		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
			textsize = 18;
		else if (mIsXHighDensity)
			textsize = 16;
		

		TextView photoButton = (TextView) findViewById(R.id.set_photo);
		photoButton.setTypeface(Configuration.getHelveticaCondensedFont());
		photoButton.setOnClickListener(mOnClickAvatar);
		photoButton.setTextSize(textsize);
		
		// Shrink widths on medium phones in portrait, widen them on xhdpi devices
		if (mediumPhonePortrait)
		{
			// Scale the title buttons
			cancel.getLayoutParams().width = 70;
			done.getLayoutParams().width = 70;	
			
			View avatarView = findViewById(R.id.avatar);
			avatarView.getLayoutParams().width = 35;
			avatarView.getLayoutParams().height = 35;
			
			findViewById(R.id.email_label).getLayoutParams().width = 100;
			findViewById(R.id.name_label).getLayoutParams().width = 100;
			findViewById(R.id.password_label).getLayoutParams().width = 100;
			findViewById(R.id.confirm_password_label).getLayoutParams().width = 100;
			findViewById(R.id.current_password_label).getLayoutParams().width = 100;
			findViewById(R.id.new_password_label).getLayoutParams().width = 100;
			findViewById(R.id.confirm_new_password_label).getLayoutParams().width = 100;
		}
		else if (mIsXHighDensity)
		{
			// Scale the title buttons
			cancel.getLayoutParams().width = Utils.getDIP(67.0);
			done.getLayoutParams().width = Utils.getDIP(67.0);

			findViewById(R.id.email_label).getLayoutParams().width = 200;
			findViewById(R.id.name_label).getLayoutParams().width = 200;
			findViewById(R.id.password_label).getLayoutParams().width = 200;
			findViewById(R.id.confirm_password_label).getLayoutParams().width = 200;
			findViewById(R.id.current_password_label).getLayoutParams().width = 200;
			findViewById(R.id.new_password_label).getLayoutParams().width = 200;
			findViewById(R.id.confirm_new_password_label).getLayoutParams().width = 200;			
			
			findViewById(R.id.login_email_label).getLayoutParams().width = 100;
			findViewById(R.id.login_username_label).getLayoutParams().width = 120;
			findViewById(R.id.login_password_label).getLayoutParams().width = 120;
		}		

		// Each avatar option is a composite button whose clicks are taken by its inner overlay
		// view. The same variable is reused for the Facebook, Twitter and no-avatar options.
		View avatar_btn = findViewById(R.id.usefb_avatar_btn);
		avatar_btn.findViewById(R.id.overlay).setOnClickListener(mOnClickUseFbImage);
		updateButtonItem(avatar_btn, R.string.facebook_profile_image);	
		
		avatar_btn = findViewById(R.id.usetw_avatar_btn);
		avatar_btn.findViewById(R.id.overlay).setOnClickListener(mOnClickUseTwAvatar);
		updateButtonItem(avatar_btn, R.string.twitter_avatar);			

		avatar_btn = findViewById(R.id.no_avatar_btn);
		avatar_btn.findViewById(R.id.overlay).setOnClickListener(mOnClickNoAvatar);
		updateButtonItem(avatar_btn, R.string.none);			
		
		// Tapping the avatar image opens the profile image screen, the same as tapping the
		// set_photo text.
		View avatarView = findViewById(R.id.avatar);
		avatarView.setOnClickListener(mOnClickAvatar);
		RelativeLayout.LayoutParams avatarParams 
			= (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
		// getDialogMargin is used as the outer margin of the details and login layouts on each
		// side set here.
		avatarParams.leftMargin = getDialogMargin();
		
		RelativeLayout.LayoutParams requiredInfoParams 
			= (RelativeLayout.LayoutParams) findViewById(R.id.required_info).getLayoutParams();
		requiredInfoParams.rightMargin = getDialogMargin();
		
		LinearLayout.LayoutParams loginEmailGroupParams = (LinearLayout.LayoutParams) 
			findViewById(R.id.login_email_group).getLayoutParams();
		loginEmailGroupParams.leftMargin = getDialogMargin();		
		loginEmailGroupParams.rightMargin = getDialogMargin();		
		loginEmailGroupParams.topMargin = getDialogMargin();			
		
		// Label and field text uses a smaller scale: 16 on extra-large or large medium-density
		// screens, 14 on extra-high density, otherwise 12.
		textsize = 12;
		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
			textsize = 16;
		else if (mIsXHighDensity)
			textsize = 14;
		
		Typeface font = Configuration.getHelveticaCondensedFont();
		
		TextView nameLabel = (TextView) findViewById(R.id.name_label);
		nameLabel.setTextSize(textsize);
		nameLabel.setTypeface(font);		
		// Each EditText gets its watcher before any text is set, so the setText calls in edit mode
		// below already flow into the matching field.
		EditText nameText = (EditText) findViewById(R.id.name_text);
		nameText.addTextChangedListener(mProfileUsernameTW);
		nameText.setBackgroundDrawable(null);
        nameText.setTextSize(textsize);

		TextView emailLabel = (TextView) findViewById(R.id.email_label);
		emailLabel.setTextSize(textsize);
		emailLabel.setTypeface(font);		
		EditText emailText = (EditText) findViewById(R.id.email_text);
		emailText.addTextChangedListener(mProfileEmailTW);
		emailText.setBackgroundDrawable(null);
        emailText.setTextSize(textsize);
		
		TextView passwordLabel = (TextView) findViewById(R.id.password_label);
		passwordLabel.setTextSize(textsize);
		passwordLabel.setTypeface(font);		
		EditText passwordText = (EditText) findViewById(R.id.password_text);
		passwordText.addTextChangedListener(mProfilePasswordTW);
		passwordText.setBackgroundDrawable(null);
        passwordText.setTextSize(textsize);

		TextView confirmPasswordLabel = (TextView) findViewById(R.id.confirm_password_label);
		confirmPasswordLabel.setTextSize(textsize);
		confirmPasswordLabel.setTypeface(font);		
		EditText confirmPasswordText = (EditText) findViewById(R.id.confirm_password_text);
		confirmPasswordText.addTextChangedListener(mProfileConfirmPasswordTW);
		confirmPasswordText.setBackgroundDrawable(null);
        confirmPasswordText.setTextSize(textsize);		
		
		TextView currentPasswordLabel = (TextView) findViewById(R.id.current_password_label);
		currentPasswordLabel.setTextSize(textsize);
		currentPasswordLabel.setTypeface(font);		
		EditText currentPasswordText = (EditText) findViewById(R.id.current_password_text);
		currentPasswordText.addTextChangedListener(mEditCurrentPasswordTW);
		currentPasswordText.setBackgroundDrawable(null);
        currentPasswordText.setTextSize(textsize);

		TextView newPasswordLabel = (TextView) findViewById(R.id.new_password_label);
		newPasswordLabel.setTextSize(textsize);
		newPasswordLabel.setTypeface(font);		
		EditText newPasswordText = (EditText) findViewById(R.id.new_password_text);
		newPasswordText.addTextChangedListener(mEditNewPasswordTW);
		newPasswordText.setBackgroundDrawable(null);
        newPasswordText.setTextSize(textsize);

		TextView confirmNewPasswordLabel = (TextView) findViewById(R.id.confirm_new_password_label);
		confirmNewPasswordLabel.setTextSize(textsize);
		confirmNewPasswordLabel.setTypeface(font);		
		EditText confirmNewPasswordText = (EditText) findViewById(R.id.confirm_new_password_text);
		confirmNewPasswordText.addTextChangedListener(mEditConfirmNewPasswordTW);
		confirmNewPasswordText.setBackgroundDrawable(null);
        confirmNewPasswordText.setTextSize(textsize);
		
		TextView changePasswordLabel = (TextView) findViewById(R.id.change_password_label);
		changePasswordLabel.setTextSize(textsize);
		changePasswordLabel.setTypeface(font);	
		
		TextView userDescrLabel = (TextView) findViewById(R.id.user_descr_label);
		userDescrLabel.setTextSize(textsize);
		userDescrLabel.setTypeface(font);
		// The description field keeps its background, and its watcher is the only profile watcher
		// that leaves the done button alone.
		EditText userDescrText = (EditText) findViewById(R.id.user_descr_text);
		userDescrText.addTextChangedListener(mProfileDescTW);
        userDescrText.setTextSize(textsize);
		RelativeLayout.LayoutParams descrParams 
			= (RelativeLayout.LayoutParams) userDescrText.getLayoutParams();
		descrParams.rightMargin = getDialogMargin();
		
		RelativeLayout.LayoutParams changePasswordParams 
			= (RelativeLayout.LayoutParams) findViewById(R.id.change_password_group).getLayoutParams();
		changePasswordParams.rightMargin = getDialogMargin();		
		
		View view = findViewById(R.id.login_group);
		LinearLayout.LayoutParams loginGroupParams 
			= (LinearLayout.LayoutParams) view.getLayoutParams();
		loginGroupParams.leftMargin = getDialogMargin();
		loginGroupParams.rightMargin = getDialogMargin();		
		loginGroupParams.topMargin = getDialogMargin();			
		
		TextView loginUsernameLabel = (TextView) findViewById(R.id.login_username_label);
		loginUsernameLabel.setTextSize(textsize);
		loginUsernameLabel.setTypeface(font);		
		EditText loginUsernameText = (EditText) findViewById(R.id.login_username_text);
		loginUsernameText.addTextChangedListener(mLoginUsernameTW);
		loginUsernameText.setBackgroundDrawable(null);
        loginUsernameText.setTextSize(textsize);
		
		TextView loginEmailLabel = (TextView) findViewById(R.id.login_email_label);
		loginEmailLabel.setTextSize(textsize);
		loginEmailLabel.setTypeface(font);		
		EditText loginEmailText = (EditText) findViewById(R.id.login_email_text);
		loginEmailText.addTextChangedListener(mLoginEmailTW);
		loginEmailText.setBackgroundDrawable(null);
        loginEmailText.setTextSize(textsize);
		
		TextView loginPasswordLabel = (TextView) findViewById(R.id.login_password_label);
		loginPasswordLabel.setTextSize(textsize);
		loginPasswordLabel.setTypeface(font);		
		EditText loginPasswordText = (EditText) findViewById(R.id.login_password_text);
		loginPasswordText.addTextChangedListener(mLoginPasswordTW);
		loginPasswordText.setBackgroundDrawable(null);
        loginPasswordText.setTextSize(textsize);
		
		TextView loginDialogMessage = (TextView) findViewById(R.id.login_dialog_message);
		LinearLayout.LayoutParams loginMessageParams 
			= (LinearLayout.LayoutParams) loginDialogMessage.getLayoutParams();
		loginMessageParams.leftMargin = getDialogMargin();
		loginMessageParams.rightMargin = getDialogMargin();
		// Medium phones get a fixed 10-pixel top margin above the login message; other devices
		// keep the layout's value.
		if (mIsMediumPhone)
			loginMessageParams.topMargin = 10;
		// Both the login message and the forgot message are wired to mOnClickForgot.
		loginDialogMessage.setOnClickListener(mOnClickForgot);
		loginDialogMessage.setTextSize(textsize);
		loginDialogMessage.setTypeface(font);		
		
		TextView forgotDialogMessage = (TextView) findViewById(R.id.forgot_dialog_message);
		LinearLayout.LayoutParams forgotMessageParams 
			= (LinearLayout.LayoutParams) forgotDialogMessage.getLayoutParams();
		forgotMessageParams.leftMargin = getDialogMargin();
		forgotMessageParams.rightMargin = getDialogMargin();
		if (mIsMediumPhone)
			forgotMessageParams.topMargin = 10;		
		forgotDialogMessage.setOnClickListener(mOnClickForgot);	
		forgotDialogMessage.setTextSize(textsize);	
		forgotDialogMessage.setTypeface(font);			
		
		TextView note1 = (TextView) findViewById(R.id.note_1);
		note1.setTextSize(textsize);
		note1.setTypeface(font);			
		
		TextView note2 = (TextView) findViewById(R.id.note_2);
		note2.setTextSize(textsize);
		note2.setTypeface(font);		
		
		// Create and edit modes show the details screen and login mode shows the login screen; the
		// other screens stay as the layout defines them until a slide handler swaps them.
		View detailsScreen = findViewById(R.id.details_screen);
		View loginScreen = findViewById(R.id.login_screen);
		
		if (mDialogMode.equals(CREATE))
		{
			// Create mode hides the change-password section; the password comes from the initial
			// password fields instead.
			findViewById(R.id.change_password_label).setVisibility(View.GONE);
			findViewById(R.id.change_password_group).setVisibility(View.GONE);
			
			TextView titleText = (TextView) findViewById(R.id.action_name);
			titleText.setText(R.string.create_profile);
			TextView createNameLabel = (TextView) findViewById(R.id.name_label);
			// Appends a suffix to whatever text the layout gave the label; for example, a label
			// reading Name becomes Name(1).
			String labelText = createNameLabel.getText().toString() + "(1)";
			createNameLabel.setText(labelText);
			TextView createPasswordLabel = (TextView) findViewById(R.id.password_label);
			labelText = createPasswordLabel.getText().toString() + "(2)";
			createPasswordLabel.setText(labelText);
			
			detailsScreen.setVisibility(View.VISIBLE);
			// Done stays disabled until the watchers see all four create fields filled, through
			// isProfileReady.
			enableTitleButton(done, false);
		}
		else if (mDialogMode.equals(EDIT))
		{
			// Edit mode hides the username and initial password groups, leaving email,
			// description, avatar and the change-password section editable.
			findViewById(R.id.name_group).setVisibility(View.GONE);
			findViewById(R.id.initial_password_group).setVisibility(View.GONE);
			LinearLayout.LayoutParams emailLabelParams = (LinearLayout.LayoutParams) 
				findViewById(R.id.email_label).getLayoutParams();
			// Fixed 60-pixel email label width except on extra-large devices. This overrides any
			// width set above for the same label.
			if (!mIsXLargeDevice) emailLabelParams.width = 60;
			
			TextView titleText = (TextView) findViewById(R.id.action_name);
			titleText.setText(R.string.edit_profile);
			
			detailsScreen.setVisibility(View.VISIBLE);
			// Evaluated before the email field is filled, so mProfileEmail is still empty and this
			// disables done. The setText on the email field below fires mProfileEmailTW, which
			// enables done once the email is non-empty.
			enableTitleButton(done, isProfileReady());
			
			MppCurrentUser me = UserCache.getInstance().getCurrentUser();
			
			// Anonymous users see add photo; others see change photo.
			if (me.isAnonymous())
			{
				photoButton.setText(R.string.add_photo);
			}
			else
			{
				photoButton.setText(R.string.change_photo);
			}
			
			EditText emailInput = (EditText) findViewById(R.id.email_text);
			emailInput.setText(me.getEmail());
			
			EditText descrInput = (EditText) findViewById(R.id.user_descr_text);
			// Also fires mProfileDescTW, which trims the bio to 255 characters and stores it in
			// mProfileDescription.
			descrInput.setText(me.getBio());
	
			findViewById(R.id.note_1).setVisibility(View.GONE);
			findViewById(R.id.note_2).setVisibility(View.GONE);
			
			// The placeholder is shown first and replaced only when the user has an icon URL. The
			// URL is also kept, so saving without touching the avatar sends it again.
			ImageView avatar = (ImageView) findViewById(R.id.avatar);
			avatar.setImageResource(R.drawable.ic_contact_picture_profile);
			mProfileIconUrl = me.getIconUrl();
			if (mProfileIconUrl.length() > 0)
			{
				ImageLoader.displayImage(mProfileIconUrl, getActivity(), avatar);
			}
		}
		else if (mDialogMode.equals(LOGIN))
		{
			loginScreen.setVisibility(View.VISIBLE);
			// Login mode relabels done as sign in and keeps it disabled until isLoginReady sees a
			// username and a password.
			updateTitleButtonItem(done, R.string.sign_in);	
			enableTitleButton(done, false);
			
			TextView titleText = (TextView) findViewById(R.id.action_name);
			titleText.setText(R.string.sign_in);
		}
		

	}
	 
	@Override
	protected boolean onCancelButtonClicked() {
		
		boolean result = true;

		if (mCurScreen == 1)
		{
			hideProfileImageScreen();
		}
		else if (mCurScreen == 2)
		{
			hideForgotPasswordScreen();
		}
		else
		{
			restorePorfile();
			hideSoftInput();
			for (ProfileLoginListener listener : mListeners.getItems())
			{
				listener.onLoginFailed();
				mListeners.remove(listener);
			}		
			result = super.onCancelButtonClicked();	
		}
		
		return result;
	}
	
	/**
	 * Picks the visible screen to get a window token. The login screen wins when both are visible,
	 * and nothing happens when neither is, for example while the profile image screen is showing.
	 */
	void hideSoftInput()
	{
		View detailsScreen = findViewById(R.id.details_screen);
		View loginScreen = findViewById(R.id.login_screen);
		View screen = null;
		if (detailsScreen.getVisibility() == View.VISIBLE)
			screen = detailsScreen;
		if (loginScreen.getVisibility() == View.VISIBLE)
			screen = loginScreen;
		if (screen != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(screen.getWindowToken(), 0);	
		}
	}
	
	/**
	 * Writes the snapshot taken at construction back into the cached current user, so any change
	 * made to it while the dialog was open is dropped.
	 */
	private void restorePorfile()
	{
		UserCache.getInstance().getCurrentUser().setUser(mSavedUsername);
		UserCache.getInstance().getCurrentUser().setPassword(mSavedPassword);
		UserCache.getInstance().getCurrentUser().setBio(mSavedBio);
		UserCache.getInstance().getCurrentUser().setIconUrl(mSavedIcon);
		UserCache.getInstance().getCurrentUser().setEmail(mSavedEmail);
	}
	
	/**
	 * The in animation starts one parent width to the left (-1.0) and ends at its own position,
	 * while the out animation ends one parent width to the right; both take 500 ms. Also brings
	 * back the cancel and done buttons that mOnClickAvatar hid, and resets the title and
	 * mCurScreen.
	 */
	private void hideProfileImageScreen()
	{
		// Slide the details screen back in over the profile image screen
		TranslateAnimation inanim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		inanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
		inanim.setDuration(500);
		
		TranslateAnimation outanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		outanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
		outanim.setDuration(500);		
		
		View out = findViewById(R.id.avatar_screen);
		View in = findViewById(R.id.details_screen);
		out.startAnimation(outanim);
		out.setVisibility(View.GONE);
		in.startAnimation(inanim);
		in.setVisibility(View.VISIBLE);
		
		findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.done_btn).setVisibility(View.VISIBLE);
		
		TextView tv = (TextView) findViewById(R.id.action_name);
		if (mDialogMode.equals(CREATE))
		{
			tv.setText(R.string.create_profile);
		}
		else
		{
			tv.setText(R.string.edit_profile);
		}
		mCurScreen = 0;
	}
	
	/**
	 * Undoes what mOnClickForgot changed. Cancel goes back from sign in to cancel, done goes from
	 * send to sign in, and done is re-enabled from the username and password already entered,
	 * which were not cleared.
	 */
	private void hideForgotPasswordScreen()
	{
		// Slide the login screen back in over the forgot password screen
		TranslateAnimation inanim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		inanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
		inanim.setDuration(500);
		
		TranslateAnimation outanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		outanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
		outanim.setDuration(500);		
		
		View out = findViewById(R.id.forgot_password_screen);
		View in = findViewById(R.id.login_screen);
		out.startAnimation(outanim);
		out.setVisibility(View.GONE);
		in.startAnimation(inanim);
		in.setVisibility(View.VISIBLE);
		
		View cancel = findViewById(R.id.cancel_btn);
		updateTitleButtonItem(cancel, R.string.cancel);	
		View done = findViewById(R.id.done_btn);
		updateTitleButtonItem(done, R.string.sign_in);	
		enableTitleButton(done, isLoginReady());		
		TextView tv = (TextView) findViewById(R.id.action_name);
		tv.setText(R.string.sign_in);
		mCurScreen = 0;
	}
	
	/**
	 * Dispatches on mode first, then on mCurScreen, so the forgot-password branch is reached only
	 * in a mode other than create or edit, and the last branch is the plain sign-in request. Each
	 * request runs on a new thread with the progress view shown, and its outcome arrives in
	 * onFinishedProgress.
	 */
	View.OnClickListener mOnClickSave = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mDialogMode.equals(CREATE))
			{
				// An anonymous user gets the profile created right away; otherwise
				// a new user is requested first and the profile is created once
				// that request has finished.
				if (mProfilePassword.equals(mProfilePasswordConfirm))
				{
					findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
					if (!UserCache.getInstance().getCurrentUser().isAnonymous())
					{					
						MppNewUser ps = new MppNewUser(GatewayProfile.this, false, false);
						new Thread(ps).start();
					}
					else
					{	
						createProfile();
					}
				}
				else
				{
					// Mismatched passwords only show an alert; no request starts and the progress
					// view stays hidden.
					new AlertDialog.Builder(getContext()).setMessage(R.string.passwords_do_not_match)
					.setPositiveButton(R.string.ok, null).show();
				}
				
				
			}
			else if (mDialogMode.equals(EDIT))
			{
				// Password checks apply only when a new password was typed. For example, a current
				// password a against a cached password b stops here with password_incorrect, even
				// if the new passwords match.
				if (mPasswordNew.length() != 0)
				{
					// Checked locally against the password held in the cached current user; no
					// request is made for this check.
					if (!mPasswordCurrent.equals(UserCache.getInstance().getCurrentUser().getPassword()))
					{
						new AlertDialog.Builder(getContext()).setMessage(R.string.password_incorrect)
						.setPositiveButton(R.string.ok, null).show();
						return;
					}
					else if (!mPasswordNew.equals(mPasswordNewConfirm))
					{
						new AlertDialog.Builder(getContext()).setMessage(R.string.passwords_do_not_match)
						.setPositiveButton(R.string.ok, null).show();
						return;						
					}
				}
				
				findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
				
				// Email, description and icon URL are always sent here, so clearing the avatar
				// sends an empty URL. The password is added only when a new one was entered.
				MppSetUser ps = new MppSetUser(GatewayProfile.this);
				if (mPasswordNew.length() > 0)
					ps.setPassword(mPasswordNew);
				ps.setEmailaddress(mProfileEmail);
				ps.setDescription(mProfileDescription);
				ps.setIconUrl(mProfileIconUrl);
				new Thread(ps).start();				
			}
			else if (mCurScreen == 2) // forgot password dialog
			{
				findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
				
				MppSetUser ps = new MppSetUser(GatewayProfile.this);
				ps.setPasswordReminder();
				ps.setEmailaddress(mLoginEmail);
				new Thread(ps).start();		
			}
			else
			{
				findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
				
				// Sign-in request with login mode set. onFinishedProgress checks that mode to pick
				// the login failure message.
				MppSetUser ps = new MppSetUser(GatewayProfile.this);
				ps.setUsername(mLoginUsername);
				ps.setPassword(mLoginPassword);
				ps.setLoginMode();
				new Thread(ps).start();		
			}
		}
		
	};	
	
	/**
	 * Mirror image of hideProfileImageScreen: the image screen enters from one parent width to the
	 * right, and the details screen leaves to the left. Cancel and done are hidden while it shows,
	 * so leaving goes through an avatar option or through onCancelButtonClicked seeing mCurScreen
	 * 1.
	 */
	View.OnClickListener mOnClickAvatar = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Slide the profile image screen in over the details screen
			TranslateAnimation inanim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, 
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_SELF, 0.0f);
			inanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
			inanim.setDuration(500);
			
			TranslateAnimation outanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_SELF, 0.0f);
			outanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
			outanim.setDuration(500);		
			
			View in = findViewById(R.id.avatar_screen);
			View out = findViewById(R.id.details_screen);
			out.startAnimation(outanim);
			out.setVisibility(View.GONE);
			in.startAnimation(inanim);
			in.setVisibility(View.VISIBLE);
			
			findViewById(R.id.cancel_btn).setVisibility(View.GONE);
			findViewById(R.id.done_btn).setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.action_name);
			tv.setText(R.string.profile_image);
			mCurScreen = 1;
		}
		
	};	
	
	/**
	 * Resets the avatar to the placeholder first. When already logged in, it uses the Facebook
	 * avatar URL (or clears the icon if the URL is empty) and closes the screen at once. Otherwise
	 * it registers mFbMeDetailListener and starts a Facebook login dialog, leaving the image
	 * screen open meanwhile.
	 */
	View.OnClickListener mOnClickUseFbImage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageView avatar = (ImageView) findViewById(R.id.avatar);
			avatar.setImageResource(R.drawable.ic_contact_picture_profile);
			
			if (FacebookSDK.isLoggedIn())
			{
				String url = FacebookSDK.getMyAvatarUrl();
				if (url != null && url.length() > 0)
				{				
					ImageLoader.displayImage(url, getActivity(), avatar);
					mProfileIconUrl = url;
				}
				else
				{
					mProfileIconUrl = "";
				}
				
				hideProfileImageScreen();
			}
			else
			{
				FacebookSDK.getInstance().addMeDetailListener(mFbMeDetailListener);
				Intent intent = new Intent(getContext(), GenericDialog.class);
				// The controller to run is named by its class string in the ACTIVITYCONTROLLER
				// extra.
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.facebook.FacebookSimpleController");		
				intent.putExtra("LAYOUT_ID", -1);
				getContext().startActivity(intent);				
			}
		}
		
	};	
	
	/**
	 * Same flow as the Facebook option, using Twitter authorization and mTwMeDetailListener.
	 */
	View.OnClickListener mOnClickUseTwAvatar = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageView avatar = (ImageView) findViewById(R.id.avatar);
			avatar.setImageResource(R.drawable.ic_contact_picture_profile);
			
			if (TwitterSDK.isAuthorized())
			{
				String url = TwitterSDK.getMyAvatarUrl();
				if (url != null && url.length() > 0)
				{				
					ImageLoader.displayImage(url, getActivity(), avatar);
					mProfileIconUrl = url;
				}
				else
				{
					mProfileIconUrl = "";
				}
				
				hideProfileImageScreen();
			}
			else
			{
				TwitterSDK.getInstance().addMeDetailListener(mTwMeDetailListener);
				// Unlike the Facebook path, this uses Home's dialog intent and the
				// gateway_twitter_login layout.
				Intent intent = Home.getDialogIntent();
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.twitter.TwitterLogin");		
				intent.putExtra("LAYOUT_ID", R.layout.gateway_twitter_login);	
				getContext().startActivity(intent);						
			}
		}
		
	};	
	
	/**
	 * Clears the icon URL, so a later save sends an empty icon URL in both the edit request and
	 * createProfile.
	 */
	View.OnClickListener mOnClickNoAvatar = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageView avatar = (ImageView) findViewById(R.id.avatar);
			avatar.setImageResource(R.drawable.ic_contact_picture_profile);
			mProfileIconUrl = "";
			hideProfileImageScreen();
		}
		
	};	
	
	/**
	 * Slides the forgot password screen in from the right and sets mCurScreen to 2, which makes
	 * cancel return to sign in and save send a reminder. Clearing the email field fires
	 * mLoginEmailTW, so mLoginEmail is reset and done stays disabled until an address is typed.
	 */
	View.OnClickListener mOnClickForgot = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Slide the forgot password screen in over the login screen
			TranslateAnimation inanim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, 
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_SELF, 0.0f);
			inanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
			inanim.setDuration(500);
			
			TranslateAnimation outanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_SELF, 0.0f);
			outanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
			outanim.setDuration(500);		
			
			View in = findViewById(R.id.forgot_password_screen);
			View out = findViewById(R.id.login_screen);
			out.startAnimation(outanim);
			out.setVisibility(View.GONE);
			in.startAnimation(inanim);
			in.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.action_name);
			// Extra-large devices get the longer title; others get the phone variant.
			if (BaseDialogController.mIsXLargeDevice)
			{
				tv.setText(R.string.forgot_dialog_title);
			}
			else
			{
				tv.setText(R.string.forgot_dialog_title_phone);
			}
			View cancel = findViewById(R.id.cancel_btn);
			updateTitleButtonItem(cancel, R.string.sign_in);	
			View done = findViewById(R.id.done_btn);
			updateTitleButtonItem(done, R.string.send);	
			enableTitleButton(done, false);		
			EditText emailInput = (EditText) findViewById(R.id.login_email_text);
			emailInput.setText("");
			mCurScreen = 2;						
		}
		
	};
	
	/**
	 * Each profile watcher stores its text and re-runs isProfileReady on the done button, so the
	 * button follows every keystroke.
	 */
	LocalTextWatcher mProfileUsernameTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mProfileUsername = v.toString();
			enableTitleButton(findViewById(R.id.done_btn), isProfileReady());
		}
	};
	
	LocalTextWatcher mProfileEmailTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mProfileEmail = v.toString();
			enableTitleButton(findViewById(R.id.done_btn), isProfileReady());
		}
	};	
	
	LocalTextWatcher mProfilePasswordTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mProfilePassword = v.toString();
			enableTitleButton(findViewById(R.id.done_btn), isProfileReady());
		}
	};	
	
	LocalTextWatcher mProfileConfirmPasswordTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mProfilePasswordConfirm = v.toString();
			enableTitleButton(findViewById(R.id.done_btn), isProfileReady());
		}
	};	
	
	LocalTextWatcher mProfileDescTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			EditText edittext = (EditText) findViewById(R.id.user_descr_text);
			
			// Caps the bio at 255 characters. setText re-enters this watcher: pasting 300
			// characters trims to 255, and the nested call sees exactly 255 and leaves it, so the
			// recursion stops after one level.
			if (edittext.length() > 255)
			{
				edittext.setText(edittext.getText().toString().substring(0, 255));
			}
			mProfileDescription = edittext.getText().toString();
		}
	};		
	
	LocalTextWatcher mEditCurrentPasswordTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mPasswordCurrent = v.toString();
			// Typing a current password alone does not re-check done. The check runs only once a
			// new password or its confirmation has text, and isProfileReady then demands all three
			// plus the email.
			if (mPasswordNew.length() > 0 || mPasswordNewConfirm.length() > 0)
			{
				enableTitleButton(findViewById(R.id.done_btn), isProfileReady());
			}
		}
	};		
	
	LocalTextWatcher mEditNewPasswordTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mPasswordNew = v.toString();
			enableTitleButton(findViewById(R.id.done_btn), isProfileReady());
		}
	};		
	
	LocalTextWatcher mEditConfirmNewPasswordTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mPasswordNewConfirm = v.toString();
			enableTitleButton(findViewById(R.id.done_btn), isProfileReady());
		}
	};	
	
	/**
	 * Login watchers re-run isLoginReady, so done needs both a username and a password.
	 */
	LocalTextWatcher mLoginUsernameTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mLoginUsername = v.toString();
			enableTitleButton(findViewById(R.id.done_btn), isLoginReady());
		}
	};	
	
	LocalTextWatcher mLoginEmailTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mLoginEmail = v.toString();
			// The email field belongs to the forgot screen, where done needs only a non-empty
			// address.
			enableTitleButton(findViewById(R.id.done_btn), mLoginEmail.length() > 0);
		}
	};	
	
	LocalTextWatcher mLoginPasswordTW = new LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable v) {
			mLoginPassword = v.toString();
			enableTitleButton(findViewById(R.id.done_btn), isLoginReady());
		}
	};	
	
	/**
	 * Create mode needs username, email, password and confirmation all non-empty. Other modes need
	 * only a non-empty email while all three change-password fields are empty; once any of them
	 * has text, all three and the email are required. For example, email set, current password x
	 * and new password empty gives false. Whether passwords match is left to the save handler.
	 */
	private boolean isProfileReady()
	{	
		boolean ready = true;
		if (mDialogMode.equals(CREATE))
		{
			if (mProfileUsername.length() <= 0 
					|| mProfileEmail.length() <= 0
					|| mProfilePassword.length() <= 0
					|| mProfilePasswordConfirm.length() <= 0)
			{
				ready = false;
			}
		}
		else
		{
			if (mPasswordCurrent.length() <= 0 && mPasswordNew.length() <= 0 && mPasswordNewConfirm.length() <= 0)
			{
				if (mProfileEmail.length() <= 0)
				{
					ready = false;
				}
			}
			else if (mProfileEmail.length() <= 0 
					|| mPasswordCurrent.length() <= 0
					|| mPasswordNew.length() <= 0
					|| mPasswordNewConfirm.length() <= 0)
			{
				ready = false;
			}
		}
		
		return ready;
	}	
	
	/**
	 * True only when both sign-in fields are non-empty; the forgot screen uses its own email check
	 * instead.
	 */
	private boolean isLoginReady()
	{
		return mLoginUsername.length() > 0 && mLoginPassword.length() > 0;
	}
	
	/**
	 * Sends the final request for create mode, either directly for an anonymous user or after
	 * MppNewUser succeeds. The description is added only when non-empty, while the icon URL is
	 * sent even when empty.
	 */
	private void createProfile()
	{
		MppSetUser ps = new MppSetUser(GatewayProfile.this);
		ps.setUsername(mProfileUsername);
		ps.setPassword(mProfilePassword);
		ps.setEmailaddress(mProfileEmail);
		ps.setIconUrl(mProfileIconUrl);
		if (mProfileDescription.length() > 0)
			ps.setDescription(mProfileDescription);
		new Thread(ps).start();		
	}
	
	/**
	 * Nothing to do at start, because the save handler shows the progress view before starting
	 * each request.
	 */
	@Override
	public void onStartProgress(MppServerBase ps) { }
	
	/**
	 * Registered by mOnClickUseFbImage before it starts the Facebook login. The URL is read on the
	 * calling thread and the view work is posted to mHandler. With a URL the avatar shows it and
	 * the image screen stays open; with none the screen closes and mProfileIconUrl is left as it
	 * was.
	 */
	FacebookSDK.FacebookMeDetailListener mFbMeDetailListener = new FacebookSDK.FacebookMeDetailListener() {
		
		@Override
		public void onMyNameReady() {

			final String url = FacebookSDK.getMyAvatarUrl();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					ImageView avatar = (ImageView) findViewById(R.id.avatar);
					avatar.setImageResource(R.drawable.ic_contact_picture_profile);
					if (url != null && url.length() > 0)
					{				
						ImageLoader.displayImage(url, getActivity(), avatar);
						mProfileIconUrl = url;
					}					
					else
					{
						hideProfileImageScreen();
					}
				}
				
			});
			
		}
	};
	
	/**
	 * Same flow as the Facebook listener, for the Twitter login started by mOnClickUseTwAvatar.
	 */
	TwitterSDK.TwitterMeDetailListener mTwMeDetailListener = new TwitterSDK.TwitterMeDetailListener() {

		@Override
		public void onTwUserDetailsReady() {
			
			final String url = TwitterSDK.getMyAvatarUrl();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					ImageView avatar = (ImageView) findViewById(R.id.avatar);
					avatar.setImageResource(R.drawable.ic_contact_picture_profile);
					if (url != null && url.length() > 0)
					{				
						ImageLoader.displayImage(url, getActivity(), avatar);
						mProfileIconUrl = url;
					}					
					else
					{
						hideProfileImageScreen();
					}
				}
				
			});
		}

	};
	
	
	@Override
	public void onFinishedProgress(final MppServerBase ps, final int completionCode) {
		// The new user request succeeded, so go on and set up the profile
		if (ps.getCallId() == SuperCallConstants.MppNewUser && !ps.isResponeError() )		
		{
			createProfile();
		}
		else
		{
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					
					// Resets the title only on the main screen; the forgot screen keeps its own
					// title.
					if (mCurScreen == 0)
					{
						TextView tv = (TextView) findViewById(R.id.action_name);
						if (mDialogMode.equals(CREATE))
						{
							tv.setText(R.string.create_profile);
						}
						else if (mDialogMode.equals(EDIT))
						{
							tv.setText(R.string.edit_profile);
						}
						else if (mDialogMode.equals(LOGIN))
						{
							tv.setText(R.string.login_to_profile);
						}
					}
					
					findViewById(R.id.action_progress).setVisibility(View.GONE);
					MppSetUser mpp = null;
					if (ps instanceof MppSetUser)
					{
						mpp = (MppSetUser) ps;
					}
					if (ps.isResponeError())
					{
						String message;
						
						// 503 and 408 are the HTTP service-unavailable and request-timeout codes
						// and map to network messages. Next comes a USER_NOT_FOUND response, then
						// any failed sign-in, and otherwise the server's text is shown as is. For
						// example, a 503 during sign-in shows networkunavailable, not the login
						// failure message.
						if (completionCode == 503) {
						    message = getContext().getString(R.string.networkunavailable);
						} else if (completionCode == 408) {
						    message = getContext().getString(R.string.networktimeout);
						} else if (ps.getResponeString().equals(USER_NOT_FOUND)) {
						    message = getContext().getString(R.string.i_forgot_failure);
						} else if (mpp != null && mpp.isLoginMode()) {
						    message = getContext().getString(R.string.login_failure_message);
						} else {
						    message = ps.getResponeString();
						}
						
						// A failure to show the alert is caught and only logged.
						try
						{
							new AlertDialog.Builder(getContext()).setMessage(message)
							.setPositiveButton(R.string.ok, null).show();
						}
						catch (Exception e)
						{
							Diagnostics.e(TAG, e.getMessage());
						}
					}
					else
					{
						// A successful reminder returns to the login screen and keeps the dialog
						// open.
						if (mCurScreen == 2)
						{
							hideForgotPasswordScreen();
						}
						else
						{
							hideSoftInput();
							if (mDialogMode.equals(CREATE) || mDialogMode.equals(LOGIN))
							{
								// Clear the root token and the bookmarks so they are
								// reloaded for the new user
								AppSettings.getInstance().setRootToken("");
								GroupDataCache.getInstance().clearBookmarks();
								Home.refresh(false, true);
							}
							// Listeners hear onLoggedIn only when the cached user is no longer
							// anonymous, and each is removed after the call; the activity finishes
							// either way.
							if (!UserCache.getInstance().getCurrentUser().isAnonymous())
							{
								for (ProfileLoginListener listener : mListeners.getItems())
								{
									listener.onLoggedIn();
									mListeners.remove(listener);
								}
							}
							getActivity().finish();
						}
					}					
				}
				
			});
		}
	}
	
	/**
	 * Shows a popover anchored on v with create profile, sign in and cancel; a null v is logged
	 * and nothing is shown. The listener is registered only when create or sign in is chosen, so
	 * dismissing with cancel leaves the shared list unchanged.
	 */
	public static void showProfilePrompt(View v, final ProfileLoginListener listener)
	{
		if (v == null)
		{
			Diagnostics.e(TAG, "showProfilePrompt, v == null");
			return;
		}
		
		final QuickActionPopover qa = new QuickActionPopover(v);
		final Context context = v.getContext();
		
		// One intent is shared by both buttons. Each click sets dialogmode just before starting
		// it, and the started controller reads that extra in onCreate.
		final Intent intent = Home.getDialogIntent();
		intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayProfile");
		intent.putExtra("LAYOUT_ID", R.layout.gateway_profile);
		
		LayoutInflater inflater = LayoutInflater.from(context);	
		View rView = inflater.inflate(R.layout.quickaction_create_profile, null);
		// Medium phones drop the title padding and narrow the prompt to 200 pixels.
		if (Configuration.isMediumPhone())
		{
			rView.findViewById(R.id.title).setPadding(0, 0, 0, 0);
			rView.findViewById(R.id.prompt).getLayoutParams().width = 200;
		}
		
		View button = rView.findViewById(R.id.create_btn);
		BaseDialogController.updateButtonItem(button, R.string.create_profile);			
		button.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GatewayProfile.registerLoginListener(listener);
				intent.putExtra("dialogmode", GatewayProfile.CREATE);
				context.startActivity(intent);
				qa.dismiss();

			}
		});
		
		button = rView.findViewById(R.id.login_btn);
		BaseDialogController.updateButtonItem(button, R.string.login);	
		button.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GatewayProfile.registerLoginListener(listener);
				intent.putExtra("dialogmode", GatewayProfile.LOGIN);
				context.startActivity(intent);	
				qa.dismiss();
			}
		});
		
		button = rView.findViewById(R.id.cancel_btn);
		BaseDialogController.updateButtonItem(button, R.string.cancel);
		button.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				qa.dismiss();
			}
		});
		
		// Layouts below extra-large get a tighter prompt: 5-pixel side padding and 12 sp text.
		if (!Configuration.isXLargeLayout())
		{
			TextView tv = (TextView) rView.findViewById(R.id.prompt);
			tv.setPadding(5, 0, 5, 0);
			tv.setTextSize(12);
		}
		// The inflated view becomes the popover's content before it is shown.
		qa.setSingleActionView(rView);
		qa.show();
		
	}
	
	/**
	 * Outcome callback for the profile dialog. onLoggedIn is held back while the cached user is
	 * still anonymous, and onLoginFailed fires only when cancelling from the main screen, not from
	 * the image or forgot screens.
	 */
	public interface ProfileLoginListener
	{
		void onLoggedIn();
		void onLoginFailed();
	}
	
}
