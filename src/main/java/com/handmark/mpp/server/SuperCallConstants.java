/*
 * Integer ids, one for each kind of server call, grouped by backend under comments. Call classes
 * return them from getCallId, for example MppShare gives 310 and MppViewChannels gives 334. Every
 * value is distinct, but the order and ranges are loose. MPP calls use 300–339 with gaps,
 * Instapaper uses 350–351, direct calls use 400–415, and YouTube, Flickr and Google Reader share
 * the 500s. A new id must avoid every value already used, including those listed out of order
 * inside a group.
 */
package com.handmark.mpp.server;

public class SuperCallConstants {

	//MPP Calls
	public static final int MppRSS 			= 300;
	public static final int MppNewUser		= 305;
	public static final int MppImage		= 306;
	public static final int MppTwitter		= 307;
	public static final int MppFBOOK		= 308;
	public static final int MppDelicious	= 309;
	/**
	 * Returned by MppShare.
	 */
	public static final int MppShare		= 310;
	public static final int MppRSSStocks	= 311; 
	public static final int MppContent		= 316;
	/**
	 * Returned by MppTwLinkContent.
	 */
	public static final int MppTwLinkContent= 317;
	public static final int MppFBPerms		= 320;
	public static final int MppFBKey		= 321;
	public static final int MppAuth			= 322;
	public static final int MppPushRegistration = 325;
	public static final int MppSearch = 326;
	public static final int MppChannelSub = 328;
	public static final int MppChannelUnsub = 329;
	public static final int MppCreateChannel = 330;
	public static final int MppDeleteChannel = 331;
	public static final int MppEditChannel = 332;
	/**
	 * Returned by MppShareChannel.
	 */
	public static final int MppShareChannel = 333;
	public static final int MppViewChannels = 334;
	public static final int MppRateChannel = 335;
	public static final int MppReportChannel = 336;
	public static final int MppSetUser = 337;
	public static final int MppGetUser = 338;
	public static final int MppFindRSS = 339;
	/**
	 * 304 is in the MPP range but listed last, below 339.
	 */
	public static final int MppBrowser = 304;
	//Instapaper calls
	public static final int InstapaperAddUrl = 350;
	public static final int InstapaperAuthentication = 351;
	//Direct Calls
	public static final int AccountCreate = 400;
	public static final int Horoscopes = 401;
	public static final int Stocks = 402;
	public static final int MoviesNowPlaying = 403;
	public static final int Weather = 404;
	public static final int DefaultPreferences = 405;
	public static final int Radar = 406;
	public static final int MovieImage = 407;
	public static final int LbsWeather = 408;
	public static final int MoviesSearch = 409;
	public static final int TheaterSearch = 410;
	public static final int MovieDetails = 411;
	public static final int BoxOffice = 412;
	public static final int SportsGame = 413;
	public static final int SportsScoreboard = 414;
	public static final int SportsTeamList = 415;
	//You Tube Calls
	public static final int YouTubeVideoQuery = 500;
	public static final int YouTubeChannelQuery = 501;
	public static final int YouTubePlayListQuery = 502;
	public static final int YouTubeUserPlayListQuery = 503;
	/**
	 * 507 sits inside the Flickr numbers 504–509, so YouTube and Flickr interleave in the same
	 * block.
	 */
	public static final int YouTubeIconRequest = 507;
	//Flickr Calls
	public static final int FlickrUserQuery = 504;
	public static final int FlickrGroupQuery = 508;
	public static final int FlickrEmailQuery = 505;
	public static final int FlickrIconQuery = 506;
	public static final int FlickrGroupIconQuery = 509;
	// Google Reader Calls
	public static final int GoogleReaderLogin = 510;
	public static final int GoogleReaderSubsList = 511;
	public static final int GoogleReaderReadList = 512;
	public static final int GoogleReaderFresh = 513;
	public static final int GoogleReaderOlderItems = 514;
	public static final int GoogleReaderEditTag = 515;
	public static final int GoogleReaderActionToken = 516;
	
}
