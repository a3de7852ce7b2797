/*
 * A sample Activity that connects AGConnect to its lifecycle: it initializes in onCreate, then
 * onStart and onStop report to AGConnect so that it can send App_Start and App_Finish. buy sends a
 * purchase start and a purchase complete for the same item, and tutorialStep sends a step of the
 * Tutorial funnel.
 */
package com.renvorix.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.renvorix.android.AGConnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game's Activity that uses the SDK as AGConnect's class comment says.
 */
public class ExampleGame extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The sandbox flag is true, so events go under the sandbox token rather than the token
		// given here.
		AGConnect.initialize(this, "example.game", "EXAMPLEGAME", true, "1234abcd1234abcd1234abcd1234abcd");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AGConnect.onActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AGConnect.onActivityStop(this);
	}

	public void buy(String name, String id, double cost, String currency) throws JSONException
	{
		JSONObject item = new JSONObject();
		item.put(AGConnect.ItemNameKey, name);
		item.put(AGConnect.ItemIDKey, id);
		item.put(AGConnect.ItemCostKey, cost);
		item.put(AGConnect.CurrencyKey, currency);
		AGConnect.trackAppPurchaseStart(item);
		AGConnect.trackAppPurchaseComplete(item);
	}

	public void tutorialStep(int stepId, String stepName)
	{
		AGConnect.trackGameFunnelWithName("Tutorial", stepId, stepName, "Done");
	}
}
