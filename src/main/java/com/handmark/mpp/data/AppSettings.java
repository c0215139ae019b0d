/*
 * Keeps the app's saved settings in one private shared-preferences file, reached through a lazily
 * created singleton. Server behavior attributes come in through handleBehaviorAttributes, which
 * stores global values under their attribute name and pushes path-scoped values onto individual
 * bookmarks. The many behavior getters then read those strings back, turning "1" into true or
 * parsing integers, and fall back to Configuration defaults when a value is missing or no context
 * exists. Other methods save user state such as credentials, recent channels, theme, consent
 * flags, version markers and launch counts. Every access first fetches the application context
 * from Configuration and does nothing, or returns a default, when it is null.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

/**
 * Singleton obtained through getInstance. Instances hold only the in-memory caches for
 * distribution, active channel and active module; the preference file handle is static and shared
 * by all calls.
 */
public class AppSettings
{
	/**
	 * The constant names are written to preferences with name() by setTheme and parsed back with
	 * valueOf by getCurrentTheme, so renaming a constant changes which saved themes load.
	 */
	public enum Themes {	day, 
							night };
	
	private static String TAG = "AppSettings";
	
	/**
	 * Each b_ constant serves as two things: the attribute name looked for in server behavior
	 * data, and the preference key its global value is stored under. Changing one of these strings
	 * changes both what is read from the server and which saved value the getters find.
	 */
	public static final String b_productid = "prodID";
	public static final String b_tc_about_enabled = "tc_aboutEnabled";
	public static final String b_tc_link = "tc_link";
	public static final String b_ads_provider = "ads_provider";
	public static final String b_ads_allowclose = "ads_allowClose";
	public static final String b_ads_articles_allowclose = "ads_articles_allowClose";
	public static final String b_ads_articles_show = "ads_articles_show";
	public static final String b_ads_articles_show_every = "ads_articles_show_every";
	public static final String b_ads_articles_show_offset = "ads_articles_show_offset";
	public static final String b_ads_articles_show_max = "ads_articles_show_max";
	public static final String b_ads_articles_fixed_top = "ads_articles_fixed_top";
	public static final String b_ads_articles_fixed_bottom = "ads_articles_fixed_bottom";
	public static final String b_ads_description_show = "ads_description_show";
	public static final String b_ads_fullstory_show = "ads_fullstory_show";
	public static final String b_ads_interstitial_enabled = "ads_interstitial_enabled";
	public static final String b_ads_interstitial_session_initial = "ads_interstitial_session_initial";
	public static final String b_ads_interstitial_session_every = "ads_interstitial_session_every";
	public static final String b_ads_interstitial_session_max = "ads_interstitial_session_max";
	public static final String b_ads_interstitial_limit = "ads_interstitial_limit";
	public static final String b_ads_interstitial_type = "ads_interstitial_type";
	public static final String b_ads_show_top = "ads_show_top";
	public static final String b_ads_show_top_fixed = "ads_show_top_fixed";
	public static final String b_ads_show_bottom_fixed = "ads_show_bottom_fixed";
	public static final String b_ads_ttl = "ads_ttl";
	public static final String b_ads_send_location = "ads_send_location";
	public static final String b_ads_brand_keywords = "ads_brand_keywords";
	public static final String b_ads_itemview_provider = "ads_itemview_provider";
	public static final String b_ads_details_provider = "ads_details_provider";
	public static final String b_ads_modules_provider = "ads_modules_provider";
	public static final String b_admarvel_siteid = "admarvel_siteID";
	public static final String b_admarvel_partnerid = "admarvel_partnerID";
	public static final String b_admob_cofilter = "admob_coFilter";
	public static final String b_admob_partnerid = "admob_partnerID";
	public static final String b_xad_partnerid = "xad_partnerid";
	public static final String b_greystripe_siteid = "greystripe_siteid";
	public static final String b_rhythm_interstitial_siteid = "rhythm_interstitial_siteid";
	public static final String b_flurry_partnerid = "flurry_partnerid";
	public static final String b_upgrade_clear_cache = "upgrade_clear_cache";
	public static final String b_upgrade_reset_user = "upgrade_reset_user";
	public static final String b_itemsv8 = "itemsv8";
	public static final String b_itemsv10 = "itemsv10";
	public static final String b_itemsv11 = "itemsv11";
	public static final String b_itemsv12 = "itemsv12";
	public static final String b_navigator_layout = "navigator_layout";
	public static final String b_news_items_layout = "news_items_layout";
	public static final String b_story_detail_layout = "story_detail_layout";
	
	/**
	 * The behavior names that handleBehaviorAttributes scans for. A name missing from this list is
	 * neither stored nor applied to bookmarks, even if the server sends it. getBehaviorsSupported
	 * returns this same array object, not a copy.
	 */
	private String[] strBehaviors = { b_productid,
									  b_tc_about_enabled,
									  b_tc_link,
									  b_ads_provider,
									  b_ads_allowclose,
									  b_ads_articles_allowclose,
									  b_ads_articles_show,
									  b_ads_articles_show_every,
									  b_ads_articles_show_offset,
									  b_ads_articles_show_max,
									  b_ads_articles_fixed_top,
									  b_ads_articles_fixed_bottom,
									  b_ads_description_show,
									  b_ads_fullstory_show,
									  b_ads_interstitial_enabled,
									  b_ads_interstitial_session_initial,
									  b_ads_interstitial_session_every,
									  b_ads_interstitial_session_max,
									  b_ads_interstitial_limit,
									  b_ads_interstitial_type,
									  b_ads_show_top,
									  b_ads_show_top_fixed,
									  b_ads_show_bottom_fixed,
									  b_ads_ttl,
									  b_ads_send_location,
									  b_ads_brand_keywords,
									  b_ads_itemview_provider,
									  b_ads_details_provider,
									  b_ads_modules_provider,
									  b_admarvel_siteid,
									  b_admarvel_partnerid,
									  b_admob_cofilter,
									  b_admob_partnerid,
									  b_xad_partnerid,
									  b_greystripe_siteid,
									  b_rhythm_interstitial_siteid,
									  b_flurry_partnerid,
									  b_upgrade_clear_cache,
									  b_upgrade_reset_user
									};
	
	/**
	 * Name of the one preference file that every setting here shares, opened in private mode by
	 * getSharedPreferences.
	 */
	private static final String PREFS_NAME = "app_settings";
	private static final String DUPACCOUNT = "dup";
	private static final String ROOTTOKEN = "root_token";
	private static final String RECENTLYVIEWED = "recentlyviewed";
	private static final String ACTIVECHANNEL = "activechannel";
	private static final String ACTIVEMODULE = "activemodule";
	private static final String APP_LAUNCH_COUNT = "launch_count";	
	/**
	 * Prefix written in front of every root token, and also the value returned when none is saved.
	 * For token "abc" the stored string is "-1,abc".
	 */
	private static final String EMPTY_TOKEN = "-1,";
	private static final String USER_AUTHORIZED = "last_updated";
	private static final String PUSH_ALERTS_ENABLED = "push_alerts_enabled";
	private static final String PUSH_OPTIN_SHOWN = "push_optin_shown";
	private static final String TC_ACCEPTED = "tc_accepted";
	private static final String AUTH_TOKEN = "auth_t";	
	private static final String MPP_VERSION = "mpp_version";
	private static final String AUTH_USERNAME = "auth_user";
	private static final String AUTH_PASSWORD = "auth_pw";	
	private static final String AUTH_WL = "wl";	
	private static final String instapaper_username = "instapaper_username";
	private static final String instapaper_password = "instapaper_password";
	private static final String WELCOME_SHOWN = "welcome_shown";
	private static final String THEME = "theme";
	private static final String VERSION_CODE = "version_code";
	private static final String DIAGNOSTICS_ENABLED = "diag_enabled";
	private static final String DIAGNOSTICS_LOGLEVEL = "diag_loglevel";
	private static final String DIAGNOSTICS_ENVIRONMENT  = "diag_environment";
	private static final String distribution = "distribution";

	private static final String FONT_SIZE  = "font_size";

	protected AppSettings()
	{
        // Exists only to defeat instantiation.
	}
	
	/**
	 * Guards creation of the singleton in getInstance.
	 */
	private static Object csLock = new Object();
	private static AppSettings mInstance = null;

	/**
	 * Opened once from the first context passed in, then reused for every later call whatever
	 * context those calls pass.
	 */
	private static SharedPreferences mSharedPrefs = null;
	
	/**
	 * Lazily opens the preference file. The context parameter only matters on the first call;
	 * after that the cached handle is returned directly.
	 */
	static SharedPreferences getSharedPreferences(Context context)
	{
		if (mSharedPrefs == null)
		{
			mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mSharedPrefs;
	}
	
	/**
	 * Creates the single instance on first use inside csLock, so concurrent first callers share
	 * one object. Every later call returns that same instance.
	 */
	public static AppSettings getInstance()
	{
		synchronized (csLock)
		{
			if (mInstance == null)
			{
				mInstance = new AppSettings();
			}
		}
		return mInstance;
	}
	
	/**
	 * Applies one parsed behavior element. For each supported name, a plain nonempty attribute
	 * becomes a global preference; otherwise the numbered variants name_0, name_1 and so on are
	 * scanned and applied to single bookmarks. All global writes go through one editor that is
	 * applied at the end. Nothing is done without an application context.
	 */
	public void handleBehaviorAttributes(GroupDataCache gdc, Attributes atts)
	{
		// Like every method here, the context comes from Configuration rather than from a
		// parameter, and a null context skips the whole update.
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);
			Editor editor = settings.edit();
			
			for (String name : strBehaviors)
			{
				String value = atts.getValue(name);
				// An absent or empty plain attribute means any value is per bookmark. Per-bookmark
				// values are kept on the Bookmark object and never reach preferences.
				if (value == null || value.length() <= 0)
				{
					// Probing stops at the first missing index. With name_0 and name_2 present but
					// name_1 absent, only name_0 is applied. A value that is present but has no
					// comma, or does not split into exactly two parts, is skipped and the scan
					// goes on.
					int index = 0;
					while (true)
					{
						String behaviorname = name + "_" + index;
						value = atts.getValue(behaviorname);
						index++;
						if (value == null)
							break;
						// Example: ads_show_top_0="/news,0" splits into path "/news" and value
						// "0". If that path maps to a bookmark id, that bookmark gets
						// ads_show_top=0. A value such as "a,b,c" gives three parts and is
						// ignored. "a," gives one part, because split drops trailing empty
						// strings.
						if (value.contains(","))
						{
							String[] pair = value.split(",");
							if (pair.length == 2)
							{
								String path = pair[0];
								String bookmarkid = gdc.getBookmarkIdFromPath(path);
								// An empty id means the path matched no bookmark, so the entry is
								// dropped.
								if (bookmarkid.length() > 0)
								{
									value = pair[1];
									Bookmark b = gdc.getBookmarkById(bookmarkid);
									if (b != null)
									{
										Diagnostics.e(TAG, "Bookmark behavior id=" + bookmarkid + " " + name + "=" + value);
										b.setProperty(name, value);	
									}									
								}
							}							
						}
					}

				}
				else
				{
					// Global value, stored under the behavior name itself so that the matching
					// getter finds it.
					Diagnostics.i(TAG, name + "=" + value);
					editor.putString(name, value);
				}
			}
			
			// Commit the edits!
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * Returns the saved product id, or the empty string when none is saved or there is no context.
	 * Unlike most getters, there is no Configuration fallback.
	 */
	public String getProductid()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String productid = getSharedPreferences(context).getString(b_productid, "");
			if (productid.length() > 0)
				return productid;
		}
		return "";
	}

	/**
	 * Stores the token with the EMPTY_TOKEN prefix, so once a context exists the saved root token
	 * always begins with that prefix.
	 */
	public void setRootToken(String token)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);
			Editor editor = settings.edit();
			
			editor.putString(ROOTTOKEN, EMPTY_TOKEN + token);

			// Commit the edits!
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * Returns EMPTY_TOKEN when nothing is saved. Without a context it returns the empty string
	 * instead.
	 */
	public String getRootToken()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getString(ROOTTOKEN, EMPTY_TOKEN);
		}
		return "";
	}
	
	/**
	 * Saves the given user name under the USER_AUTHORIZED key; getUserAuthorized reads it back.
	 */
	public void setUserAuthorized(String username)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);
			Editor editor = settings.edit();
			
			editor.putString(USER_AUTHORIZED, username);

			// Commit the edits!
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * Returns "0" both when nothing is saved and when no context is available.
	 */
	public String getUserAuthorized()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getString(USER_AUTHORIZED, "0");
		}
		return "0";
	}

	/**
	 * In-memory copy of the distribution value; null means it has not been resolved yet.
	 */
	private String mDistribution = null;
	
	/**
	 * Resolves the distribution once per instance, and the saved value wins. On the first run the
	 * Configuration value is saved, so later launches keep reporting it even if
	 * Configuration.getDistribution returns something else then. Without a context the
	 * Configuration value is cached in memory but not saved.
	 */
	public String getDistribution()
	{
		if (mDistribution == null)
		{
			Context context = Configuration.getApplicationContext();
			if (context != null)
			{
				SharedPreferences settings = getSharedPreferences(context);
				mDistribution = settings.getString(distribution, "");
				if (mDistribution.length() == 0)
				{
					Editor editor = settings.edit();
					mDistribution = Configuration.getDistribution();
					editor.putString(distribution, mDistribution);
					SharedPreferencesCompat.apply(editor);
				}
			}
			else
			{
				mDistribution = Configuration.getDistribution();
			}
		}
		return mDistribution;
	}
	
	/**
	 * String behavior pattern shared by the provider and id getters below. A nonempty saved server
	 * value wins. An empty or missing value, or a missing context, falls back to the matching
	 * Configuration default.
	 */
	public String ads_provider()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_ads_provider, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.default_ad_method();
		}
		return str;
	}
	
	/**
	 * Same fallback rule as ads_provider, keyed by b_ads_itemview_provider.
	 */
	public String ads_itemview_provider()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_ads_itemview_provider, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.ads_itemview_provider();
		}
		return str;
	}
	
	/**
	 * Same fallback rule, keyed by b_ads_details_provider.
	 */
	public String ads_details_provider()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_ads_details_provider, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.ads_details_provider();
		}
		return str;
	}
	
	/**
	 * Same fallback rule, keyed by b_ads_modules_provider.
	 */
	public String ads_modules_provider()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_ads_modules_provider, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.ads_modules_provider();
		}
		return str;
	}
	
	/**
	 * Boolean behavior pattern used by the getters below. A saved "1" gives true, and any other
	 * nonempty string, such as "0" or "true", gives false. Only an empty or missing value, or a
	 * missing context, defers to Configuration.
	 */
	public boolean upgrade_clear_cache()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_upgrade_clear_cache, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.upgrade_clear_cache();
	}

	public boolean upgrade_reset_user()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_upgrade_reset_user, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.upgrade_reset_user();
	}

	public boolean ads_interstitial_enabled()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_interstitial_enabled, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_interstitial_enabled();
	}

	/**
	 * Integer behavior pattern. A nonempty saved string is parsed with Utils.ParseInteger and
	 * returned as is. The Configuration default is used only when nothing is saved or there is no
	 * context.
	 */
	public int ads_interstitial_session_initial()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_interstitial_session_initial, "");
			if (str.length() > 0)
			{
				return Utils.ParseInteger(str);
			}
		}
		return Configuration.ads_interstitial_session_initial();
	}

	public int ads_interstitial_session_every()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_interstitial_session_every, "");
			if (str.length() > 0)
			{
				return Utils.ParseInteger(str);
			}
		}
		return Configuration.ads_interstitial_session_every();
	}

	public int ads_interstitial_session_max()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_interstitial_session_max, "");
			if (str.length() > 0)
			{
				return Utils.ParseInteger(str);
			}
		}
		return Configuration.ads_interstitial_session_max();
	}

	public int ads_interstitial_limit()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_interstitial_limit, "");
			if (str.length() > 0)
			{
				return Utils.ParseInteger(str);
			}
		}
		return Configuration.ads_interstitial_limit();
	}

	public String ads_interstitial_type()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_ads_interstitial_type, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.ads_interstitial_type();
		}
		return str;
	}
	
	/**
	 * Unlike the other boolean behaviors, the fallback is a fixed false rather than a
	 * Configuration value, so the result is true only when "1" is saved.
	 */
	public boolean ads_allowclose()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_allowclose, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same rule as ads_allowclose: true only for a saved "1", and false otherwise, including when
	 * no context exists.
	 */
	public boolean ads_articles_allowclose()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_articles_allowclose, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads the b_ads_ttl key. The method name differs from the key, so search for b_ads_ttl when
	 * tracing where the server value comes from.
	 */
	public int ads_expiration_interval()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_ttl, "");
			if (str.length() > 0)
				return Utils.ParseInteger(str);
		}
		return Configuration.ads_expiration_interval();
	}
	
	public int ads_articles_show_every()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_articles_show_every, "");
			if (str.length() > 0)
			{
				return Utils.ParseInteger(str);
			}
		}
		return Configuration.ads_articles_show_every();
	}
	
	public int ads_articles_show_offset()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_articles_show_offset, "");
			if (str.length() > 0)
			{
				return Utils.ParseInteger(str);
			}
		}
		return Configuration.ads_articles_show_offset();
	}
	
	public int ads_articles_show_max()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_articles_show_max, "");
			if (str.length() > 0)
			{
				return Utils.ParseInteger(str);
			}
		}
		return Configuration.ads_articles_show_max();
	}
	
	public boolean ads_articles_show()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_articles_show, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_articles_show();
	}

	/**
	 * Backed by the b_ads_articles_fixed_top key. A saved "1" is true, any other nonempty value is
	 * false, and otherwise Configuration decides.
	 */
	public boolean ads_articles_show_top()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_articles_fixed_top, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_articles_show_top();
	}
	
	/**
	 * Backed by b_ads_articles_fixed_bottom, with the same "1"-or-default rule.
	 */
	public boolean ads_articles_show_bottom()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_articles_fixed_bottom, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_articles_show_bottom();
	}

	public boolean ads_description_show()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_description_show, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_description_show();
	}
	

	public boolean ads_fullstory_show()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_fullstory_show, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_fullstory_show();
	}
	
	public boolean ads_show_top()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_show_top, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_show_top();
	}
	
	public boolean ads_show_top_fixed()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_show_top_fixed, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_show_top_fixed();
	}
	
	/**
	 * Backed by b_ads_show_bottom_fixed; there is no separate non-fixed bottom key in the list.
	 */
	public boolean ads_show_bottom()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_show_bottom_fixed, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_show_bottom();
	}

	public boolean ads_send_location()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			String str = getSharedPreferences(context).getString(b_ads_send_location, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return Configuration.ads_send_location();
	}
	
	/**
	 * String fallback pattern again: the saved value if nonempty, else the Configuration default.
	 */
	public String rhythm_interstitial_siteid()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_rhythm_interstitial_siteid, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.rhythm_interstitial_siteid();
		}
		return str;
	}
	
	public String admarvel_siteid()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_admarvel_siteid, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.admarvel_siteid();
		}
		return str;
	}
	
	/**
	 * Returned as one stored string; any splitting into separate keywords is left to callers.
	 */
	public String ads_brand_keywords()
	{
		String str = "";
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_ads_brand_keywords, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.ads_brand_keywords();
		}
		return str;
	}
	
	public String admarvel_partnerid()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_admarvel_partnerid, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.admarvel_partnerid();
		}
		return str;
	}

	public String xad_partnerid()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_xad_partnerid, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.xad_partnerid();
		}
		return str;
	}

	public String admob_partnerid()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_admob_partnerid, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.admob_partnerid();
		}
		return str;
	}
	
	public String admob_co_filter()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_admob_cofilter, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.admob_co_filter();
		}
		return str;
	}

	public String greystripe_siteid()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_greystripe_siteid, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.greystripe_siteid();
		}
		return str;
	}

	public String flurry_partnerid()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_flurry_partnerid, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.flurry_partnerid();
		}
		return str;
	}

	/**
	 * Prepends the channel id to the comma-separated recent list. With "b,c" saved, adding "a"
	 * stores "a,b,c". No duplicate check or trimming happens here, so adding "b" next gives
	 * "b,a,b,c".
	 */
	public void addRecentlyViewed(String channelid)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);
			Editor editor = settings.edit();
			
			StringBuilder sb = new StringBuilder(channelid);
			
			// Read before writing so that the new id lands in front of the existing list. An empty
			// list yields just the id, with no trailing comma.
			String recent = getRecentlyViewed();
			if (recent.length() > 0)
			{
				sb.append(",");
				sb.append(recent);
			}
			
			editor.putString(RECENTLYVIEWED, sb.toString());

			// Commit the edits!
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * Overwrites the whole list, so the given string, whether one id or a comma list, replaces
	 * every earlier entry.
	 */
	public void setRecentlyViewed(String channelid)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);
			Editor editor = settings.edit();
			
			editor.putString(RECENTLYVIEWED, channelid);

			// Commit the edits!
			SharedPreferencesCompat.apply(editor);
		}
	}

	public String getRecentlyViewed()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getString(RECENTLYVIEWED, "");
		}
		return "";
	}
	
	public void setWelcomeShown(boolean isShown)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);
			Editor editor = settings.edit();
			
			editor.putBoolean(WELCOME_SHOWN, isShown);

			// Commit the edits!
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * Defaults to false when the flag is unset, but reports true when no context is available.
	 */
	public boolean getWelcomeShown()
	{ 
	    Context context = Configuration.getApplicationContext();
	    if (context != null)
	    {
	        return getSharedPreferences(context).getBoolean(WELCOME_SHOWN, false);
	    }
	    return true;
	}
	
	/**
	 * The in-memory copy is updated before the context check, so getActiveChannel returns the new
	 * value in this process even when nothing can be saved.
	 */
	public void setActiveChannel(String activechannel)
	{
		mActiveChannel = activechannel;
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);
			Editor editor = settings.edit();
			
			editor.putString(ACTIVECHANNEL, activechannel);

			// Commit the edits!
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * Cache for getActiveChannel; null means it has not yet been loaded from preferences.
	 */
	private String mActiveChannel = null;

	/**
	 * Loads once from preferences and then serves the cached value. An unset key, or a missing
	 * context, gives the empty string.
	 */
	public String getActiveChannel()
	{
		if (mActiveChannel == null)
		{
			Context context = Configuration.getApplicationContext();
			if (context != null)
			{
				mActiveChannel = getSharedPreferences(context).getString(ACTIVECHANNEL, "");
			}
			else
			{
				mActiveChannel = "";
			}
		}
		return mActiveChannel;
	}
	
	/**
	 * Like setActiveChannel, updates the in-memory value before saving it.
	 */
	public void setActiveModule(String activemodule)
	{
		mActiveModule = activemodule;
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);
			Editor editor = settings.edit();
			
			editor.putString(ACTIVEMODULE, activemodule);

			// Commit the edits!
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * In-memory value set by setActiveModule; null until it is set or resolved.
	 */
	private String mActiveModule = null;

	/**
	 * Returns the in-memory value when it is set. Otherwise it returns the saved value, or the
	 * empty string when nothing is saved or there is no context.
	 */
	public String getActiveModule()
	{
		if (mActiveModule == null)
		{
			Context context = Configuration.getApplicationContext();
			if (context != null)
			{
				return getSharedPreferences(context).getString(ACTIVEMODULE, "");
			}
			mActiveModule = "";
		}
		return mActiveModule;
	}
	
	/**
	 * Fixed story count: 20 on medium phones and 50 otherwise. No preference is consulted.
	 */
	public int getNumStories()
	{
		return Configuration.isMediumPhone() ? 20 : 50;
	}

	/**
	 * Compares the saved version string to the current one. With nothing saved and an empty
	 * current user name, the install is treated as fresh: the current version is saved and false
	 * is returned. With nothing saved but a user present, the empty saved value differs from the
	 * current version, so the result is true.
	 */
	public boolean isUpgrade()
	{
		Context context = Configuration.getApplicationContext();
		String prevappver = "";
		if (context != null)
		{
			prevappver = getSharedPreferences(context).getString(MPP_VERSION, "");	
	
			if (prevappver.length() == 0)
			{
				// Example: no saved version and user name "". The current version is copied into
				// prevappver and saved, so the comparison below matches and the result is false.
				if (UserCache.getInstance().getCurrentUser().getUser().length() == 0)
				{
					prevappver = Configuration.getMppVersion();
					updateSavedVersion();
				}
			}
		}

		// Without a context, prevappver stays empty, so the result is true whenever the current
		// version string is nonempty.
		return ! prevappver.equals(Configuration.getMppVersion());
	}
	
	/**
	 * Records the current version string, so isUpgrade returns false until the version changes.
	 */
	public void updateSavedVersion()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(MPP_VERSION, Configuration.getMppVersion());
			SharedPreferencesCompat.apply(editor);
		}
	}
	
	/**
	 * Stores the numeric version code, which getPreviousVersionCode reads back.
	 */
	public void updateSavedVersionCode()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(VERSION_CODE, Configuration.getVersionCode());
			SharedPreferencesCompat.apply(editor);
		}
	}
	
	/**
	 * Returns 220 both when no code is saved and when there is no context.
	 */
	public int getPreviousVersionCode()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getInt(VERSION_CODE, 220);
		}
		return 220;
	}

	/**
	 * Flag stored under the DUPACCOUNT key; false when unset or when there is no context.
	 */
	public boolean getAccountExists()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getBoolean(DUPACCOUNT, false);	
		}
		return false;		
	}
	
	public void setAccountExists(boolean accountExists)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(DUPACCOUNT, accountExists);
			SharedPreferencesCompat.apply(editor);
		}		
	}
	
	/**
	 * False when unset or when there is no context; setPushAlertsEnabled writes it.
	 */
	public boolean getPushAlertsEnabled()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getBoolean(PUSH_ALERTS_ENABLED, false);	
		}
		return false;		
	}
	
	public void setPushAlertsEnabled(boolean bEnabled)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(PUSH_ALERTS_ENABLED, bEnabled);
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * False until setPushOptinShown runs, and false again after resetPushOptinShown.
	 */
	public boolean getPushOptinShown()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getBoolean(PUSH_OPTIN_SHOWN, false);	
		}
		return false;
	}

	public void setPushOptinShown()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(PUSH_OPTIN_SHOWN, true);
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * Removes both the opt-in flag and the enabled flag, so getPushOptinShown and
	 * getPushAlertsEnabled fall back to false again.
	 */
	public void resetPushOptinShown()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove(PUSH_OPTIN_SHOWN);
			editor.remove(PUSH_ALERTS_ENABLED);

			SharedPreferencesCompat.apply(editor);
		}		
	}

	
	/**
	 * False when unset or when there is no context.
	 */
	public boolean getTermsConditionsAccepted()
	{ 
	    Context context = Configuration.getApplicationContext();
	    if (context != null)
	    {
	        return getSharedPreferences(context).getBoolean(TC_ACCEPTED, false);
	    }
	    return false;
	}
	
	public void setTermsConditionsAccepted()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(TC_ACCEPTED, true);
			SharedPreferencesCompat.apply(editor);
		}		
	}
	
	/**
	 * Writes false explicitly rather than removing the key; getTermsConditionsAccepted gives the
	 * same result either way.
	 */
	public void resetTermsConditionsAccepted()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(TC_ACCEPTED, false);
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * Follows the boolean behavior pattern, with Configuration.termsConditionsAboutEnabled as the
	 * fallback.
	 */
	public boolean getTermsConditionsAboutEnabled()
	{ 
	    Context context = Configuration.getApplicationContext();
	    if (context != null)
	    {
	        String str = getSharedPreferences(context).getString(b_tc_about_enabled, "");
			if (str.length() > 0)
			{
				if (str.equals("1"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
	    }
	    return Configuration.termsConditionsAboutEnabled();
	}
	
	/**
	 * String fallback pattern, with Configuration.getTermsConditionsLink used when no link is
	 * saved.
	 */
	public String getTermsConditionsLink()
	{
		String str = "";		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			str = getSharedPreferences(context).getString(b_tc_link, "");
		}
		if (str.length() <= 0)
		{
			str = Configuration.getTermsConditionsLink();
		}
		return str;
	}

	/**
	 * Empty string when unset or when there is no context.
	 */
	public String getAuthToken()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getString(AUTH_TOKEN, "");	
		}
		return "";
	}

	public void setAuthToken(String token)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AUTH_TOKEN, token);
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * Stores the enum name, for example "day", which getCurrentTheme turns back into a constant.
	 */
	public void setTheme(Themes theme)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(THEME, theme.name());
			SharedPreferencesCompat.apply(editor);
		}
	}
	
	/**
	 * Defaults to night both when no theme is saved and when there is no context.
	 */
	public Themes getCurrentTheme()
	{
		Themes theme = Themes.night;
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			theme = Themes.valueOf(mPrefs.getString(THEME, Themes.night.toString()));
		}
		return theme;
	}
	
	
	/**
	 * Empty string when unset or when there is no context.
	 */
	public String getAuthUser()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getString(AUTH_USERNAME, "");	
		}
		return "";
	}

	/**
	 * Stores the given value under AUTH_USERNAME whatever the parameter is called.
	 */
	public void setAuthUser(String token)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AUTH_USERNAME, token);
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * Empty string when unset or when there is no context.
	 */
	public String getAuthPassword()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getString(AUTH_PASSWORD, "");	
		}
		return "";
	}

	public void setAuthPassword(String password)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AUTH_PASSWORD, password);
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * Returns "0" when nothing is saved, but the empty string without a context.
	 */
	public String getAuthWL()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getString(AUTH_WL, "0");	
		}
		return "";
	}

	/**
	 * Stores the value under AUTH_WL; the parameter name does not affect the key.
	 */
	public void setAuthWL(String password)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AUTH_WL, password);
			SharedPreferencesCompat.apply(editor);
		}		
	}

	/**
	 * The second pair of saved credentials, read with the empty string as the unset value.
	 */
	public String getInstapaperUser()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null)
        {
            return getSharedPreferences(context).getString(instapaper_username, "");    
        }
        return "";
    }

    /**
     * Stores the given value as this second user name.
     */
    public void setInstapaperUser(String token)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null)
        {
            SharedPreferences mPrefs = getSharedPreferences(context);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(instapaper_username, token);
            SharedPreferencesCompat.apply(editor);
        }       
    }

    /**
     * Empty string when unset or when there is no context.
     */
    public String getInstapaperPassword()
    {
        Context context = Configuration.getApplicationContext();
        if (context != null)
        {
            return getSharedPreferences(context).getString(instapaper_password, "");    
        }
        return "";
    }

    public void setInstapaperPassword(String password)
    {
        Context context = Configuration.getApplicationContext();
        if (context != null)
        {
            SharedPreferences mPrefs = getSharedPreferences(context);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(instapaper_password, password);
            SharedPreferencesCompat.apply(editor);
        }       
    }

	/**
	 * Relative font scale, 0 when unset or when there is no context.
	 */
	public int getFontScale()
	{
        Context context = Configuration.getApplicationContext();
        if (context != null)
        {
            return getSharedPreferences(context).getInt(FONT_SIZE, 0);    
        }
        return 0;
	}

	
	/**
	 * Stores whatever int is given; no range check is done here.
	 */
	public void setFontScale(int relativeScale)
	{
        Context context = Configuration.getApplicationContext();
        if (context != null)
        {
            SharedPreferences mPrefs = getSharedPreferences(context);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(FONT_SIZE, relativeScale);
            SharedPreferencesCompat.apply(editor);
        }       
	}

	/**
	 * Read-modify-write of the launch count: a saved 4 becomes 5, and an unset count becomes 1.
	 */
	public void incrementLaunchCount()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);

			int appLaunchCount = settings.getInt(APP_LAUNCH_COUNT, 0) + 1;
			Editor editor = settings.edit();
			editor.putInt(APP_LAUNCH_COUNT, appLaunchCount);
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * Sets the count back to 0, which lets showRateIt fire again when the count next reaches the
	 * target.
	 */
	public void resetLaunchCount()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences settings = getSharedPreferences(context);
			Editor editor = settings.edit();
			editor.putInt(APP_LAUNCH_COUNT, 0);
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * Returns true only when rating is supported, the target is nonzero and the saved launch count
	 * equals Configuration.getRatingsDefaultCount. Example: with target 5 and saved count 5, it
	 * returns true and stores 6. Later calls then see 6 or more and return false until
	 * resetLaunchCount. A target of 0 never fires.
	 */
	public boolean showRateIt()
	{
		boolean result = false;
		
		if (Configuration.rateItSupported())
		{
			Context context = Configuration.getApplicationContext();
			SharedPreferences settings = getSharedPreferences(context);
			int appLaunchCount = settings.getInt(APP_LAUNCH_COUNT, 0);

			int appLaunchCountTarget = Configuration.getRatingsDefaultCount();
			if (appLaunchCount == appLaunchCountTarget && appLaunchCountTarget != 0)
			{
				// One more so we don't show it on subsequent launches
				appLaunchCount += 1; 
				Editor editor = settings.edit();
				editor.putInt(APP_LAUNCH_COUNT, appLaunchCount);
				SharedPreferencesCompat.apply(editor);
				result = true;
			}
		}
		
		return result;
	}
	
	public boolean getDiagnosticsEnabled()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getBoolean(DIAGNOSTICS_ENABLED, false);	
		}
		return false;
	}

	public void setDiagnosticsEnabled(boolean bEnabled)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(DIAGNOSTICS_ENABLED, bEnabled);
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * The default level is 1, or 6 for debug builds, and a saved level overrides either default.
	 */
	public int getDiagnosticsLoglevel()
	{
		int loglevel = 1;
		
		if (Configuration.getDebugBuild())
			loglevel = 6;
		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			loglevel = getSharedPreferences(context).getInt(DIAGNOSTICS_LOGLEVEL, loglevel);	
		}
		return loglevel;
	}

	/**
	 * Stores the level that getDiagnosticsLoglevel then prefers over its build-based default.
	 */
	public void setDiagnosticsLoglevel(int loglevel)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(DIAGNOSTICS_LOGLEVEL, loglevel);
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * 0 when unset or when there is no context.
	 */
	public int getDiagnosticsEnvironment()
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			return getSharedPreferences(context).getInt(DIAGNOSTICS_ENVIRONMENT, 0);
		}
		return 0;
	}

	public void setDiagnosticsEnvironment(int env)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(DIAGNOSTICS_ENVIRONMENT, env);
			SharedPreferencesCompat.apply(editor);
		}
	}

	public String[] getBehaviorsSupported() { return strBehaviors; }
	
	/**
	 * Reads the global saved string for any behavior name, using the caller's context. It returns
	 * the empty string when unset and has no Configuration fallback. Values applied per bookmark
	 * are not visible here.
	 */
	public String getBehavior(Context context, String behavior_name)
	{
		return getSharedPreferences(context).getString(behavior_name, "");	
	}

	/**
	 * Each action id gets its own flag key, made from a fixed prefix plus the id. False when unset
	 * or when there is no context.
	 */
	public boolean isTapjoyActionComplete(String tapjoyActionID)
	{
		boolean bCompleted = false;
		
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			bCompleted = mPrefs.getBoolean("tapjoy-" + tapjoyActionID, false);	
		}		
		
		return bCompleted;
	}

	/**
	 * Only sets the flag to true; no method here clears it.
	 */
	public void setTapjoyActionComplete(String tapjoyActionID)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences mPrefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("tapjoy-" + tapjoyActionID, true);
			SharedPreferencesCompat.apply(editor);
		}		
	}
	
	/**
	 * One flag per version, keyed "upgraded_" plus the number, so version 310 reads
	 * "upgraded_310". False when unset or when there is no context.
	 */
	public boolean getUpgradeShown(int version)
	{
		boolean upgradeShown = false;
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences prefs = getSharedPreferences(context);
			upgradeShown = prefs.getBoolean("upgraded_" + version, false);	
		}
		
		return upgradeShown;
	}
		
	/**
	 * Marks only this version's flag true; flags for other versions are left untouched.
	 */
	public void setUpgradeShown(int version)
	{
		Context context = Configuration.getApplicationContext();
		if (context != null)
		{
			SharedPreferences prefs = getSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("upgraded_" + version, true);	
			SharedPreferencesCompat.apply(editor);
		}
	}
	
}
