/*
 * Robolectric tests that drive AGConnect and check its effects in three places: events that reach
 * a local EventsServer, values stored in Settings.System, and Mixpanel's super properties. Before
 * each test, initialize points Mixpanel at that server and calls AGConnect.initialize again with
 * the test token. The server is static, so events from earlier tests stay in its list, and lookups
 * are filtered by event name and by the device id. received waits for an exact count of events,
 * and count uses a fresh marker event to tell when all earlier events have been delivered.
 */
package com.renvorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.List;

import mixpanel.EventsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AGConnectTest
{
	private final static String Token = "test_token";
	private static EventsServer server;
	private Activity activity;
	private ContentResolver resolver;
	private MixpanelAPI mixpanel;

	@Before
	public void initialize() throws Exception
	{
		// Port 0 lets the OS pick a free port; the one server lives for the whole test class.
		if(server == null) server = new EventsServer(0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		resolver = activity.getContentResolver();
		MPConfig.getInstance(activity).setServerURL(server.url());
		// The game id "g,1" is stored as "g1", as the first test asserts, so commas are dropped
		// from game ids.
		AGConnect.initialize(activity, "Game", "g,1", false, Token);
		mixpanel = MixpanelAPI.getInstance(activity, Token);
	}

	/**
	 * Flushes until count events of that name for this device have reached the server.
	 */
	private List<JSONObject> received(String event, int count) throws Exception
	{
		// waitFor flushes and retries every 200 ms for up to ten seconds, and the assert wants
		// exactly count, so an extra event with the same name fails here as well.
		List<JSONObject> events = server.waitFor(event, AGConnect.deviceId(), count, mixpanel::flush);
		assertEquals(event, count, events.size());
		return events;
	}

	/**
	 * How many events of that name reached the server before an event tracked after them.
	 */
	private int count(String event) throws Exception
	{
		// nanoTime makes each marker name unique, so an earlier marker can't satisfy this wait;
		// passing count 0 below makes waitFor return after its first look without flushing.
		String marker = "Marker_" + System.nanoTime();
		AGConnect.trackEventWithProperties(marker, new JSONObject());
		received(marker, 1);
		return server.waitFor(event, AGConnect.deviceId(), 0, mixpanel::flush).size();
	}

	/**
	 * putOpt leaves a key out when its value is null, so a null cost or currency gives an item
	 * without that key.
	 */
	private static JSONObject item(String name, String id, Double cost, String currency) throws Exception
	{
		return new JSONObject().put(AGConnect.ItemNameKey, name).put(AGConnect.ItemIDKey, id)
			.putOpt(AGConnect.ItemCostKey, cost).putOpt(AGConnect.CurrencyKey, currency);
	}

	@Test
	public void initializeIdentifiesTheDeviceAndTracksFirstStartWithSuperProperties() throws Exception
	{
		String deviceId = AGConnect.deviceId();
		assertEquals(deviceId, mixpanel.getDistinctId());
		assertEquals("g1", Settings.System.getString(resolver, "com.renvorix.Game_List"));
		JSONObject start = received("App_First_Start", 1).get(0);
		for(String key : new String[] {"game_list", "game_count", "install_date", "device_id", "defice_idfa", "push_notification",
			"game_id", "game_name", "game_version", "spender", "first_purchase_date", "sdk_version"})
		{
			assertTrue(key, start.has(key));
		}
		assertEquals(Token, start.getString("token"));
		assertEquals(deviceId, start.getString("device_id"));
		assertEquals("[\"g1\"]", start.getJSONArray("game_list").toString());
		assertEquals("g1", start.getString("game_id"));
		assertEquals("Game", start.getString("game_name"));
		assertEquals("2.0.7", start.getString("game_version"));
		assertFalse(start.getBoolean("spender"));
		assertEquals("N/A", start.getString("first_purchase_date"));
		// The install date is sent as a UTC timestamp, for example 2024-01-31T09:05:00+0000.
		assertTrue(start.getString("install_date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+0000"));
	}

	@Test
	public void initializeAgainKeepsTheDeviceAndInstallDateAndAddsAGameOnce() throws Exception
	{
		String deviceId = AGConnect.deviceId();
		// Read before initializing again, so the stored value can be compared afterwards.
		long installDate = Settings.System.getLong(resolver, "com.renvorix.android.Install_Date");
		// G2 differs from g2 only in case, so the list check shows that matching is
		// case-sensitive.
		Settings.System.putString(resolver, "com.renvorix.Game_List", "g1,G2");
		AGConnect.initialize(activity, "Game", "g,2", false, Token);
		AGConnect.initialize(activity, "Game", "g2", false, Token);
		// "g,2" becomes g2 and is appended once; the second call with "g2" finds it already
		// listed.
		assertEquals("g1,G2,g2", Settings.System.getString(resolver, "com.renvorix.Game_List"));
		// Three entries: g1, G2 and g2.
		assertEquals(3, mixpanel.getSuperProperties().getInt("game_count"));
		assertEquals(deviceId, AGConnect.deviceId());
		assertEquals(installDate, Settings.System.getLong(resolver, "com.renvorix.android.Install_Date"));
		assertEquals(1, count("App_First_Start"));
	}

	@Test
	public void theSandboxTokenReplacesTheGivenOneAndTheShortFormUsesTheProductionToken() throws Exception
	{
		AGConnect.initialize(activity, "Game", "g1", true, Token);
		// With the sandbox flag set, the Mixpanel instance that is identified is the one under the
		// sandbox token, not the one under the given token.
		assertEquals(AGConnect.deviceId(), MixpanelAPI.getInstance(activity, "YOUR_MIXPANEL_SANDBOX_TOKEN").getDistinctId());
		AGConnect.initialize(activity, "Game", "g1", false);
		assertEquals(AGConnect.deviceId(), MixpanelAPI.getInstance(activity, "YOUR_MIXPANEL_PRODUCTION_TOKEN").getDistinctId());
	}

	@Test
	public void appStartAndFinishComeOnlyWhenTheStartedCountCrossesZero() throws Exception
	{
		// Whatever ran before, a stop never takes the count below zero.
		AGConnect.onActivityStop(activity);
		// Taken before the start, so the stored start time can't be earlier than it.
		long before = System.currentTimeMillis();
		AGConnect.onActivityStart(activity);
		SharedPreferences prefs = activity.getSharedPreferences("MixPanel", Context.MODE_PRIVATE);
		assertTrue(prefs.getLong("App_Start_Time", 0) >= before);
		AGConnect.onActivityStart(activity);
		AGConnect.onActivityStop(activity);
		// Backdating the start by 5000 ms gives a Time_Elapsed of 5 in App_Finish, so the elapsed
		// time is reported in whole seconds.
		prefs.edit().putLong("App_Start_Time", System.currentTimeMillis() - 5000).commit();
		// This second stop brings the count from one to zero; the first stop after two starts sent
		// nothing.
		AGConnect.onActivityStop(activity);
		assertEquals(5, received("App_Finish", 1).get(0).getLong("Time_Elapsed"));
		assertEquals(1, count("App_Start"));
		assertEquals(1, count("App_Finish"));
	}

	@Test
	public void purchaseStartCopiesCostAndCurrencyOnlyAsAPair() throws Exception
	{
		AGConnect.trackAppPurchaseStart(item("Sword", "sku1", 1.99, "USD"));
		JSONObject paired = received("App_Purchase_Start", 1).get(0);
		assertEquals("Sword", paired.getString(AGConnect.ItemNameKey));
		assertEquals("sku1", paired.getString(AGConnect.ItemIDKey));
		assertEquals(1.99, paired.getDouble(AGConnect.ItemCostKey), 0);
		assertEquals("USD", paired.getString(AGConnect.CurrencyKey));
		// Cost 3.0 comes without a currency, so cost and currency are both sent as "Unknown".
		AGConnect.trackAppPurchaseStart(item("Shield", "sku2", 3.0, null));
		JSONObject alone = received("App_Purchase_Start", 2).get(1);
		assertEquals("Unknown", alone.getString(AGConnect.ItemCostKey));
		assertEquals("Unknown", alone.getString(AGConnect.CurrencyKey));
	}

	@Test
	public void purchaseEventsNeedNameAndId() throws Exception
	{
		// An item without an ID, an item without a name, and a null item are each dropped without
		// sending an event.
		AGConnect.trackAppPurchaseStart(new JSONObject().put(AGConnect.ItemNameKey, "Sword"));
		AGConnect.trackAppPurchaseStart(null);
		AGConnect.trackAppPurchaseComplete(new JSONObject().put(AGConnect.ItemIDKey, "sku1"));
		AGConnect.trackAppPurchaseComplete(null);
		assertEquals(0, count("App_Purchase_Start"));
		assertEquals(0, count("App_Purchase_Complete"));
	}

	@Test
	public void onlyAPositiveCostMarksASpenderAndTheFirstPurchaseDateIsSetOnce() throws Exception
	{
		// A zero cost, and a positive cost with no currency, both leave spender false and the
		// first purchase date unset.
		AGConnect.trackAppPurchaseComplete(item("Gem", "free", 0.0, "USD"));
		AGConnect.trackAppPurchaseComplete(item("Gem", "unpaired", 5.0, null));
		List<JSONObject> events = received("App_Purchase_Complete", 2);
		assertFalse(events.get(0).getBoolean("First_Time"));
		assertFalse(events.get(1).getBoolean("First_Time"));
		assertFalse(mixpanel.getSuperProperties().getBoolean("spender"));
		assertEquals("N/A", mixpanel.getSuperProperties().getString("first_purchase_date"));

		// The first positive purchase with a currency sets First_Time, spender and
		// first_purchase_date.
		AGConnect.trackAppPurchaseComplete(item("Gem", "paid", 2.5, "USD"));
		JSONObject first = received("App_Purchase_Complete", 3).get(2);
		assertTrue(first.getBoolean("First_Time"));
		assertTrue(mixpanel.getSuperProperties().getBoolean("spender"));
		String firstPurchaseDate = mixpanel.getSuperProperties().getString("first_purchase_date");
		assertTrue(firstPurchaseDate.endsWith("+0000"));

		// Later purchases keep the first date and send First_Time as false.
		AGConnect.trackAppPurchaseComplete(item("Gem", "again", 4.0, "USD"));
		JSONObject again = received("App_Purchase_Complete", 4).get(3);
		assertFalse(again.getBoolean("First_Time"));
		assertTrue(again.getBoolean("spender"));
		assertEquals(firstPurchaseDate, again.getString("first_purchase_date"));
	}

	@Test
	public void gameFunnelNeedsANameAndFillsUnknownSteps() throws Exception
	{
		// A null funnel name drops the event, which is why only two Game_Funnel events are counted
		// at the end; a null step name or value is sent as "Unknown".
		AGConnect.trackGameFunnelWithName(null, 1, "Move", "Done");
		AGConnect.trackGameFunnelWithName("Tutorial", 2, null, "Done");
		JSONObject funnel = received("Game_Funnel", 1).get(0);
		assertEquals("Tutorial", funnel.getString(AGConnect.FunnelNameKey));
		assertEquals(2, funnel.getInt(AGConnect.FunnelStepIdKey));
		assertEquals("Unknown", funnel.getString(AGConnect.FunnelStepNameKey));
		assertEquals("Done", funnel.getString(AGConnect.FunnelStepValueKey));
		AGConnect.trackGameFunnelWithName("Tutorial", 3, "Jump", null);
		assertEquals("Unknown", received("Game_Funnel", 2).get(1).getString(AGConnect.FunnelStepValueKey));
		assertEquals(2, count("Game_Funnel"));
	}

	@Test
	public void trackEventWithPropertiesSendsAnyEvent() throws Exception
	{
		AGConnect.trackEventWithProperties("Level_Up", new JSONObject().put("level", 3));
		assertEquals(3, received("Level_Up", 1).get(0).getInt("level"));
	}

	@Test
	public void gettersGiveTheSdkVersionAndTheStoredDeviceId()
	{
		assertEquals("2.0.7", AGConnect.sdkVersion());
		assertEquals(Settings.System.getString(resolver, "com.renvorix.android.device_id"), AGConnect.deviceId());
		assertEquals(AGConnect.deviceId(), AGConnect.getDevice());
	}

	@Test
	public void theAdvertisingIdIsNullWithoutPlayServices() throws Exception
	{
		// Seeding a non-null value shows that the lookup overwrote it; the loop polls for up to
		// five seconds because the result may only arrive later.
		AGUtils.advertising_id = "stale";
		AGUtils.getAdvertisingID(activity);
		for(int i = 0; i < 50 && AGUtils.advertising_id != null; i++) Thread.sleep(100);
		assertNull(AGUtils.advertising_id);
	}
}
