// Stands in for the express proxy server of the weather, stocks and horoscope modules: the fixed
// host of ProxyServerBase (pages /pexna/express30_am_sc.php, express30_sc.php and
// express30_weather.php), reached as that host's HTTP proxy on 127.0.0.1:18091 (the JVM's proxy
// setting: TestApp.route sends the host here). It also serves the weather icons of the property
// weather_image_base_url under /wimages/. It makes accounts and computes every answer (forecasts,
// alerts, marine forecasts, radar pictures, quotes, daily horoscopes) from ExpressData.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public class ExpressServer
{
	static final String TAG = "ExpressServer";

	public static final int PORT = 18091;
	/** The host ProxyServerBase.initialize_proxy fixes for plain requests. */
	public static final String HOST = "express.vendor.example";

	static final String DELIM = "!@~";

	private static ExpressServer sInstance = null;

	private final Serving mServing = new Serving(TAG);
	private final Set<String> mAccounts = new HashSet<String>();
	private final Random mRandom = new Random();

	/** Starts the server; does nothing when it runs already. */
	public static synchronized void start()
	{
		if (sInstance != null)
			return;
		ExpressServer s = new ExpressServer();
		try
		{
			s.mServing.http(PORT, s::serve);
		} catch (IOException e)
		{
			s.mServing.close();
			throw new IllegalStateException("express server could not start", e);
		}
		sInstance = s;
	}

	public static synchronized void stop()
	{
		if (sInstance != null)
		{
			sInstance.mServing.close();
			sInstance = null;
		}
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("express server (an HTTP proxy for " + HOST + ") on 127.0.0.1:" + PORT + " (stop with Ctrl-C)");
		Thread.currentThread().join();
	}

	// ----------------------------------------------------------------------

	private void serve(HttpExchange ex) throws IOException
	{
		try
		{
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			String path = uri.getPath();
			ContentServer.Params p = new ContentServer.Params();
			p.parse(uri.getRawQuery());
			if (host == null || host.equals("127.0.0.1"))
			{
				if (path.startsWith("/wimages/"))
				{
					byte[] icon = icon(path.substring("/wimages/".length()));
					if (icon != null)
					{
						Serving.send(ex, 200, "image/png", icon);
						return;
					}
				}
			}
			else if (host.equals(HOST) && path.startsWith("/pexna/"))
			{
				String page = path.substring("/pexna/".length());
				if (page.equals("express30_am_sc.php"))
				{
					Serving.send(ex, 200, "text/plain", supercall(p, true));
					return;
				}
				if (page.equals("express30_sc.php"))
				{
					Serving.send(ex, 200, "text/plain", supercall(p, false));
					return;
				}
				if (page.equals("express30_weather.php") && p.get("c").equals("w_radar") && isAccount(p.get("phn")))
				{
					byte[] radar = radar(p.get("p1"), p.get("ims"));
					if (radar != null)
					{
						Serving.send(ex, 200, "image/png", radar);
						return;
					}
				}
			}
			Serving.send(ex, 404, "text/plain", new byte[0]);
		} catch (Exception e)
		{
			e.printStackTrace();
			Serving.send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private boolean isAccount(String auid)
	{
		synchronized (mAccounts)
		{
			return mAccounts.contains(auid);
		}
	}

	/**
	 * One answer per command of "c", in order, each closed by "</command>". Account management
	 * names its commands "1_ACC_create", content calls "WEA_forecast" etc., whose parameters are
	 * "command_p1_index".
	 */
	private String supercall(ContentServer.Params p, boolean accountMgmt)
	{
		String[] commands = p.get("c").split(",");
		boolean known = isAccount(p.get("phn"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < commands.length; i++)
		{
			String command = commands[i];
			String param = p.get(command + "_p1_" + i);
			if (accountMgmt && command.equals((i + 1) + "_ACC_create"))
				sb.append(createAccount());
			else if (accountMgmt || !known)
				sb.append(error(401, "no account"));
			else if (command.equals("WEA_forecast"))
				sb.append("success").append(DELIM).append(forecast(param));
			else if (command.equals("STK_quotes"))
			{
				String quotes = quotes(param);
				sb.append("success").append(quotes.length() > 0 ? DELIM + quotes : "");
			}
			else if (command.equals("HOR_daily"))
				sb.append(horoscope(param));
			else
				sb.append(error(400, "unknown command " + command));
			sb.append(DELIM).append("</").append(command).append(">");
		}
		return sb.toString();
	}

	private static String error(int code, String message)
	{
		return "error" + DELIM + code + DELIM + message;
	}

	/** A new account with no saved preferences. */
	private String createAccount()
	{
		String auid;
		synchronized (mAccounts)
		{
			do
			{
				auid = String.format("%016x", mRandom.nextLong());
			} while (!mAccounts.add(auid));
		}
		return "success" + DELIM + "auid:=" + auid + DELIM + "prefcnt:=0";
	}

	// ----------------------------------------------------------------------
	// Weather

	private static final String[] SEGMENTS = { "Night", "Morning", "Afternoon", "Evening" };
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * The "~"-delimited forecast of a location key ("Pittsburgh+PA+US", "Paris+FR", "10115+DE"),
	 * or "mismatches-" and the keys of the cities named like it when there is no such place.
	 */
	static String forecast(String key)
	{
		ExpressData.City city = ExpressData.findCity(key);
		if (city == null)
			return "mismatches-" + String.join(",", ExpressData.similarCities(key));

		LocalDateTime now = LocalDateTime.now();
		LocalDate today = now.toLocalDate();
		Tilde t = new Tilde();
		t.add(city.name).add(city.state).add(city.postal).add(city.country);

		// current conditions and 7 days
		ExpressData.Day day0 = city.day(today);
		int temp = city.tempAt(now);
		t.add("w_cf").add(7).add("F").add(now.format(DATE) + " " + String.format("%02d:%02d", now.getHour(), now.getMinute()));
		t.add(1);
		t.add(0).add(city.name).add(day0.sky.name(now.getHour())).add(temp).add(day0.humidity)
			.add(ExpressData.feelsLike(temp, day0.wind, day0.humidity)).add(day0.wind).add(day0.windDir)
			.add(String.format("%.2f", day0.pressure)).add(day0.pressureTrend).add(day0.dewPoint(temp))
			.add(day0.sky.visibility).add(day0.sky.image(now.getHour()));
		for (int d = 0; d < 7; d++)
		{
			LocalDate date = today.plusDays(d);
			ExpressData.Day day = city.day(date);
			t.add(d).add(date.format(DATE)).add(ExpressData.dayName(date)).add(day.sky.name(12)).add(day.high).add(day.low)
				.add(day.humidity).add(ExpressData.feelsLike(day.high, day.wind, day.humidity)).add(day.wind).add(day.windDir)
				.add(day.dewPoint(day.high)).add(day.uvIndex()).add(day.uvDescription()).add(day.rain()).add(day.snow())
				.add(day.sky.precip).add(day.sky.image(12));
		}

		// the next 48 hours in 6-hour segments, from the one under way
		t.add("w_df").add(8).add(6).add("F");
		LocalDateTime start = now.withMinute(0).withSecond(0).withNano(0).withHour(now.getHour() / 6 * 6);
		for (int s = 0; s < 8; s++)
		{
			LocalDateTime at = start.plusHours(6 * s);
			ExpressData.Day day = city.day(at.toLocalDate());
			int segTemp = city.tempAt(at.plusHours(3));
			t.add(s).add(SEGMENTS[at.getHour() / 6]).add(ExpressData.dayName(at.toLocalDate())).add(day.sky.name(at.getHour() + 3))
				.add(segTemp).add(day.humidity).add(ExpressData.feelsLike(segTemp, day.wind, day.humidity)).add(day.wind)
				.add(day.windDir).add(day.dewPoint(segTemp)).add(day.sky.visibility).add(day.rain()).add(day.snow())
				.add(day.sky.precip).add(day.sky.image(at.getHour() + 3));
		}

		// watches and warnings in force
		if (city.alerts.length == 0)
			t.add("no-w_ww");
		else
		{
			t.add("w_ww");
			for (String kind : new String[] { "watch", "warning" })
			{
				int count = 0;
				for (ExpressData.Alert a : city.alerts)
					if (a.kind.equals(kind))
						count++;
				t.add(kind).add(count);
				int n = 0;
				for (ExpressData.Alert a : city.alerts)
				{
					if (!a.kind.equals(kind))
						continue;
					LocalDateTime issued = today.atTime(a.issuedHour, 0);
					t.add(n++).add(a.title).add(a.office).add(issued.format(DATETIME))
						.add(issued.plusHours(a.hours).format(DATETIME)).add(a.text);
				}
			}
		}

		// marine forecast of coastal places
		if (!city.coastal)
			t.add("no-w_dm");
		else
		{
			t.add("w_dm").add(8).add(6).add("ft");
			for (int s = 0; s < 8; s++)
			{
				LocalDateTime at = start.plusHours(6 * s);
				ExpressData.Day day = city.day(at.toLocalDate());
				ExpressData.Sea sea = new ExpressData.Sea(day, s);
				t.add(s).add(SEGMENTS[at.getHour() / 6]).add(ExpressData.dayName(at.toLocalDate()))
					.add(sea.windDescription()).add(sea.state()).add(sea.waveDescription()).add(sea.surf())
					.add(sea.wind).add(day.windDir).add(sea.waveHeight()).add(day.windDir).add(sea.period)
					.add(day.windDir).add(sea.period - 2).add(sea.swellDir).add(sea.period + 3)
					.add(city.seaTemp(at.toLocalDate())).add(sea.waveImage()).add(sea.windImage());
			}
		}

		if (city.radar)
			t.add("w_ria").add("image-available");
		else
			t.add("no-w_ria");
		return t.toString();
	}

	/** Joins fields with "~", the forecast's own delimiter. */
	static class Tilde
	{
		private final StringBuilder mSb = new StringBuilder();

		Tilde add(String s)
		{
			if (mSb.length() > 0)
				mSb.append('~');
			mSb.append(s);
			return this;
		}

		Tilde add(int i)
		{
			return add(String.valueOf(i));
		}

		@Override
		public String toString()
		{
			return mSb.toString();
		}
	}

	/**
	 * The radar picture around a place ("Pittsburgh,PA,US"), sized to the screen ("320x480") but
	 * at most 480 pixels wide: land, the place in the middle, and the showers the place's
	 * forecast has today, drawn where that day's wind carries them.
	 */
	static byte[] radar(String place, String size) throws IOException
	{
		ExpressData.City city = ExpressData.findCity(place.replace(',', '+'));
		if (city == null || !city.radar)
			return null;
		int w = 320, h = 240;
		String[] wh = size.split("x");
		try
		{
			w = Integer.parseInt(wh[0]);
			h = Integer.parseInt(wh[1]);
		} catch (RuntimeException e)
		{
			// keeps 320x240
		}
		if (w > 480)
		{
			h = h * 480 / w;
			w = 480;
		}
		w = Math.max(w, 64);
		h = Math.max(h, 64);

		LocalDate today = LocalDate.now();
		ExpressData.Day day = city.day(today);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(58, 66, 52));
		g.fillRect(0, 0, w, h);
		if (city.coastal)
		{
			g.setColor(new Color(34, 48, 78));
			g.fillRect(w * 3 / 4, 0, w - w * 3 / 4, h);
		}
		g.setColor(new Color(90, 96, 84));
		for (int x = 0; x < w; x += w / 8)
			g.drawLine(x, 0, x, h);
		for (int y = 0; y < h; y += h / 8)
			g.drawLine(0, y, w, y);

		Random r = new Random(city.seed(today) ^ 0x5eed);
		int cells = day.sky.precip / 10;
		int dx = ExpressData.windDx(day.windDir), dy = ExpressData.windDy(day.windDir);
		for (int i = 0; i < cells; i++)
		{
			int cx = w / 2 + dx * w / 6 + r.nextInt(w / 2) - w / 4;
			int cy = h / 2 + dy * h / 6 + r.nextInt(h / 2) - h / 4;
			int rad = 10 + r.nextInt(Math.max(1, w / 10));
			g.setColor(day.snow().equals("0") ? new Color(40, 170, 60, 170) : new Color(200, 200, 255, 170));
			g.fillOval(cx - rad, cy - rad * 2 / 3, rad * 2, rad * 4 / 3);
			if (day.sky.precip >= 60)
			{
				g.setColor(new Color(230, 200, 40, 190));
				g.fillOval(cx - rad / 3, cy - rad / 4, rad * 2 / 3, rad / 2);
			}
		}
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(2));
		g.drawOval(w / 2 - 5, h / 2 - 5, 10, 10);
		g.dispose();
		return png(img);
	}

	/** The weather icon "lowres/large/7.png": sun, moon, clouds, rain, storm or snow. */
	static byte[] icon(String name) throws IOException
	{
		String[] parts = name.split("/");
		if (parts.length != 3 || !parts[2].endsWith(".png"))
			return null;
		String image = parts[2].substring(0, parts[2].length() - 4);
		ExpressData.Sky sky = ExpressData.Sky.ofImage(image);
		if (sky == null)
			return null;
		int size = (parts[1].equals("large") ? 64 : 32) * (parts[0].equals("hires") ? 3 : 2) / 2;
		boolean night = !image.equals(String.valueOf(sky.code));
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int u = size / 8;
		if (sky.clouds < 3)
		{
			g.setColor(night ? new Color(220, 220, 200) : new Color(255, 200, 40));
			g.fillOval(u, u, u * 4, u * 4);
		}
		if (sky.clouds > 0)
		{
			g.setColor(sky.clouds > 2 ? new Color(150, 150, 160) : new Color(235, 235, 240));
			g.fillOval(u * 2, u * 3, u * 3, u * 3);
			g.fillOval(u * 4, u * 2, u * 3, u * 4);
			g.fillRect(u * 3, u * 4, u * 3, u * 2);
		}
		if (sky.precip >= 40)
		{
			g.setColor(sky.snowy ? Color.WHITE : new Color(60, 120, 255));
			g.setStroke(new BasicStroke(Math.max(1, u / 2)));
			for (int i = 0; i < 3; i++)
			{
				int x = u * 3 + i * u;
				if (sky.snowy)
					g.fillOval(x, u * 7 - u / 2, u / 2 + 1, u / 2 + 1);
				else
					g.drawLine(x + u / 2, u * 6 + u / 4, x, u * 7 + u / 2);
			}
		}
		if (sky == ExpressData.Sky.STORMS)
		{
			g.setColor(new Color(255, 220, 0));
			g.fillPolygon(new int[] { u * 5, u * 4, u * 5, u * 4 }, new int[] { u * 5, u * 6 + u / 2, u * 6 + u / 2, u * 8 }, 4);
		}
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	// ----------------------------------------------------------------------
	// Stocks

	/**
	 * One 15-field record per requested symbol ("US:IBM,X:DJI"): position, symbol, trade, time,
	 * change, day low, day high, previous close, volume, bid, ask, year range, open, company, RIC.
	 * A symbol the server does not list comes back with its name and no quote.
	 */
	static String quotes(String symbols)
	{
		StringBuilder sb = new StringBuilder();
		String[] list = symbols.split(",");
		String time = LocalDateTime.now().withNano(0).format(DATETIME);
		for (int i = 0; i < list.length; i++)
		{
			String symbol = list[i].trim().toUpperCase();
			if (symbol.length() == 0)
				continue;
			ExpressData.Stock s = ExpressData.findStock(symbol);
			String[] fields;
			if (s == null)
				fields = new String[] { String.valueOf(i), symbol, "", "", "", "", "", "", "", "", "", "", "", "", "" };
			else
			{
				ExpressData.Quote q = s.quote(LocalDate.now());
				fields = new String[] { String.valueOf(i), s.symbol, q.price(q.trade), time, q.price(q.trade - q.previous),
					q.price(q.low), q.price(q.high), q.price(q.previous), q.volume, q.bid, q.ask,
					q.price(q.yearLow) + " - " + q.price(q.yearHigh), q.price(q.open), s.company, s.ric };
			}
			for (String f : fields)
				sb.append(f).append(DELIM);
		}
		return sb.length() > 0 ? sb.substring(0, sb.length() - DELIM.length()) : "";
	}

	// ----------------------------------------------------------------------
	// Horoscopes

	/**
	 * The horoscope of a day ("2012-03-05"): date, birthday message, lucky numbers, the celebrities
	 * born that month with their age, then per sign its number, name, first and last day, the
	 * day's reading and its stars.
	 */
	static String horoscope(String date)
	{
		LocalDate day;
		try
		{
			day = LocalDate.parse(date, DATE);
		} catch (RuntimeException e)
		{
			return error(400, "bad date " + date);
		}
		StringBuilder sb = new StringBuilder("success");
		sb.append(DELIM).append(day.format(DATE));
		sb.append(DELIM).append(ExpressData.birthdayMessage(day));
		sb.append(DELIM).append(ExpressData.luckyNumbers(day));
		java.util.List<String[]> celebs = ExpressData.celebrities(day);
		sb.append(DELIM).append(celebs.size());
		for (String[] c : celebs)
			sb.append(DELIM).append(c[0]).append(DELIM).append(c[1]);
		for (int i = 0; i < ExpressData.SIGNS.length; i++)
		{
			String[] sign = ExpressData.SIGNS[i];
			sb.append(DELIM).append(i + 1).append(DELIM).append(sign[0]).append(DELIM).append(sign[1])
				.append(DELIM).append(sign[2]).append(DELIM).append(ExpressData.reading(i, day))
				.append(DELIM).append(ExpressData.stars(i, day));
		}
		return sb.toString();
	}
}
