/*
 * Turns one delimited weather response into a LocationItem and hands it to a listener. parse
 * decodes the bytes as UTF8 tokens split on "~", then walks them in a fixed order: location fields
 * first, then optional tagged sections for the seven-day forecast, two-day detail, alerts, marine
 * and radar. Each section reader pulls a fixed number of tokens from the shared tokenizer and adds
 * items to the shared LocationItem. Both are fields that parse resets under a lock, so the
 * protected Unpack methods only work after parse has set them up. English or Spanish day and
 * segment names are stored as the numeric codes defined below.
 */
package com.handmark.express.data.weather;

import com.handmark.express.common.TokenParser;
import com.handmark.mpp.data.ContentParser;
import com.handmark.mpp.data.ParsedContentListener;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

public class ForecastParser implements ContentParser {

	// our own tag value...
	private static final String TAG = "express:ForecastParser";

	// day of week identifiers
	public static final String SUNDAY = "0";
	public static final String MONDAY = "1";
	public static final String TUESDAY = "2";
	public static final String WEDNESDAY = "3";
	public static final String THURSDAY = "4";
	public static final String FRIDAY = "5";
	public static final String SATURDAY = "6";

	// day segment identifiers
	public static final String MORNING_SEGMENT = "0";
	public static final String AFTERNOON_SEGMENT = "1";
	public static final String EVENING_SEGMENT = "2";
	public static final String NIGHT_SEGMENT = "3";

	// delimiter used to extract weather data
	private static final String Delimiter = "~";

	// charset used to decode the content
	private static final String UTF8 = "UTF8";

	// TokenParser we use to tokenize the results
	private TokenParser tp = null;

	// synchronization operator to protect the critical section
	private Object csLock = new Object();

	// location item accumulated from the results
	private LocationItem location = null;

	// unique id associated with the returned content
	private String itemId = "";

	/*
	 * this attribute effects whether or not returning bad data causes an EOFException to
	 * be thrown or instead allows the data to be parsed without regard for validity.
	 */
	private boolean throwBadDataException = true;

	/**
	 * throwsEOF decides whether a current temperature of "*" aborts the whole parse (true) or is
	 * kept as is (false).
	 */
	public ForecastParser(boolean throwsEOF) {
		this.throwBadDataException = throwsEOF;
	}
	/**
	 * caller can set an ID that'll be associated with the returned results
	 * @param id id to associate with the results
	 */
	public void setItemId(String id) {

		// Only read when parse builds its LocationItem, so set it before calling parse; it also
		// tags the bad-data log and exception messages.
		this.itemId = id;
	}

	/**
	 * required implementation of ContentParser
	 */
	@Override
	public void parse(byte[] content, ParsedContentListener listen) {

		// Empty content returns without calling the listener.
		if (content.length == 0) {
			Diagnostics.w(TAG, "nothing to parse");
			return;
		}

		// tp and location are instance fields replaced on every call, so the lock keeps concurrent
		// parses from reading each other's tokens or filling each other's result.
		synchronized (csLock) {
			tp = new TokenParser(content, UTF8);
			tp.SetDelimiter(Delimiter);
			// A fresh LocationItem per call means the listener never receives an object that a
			// later parse will add to.
			location = new LocationItem(itemId);
			try {
				UnpackWeatherForecast();
				if (null != listen) {
					listen.onContentParsed(location);
				}
			} catch (EOFException e) {
				e.printStackTrace();
			}
		}

	}

	protected void UnpackWeatherForecast() throws EOFException {
		String sToken = tp.NextToken();

		if(sToken.startsWith("mismatches-")){
			throw new EOFException("Mismatches response, not handled");
		}

		location.City = sToken;
		sToken = tp.NextToken();
		location.State = sToken;
		sToken = tp.NextToken();
		location.PostalCode = sToken;
		sToken = tp.NextToken();
		location.Country = sToken;
		// Only US and CA keep a state; for other countries it is cleared, so
		// LocationItem.getLocation shows "City, Country" instead of "City, State".
		if (!location.Country.equals("US")
				&& !location.Country.equals("CA")) {
			location.State = "";
		}
		// Sections are checked in this fixed order, and a tag is consumed only when it matches. A
		// token that matches neither form stays in sToken for the next check, so a response can
		// skip a section entirely: if w_df follows the country directly, the forecast block is
		// passed over and w_df is still handled.
		sToken = tp.NextToken();
		if (sToken.equals("w_cf") || sToken.equals("no-w_cf")) {
			if (sToken.equals("w_cf")) {
				UnpackSevenDayForecast();
			}
			sToken = tp.NextToken();
		}

		if (sToken.equals("w_df") || sToken.equals("no-w_df")) {
			if (sToken.equals("w_df")) {
				UnpactTwoDayDetailed();
			}
			sToken = tp.NextToken();
		}

		if (sToken.equals("w_ww") || sToken.equals("no-w_ww")) {
			if (sToken.equals("w_ww")) {
				UnpackWeatherAlerts();
			}
			sToken = tp.NextToken();

		}

		if (sToken.equals("w_dm") || sToken.equals("no-w_dm")) {
			if (sToken.equals("w_dm")) {
				UnpackMarineForecast();
			}
			sToken = tp.NextToken();
		}

		// The flag is reset first, then set only when w_ria is followed by the exact token
		// "image-available"; no-w_ria or any other token leaves it false.
		if (sToken.equals("w_ria") || sToken.equals("no-w_ria")) {
			location.RadarImageAvailable = false;
			if (sToken.equals("w_ria")) {
				sToken = tp.NextToken();
				if (sToken.equals("image-available")) {
					location.RadarImageAvailable = true;
				}
			}
		}

	}

	/**
	 * Reads an optional "watch" block and then an optional "warning" block. Each is the keyword, a
	 * count, and six tokens per alert, the first of which is skipped. If the first token is not
	 * "watch" it is still consumed, and the next token is tested for "warning".
	 */
	protected void UnpackWeatherAlerts() throws EOFException {
		String sToken = tp.NextToken();
		if (sToken.equals("watch")) {
			// A count of zero or less skips the loop, so no watch list is created and
			// getWatchesCount stays 0.
			int nbr_watches = Utils.ParseInteger(tp.NextToken());
			if (nbr_watches > 0) {
				for (int idx = 0; idx < nbr_watches; idx++) {
					LocationAlert thisItem = new LocationAlert();
					sToken = tp.NextToken(); // first column is ignored
					sToken = tp.NextToken();
					thisItem.Title = sToken;
					sToken = tp.NextToken();
					thisItem.IssuingOffice = sToken;
					sToken = tp.NextToken();
					thisItem.IssueTime = sToken;
					sToken = tp.NextToken();
					thisItem.ExpirationTime = sToken;
					sToken = tp.NextToken();
					// Ellipses become paragraph breaks, e.g. "FLOOD WATCH...RAIN EXPECTED" becomes
					// "FLOOD WATCH", a blank line, then "RAIN EXPECTED".
					thisItem.Description = sToken.replace("...", "\n\n");
					location.addWatch(thisItem);
				}
			}

		}// w_ww watches

		sToken = tp.NextToken();
		if (sToken.equals("warning")) {
			int nbr_warnings = Utils.ParseInteger(tp.NextToken());
			if (nbr_warnings > 0) {
				for (int idx = 0; idx < nbr_warnings; idx++) {
					LocationAlert thisItem = new LocationAlert();
					sToken = tp.NextToken(); // first column is ignored
					sToken = tp.NextToken();
					thisItem.Title = sToken;
					sToken = tp.NextToken();
					thisItem.IssuingOffice = sToken;
					sToken = tp.NextToken();
					thisItem.IssueTime = sToken;
					sToken = tp.NextToken();
					thisItem.ExpirationTime = sToken;
					sToken = tp.NextToken();
					thisItem.Description = sToken.replace("...", "\n\n");
					location.addWarning(thisItem);
				}
			}

		}// w_ww warnings
	}// UnpackWeatherAlerts

	/**
	 * Skips three header tokens, then always reads exactly 8 segments of 19 tokens each (one
	 * skipped plus 18 fields), 155 tokens in all. A shorter block would pull tokens from the
	 * sections that follow.
	 */
	protected void UnpackMarineForecast() throws EOFException {
		String sToken = null;
		sToken = tp.NextToken(); // ignored
		sToken = tp.NextToken(); // ignored
		sToken = tp.NextToken(); // ignored

		for (int segnum = 0; segnum < 8; segnum++) {
			MarineItem thisItem = new MarineItem();
			sToken = tp.NextToken();
			thisItem.DaySegment = tp.NextToken();
			thisItem.DayOfWeek = tp.NextToken();
			thisItem.WindDescription = tp.NextToken();
			thisItem.SeaState = tp.NextToken();
			thisItem.WaveDescription = tp.NextToken();
			thisItem.SurfDescription = tp.NextToken();
			thisItem.WindSpeed = tp.NextToken();
			thisItem.WindDirection = tp.NextToken();
			thisItem.WaveHeight = tp.NextToken();
			thisItem.MeanWaveDirection = tp.NextToken();
			thisItem.MeanWavePeriod = tp.NextToken();
			thisItem.WindWaveDirection = tp.NextToken();
			thisItem.WindWavePeriod = tp.NextToken();
			thisItem.PeakWaveDirection = tp.NextToken();
			thisItem.PeakWavePeriod = tp.NextToken();
			thisItem.SeaSurfaceTemp = tp.NextToken();
			thisItem.WaveImage = tp.NextToken();
			thisItem.WindImage = tp.NextToken();

			// Names are converted only after all fields are read; a name not in the tables is
			// stored unchanged.
			thisItem.DayOfWeek = ParseDayOfWeek(thisItem.DayOfWeek);
			thisItem.DaySegment = ParseDaySegment(thisItem.DaySegment);

			location.addMarine(thisItem);
		}
	}

	/**
	 * Skips two tokens and reads the update time. It then reads a count of current-condition
	 * entries of 13 tokens each, followed by always 7 day entries of 17 tokens each.
	 */
	protected void UnpackSevenDayForecast() throws EOFException {
		String sToken = tp.NextToken();
		sToken = tp.NextToken();

		location.LocalTimeAtUpdate = tp.NextToken();

		// extract 'current' weather for all locations
		int nbr_loc = Utils.ParseInteger(tp.NextToken());
		// A count of zero or less adds no current items, and LocationItem.getDescription and
		// getImage then fall back to "" and 0.
		while (nbr_loc > 0) {
			CurrentItem thisItem = new CurrentItem();
			sToken = tp.NextToken();
			thisItem.Name = tp.NextToken();
			thisItem.Description = tp.NextToken();

			thisItem.setTemperature(tp.NextToken());
			// "*" marks missing data. With throwBadDataException set, the throw ends the parse and
			// the listener gets nothing; otherwise "*" is kept as the temperature.
			if (thisItem.getTemperature(false).equals("*")) {
				Diagnostics.w(TAG, "bad Temperature data for " + itemId);
				if (throwBadDataException)
					throw new EOFException("Bad data returned for "+itemId);				
			}
			thisItem.Humidity = tp.NextToken();
			// Unlike the temperature, a "*" placeholder in the other optional fields is simply
			// blanked to an empty string.
			if (thisItem.Humidity.equals("*")) {
				thisItem.Humidity = "";
			}
			thisItem.setComfortLevel(tp.NextToken());
			thisItem.WindSpeed = tp.NextToken();
			thisItem.WindDirection = tp.NextToken();
			thisItem.BarometricPressure = tp.NextToken();
			thisItem.BarometricTendency = tp.NextToken();
			thisItem.DewPoint = tp.NextToken();
			if (thisItem.DewPoint.equals("*")) {
				thisItem.DewPoint = "";
			}
			thisItem.Visibility = tp.NextToken();
			thisItem.Image = Utils.ParseInteger(tp.NextToken());
			location.addCurrent(thisItem);

			--nbr_loc;
		}

		// extract 7 days of forecasts
		int dow = 0;
		while (dow < 7) {
			DayOfWeekItem thisItem = new DayOfWeekItem();
			sToken = tp.NextToken();
			thisItem.Date = tp.NextToken();
			thisItem.DayOfWeek = tp.NextToken();
			thisItem.Description = tp.NextToken();
			thisItem.setHighTemp(tp.NextToken());
			thisItem.setLowTemp(tp.NextToken());
			thisItem.Humidity = tp.NextToken();
			if (thisItem.Humidity.equals("*")) {
				thisItem.Humidity = "";
			}
			thisItem.setComfort(tp.NextToken());
			thisItem.WindSpeed = tp.NextToken();
			thisItem.WindDirection = tp.NextToken();
			thisItem.DewPoint = tp.NextToken();
			if (thisItem.DewPoint.equals("*")) {
				thisItem.DewPoint = "";
			}
			thisItem.UV_Index = tp.NextToken();
			thisItem.UV_Description = tp.NextToken();
			if (thisItem.UV_Description.equals("*")) {
				thisItem.UV_Description = "";
			}
			thisItem.Rainfall = tp.NextToken();
			if (thisItem.Rainfall.equals("*")) {
				thisItem.Rainfall = "";
			}
			thisItem.Snowfall = tp.NextToken();
			if (thisItem.Snowfall.equals("*")) {
				thisItem.Snowfall = "";
			}
			thisItem.Precip_Probability = tp.NextToken();
			if (thisItem.Precip_Probability.equals("*")) {
				thisItem.Precip_Probability = "";
			}
			
			thisItem.Image = Utils.ParseInteger(tp.NextToken());
			thisItem.DayOfWeek = ParseDayOfWeek(thisItem.DayOfWeek);
			location.addDow(thisItem);
			++dow;
		}

	}

	/**
	 * Skips three tokens, then always reads 8 segments of 15 tokens each; these carry a single
	 * temperature and no low.
	 */
	protected void UnpactTwoDayDetailed() throws EOFException {
		String sToken = tp.NextToken();
		sToken = tp.NextToken();

		sToken = tp.NextToken();

		int seg = 0;
		while (seg < 8) {
			DetailItem thisItem = new DetailItem();
			sToken = tp.NextToken();
			thisItem.DaySegment = tp.NextToken();
			thisItem.DayOfWeek = tp.NextToken();
			thisItem.Description = tp.NextToken();
			thisItem.setHighTemp(tp.NextToken());
			thisItem.Humidity = tp.NextToken();
			if (thisItem.Humidity.equals("*")) {
				thisItem.Humidity = "";
			}
			thisItem.setComfort(tp.NextToken());
			thisItem.WindSpeed = tp.NextToken();
			thisItem.WindDirection = tp.NextToken();
			thisItem.DewPoint = tp.NextToken();
			if (thisItem.DewPoint.equals("*")) {
				thisItem.DewPoint = "";
			}
			thisItem.Visibility = tp.NextToken();
			thisItem.Rainfall = tp.NextToken();
			if (thisItem.Rainfall.equals("*")) {
				thisItem.Rainfall = "";
			}
			thisItem.Snowfall = tp.NextToken();
			if (thisItem.Snowfall.equals("*")) {
				thisItem.Snowfall = "";
			}
			thisItem.Precip_Probability = tp.NextToken();
			if (thisItem.Precip_Probability.equals("*")) {
				thisItem.Precip_Probability = "";
			}
			thisItem.Image = Utils.ParseInteger(tp.NextToken());
			thisItem.DayOfWeek = ParseDayOfWeek(thisItem.DayOfWeek);
			thisItem.DaySegment = ParseDaySegment(thisItem.DaySegment);
			location.addDetail(thisItem);
			++seg;
		}

	}
	
	/**
	 * Maps English or Spanish segment names to "0" to "3", and returns unknown values unchanged.
	 * "Night" and "Overnight" both give "3", e.g. "Overnight" gives "3". "Por la noche" always
	 * matches the evening branch first, so it gives "2".
	 */
	protected String ParseDaySegment(String inValue) {
		if (inValue.equals("Morning") || inValue.equals("Por la ma\u00f1ana")) {
			inValue = MORNING_SEGMENT;
		}
		else if (inValue.equals("Afternoon") || inValue.equals("Por la tarde")) {
			inValue = AFTERNOON_SEGMENT;
		}
		else if (inValue.equals("Evening") || inValue.equals("Por la noche")) {
			inValue = EVENING_SEGMENT;
		}
		else if (inValue.equals("Night") || inValue.equals("Por la noche")) {
			inValue = NIGHT_SEGMENT;
		}
		else if (inValue.equals("Overnight") || inValue.equals("Por la noche")) {
			inValue = NIGHT_SEGMENT;
		}
		
		return inValue;
	}

	/**
	 * Maps English or Spanish day names to "0" (Sunday) through "6" (Saturday), the indexes
	 * LocationItem.getDOWAbbrev expects. For example, "Miércoles" gives "3", and an unrecognised
	 * name is returned unchanged.
	 */
	protected String ParseDayOfWeek(String inValue) {
		if (inValue.equals("Sunday") || inValue.equals("Domingo")) {
			inValue = SUNDAY;
		}
		else if (inValue.equals("Monday") || inValue.equals("Lunes")) {
			inValue = MONDAY;
		}
		else if (inValue.equals("Tuesday") || inValue.equals("Martes")) {
			inValue = TUESDAY;
		}
		else if (inValue.equals("Wednesday") || inValue.equals("Mi\u00e9rcoles")) {
			inValue = WEDNESDAY;
		}
		else if (inValue.equals("Thursday") || inValue.equals("Jueves")) {
			inValue = THURSDAY;
		}
		else if (inValue.equals("Friday") || inValue.equals("Viernes")) {
			inValue = FRIDAY;
		}
		else if (inValue.equals("Saturday") || inValue.equals("S\u00e1bado")) {
			inValue = SATURDAY;
		}
		
		return inValue;
	}


}
