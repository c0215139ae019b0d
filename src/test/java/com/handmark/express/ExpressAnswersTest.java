/*
 * Each test builds a SupercallProxyServer request, puts the raw answer bytes in data and calls
 * ProcessResponse. It then checks what the progress listener and each command's listener recorded.
 * mEvents turns progress callbacks into text in call order, and JUnit gives every test a fresh
 * instance, so it starts empty. The last test calls run itself, to show that no request is sent
 * before an account exists.
 */
package com.handmark.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.OnAccountCreateListener;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SuperCallAccountMgmt;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.DailyHoroscope;
import com.handmark.express.data.HoroscopeUpdateListener;
import com.handmark.express.data.StockItem;
import com.handmark.express.data.StockUpdateListener;
import com.handmark.express.data.weather.ForecastParser;
import com.handmark.express.data.weather.LocationItem;
import com.handmark.express.data.weather.LocationUpdatedListener;
import com.handmark.express.server.SupercallHoroscope;
import com.handmark.express.server.SupercallStocks;
import com.handmark.express.server.SupercallWeather;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.server.MppServerBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the express requests read the proxy's answers: one answer split among the batched commands,
 * the forecast's optional sections, and making the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressAnswersTest {

	/**
	 * Joins every field and end tag of the answers built below.
	 */
	private static final String D = ProxyServerBase.TOKEN_DELIM;

	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * Recording callbacks as strings lets one assertEquals check which commands completed or
	 * failed and in what order, by their call ids.
	 */
	private final ISupportProgress mProgress = new ISupportProgress() {
		public void onStartProgress(MppServerBase server) {
		}

		public void onFinishedProgress(MppServerBase server, int code) {
		}

		public void onCommandCompleted(ISupportSupercall c) {
			mEvents.add("completed " + c.getCallId());
		}

		public void onCommandError(ISupportSupercall c) {
			mEvents.add("error " + c.getCallId());
		}

		public void onAccountError(MppServerBase server) {
			mEvents.add("no account");
		}
	};

	@Test
	public void oneAnswerIsSplitAmongTheCommands() throws Exception {
		final List<String> stocks = new ArrayList<String>();
		final DailyHoroscope[] horoscope = new DailyHoroscope[1];
		SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mProgress);
		ps.Items.add(new SupercallWeather("Nowhere+US", new LocationUpdatedListener() {
			public void onLocationUpdated(String location, String content) {
				mEvents.add("location " + location);
			}
		}));
		ps.Items.add(new SupercallStocks("US:ABC,US:XYZ", new StockUpdateListener() {
			public void onBeginItemsUpdate() {
				stocks.add("begin");
			}

			public void onStockItemUpdated(StockItem item) {
				stocks.add(item.getSymbol() + " " + item.CompanyName + " " + item.getChange());
			}

			public void onEndItemsUpdate(String invalid) {
				stocks.add("end " + invalid);
			}
		}));
		ps.Items.add(new SupercallHoroscope(RuntimeEnvironment.getApplication(), new Date(), new HoroscopeUpdateListener() {
			public void onHoroscopeUpdated(DailyHoroscope item) {
				horoscope[0] = item;
			}
		}));

		StringBuilder answer = new StringBuilder();
		// the weather command failed on the server, and its error is skipped up to its end tag
		answer.append("error" + D + "401" + D + "no account" + D + "left unread" + D + "</WEA_forecast>");
		// Two quotes, then the stocks section's end tag. The horoscope section that follows ends
		// the answer with no end tag.
		answer.append("success" + D + quote("US:ABC", "ABC Corp", "20.00", "1.00") + D + quote("US:XYZ", "", "", "")
				+ D + "</STK_quotes>");
		answer.append("success" + D + "2012-03-05" + D + "A good year." + D + "4, 8, 15" + D + "1" + D + "Ann Lee" + D + "40");
		String[] signs = { "ARIES", "TAURUS", "GEMINI", "CANCER", "LEO", "VIRGO", "LIBRA", "SCORPIO", "SAGITTARIUS",
				"CAPRICORN", "AQUARIUS", "PISCES" };
		for (int i = 0; i < signs.length; i++) {
			// Each sign gives a number, a name, two dates, a message padded with spaces, and stars
			// i % 5 + 1. LEO is i = 4, so it gets "Reading 4." after trimming, 5 stars and "Jan
			// 1-Jan 31". PISCES is i = 11, so it gets "Reading 11.".
			answer.append(D + (i + 1) + D + signs[i] + D + "Jan 1" + D + "Jan 31" + D + " Reading " + i + ". " + D + (i % 5 + 1));
		}
		ps.data = answer.toString().getBytes(StandardCharsets.UTF_8);
		ps.ProcessResponse();

		// The events follow the answer's order: the failed weather section is reported first. The
		// response code and string come from that failed section, even though the other two
		// succeeded.
		assertEquals("[error 404, completed 402, completed 401]", mEvents.toString());
		assertEquals(401, ps.getResponseCode());
		assertEquals("no account", ps.getResponeString());

		// the symbol that came back without a company is reported as not found
		assertEquals("[begin, ABC ABC Corp 1.00 (5.00%), XYZ   (0.00%), end US:XYZ]", stocks.toString());

		DailyHoroscope h = horoscope[0];
		assertEquals("2012-03-05", h.Timestamp);
		assertEquals("Ann Lee", h.Celebs.get(0).Name);
		assertEquals(12, h.getSignCount());
		assertEquals("Reading 4.", h.getSign("LEO").Message);
		assertEquals("Jan 1-Jan 31", h.getSign("LEO").Date);
		assertEquals(5, h.getSign("LEO").Stars);
		// kept in the preferences as text and read back on the next start
		assertEquals("Reading 11.", DailyHoroscope.fromString(h.toString()).getSign("PISCES").Message);
	}

	private static String quote(String id, String company, String trade, String change) {
		// Builds fifteen fields in the order the parser reads them. Only the id, trade, change and
		// company vary; the time is fixed and the rest are empty.
		return String.join(D, "0", id, trade, "2012-03-05 16:00:00", change, "", "", "", "", "", "", "", "", company, "");
	}

	@Test
	public void forecastSectionsAreOptional() throws Exception {
		final LocationItem[] parsed = new LocationItem[1];
		ForecastParser parser = new ForecastParser(true);
		parser.setItemId("Paris+FR");
		String forecast = "Paris~Ile-de-France~75001~FR~no-w_cf~no-w_df~w_ww~watch~0~warning~1~0~Storm Warning~Office~"
				+ "2012-03-05 06:00~2012-03-06 06:00~...STORM WARNING...STAY INDOORS.~no-w_dm~w_ria~image-available";
		// The callback keeps the parsed item, and stays unset when nothing is parsed.
		parser.parse(forecast.getBytes(StandardCharsets.UTF_8), obj -> parsed[0] = (LocationItem) obj);

		LocationItem item = parsed[0];
		// outside the US and Canada the state is dropped
		assertEquals("Paris, FR", item.getLocation());
		assertEquals(0, item.getCurrentCount());
		assertEquals(0, item.getWatchesCount());
		assertEquals("Storm Warning", item.getWarning(0).Title);
		// Each "..." becomes a blank line: "...STORM WARNING...STAY INDOORS." turns into two
		// newlines, the first phrase, two newlines and the second phrase.
		assertEquals("\n\nSTORM WARNING\n\nSTAY INDOORS.", item.getWarning(0).Description);
		assertTrue(item.isRadarImageAvailable());

		// no place of that name, or no temperature: nothing is parsed
		parsed[0] = null;
		parser.parse("mismatches-Paris+FR".getBytes(StandardCharsets.UTF_8), obj -> parsed[0] = (LocationItem) obj);
		parser.parse("Paris~~75001~FR~w_cf~7~F~now~1~0~Paris~Clear~*~50".getBytes(StandardCharsets.UTF_8),
				obj -> parsed[0] = (LocationItem) obj);
		assertNull(parsed[0]);

		// and the request for such a place fails, so the screen adding it can say so
		SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mProgress);
		// The request is for "Pari+US" and the answer does not match it. No "location" event is
		// recorded; ProcessResponse reports the command as failing with 404 and marks the response
		// as an error.
		ps.Items.add(new SupercallWeather("Pari+US", (location, content) -> mEvents.add("location " + location)));
		ps.data = ("success" + D + "mismatches-Paris+FR" + D + "</WEA_forecast>").getBytes(StandardCharsets.UTF_8);
		ps.ProcessResponse();
		assertEquals("[error 404]", mEvents.toString());
		assertTrue(ps.isResponeError());
	}

	@Test
	public void accountIsMadeBeforeContentIsAsked() throws Exception {
		OnAccountCreateListener listener = new OnAccountCreateListener() {
			public void onCreateSucceeded() {
				mEvents.add("created");
			}

			public void onCreateFailed() {
				mEvents.add("failed");
			}
		};
		SuperCallAccountMgmt.setOnAccountCreateListener(listener);
		ExpressSettings settings = ExpressSettings.getInstance();

		// without an account no content request is sent
		SupercallProxyServer content = SupercallProxyServer.InitializeContentRequest(mProgress);
		content.Items.add(new SupercallStocks("US:ABC", null));
		// Called on this thread. With no account created, it reports onAccountError and leaves
		// data null, so no answer was read.
		content.run();
		assertEquals("[no account]", mEvents.toString());
		assertNull(content.data);
		mEvents.clear();

		// a refusal lets the next module try again
		settings.setAccountCreateInProcess(true);
		SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mProgress);
		SuperCallAccountMgmt.RequestAccountCreate(ps, "WEATHER");
		// The server's 503 appears nowhere in the events; the account command reports its own call
		// id, 400, in both outcomes.
		ps.data = ("error" + D + "503" + D + "busy" + D + "</1_ACC_create>").getBytes(StandardCharsets.UTF_8);
		ps.ProcessResponse();
		assertEquals("[failed, error 400]", mEvents.toString());
		assertFalse(settings.isAccountCreateInProcess());
		assertFalse(settings.isAccountCreated("WEATHER"));
		mEvents.clear();

		ps = ProxyServerBase.InitializeAcctMgmtRequest(mProgress);
		SuperCallAccountMgmt.RequestAccountCreate(ps, "WEATHER");
		// Fields come as name:=value. The auid is stored, and creating the account for WEATHER
		// also marks STOCKS as created.
		ps.data = ("success" + D + "auid:=a1b2" + D + "prefcnt:=0" + D + "</1_ACC_create>").getBytes(StandardCharsets.UTF_8);
		ps.ProcessResponse();
		assertEquals("[created, completed 400]", mEvents.toString());
		assertEquals("a1b2", settings.getAUID());
		assertTrue(settings.isAccountCreated("STOCKS"));
	}
}
