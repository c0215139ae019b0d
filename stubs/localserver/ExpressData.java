// Data of ExpressServer, the stand-in of the express proxy server: a few cities with their
// climate and standing alerts, a few stock symbols and indices, the twelve signs with phrases for
// their daily readings, and celebrities' birthdays. Each day's weather, quote and reading is
// worked out from these and the date, so the same day gives the same answer.
package localserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class ExpressData
{
	private ExpressData()
	{
	}

	// ----------------------------------------------------------------------
	// Weather

	static final class Alert
	{
		final String kind, title, office, text;
		final int issuedHour, hours;

		Alert(String kind, String title, String office, int issuedHour, int hours, String text)
		{
			this.kind = kind;
			this.title = title;
			this.office = office;
			this.issuedHour = issuedHour;
			this.hours = hours;
			this.text = text;
		}
	}

	/** name, state, postal code, country, yearly mean and swing (F), wetness %, coast, radar. */
	static final City[] CITIES = {
		new City("Los Angeles", "CA", "90012", "US", 64, 7, 15, true, true),
		new City("San Francisco", "CA", "94102", "US", 58, 5, 30, true, true),
		new City("Buffalo", "NY", "14202", "US", 48, 23, 60, false, true),
		new City("New York", "NY", "10001", "US", 55, 21, 45, true, true,
			new Alert("warning", "Coastal Flood Advisory", "NWS New York", 6, 30,
				"...COASTAL FLOOD ADVISORY IN EFFECT UNTIL NOON TOMORROW...MINOR FLOODING OF SHORE ROADS IS LIKELY AROUND HIGH TIDE."),
			new Alert("watch", "High Wind Watch", "NWS New York", 9, 36,
				"...HIGH WIND WATCH FROM THIS EVENING THROUGH TOMORROW EVENING...GUSTS OF 55 MPH ARE POSSIBLE.")),
		new City("Philadelphia", "PA", "19103", "US", 55, 21, 45, false, true),
		new City("Pittsburgh", "PA", "15222", "US", 52, 22, 55, false, true),
		new City("Ottawa", "ON", "K1P", "CA", 43, 27, 50, false, false),
		new City("Toronto", "ON", "M5H", "CA", 47, 24, 50, false, false),
		new City("Paris", "", "75001", "FR", 53, 14, 50, false, false),
		new City("Berlin", "", "10115", "DE", 50, 17, 45, false, false),
		new City("Munich", "", "80331", "DE", 48, 17, 55, false, false),
		new City("London", "", "EC1A", "GB", 52, 12, 60, false, false),
		new City("Manchester", "", "M1", "GB", 50, 11, 70, true, false),
	};

	/** Conditions and their icon numbers (night icons are 30 higher). */
	enum Sky
	{
		SUNNY(1, "Sunny", "Clear", 0, 0, false, 10),
		PARTLY_CLOUDY(3, "Partly Cloudy", "Partly Cloudy", 1, 10, false, 10),
		CLOUDY(7, "Cloudy", "Cloudy", 3, 20, false, 8),
		SHOWERS(12, "Showers", "Showers", 3, 60, false, 5),
		STORMS(15, "Thunderstorms", "Thunderstorms", 3, 80, false, 3),
		SNOW(22, "Snow", "Snow", 3, 70, true, 2);

		final int code;
		final String day, night;
		final int clouds, precip, visibility;
		final boolean snowy;

		Sky(int code, String day, String night, int clouds, int precip, boolean snowy, int visibility)
		{
			this.code = code;
			this.day = day;
			this.night = night;
			this.clouds = clouds;
			this.precip = precip;
			this.snowy = snowy;
			this.visibility = visibility;
		}

		static boolean isNight(int hour)
		{
			int h = ((hour % 24) + 24) % 24;
			return h < 6 || h >= 20;
		}

		String name(int hour)
		{
			return isNight(hour) ? night : day;
		}

		int image(int hour)
		{
			return isNight(hour) && clouds < 3 ? code + 30 : code;
		}

		static Sky ofImage(String image)
		{
			try
			{
				int code = Integer.parseInt(image);
				for (Sky s : values())
					if (s.code == code || (s.clouds < 3 && s.code + 30 == code))
						return s;
			} catch (NumberFormatException e)
			{
				// not an icon
			}
			return null;
		}
	}

	static final String[] WIND_DIRS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	static final class City
	{
		final String name, state, postal, country;
		final int mean, swing, wetness;
		final boolean coastal, radar;
		final Alert[] alerts;

		City(String name, String state, String postal, String country, int mean, int swing, int wetness,
			boolean coastal, boolean radar, Alert... alerts)
		{
			this.name = name;
			this.state = state;
			this.postal = postal;
			this.country = country;
			this.mean = mean;
			this.swing = swing;
			this.wetness = wetness;
			this.coastal = coastal;
			this.radar = radar;
			this.alerts = alerts;
		}

		String key()
		{
			return state.length() > 0 ? name + "+" + state + "+" + country : name + "+" + country;
		}

		long seed(LocalDate date)
		{
			return name.hashCode() * 1000003L + date.toEpochDay();
		}

		/** The day's mean temperature: warmest in late July. */
		double meanOn(LocalDate date)
		{
			return mean + swing * Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.25);
		}

		Day day(LocalDate date)
		{
			return new Day(this, date);
		}

		/** Coolest around 5 in the morning, warmest around 3 in the afternoon. */
		int tempAt(LocalDateTime at)
		{
			Day day = day(at.toLocalDate());
			double h = at.getHour() + at.getMinute() / 60.0;
			double f = h >= 5 && h <= 15 ? (h - 5) / 10 : 1 - ((h + 24 - 15) % 24) / 14;
			return (int) Math.round(day.low + (day.high - day.low) * (1 - Math.cos(Math.PI * f)) / 2);
		}

		int seaTemp(LocalDate date)
		{
			return (int) Math.round(meanOn(date.minusDays(45)));
		}
	}

	static final class Day
	{
		final Sky sky;
		final int high, low, humidity, wind;
		final String windDir, pressureTrend;
		final double pressure;
		final LocalDate date;

		Day(City city, LocalDate date)
		{
			this.date = date;
			Random r = new Random(city.seed(date));
			double mean = city.meanOn(date);
			int hi = (int) Math.round(mean + 9 + r.nextGaussian() * 4);
			int lo = (int) Math.round(mean - 9 + r.nextGaussian() * 3);
			int roll = r.nextInt(100);
			Sky s;
			if (roll < city.wetness * 35 / 100)
				s = hi < 36 ? Sky.SNOW : (hi > 75 && r.nextBoolean() ? Sky.STORMS : Sky.SHOWERS);
			else if (roll < city.wetness * 60 / 100)
				s = Sky.CLOUDY;
			else if (roll < city.wetness * 60 / 100 + 25)
				s = Sky.PARTLY_CLOUDY;
			else
				s = Sky.SUNNY;
			if (s.precip >= 60)
				hi -= 3;
			sky = s;
			high = hi;
			low = Math.min(lo, hi - 5);
			humidity = Math.min(100, 35 + city.wetness / 2 + s.precip / 3 + r.nextInt(10));
			wind = 3 + r.nextInt(12) + (s == Sky.STORMS ? 10 : 0) + (city.coastal ? 4 : 0);
			windDir = WIND_DIRS[r.nextInt(WIND_DIRS.length)];
			pressure = 29.6 + r.nextInt(90) / 100.0 - s.precip / 200.0;
			pressureTrend = s.precip >= 60 ? "Falling" : (s == Sky.SUNNY ? "Rising" : "Steady");
		}

		int dewPoint(int temp)
		{
			return temp - (100 - humidity) * 9 / 25;
		}

		int uvIndex()
		{
			double season = (1 + Math.cos(2 * Math.PI * (date.getDayOfYear() - 172) / 365.25)) / 2;
			return (int) Math.round((2 + 8 * season) * (3 - Math.min(sky.clouds, 2)) / 3);
		}

		String uvDescription()
		{
			int uv = uvIndex();
			return uv <= 2 ? "Low" : uv <= 5 ? "Moderate" : uv <= 7 ? "High" : uv <= 10 ? "Very High" : "Extreme";
		}

		String rain()
		{
			return sky.precip >= 60 && !sky.snowy ? String.format(Locale.US, "%.2f", sky.precip / 160.0) : "0";
		}

		String snow()
		{
			return sky.snowy ? String.valueOf(sky.precip / 20) : "0";
		}
	}

	/** The sea for a segment of a coastal day: wind off the water, waves and surf. */
	static final class Sea
	{
		final int wind, period;
		final String swellDir;

		Sea(Day day, int segment)
		{
			wind = day.wind + 4 + (segment % 4 == 2 ? 3 : 0);
			period = 5 + wind / 6;
			int i = Arrays.asList(WIND_DIRS).indexOf(day.windDir);
			swellDir = WIND_DIRS[(i + 4) % WIND_DIRS.length];
		}

		int waves()
		{
			return Math.max(1, wind / 5);
		}

		String waveHeight()
		{
			return String.valueOf(waves());
		}

		String windDescription()
		{
			return wind < 8 ? "Light breeze" : wind < 13 ? "Gentle breeze" : wind < 19 ? "Moderate breeze"
				: wind < 25 ? "Fresh breeze" : "Strong breeze";
		}

		String state()
		{
			int w = waves();
			return w <= 1 ? "Smooth" : w <= 3 ? "Slight" : w <= 5 ? "Moderate" : "Rough";
		}

		String waveDescription()
		{
			return "Waves " + waves() + " to " + (waves() + 1) + " ft";
		}

		String surf()
		{
			return "Surf " + Math.max(1, waves() - 1) + " to " + waves() + " ft";
		}

		String waveImage()
		{
			return "wave" + Math.min(waves(), 6);
		}

		String windImage()
		{
			return "wind" + Math.min(wind / 5, 6);
		}
	}

	static String dayName(LocalDate date)
	{
		return date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
	}

	static int windDx(String dir)
	{
		return dir.contains("E") ? -1 : dir.contains("W") ? 1 : 0;
	}

	static int windDy(String dir)
	{
		return dir.startsWith("N") ? 1 : dir.startsWith("S") ? -1 : 0;
	}

	/** Wind chill below 50F, heat index above 80F. */
	static int feelsLike(int temp, int wind, int humidity)
	{
		if (temp <= 50 && wind > 3)
		{
			double v = Math.pow(wind, 0.16);
			return (int) Math.round(35.74 + 0.6215 * temp - 35.75 * v + 0.4275 * temp * v);
		}
		if (temp >= 80)
			return temp + Math.max(0, (humidity - 40) / 5);
		return temp;
	}

	/**
	 * The city a location key names: "City+ST+CC", "City+CC", "Postal+CC" or a postal code alone,
	 * in any case.
	 */
	static City findCity(String key)
	{
		if (key == null || key.length() == 0)
			return null;
		String[] parts = key.split("\\+");
		for (City c : CITIES)
		{
			boolean match = parts[0].equalsIgnoreCase(c.name) || parts[0].equalsIgnoreCase(c.postal);
			for (int i = 1; match && i < parts.length; i++)
				match = parts[i].equalsIgnoreCase(c.state) || parts[i].equalsIgnoreCase(c.country);
			if (match)
				return c;
		}
		return null;
	}

	/** The keys of the cities whose names start with the key's first part. */
	static List<String> similarCities(String key)
	{
		List<String> keys = new ArrayList<String>();
		String start = key == null ? "" : key.split("\\+")[0].toLowerCase(Locale.US);
		for (City c : CITIES)
			if (start.length() > 0 && c.name.toLowerCase(Locale.US).startsWith(start))
				keys.add(c.key());
		return keys;
	}

	// ----------------------------------------------------------------------
	// Stocks

	static final Stock[] STOCKS = {
		new Stock("US:IBM", "International Business Machines", "IBM.N", 186.50, 4200000),
		new Stock("US:GE", "General Electric", "GE.N", 162.20, 5600000),
		new Stock("US:KO", "Coca-Cola", "KO.N", 61.40, 12800000),
		new Stock("US:MSFT", "Microsoft", "MSFT.O", 415.30, 21000000),
		new Stock("US:F", "Ford Motor", "F.N", 12.10, 48000000),
		new Stock("X:DJI", "Dow Jones Industrial Average", "DJI", 38950.0, 0),
		new Stock("X:IXIC", "Nasdaq Composite", "IXIC", 16300.0, 0),
		new Stock("X:SPX", "S&P 500", "SPX", 5200.0, 0),
		new Stock("X:GDAXI", "DAX", "1876534", 18100.0, 0),
		new Stock("X:FCHI", "CAC 40", "1804546", 8000.0, 0),
	};

	static final class Stock
	{
		final String symbol, company, ric;
		final double base;
		final long volume;

		Stock(String symbol, String company, String ric, double base, long volume)
		{
			this.symbol = symbol;
			this.company = company;
			this.ric = ric;
			this.base = base;
			this.volume = volume;
		}

		/** The close of a day: the base price drifting slowly up and down. */
		double close(LocalDate date)
		{
			return base * (1 + 0.06 * Math.sin(date.toEpochDay() / 11.0 + symbol.hashCode() % 7));
		}

		Quote quote(LocalDate date)
		{
			return new Quote(this, date);
		}
	}

	static final class Quote
	{
		final double previous, trade, open, high, low, yearLow, yearHigh;
		final String volume, bid, ask;

		Quote(Stock s, LocalDate date)
		{
			Random r = new Random(s.symbol.hashCode() * 1000003L + date.toEpochDay());
			previous = s.close(date.minusDays(1));
			trade = s.close(date) * (1 + r.nextGaussian() * 0.004);
			open = previous + (trade - previous) * r.nextDouble() / 2;
			high = Math.max(open, trade) * (1 + r.nextDouble() * 0.005);
			low = Math.min(open, trade) * (1 - r.nextDouble() * 0.005);
			yearLow = Math.min(low, s.base * 0.94);
			yearHigh = Math.max(high, s.base * 1.06);
			volume = s.volume > 0 ? String.format(Locale.US, "%,d", (long) (s.volume * (0.7 + r.nextDouble() * 0.6))) : "";
			bid = s.volume > 0 ? price(trade - 0.01) : "";
			ask = s.volume > 0 ? price(trade + 0.01) : "";
		}

		String price(double value)
		{
			return String.format(Locale.US, "%.2f", value);
		}
	}

	/** The stock of a symbol ("US:IBM"); a bare symbol is looked up on the US market. */
	static Stock findStock(String symbol)
	{
		String s = symbol.contains(":") ? symbol : "US:" + symbol;
		for (Stock stock : STOCKS)
			if (stock.symbol.equalsIgnoreCase(s))
				return stock;
		return null;
	}

	// ----------------------------------------------------------------------
	// Horoscopes

	/** The signs, in the order of the year, with their first and last days. */
	static final String[][] SIGNS = {
		{ "ARIES", "Mar 21", "Apr 19" }, { "TAURUS", "Apr 20", "May 20" }, { "GEMINI", "May 21", "Jun 20" },
		{ "CANCER", "Jun 21", "Jul 22" }, { "LEO", "Jul 23", "Aug 22" }, { "VIRGO", "Aug 23", "Sep 22" },
		{ "LIBRA", "Sep 23", "Oct 22" }, { "SCORPIO", "Oct 23", "Nov 21" }, { "SAGITTARIUS", "Nov 22", "Dec 21" },
		{ "CAPRICORN", "Dec 22", "Jan 19" }, { "AQUARIUS", "Jan 20", "Feb 18" }, { "PISCES", "Feb 19", "Mar 20" },
	};

	private static final String[] OPENINGS = {
		"A quiet morning gives you room to think.",
		"Someone close to you has news worth hearing.",
		"Your energy runs high from the start of the day.",
		"An old plan comes back with a new twist.",
		"Small details matter more than usual today.",
		"The day starts slowly, but it picks up speed.",
		"A friendly word opens a door you thought was shut.",
		"You see a familiar problem from a fresh angle.",
	};
	private static final String[] MIDDLES = {
		"Take time over money matters before you sign anything.",
		"Work goes well when you share the load.",
		"A short trip or a long walk clears your head.",
		"Listen more than you speak in the afternoon.",
		"Creative work brings a pleasant surprise.",
		"Put your own needs first for once.",
		"A question from a colleague deserves a careful answer.",
		"Home and family call for some patience.",
	};
	private static final String[] CLOSINGS = {
		"The evening favours good company.",
		"Rest early and tomorrow will be easier.",
		"Trust your instincts tonight.",
		"An early night pays off.",
		"Say yes to the invitation.",
		"Write down the idea that comes to you late.",
	};
	private static final String[] BIRTHDAY_MESSAGES = {
		"This year brings steady progress; the people you meet in spring will matter most.",
		"Your curiosity leads you somewhere new this year. Keep your plans flexible.",
		"A year for building: what you start now lasts. Money improves after midsummer.",
		"Friends play a big part in the coming year, and one of them has a proposal for you.",
		"This is a year to finish what you began. Autumn brings a well-earned reward.",
	};

	static String reading(int sign, LocalDate date)
	{
		Random r = new Random(sign * 7919L + date.toEpochDay());
		return OPENINGS[r.nextInt(OPENINGS.length)] + " " + MIDDLES[r.nextInt(MIDDLES.length)] + " "
			+ CLOSINGS[r.nextInt(CLOSINGS.length)];
	}

	static int stars(int sign, LocalDate date)
	{
		return 1 + new Random(sign * 104729L + date.toEpochDay()).nextInt(5);
	}

	static String birthdayMessage(LocalDate date)
	{
		return BIRTHDAY_MESSAGES[(int) Math.floorMod(date.toEpochDay(), (long) BIRTHDAY_MESSAGES.length)];
	}

	/** Six different numbers from 1 to 49, in order, e.g. "3, 11, 17, 28, 40, 46". */
	static String luckyNumbers(LocalDate date)
	{
		Random r = new Random(date.toEpochDay() * 31L);
		List<Integer> numbers = new ArrayList<Integer>();
		while (numbers.size() < 6)
		{
			int n = 1 + r.nextInt(49);
			if (!numbers.contains(n))
				numbers.add(n);
		}
		numbers.sort(null);
		StringBuilder sb = new StringBuilder();
		for (int n : numbers)
			sb.append(sb.length() > 0 ? ", " : "").append(n);
		return sb.toString();
	}

	/** name, birthday (yyyy-MM-dd) */
	private static final String[][] CELEBRITIES = {
		{ "Nora Vale", "1975-01-12" }, { "Tobias Crane", "1990-01-25" }, { "Lena Marsh", "1982-02-03" },
		{ "Owen Reyes", "1968-02-21" }, { "Ivy Holt", "1994-03-09" }, { "Marcus Dell", "1971-03-27" },
		{ "Clara Finch", "1986-04-14" }, { "Felix Ward", "1959-04-30" }, { "Rosa Quinn", "1979-05-06" },
		{ "Hugo Stone", "1992-05-19" }, { "Mia Carver", "1988-06-02" }, { "Leo Park", "1965-06-24" },
		{ "Ada Brooks", "1973-07-08" }, { "Sam Ellis", "1997-07-29" }, { "Zoe Hart", "1984-08-11" },
		{ "Victor Lane", "1962-08-26" }, { "Jade Morrow", "1991-09-04" }, { "Paul Avery", "1977-09-18" },
		{ "Eva Lind", "1969-10-01" }, { "Ben Ortiz", "1995-10-23" }, { "Iris Kent", "1981-11-07" },
		{ "Noah Pryce", "1974-11-28" }, { "Ruth Gale", "1987-12-10" }, { "Theo Banks", "1960-12-31" },
	};

	/** The celebrities born in the date's month, with the age they reach that year. */
	static List<String[]> celebrities(LocalDate date)
	{
		List<String[]> list = new ArrayList<String[]>();
		for (String[] c : CELEBRITIES)
		{
			LocalDate born = LocalDate.parse(c[1]);
			if (born.getMonthValue() == date.getMonthValue())
				list.add(new String[] { c[0], String.valueOf(date.getYear() - born.getYear()) });
		}
		return list;
	}
}
