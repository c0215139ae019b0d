/*
 * Collects shared string and integer constants: content type and attribute tags, sport codes,
 * short literals used to build and compare text, and key names for passing values between Android
 * components. Nothing here is computed. Changing a value means every place that writes it and
 * every place that reads it must still agree.
 */
package com.handmark.mpp.data;

/**
 * Holds global constants
 *
 */
public class Constants {
	
	/* file/web attribute types */
	public static final String TYPE_HTML = "text/html";
	/**
	 * Unlike the MIME values, these are plain tags with no slash.
	 */
	public static final String TYPE_THUMB = "thumb";
	public static final String TYPE_THUMB_DIRECT = "thumb-direct";
	/**
	 * The four values ending in a slash are MIME major-type prefixes, so a full type like
	 * image/png starts with TYPE_IMAGE but does not equal it.
	 */
	public static final String TYPE_IMAGE = "image/";
	public static final String TYPE_IMAGE_DIRECT = "image-direct";
	public static final String TYPE_APPLICATION = "application/";
	public static final String TYPE_AUDIO = "audio/";
	public static final String TYPE_VIDEO = "video/";
	public static final String TYPE_LOGO = "logo";
	public static final String TYPE_IMAGE_TINY = "image-tiny";
	public static final String TYPE_FOOTBALL_MATCH = "sports-football-matches-detail";
	public static final String TYPE_FS = "fs";
	public static final String TYPE_SOCCER_MATCH = "sports-soccer-matches-detail";
	
	/**
	 * Sport codes are plain ints. The college variants sit at 91 to 93, apart from the 1 to 10
	 * run, so a loop over 1 to 10 does not reach them.
	 */
	public static final int SPORT_AMERICAN_FOOTBALL = 1;
	public static final int SPORT_AMERICAN_FOOTBALL_COLLEGE = 91;
	public static final int SPORT_BASEBALL = 2;
	public static final int SPORT_BASKETBALL = 3;
	public static final int SPORT_BASKETBALL_COLLEGE_M = 92;
	public static final int SPORT_BASKETBALL_COLLEGE_W = 93;
	public static final int SPORT_CURLING = 4;
	public static final int SPORT_GOLF = 5;
	public static final int SPORT_ICE_HOCKEY = 6;
	public static final int SPORT_MOTOR_RACING = 7;
	public static final int SPORT_RUGBY = 8;
	public static final int SPORT_SOCCER = 9;
	public static final int SPORT_TENNIS = 10;	
	
	/* common strings */
	
	public static final String EMPTY = "";
	/**
	 * The four-letter text null, not a null reference; NULL.equals on a null String gives false.
	 */
	public static final String NULL = "null";
	public static final String SPACE = " ";
	public static final String NEWLINE = "\n";
	public static final String AMPERSAND = "&";
	public static final String EQUALS = "=";
	public static final String QUESTION_MARK = "?";
	public static final String PERCENT = "%";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	/**
	 * Single letters, not the words held in TRUE and FALSE.
	 */
	public static final String YES = "Y";
	public static final String NO = "N";
	/**
	 * HTML bold tags for marking up text.
	 */
	public static final String BOLD_OPEN = "<b>";
	public static final String BOLD_CLOSE = "</b>";
	public static final String ALWAYS = "always";
	public static final String NEVER = "never";
	public static final String FORWARD_SLASH = "/";
	public static final String OPTIONAL = "OPTIONAL";
	public static final String REQUIRED = "REQUIRED";
	public static final String SEMICOLON = ";";
	public static final String COLON = ":";
	public static final String PLUS = "+";
	public static final String COMMA = ",";
	public static final String DASH = "-";
	public static final String UNDERSCORE = "_";
	public static final String AT_SIGN = "@";
	public static final String OPEN_PAREN = "(";
	public static final String CLOSE_PAREN = ")";
	public static final String OPEN_BRACKET = "[";
	public static final String CLOSE_BRACKET = "]";
	public static final String DIGIT_ZERO = "0";
	public static final String DIGIT_ONE = "1";
	/**
	 * A non-ASCII degree sign, so the source must be compiled with its actual encoding to keep
	 * this value intact.
	 */
	public static final String DEGREES = "°";
	public static final String ASTERISK = "*";
	public static final String DOT = ".";
	
	/* intent actions and extras */
    public static final String EXTRA_WEBVIEWURL = "WebViewUrl";
    /**
     * Key strings for Intent extras. Sender and receiver must use the same constant, since the
     * values mix upper case, lower case, underscores and spaces.
     */
    public static final String EXTRA_ATTRIBUTE = "extra_attribute";
    public static final String EXTRA_MODULE_ID = "extra_module_id";
    public static final String EXTRA_MODULE_NAME = "extra_module_name";
    public static final String EXTRA_NAVIGATOR = "NAVIGATOR";
    public static final String EXTRA_SUBNAVIGATOR = "SUBNAVIGATOR";
    public static final String EXTRA_GENRE = "GENRE"; 
    public static final String EXTRA_CHANNELID = "CHANNELID"; 
    public static final String EXTRA_ITEMSCOUNT = "ITEMSCOUNT";
    public static final String EXTRA_CUSTOMADAPTER = "CUSTOMADAPTER";
    public static final String EXTRA_CACHETOUSE = "CACHETOUSE";
    public static final String EXTRA_LAYOUT_ID = "LAYOUT_ID";
    public static final String EXTRA_ACTIVITYCONTROLLER = "ACTIVITYCONTROLLER";
    public static final String EXTRA_RECENTLYVIEWED = "RECENTLYVIEWED";
    public static final String EXTRA_NEWCHANNEL = "NEWCHANNEL";
    public static final String EXTRA_FROMPUSHMESSAGE = "FROMPUSHMESSAGE";
    public static final String EXTRA_SHADEPOS = "extra_shadepos";
    public static final String EXTRA_CHANNELPATH = "CHANNELPATH";
    public static final String EXTRA_BOOKMARKID = "BOOKMARKID";
    public static final String EXTRA_ITEMSORDER = "ITEMS_ORDER";
    /**
     * Contains a space, unlike most keys here.
     */
    public static final String EXTRA_MYSTOCKS = "MY STOCKS";
    public static final String EXTRA_STORYID = "STORY_ID";
    public static final String EXTRA_TEAMID = "TEAM_ID";
    public static final String EXTRA_ALREADY_VIEWING = "ALREADYVIEWING";
    public static final String EXTRA_PLAYERID = "PLAYER_ID";
    public static final String EXTRA_LOCATION_DESC = "LOCATION_DESC";
    public static final String EXTRA_DIALOG_MODE = "dialogmode";
    public static final String EXTRA_SUBBOOKMARK = "extra_subbookmark";
    public static final String EXTRA_TOPBOOKMARK = "extra_topbookmark";
    public static final String EXTRA_NOOPTIONMENU = "extra_nooptionmenu";
    public static final String EXTRA_REPLY_MESSAGE = "extra_message";
}
