package com.renvorix.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.renvorix.android.AGConnect;

import java.util.List;

import mixpanel.EventsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game with Mixpanel pointed at the events stand-in, which prints each event
 * that it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameTest
{
	@Test
	public void playsAndItsEventsReachTheServer() throws Exception
	{
		EventsServer server = new EventsServer(0);
		MPConfig.getInstance(RuntimeEnvironment.getApplication()).setServerURL(server.url());
		ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).create().start();
		game.get().tutorialStep(1, "Move");
		game.get().buy("Gold", "gold_100", 0.99, "USD");
		// Lets the tracking threads queue their events, so that onActivityStop's flush sends them.
		Thread.sleep(500);
		game.stop();
		String deviceId = AGConnect.deviceId();
		// Only onActivityStop has flushed so far.
		assertFalse(server.waitFor("App_First_Start", deviceId, 1, () -> {}).isEmpty());
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(game.get(), "YOUR_MIXPANEL_SANDBOX_TOKEN");
		for(String event : new String[] {"App_Start", "Game_Funnel", "App_Purchase_Start", "App_Purchase_Complete", "App_Finish"})
		{
			List<JSONObject> received = server.waitFor(event, deviceId, 1, mixpanel::flush);
			assertFalse(event, received.isEmpty());
			assertEquals(event, "EXAMPLEGAME", received.get(0).getString("game_id"));
		}
	}
}
