/*
 * Holds the app's configuration as process-wide static state: key/value properties read from a
 * bundled XML resource, overlaid with the edition and region saved in shared preferences, and
 * served through typed accessors. The first call that needs a context pulls one from GatewayApp
 * and runs intialize, which parses the XML through SetProperty and then applies the saved values.
 * Every accessor goes through getProperty, which returns an empty string for unknown keys, so
 * flags compare against "1" and numeric settings are parsed from text. The class also lazily
 * caches screen-size and density tests, telephony identifiers, a font, the storage root and a
 * user-agent string.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Installation;
import com.handmark.mpp.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess", "UnusedDeclaration"})
public class Configuration {
    // Key names as they appear in the name attribute of the properties resource; EDITION, REGION
    // and user_agent are also used as shared-preference keys.
    private static final String sdlocation = "sdlocation";
    private static final String platform_version = "platform-version";
    private static final String upgrade_clear_cache = "upgrade_clear_cache";
    private static final String upgrade_reset_user = "upgrade_reset_user";
    private static final String svn_revision = "svn-revision";
    private static final String help_url = "help_url";
    private static final String help_faq_url = "help_faq_url";
    private static final String refid = "refid";
    private static final String carrier = "carrier";
    private static final String contentLiscense_link = "contentLiscense.link";
    private static final String termsConditions_link = "termsConditions.link";
    private static final String termsConditions_launchPromptEnabled = "termsConditions.launchPromptEnabled";
    private static final String termsConditions_aboutEnabled = "termsConditions.aboutEnabled";
    private static final String default_ad_method = "default_ad_method";
    private static final String ads_itemview_provider = "ads_itemview_provider";
    private static final String ads_details_provider = "ads_details_provider";
    private static final String ads_modules_provider = "ads_modules_provider";
    private static final String admarvel_siteid = "admarvel_siteid";
    private static final String admarvel_partnerid = "admarvel_partnerid";
    private static final String xad_partnerid = "xad_partnerid";
    private static final String xad_baseurl = "xad_baseurl";
    private static final String admarvel_siteid_std_banner = "admarvel_siteid_std_banner";
    private static final String admarvel_siteid_lrg_banner = "admarvel_siteid_lrg_banner";
    private static final String admarvel_siteid_sqr_banner = "admarvel_siteid_sqr_banner";
    private static final String admarvel_siteid_wea_std_banner = "admarvel_siteid_wea_std_banner";
    private static final String admarvel_siteid_wea_lrg_banner = "admarvel_siteid_wea_lrg_banner";
    private static final String admarvel_siteid_defmod_std_banner = "admarvel_siteid_defmod_std_banner";
    private static final String admarvel_siteid_defmod_lrg_banner = "admarvel_siteid_defmod_lrg_banner";
    private static final String rhythm_interstitial_siteid = "rhythm_interstitial_siteid";
    private static final String admob_co_filter = "admob_co_filter";
    private static final String admob_partnerid = "admob_partnerid";
    private static final String greystripe_siteid = "greystripe_siteid";
    private static final String flurry_partnerid = "flurry_partnerid";
    private static final String distribution = "distribution";
    private static final String ads_interstitial_enabled = "ads_interstitial_enabled";
    private static final String ads_interstitial_session_initial = "ads_interstitial_session_initial";
    private static final String ads_interstitial_session_every = "ads_interstitial_session_every";
    private static final String ads_interstitial_session_max = "ads_interstitial_session_max";
    private static final String ads_interstitial_limit = "ads_interstitial_limit";
    private static final String ads_interstitial_type = "ads_interstitial_type";
    private static final String ads_articles_show = "ads_articles_show";
    private static final String ads_articles_show_top = "ads_articles_show_top";
    private static final String ads_articles_show_bottom = "ads_articles_show_bottom";
    private static final String ads_description_show = "ads_description_show";
    private static final String ads_fullstory_show = "ads_fullstory_show";
    private static final String ads_show_top = "ads_show_top";
    private static final String ads_show_top_fixed = "ads_show_top_fixed";
    private static final String ads_show_bottom = "ads_show_bottom";
    private static final String ads_show_close_button_detail = "ads_show_close_button_detail";
    private static final String ads_show_close_button_list = "ads_show_close_button_list";
    private static final String ads_articles_show_every = "ads_articles_show_every";
    private static final String ads_articles_show_offset = "ads_articles_show_offset";
    private static final String ads_articles_show_max = "ads_articles_show_max";
    private static final String ads_expiration_interval = "ads_expiration_interval";
    private static final String ads_send_location = "ads_send_location";
    private static final String ads_brand_keywords = "ads_brand_keywords";
    private static final String maxsize = "mpp-maxsize";
    private static final String promptToRate_launchCount = "promptToRate.launchCount";
    private static final String promptToRate_brandEnabled = "promptToRate.brandEnabled";
    private static final String promptToRate_distEnabled = "promptToRate.distEnabled";
    private static final String promptToRate_upgradeResetsCounter = "promptToRate.upgradeResetsCounter";
    private static final String store_url = "store_url";
    private static final String property = "property";
    private static final String short_url_host = "short_url_host";
    private static final String dupitems_enabled = "dupItemEnabled";
    private static final String cache_monitor_limit = "cache_monitor_limit";
    private static final String initialcall_send_noitems = "initialcall-send-noitems";
    private static final String max_items_per_folder = "max-items-per-folder";
    private static final String debug = "debug";

    private static final String push_enabled = "push.enabled";
    private static final String push_promptEnabled = "push.promptEnabled";
    private static final String push_multiFeed = "push.multiFeed";
    private static final String push_senderid = "push.senderid";

    private static final String userRegistration_enabled = "userRegistration.enabled";
    private static final String userRegistration_enabledInSettings = "userRegistration.enabledInSettings";
    private static final String userRegistration_enableTrials = "userRegistration.enableTrials";
    private static final String userRegistration_enableLostPassword = "userRegistration.enableLostPassword";
    private static final String userRegistration_lostPasswordURL = "userRegistration.lostPasswordURL";
    private static final String userRegistration_subscribeURL = "userRegistration.subscribeURL";
    private static final String userRegistration_enableItemSubscribeControlTop = "userRegistration.enableItemSubscribeControlTop";
    private static final String userRegistration_enableItemSubscribeControlBottom = "userRegistration.enableItemSubscribeControlBottom";

    private static final String user_agent = "user_agent";
    private static final String upgrade_xml_url = "upgrade_xml_url";

    private static final String EDITION = "mpp-edition";
    private static final String VERSION = "mpp-version";
    private static final String REGION = "mpp-region";
    private static final String PARENT = "mpp-parent";
    private static final String CAT = "mpp-cat";
    private static final String SUFFIX = "mpp-suffix";
    private static final String ENVIRONMENT = "mpp-environment";
    private static final String TAG = "Configuration";

    private static final String twitter_key = "twitter_key";
    private static final String twitter_secret = "twitter_secret";

    private static final String facebook_app_id = "facebook_app_id";
    private static final String youtube_key = "youtube_key";
    private static final String flickr_key = "flickr_key";

    private static final String our_twitter_id = "our_twitter_id";

    private static final String google_secret = "google_secret";
    private static final String google_callback_url = "google_callback_url";
    private static final String google_clientid = "google_clientid";
    private static final String google_key = "google_key";
    private static final String modules_enabled = "modules_enabled";

    // Stays null until the first SetProperty call creates it, so whether it is null decides
    // whether InitializeProperties will still parse the XML resource.
    private static HashMap<String, String> config_properties = null;
    // Read by the edition-selection methods by index and by locale match; the shown code never
    // adds to it.
    private static ArrayList<Edition> config_editions = new ArrayList<Edition>();

    private static boolean bContainsRegions = false;

    private static String mDeviceId = null;
    private static String mInstallId = null;
    private static String mPhoneNumber = null;
    private static String mOperatorName = null;

    public static boolean AirplaneMode = false;

    private static String mOEMInfo = null;
    public static boolean encounteredOME = false;
    private static Typeface mHelveticaNeueCondensedBold = null;

    // Scratch metrics shared by isPortrait and isLandscape, refilled from the display on every
    // call to them.
    private static DisplayMetrics dm = new DisplayMetrics();

    // Each Boolean cache uses null to mean not yet computed; once set, the value holds for the
    // rest of the process.
    private static Boolean mIsNormal = null;
    private static Boolean mIsLarge = null;
    private static Boolean mIsXLarge = null;
    private static Boolean mIsSmall = null;
    private static Boolean mIsMediumDensity = null;
    private static Boolean mIsHighDensity = null;
    private static Boolean mIsXHighDensity = null;

    public static Typeface getHelveticaCondensedFont() {
        // The typeface is built from the asset on the first call and that one instance is handed
        // to every later caller.
        if (mHelveticaNeueCondensedBold == null) {
            Context context = getApplicationContext();

            mHelveticaNeueCondensedBold = Typeface.createFromAsset(context.getResources().getAssets(),
                    "fonts/LTe50874.ttf");
        }

        return mHelveticaNeueCondensedBold;
    }

    // True for a normal-size, medium-density screen, or once some other code has set the public
    // encounteredOME flag.
    public static boolean isConstrainedDevice() {
        return isMediumPhone() || encounteredOME;
    }

    // Not cached, because orientation can change while the app runs; the display is measured again
    // on each call. With no context the answer defaults to portrait.
    public static boolean isPortrait() {
        boolean isPortrait = true;

        Context context = getApplicationContext();
        if (context != null) {
            WindowManager wMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wMgr.getDefaultDisplay().getMetrics(dm);
            // A square display such as 800x800 gives heightPixels <= widthPixels, so it is not
            // portrait here, and isLandscape also reports false for it.
            if (dm.heightPixels <= dm.widthPixels) {
                isPortrait = false;
            }
        }

        return isPortrait;
    }


    public static boolean isLandscape() {
        boolean isLandscape = false;

        Context context = getApplicationContext();
        if (context != null) {
            WindowManager wMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wMgr.getDefaultDisplay().getMetrics(dm);
            // Strictly wider than tall; for 1280x800 this sets true, for 800x1280 it stays false.
            if (dm.widthPixels > dm.heightPixels) {
                isLandscape = true;
            }
        }

        return isLandscape;
    }

    public static boolean isNormalLayout() {
        // With no context the method returns false without filling the cache, so a later call with
        // a context still computes the real answer.
        if (null == mIsNormal) {
            Context context = getApplicationContext();
            if (context == null) {
                return false;
            }

            android.content.res.Configuration config = context.getResources().getConfiguration();
            // Only the size bits of screenLayout are kept by the mask and compared with the NORMAL
            // value, so exactly one of the four size methods can be true for a given screen.
            mIsNormal = (config.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                    == android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }
        return mIsNormal;
    }

    public static boolean isLargeLayout() {
        if (null == mIsLarge) {
            Context context = getApplicationContext();
            if (context == null) {
                return false;
            }

            android.content.res.Configuration config = context.getResources().getConfiguration();
            mIsLarge = (config.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                    == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        return mIsLarge;
    }

    public static boolean isXLargeLayout() {
        if (null == mIsXLarge) {
            Context context = getApplicationContext();
            if (context == null) {
                return false;
            }

            android.content.res.Configuration config = context.getResources().getConfiguration();
            mIsXLarge = (config.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                    == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
        return mIsXLarge;
    }

    public static boolean isSmallLayout() {
        if (null == mIsSmall) {
            Context context = getApplicationContext();
            if (context == null) {
                return false;
            }

            android.content.res.Configuration config = context.getResources().getConfiguration();
            mIsSmall = (config.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                    == android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL;
        }
        return mIsSmall;
    }

    // A tablet here is any large or extra-large screen layout; normal and small screens are not.
    public static boolean isTabletLayout() {
        return isLargeLayout() || isXLargeLayout();
    }

    // Both conditions must hold, so a normal-size screen at high density is not a medium phone.
    public static boolean isMediumPhone() {
        return isNormalLayout() && isMediumDensity();
    }

    public static boolean isMediumDensity() {
        if (null == mIsMediumDensity) {
            Context context = getApplicationContext();
            if (context == null) {
                return false;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);

            // Density is matched exactly against one bucket: a 240 dpi display makes isHighDensity
            // true and isMediumDensity and isXHighDensity false, and a value between buckets
            // matches none.
            mIsMediumDensity = metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM;
        }

        return mIsMediumDensity;
    }

    public static boolean isHighDensity() {
        if (null == mIsHighDensity) {
            Context context = getApplicationContext();
            if (context == null) {
                return false;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);

            mIsHighDensity = metrics.densityDpi == DisplayMetrics.DENSITY_HIGH;
        }

        return mIsHighDensity;
    }

    public static boolean isXHighDensity() {
        if (null == mIsXHighDensity) {
            Context context = getApplicationContext();
            if (context == null) {
                return false;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);

            mIsXHighDensity = metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH;
        }

        return mIsXHighDensity;
    }

    private static Context mAppContext = null;
    private static Context mActivityContext = null;

    // Parsing must come before the saved values are applied. SetProperty creates the map, and once
    // the map exists InitializeProperties skips the XML, so applying saved values first would
    // leave the resource properties unloaded.
    private static void intialize(Context context) {
        InitializeProperties();

        SharedPreferences settings = AppSettings.getSharedPreferences(context);

        // Saved values override what the XML set for the same key; an empty saved string is
        // ignored, so the resource default stays in place.
        String test = settings.getString(EDITION, "");
        if (test.length() > 0) {
            SetProperty(EDITION, test);
        }

        test = settings.getString(REGION, "");
        if (test.length() > 0) {
            SetProperty(REGION, test);
        }
    }

    // mAppContext is assigned before intialize() runs. InitializeProperties() calls back into this
    // method, and seeing the field already set keeps that call from starting initialization again.
    // Before an app is registered there is nothing to initialize from.
    public static Context getApplicationContext() {
        if (mAppContext == null) {
            mAppContext = GatewayApp.getAppContext();
            if (mAppContext != null)
                intialize(mAppContext);
        }
        return mAppContext;
    }

    public static void setActivityContext(Context ctx) {
        Log.d(TAG, "Setting Activity Context " + ctx);

        // We really just want to make sure that we initialize our properties before
        // we need them
        getApplicationContext();

        mActivityContext = ctx;
    }

    // Only logs when no activity context was registered through setActivityContext; callers still
    // get null back and must handle it.
    public static Context getActivityContext() {
        if (mActivityContext == null) {
            Log.e(TAG, "getActivityContext() == null");
        }
        return mActivityContext;
    }

    public static String sdlocation() {
        return getProperty(sdlocation);
    }

    public static String getPlatformVersion() {
        return getProperty(platform_version);
    }

    public static String getMppVersion() {
        return getProperty(VERSION);
    }

    // Asks the package manager for this package's versionName; if the package lookup fails the
    // stack trace is printed and an empty string is returned.
    public static String getApplicationVersion() {
        String version = "";
        try {
            PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static boolean upgrade_clear_cache() {
        // Like every boolean accessor here, only the exact text "1" counts as true; "true", " 1"
        // or a missing key all give false.
        return getProperty(upgrade_clear_cache).equals("1");
    }

    public static boolean upgrade_reset_user() {
        return getProperty(upgrade_reset_user).equals("1");
    }

    public static String help_url() {
        return getProperty(help_url);
    }

    public static String help_faq_url() {
        return getProperty(help_faq_url);
    }

    public static String refid() {
        return getProperty(refid);
    }

    public static String carrier() {
        return getProperty(carrier);
    }

    public static boolean termsConditionsLaunchEnabled() {
        return getProperty(termsConditions_launchPromptEnabled).equals("1");
    }

    public static boolean termsConditionsAboutEnabled() {
        return getProperty(termsConditions_aboutEnabled).equals("1");
    }


    public static String getTermsConditionsLink() {
        return getProperty(termsConditions_link);
    }

    public static String getContentLiscenseLink() {
        return getProperty(contentLiscense_link);
    }

    public static String default_ad_method() {
        return getProperty(default_ad_method);
    }

    public static String ads_itemview_provider() {
        return getProperty(ads_itemview_provider);
    }

    public static String ads_details_provider() {
        return getProperty(ads_details_provider);
    }

    public static String ads_modules_provider() {
        return getProperty(ads_modules_provider);
    }

    public static String admarvel_siteid() {
        return getProperty(admarvel_siteid);
    }

    public static String admarvel_siteid_std_banner() {
        return getProperty(admarvel_siteid_std_banner);
    }

    public static String admarvel_siteid_lrg_banner() {
        return getProperty(admarvel_siteid_lrg_banner);
    }

    public static String admarvel_siteid_sqr_banner() {
        return getProperty(admarvel_siteid_sqr_banner);
    }

    public static String admarvel_siteid_wea_lrg_banner() {
        return getProperty(admarvel_siteid_wea_lrg_banner);
    }

    public static String admarvel_siteid_wea_std_banner() {
        return getProperty(admarvel_siteid_wea_std_banner);
    }

    public static String admarvel_siteid_defmod_lrg_banner() {
        return getProperty(admarvel_siteid_defmod_lrg_banner);
    }

    public static String admarvel_siteid_defmod_std_banner() {
        return getProperty(admarvel_siteid_defmod_std_banner);
    }

    public static String rhythm_interstitial_siteid() {
        return getProperty(rhythm_interstitial_siteid);
    }

    public static String admarvel_partnerid() {
        return getProperty(admarvel_partnerid);
    }

    public static String xad_partnerid() {
        return getProperty(xad_partnerid);
    }

    public static String xad_baseurl() {
        return getProperty(xad_baseurl);
    }

    public static String admob_co_filter() {
        return getProperty(admob_co_filter);
    }

    public static String admob_partnerid() {
        return getProperty(admob_partnerid);
    }

    public static String greystripe_siteid() {
        return getProperty(greystripe_siteid);
    }

    public static String flurry_partnerid() {
        return getProperty(flurry_partnerid);
    }

    public static String getMaxSize() {
        return getProperty(maxsize);
    }

    // The stored text, or "" when the key is missing, is handed to Utils.ParseInteger, so the
    // result for an absent or non-numeric value is whatever that helper returns; the other int
    // accessors follow the same path.
    public static int getRatingsDefaultCount() {
        return Utils.ParseInteger(getProperty(promptToRate_launchCount));
    }

    // Needs the brand flag to be "1"; a non-empty promptToRate.distEnabled list then narrows it to
    // listed distributions.
    public static boolean rateItSupported() {
        boolean rateItOn = false;

        if (getProperty(promptToRate_brandEnabled).equals("1")) {
            rateItOn = true;

            // If there's a distribution restriction then does our current
            // distribution allow for it?
            String dist = getProperty(promptToRate_distEnabled);
            if (dist.length() > 0) {
                // Entries are compared exactly and not trimmed: with list "a,b" and distribution
                // "b" the result is true, with distribution "c" it is false, and an entry written
                // as " b" would not match "b".
                String[] dists = dist.split(",");
                String myDist = getProperty(distribution);
                // Once a restriction list exists, the default flips to off, and only a matching
                // entry turns it back on.
                rateItOn = false;
                for (String curDist : dists) {
                    if (curDist.equals(myDist)) {
                        rateItOn = true;
                    }
                }
            }
        }
        return rateItOn;
    }

    public static boolean upgradeResetPromptToRate() {
        return getProperty(promptToRate_upgradeResetsCounter).equals("1");
    }

    public static boolean dupItemsEnabled() {
        return getProperty(dupitems_enabled).equals("1");
    }

    public static String getEnvironment() {
        return getProperty(ENVIRONMENT);
    }

    public static String getDistribution() {
        return getProperty(distribution);
    }

    // Plain concatenation of three properties, any of which may be "": parent "news", region "uk"
    // and suffix "" give "newsuk".
    public static String getParentCatalog() {
        return getProperty(PARENT) + getRegion() + getProperty(SUFFIX);
    }

    public static String getCatalog() {
        return getProperty(CAT) + getRegion() + getProperty(SUFFIX);
    }

    public static String getRegion() {
        return getProperty(REGION);
    }

    // With no saved or configured edition, one is built from the default Locale as
    // language-COUNTRY, e.g. "en-US", and persisted through setEdition so the next call finds it.
    public static String getEdition() {
        String edition = getProperty(EDITION);
        if (edition.length() == 0) {
            Locale local = Locale.getDefault();
            // If the locale has no country the result ends in a dash, e.g. "en-"; getCountry
            // treats that trailing dash as having no country part.
            String language = local.getLanguage().toLowerCase() + "-" + local.getCountry().toUpperCase();
            edition = language;
            // setEdition only stores the value when an application context exists; without one
            // nothing is kept, and the next call builds the edition from the locale again.
            setEdition(edition);
        }

        return edition;
    }

    // Everything before the first dash of the edition: "en-US" gives "en", and an edition with no
    // dash is returned whole.
    public static String getLanguage() {
        String language = getEdition();
        int dash = language.indexOf('-');
        if (dash != -1) {
            language = language.substring(0, dash);
        }
        return language;
    }

    // Storing "" makes isEditionSet false, and the next getEdition call rebuilds the edition from
    // the device locale.
    public static void clearEdition() {
        Diagnostics.d(TAG, "clearEdition");

        setEdition("");
    }

    // Writes the value both to shared preferences, so intialize restores it in a later process,
    // and to the in-memory map, so getProperty sees it at once.
    public static void setEdition(String edition) {
        // The context call also makes sure the XML properties have been parsed before SetProperty
        // runs, so the map created here does not block that parse.
        if (getApplicationContext() != null) {
            Diagnostics.d(TAG, "setEdition - " + edition);
            SharedPreferences settings = AppSettings.getSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(Configuration.EDITION, edition);
            SharedPreferencesCompat.apply(editor);

            SetProperty(Configuration.EDITION, edition);
        }
    }

    public static boolean isEditionSet() {
        String edition = getProperty(EDITION);
        return edition.length() != 0;
    }

    // Editions are offered only when no regions are in use and there is more than one edition to
    // pick from.
    public static boolean supportsEditions() {
        return !bContainsRegions && config_editions.size() > 1;
    }

    public static int getEditionSelectionCount() {
        return config_editions.size();
    }

    // position must lie between 0 and getEditionSelectionCount() - 1; anything else makes
    // ArrayList throw IndexOutOfBoundsException.
    public static Edition getEditionSelection(int position) {
        return config_editions.get(position);
    }

    // Linear search for the edition whose locale string exactly equals getEdition(); returns null
    // when none matches, including when the list is empty.
    public static Edition getCurrentEdition() {
        String locale = getEdition();

        int count = config_editions.size();
        Edition current;
        for (int i = 0; i < count; i++) {
            current = config_editions.get(i);
            if (current.locale.equals(locale)) {
                return current;
            }
        }

        return null;
    }

    public static String getShortUrlHost() {
        return getProperty(short_url_host);
    }

    public static boolean ads_interstitial_enabled() {
        return getProperty(ads_interstitial_enabled).equals("1");
    }

    public static int ads_interstitial_session_initial() {
        return Utils.ParseInteger(getProperty(ads_interstitial_session_initial));
    }

    public static int ads_interstitial_session_every() {
        return Utils.ParseInteger(getProperty(ads_interstitial_session_every));
    }

    public static int ads_interstitial_session_max() {
        return Utils.ParseInteger(getProperty(ads_interstitial_session_max));
    }

    public static int ads_interstitial_limit() {
        return Utils.ParseInteger(getProperty(ads_interstitial_limit));
    }

    public static String ads_interstitial_type() {
        return getProperty(ads_interstitial_type);
    }

    public static boolean ads_articles_show() {
        return getProperty(ads_articles_show).equals("1");
    }

    public static boolean ads_articles_show_top() {
        return getProperty(ads_articles_show_top).equals("1");
    }

    public static boolean ads_articles_show_bottom() {
        return getProperty(ads_articles_show_bottom).equals("1");
    }

    public static boolean ads_description_show() {
        return getProperty(ads_description_show).equals("1");
    }

    public static boolean ads_fullstory_show() {
        return getProperty(ads_fullstory_show).equals("1");
    }

    public static boolean ads_show_top() {
        return getProperty(ads_show_top).equals("1");
    }

    public static boolean ads_show_top_fixed() {
        return getProperty(ads_show_top_fixed).equals("1");
    }

    public static boolean ads_show_bottom() {
        return getProperty(ads_show_bottom).equals("1");
    }

    public static boolean ads_show_close_button_detail() {
        return getProperty(ads_show_close_button_detail).equals("1");
    }

    public static boolean ads_show_close_button_list() {
        return getProperty(ads_show_close_button_list).equals("1");
    }

    public static int ads_articles_show_every() {
        return Utils.ParseInteger(getProperty(ads_articles_show_every));
    }

    public static int ads_articles_show_offset() {
        return Utils.ParseInteger(getProperty(ads_articles_show_offset));
    }

    public static int ads_articles_show_max() {
        return Utils.ParseInteger(getProperty(ads_articles_show_max));
    }

    public static int ads_expiration_interval() {
        return Utils.ParseInteger(getProperty(ads_expiration_interval));
    }

    public static boolean ads_send_location() {
        return getProperty(ads_send_location).equals("1");
    }

    public static String ads_brand_keywords() {
        return getProperty(ads_brand_keywords);
    }

    public static String storeUrl() {
        return getProperty(store_url);
    }

    public static int cache_monitor_limit() {
        return Utils.ParseInteger(getProperty(cache_monitor_limit));
    }

    public static boolean initialcall_send_noitems() {
        return getProperty(initialcall_send_noitems).equals("1");
    }

    public static int max_items_per_folder() {
        return Utils.ParseInteger(getProperty(max_items_per_folder));
    }

    // The configured id is trimmed, so an id made only of spaces comes back as "" and
    // facebookSDKEnabled reports false.
    public static String facebookAppId() {
        return getProperty(facebook_app_id).trim();
    }

    public static boolean facebookSDKEnabled() {
        return facebookAppId().length() > 0;
    }

    public static boolean pushEnabled() {
        // Both the config flag and a platform level of at least 8, parsed from the
        // Build.VERSION.SDK string, are needed for push to count as enabled.
        return (getProperty(push_enabled).equals("1") && Integer.parseInt(Build.VERSION.SDK) >= 8);
    }

    public static boolean pushPromptEnabled() {
        return getProperty(push_promptEnabled).equals("1");
    }

    public static boolean pushMultiFeed() {
        return getProperty(push_multiFeed).equals("1");
    }

    public static String pushSenderId() {
        return getProperty(push_senderid);
    }

    public static boolean userRegistrationEnabled() {
        return getProperty(userRegistration_enabled).equals("1");
    }

    public static boolean userRegistrationEnabledInSettings() {
        return getProperty(userRegistration_enabledInSettings).equals("1");
    }

    public static boolean userRegistrationEnableTrials() {
        return getProperty(userRegistration_enableTrials).equals("1");
    }

    public static boolean userRegistrationEnableLostPassword() {
        return getProperty(userRegistration_enableLostPassword).equals("1");
    }

    public static String userRegistrationLostPasswordURL() {
        return getProperty(userRegistration_lostPasswordURL);
    }

    public static String userRegistrationSubscribeURL() {
        return getProperty(userRegistration_subscribeURL);
    }

    public static boolean userRegistrationEnableItemSubscribeControlTop() {
        return getProperty(userRegistration_enableItemSubscribeControlTop).equals("1");
    }

    public static boolean userRegistrationEnableItemSubscribeControlBottom() {
        return getProperty(userRegistration_enableItemSubscribeControlBottom).equals("1");
    }

    // The carrier name is read once from TelephonyManager; an empty string is cached too, so a
    // first call made before a context exists keeps returning "" afterwards.
    public static String getOperatorName() {
        if (mOperatorName == null) {
            if (getApplicationContext() != null) {
                TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
                if (tMgr != null) {
                    mOperatorName = tMgr.getNetworkOperatorName();
                }
            }
            if (mOperatorName == null) {
                mOperatorName = "";
            }
        }
        return mOperatorName;
    }

    // Uses the telephony device id first and falls back to Installation.id when that is null; the
    // final result, even "", is cached for all later calls.
    public static String getDeviceID() {
        if (mDeviceId == null) {
            if (getApplicationContext() != null) {
                TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
                if (tMgr != null) {
                    mDeviceId = tMgr.getDeviceId();
                }
                // Reached when telephony is missing or returns no id, so the value still comes
                // from this context.
                if (mDeviceId == null) {
                    mDeviceId = Installation.id(getApplicationContext());
                }
            }
            if (mDeviceId == null) {
                mDeviceId = "";
            }
        }
        return mDeviceId;
    }

    // Always taken from Installation.id, not from telephony; null becomes "" and is cached.
    public static String getInstallID() {
        if (mInstallId == null) {
            if (getApplicationContext() != null) {
                mInstallId = Installation.id(getApplicationContext());
            }
            if (mInstallId == null) {
                mInstallId = "";
            }
        }
        return mInstallId;
    }

    public static String getOEMInfo() {
        if (mOEMInfo == null) {
            String oem = Build.MODEL;
            // The model name has spaces replaced by '+' behind a fixed prefix: a model "Nexus One"
            // becomes "palmos-Nexus+One".
            mOEMInfo = "palmos-" + oem.replace(' ', '+');
        }

        return mOEMInfo;
    }

    // Reads the line-1 number from TelephonyManager once; when none is available a warning is
    // logged the first time, and "" is cached and returned from then on.
    public static String getPhoneNumber() {
        if (mPhoneNumber == null) {
            if (getApplicationContext() != null) {
                TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
                if (tMgr != null) {
                    mPhoneNumber = tMgr.getLine1Number();
                }
            }
            if (mPhoneNumber == null) {
                Diagnostics.w(TAG, "No phone number available.");
                mPhoneNumber = "";
            }
        }
        return mPhoneNumber;
    }

    // Takes the country from the edition where it can, falling back to configuration and then
    // telephony.
    public static String getCountry() {
        String edition = getEdition();
        int dash = edition.indexOf('-');
        String country;
        // No dash ("fr") or a trailing dash ("en-") means the edition holds no country part.
        if ((dash == -1) || (dash == edition.length() - 1)) {
            if (getApplicationContext() != null) {
                TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);

                // A property keyed by the edition string itself is consulted first; only if it is
                // empty and telephony exists does the network country ISO from TelephonyManager
                // take its place.
                country = getProperty(edition);
                if (country.equals("") && tMgr != null) {
                    country = tMgr.getNetworkCountryIso();
                }
            } else {
                // Without a context the whole edition string is returned, e.g. "fr" or "en-".
                country = edition;
            }
        } else {
            // Everything after the first dash: "en-US" gives "US", and "zh-Hant-TW" gives
            // "Hant-TW".
            country = edition.substring(dash + 1);
        }

        return country;
    }

    // Returns the package versionCode, or 0 if the package lookup throws NameNotFoundException.
    public static int getVersionCode() {
        int v = 0;
        try {
            Context ctx = getApplicationContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            v = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return v;
    }

    // Builds versionName, a dot and the svn-revision property: "2.1" with revision "512" gives
    // "2.1.512", and with no revision property the result ends in the dot, as "2.1.".
    public static String getVersionName() {
        StringBuilder v = new StringBuilder();
        try {
            Context ctx = getApplicationContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            v.append(pi.versionName);
            v.append(".");
            String svn_rev = getProperty(svn_revision);

            if (svn_rev != null) {
                v.append(getProperty(svn_revision));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return v.toString();
    }

    // Runs the parse only while the map is still null. A resource with no property tags leaves the
    // map null, so every getProperty call parses it again until something calls SetProperty.
    private static void InitializeProperties() {
        if (config_properties == null) {
            // getApplicationContext may itself run intialize, which parses the resource; the
            // second null check keeps this call from parsing the same resource again.
            if (getApplicationContext() != null && config_properties == null) {
                try {
                    XmlPullParser xpp = getApplicationContext().getResources().getXml(R.xml.properties);
                    if (xpp != null) {
                        // Walks every parser event up to END_DOCUMENT and advances with next()
                        // whatever the event, so non-property tags and text are skipped.
                        while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                                if (xpp.getName().equals(property)) {
                                    // Name and value come from attribute positions 0 and 1, not
                                    // from attribute names, so the resource must list them in that
                                    // order; a repeated name keeps its last value.
                                    String name = xpp.getAttributeValue(0);
                                    String value = xpp.getAttributeValue(1);
                                    SetProperty(name, value);
                                }
                            }
                            xpp.next();
                        }
                    }
                } catch (XmlPullParserException e) {
                    Diagnostics.e(TAG, e);
                } catch (IOException e) {
                    Diagnostics.e(TAG, e);
                }
            }
        }
    }

    // Produces "key\n=value\n\n" for each entry whose value is not null, in HashMap iteration
    // order, which is unspecified; with no map the result is "".
    public static String getPropertyList() {
        StringBuilder str = new StringBuilder("");
        if (config_properties != null) {
            Set<String> set = config_properties.keySet();
            Iterator<String> itr = set.iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                String item = config_properties.get(key);
                if (item != null) {
                    str.append(key);
                    str.append("\n");
                    str.append("=");
                    str.append(item);
                    str.append("\n");
                    str.append("\n");
                }
            }
        }

        return str.toString();
    }

    // Returns the map's live key view rather than a copy, so later SetProperty calls show up in
    // it; it is null before any property exists.
    public static Set<String> getPropertySet() {
        return config_properties != null ? config_properties.keySet() : null;
    }

    // A missing map triggers the lazy load; an absent key yields "" so callers can call equals or
    // length on the result.
    public static String getProperty(String key) {
        if (config_properties == null) {
            InitializeProperties();
        }

        if (config_properties != null) {
            // containsKey is checked rather than testing get for null, so a key stored with a null
            // value returns null instead of "".
            if (config_properties.containsKey(key)) {
                return config_properties.get(key);
            }
        }

        return "";
    }

    // Creates the map on first use. Called before the XML resource has been parsed, this makes
    // InitializeProperties skip the resource for good, so only code that has already triggered the
    // parse should call it.
    public static void SetProperty(String key, String value) {
        if (config_properties == null) {
            config_properties = new HashMap<String, String>();
        }

        // put replaces any earlier value, which is how saved edition and region values override
        // the resource defaults.
        config_properties.put(key, value);
    }

    private static String mSdCardRoot = null;

    public static boolean getSDCardStatus() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    // The external storage path is resolved once and cached; getSDCardStatus is the separate check
    // for whether that storage is mounted right now.
    public static String getSDCardRoot() {
        if (mSdCardRoot == null) {
            mSdCardRoot = Environment.getExternalStorageDirectory().
                    getAbsolutePath();
        }
        return mSdCardRoot;
    }

    // Without a context the result is "". Otherwise a user agent saved in shared preferences is
    // reused, and only when none is saved is one read from a freshly created WebView and
    // persisted.
    public static String getUserAgent() {
        String value = "";

        if (getApplicationContext() != null) {
            SharedPreferences settings = AppSettings.getSharedPreferences(getApplicationContext());
            // The empty string doubles as the default, so a missing preference and an empty stored
            // value both send the code to the WebView path.
            value = settings.getString(user_agent, value);
            if (value.length() == 0) {
                try {
                    WebView wv = new WebView(getApplicationContext());
                    value = wv.getSettings().getUserAgentString();

                    // Saving the WebView value means later calls, even in later processes, skip
                    // creating a WebView.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(user_agent, value);
                    SharedPreferencesCompat.apply(editor);
                } catch (Exception e) {
                    Diagnostics.e(TAG, e);
                }
            }
        }
        return value;
    }

    public static String getUpgradesFileUrl() {
        return getProperty(upgrade_xml_url);
    }

    public static boolean getDebugBuild() {
        return getProperty(debug).equals("1");
    }

    // Both the key and the secret must be non-empty; either one alone leaves the Twitter SDK off.
    public static boolean twitterSDKEnabled() {
        return twitterKey().length() > 0 && twitterSecret().length() > 0;
    }

    public static String twitterKey() {
        return getProperty(twitter_key);
    }

    public static String twitterSecret() {
        return getProperty(twitter_secret);
    }

    public static String youtubeKey() {
        return getProperty(youtube_key);
    }

    public static String flickrKey() {
        return getProperty(flickr_key);
    }

    public static boolean isModulesEnabled() {
        return getProperty(modules_enabled).equals("1");
    }

    // The id text goes through Utils.ParseLong, so a missing key reaches it as "" and the returned
    // default is decided by that helper.
    public static long getOurTwitterId() {
        return Utils.ParseLong(getProperty(our_twitter_id));
    }

    public static String getGoogleKey() {
        return getProperty(google_key);
    }

    public static String getGoogleClientId() {
        return getProperty(google_clientid);
    }

    public static String getGoogleCallbackUrl() {
        return getProperty(google_callback_url);
    }

    public static String getGoogleSecret() {
        return getProperty(google_secret);
    }
}
